/*
 * Notifications tab. For a user with a saved id it marks their notifications as seen, lists the
 * last 150 entries under notifications/<uid> through a FirebaseRecyclerAdapter, and routes taps to
 * a post, a comment screen or a profile. populateViewHolder fills each row's view holder and
 * attaches four click listeners whose targets depend on notification_type. The view holder loads
 * the post thumbnail for post_like and post_comment rows and keeps one live listener on the
 * sender's user record to show their avatar. The adapter is built per view in loadnotifications
 * and cleaned up in onDestroyView.
 */
package ixlanor.socialpal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

@SuppressLint("ValidFragment")
public class ThreeFragment extends Fragment {



    private DatabaseReference myRef;
    private FirebaseDatabase mFirebaseDatabase;
    /**
     * Stays null when no saved user id exists, which is why onDestroyView checks it before
     * cleanup.
     */
    private FirebaseRecyclerAdapter<NotificationItem, FavActivityViewHolder> mFirebaseAdapter;
    private FirebaseAuth mAuth;
    public String userid;
    private String to_user;
    private String temporary;
    private ImageView imageView,postimage;
    private TextView username,notification_data;
    private RecyclerView recyclerView;
    /**
     * Position of the last tapped comment row, kept in static fields shared by every instance and
     * also sent as strings to the comment screen.
     */
    public static int cx,cy;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // With no saved id the inflated layout is returned empty: no adapter is made and nothing
        // is read from Firebase.
        SharedPreferences getting = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE);
        temporary = getting.getString("saveuserid", "");
        final View view = inflater.inflate(R.layout.fragment_three, container, false);

if (temporary != null && !temporary.isEmpty()) {

    mAuth = FirebaseAuth.getInstance();
    mFirebaseDatabase = FirebaseDatabase.getInstance();
    myRef = mFirebaseDatabase.getReference();
    FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    userid = currentFirebaseUser.getUid();
    imageView=(ImageView)view.findViewById(R.id.imageView);
    notification_data=(TextView) view.findViewById(R.id.notification_data);
    username=(TextView) view.findViewById(R.id.username);
    postimage=(ImageView)view.findViewById(R.id.postimage);

    recyclerView=(RecyclerView) view.findViewById(R.id.recyclerView);
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(mLayoutManager);
    // With reverse layout the last item in query order is drawn at the top of the list.
    mLayoutManager.setReverseLayout(true);
    mLayoutManager.setStackFromEnd(true);

    // Must follow the lines above, since it uses myRef, userid and recyclerView.
    loadnotifications();
}
        return view;
}

    public void loadnotifications()
    {
        // Sets the user's marker to off every time this view is created, before the list is
        // loaded.
        myRef.child("notifications_marker").child(userid).child("marker").setValue("off");

        // With no orderBy the query uses key order, so limitToLast keeps the 150 highest keys and
        // older notifications are never loaded.
        Query messagesRef = myRef.child("notifications").child(userid).limitToLast(150);

        // The adapter turns each child into a NotificationItem and inflates list_item_notification
        // for a FavActivityViewHolder; it keeps listening, so added or changed notifications
        // update the rows.
        mFirebaseAdapter = new FirebaseRecyclerAdapter<NotificationItem, FavActivityViewHolder>(
                NotificationItem.class,
                R.layout.list_item_notification,
                FavActivityViewHolder.class,
                messagesRef)
        {
            @Override
            public void populateViewHolder(final FavActivityViewHolder viewHolder, final NotificationItem model, final int position) {
                // Runs each time a row is bound, recycled rows included, so every setter here has
                // to overwrite what the row showed for its previous item.
                viewHolder.notification_type(model.getNotification_type());
                viewHolder.notification_data(model.getNotification_data());
                viewHolder.postid(model.getPostid());
                viewHolder.postImageURL(model.getPostImageURL());
                // Passes the sender's uid, not a URL; the holder looks up that user's picture
                // itself.
                viewHolder.ProfileImageURL(model.getFrom_user());
                viewHolder.username(model.getUsername());
                viewHolder.to_user(model.getTo_user());
                viewHolder.setPost(model.getNotification_type(),model.getPostImageURL());

                // A tap on the row opens a target chosen by type: the post for post_like, the
                // comment screen for post_comment, and the sender's profile for anything else.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final String muse = model.getFrom_user();
                         final String mtype  = model.getNotification_type();
                        final String mid = model.getPostid();

                        final String touser = model.getTo_user();

                        // For likes the post is opened with the current user's own uid as its
                        // owner.
                        if (mtype.equals("post_like")) {

                    Bundle bundle = new Bundle();
                    bundle.putString("keycontent", mid);
                    bundle.putString("uid", userid);
                    Intent intent = new Intent(getActivity(), PostViewUser.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtras(bundle);
                    startActivity(intent);


                        } else if (mtype.equals("post_comment")) {
                            // Horizontal centre and a point 56 pixels under the row's bottom edge.
                            // Example: x 0 and width 1080 give cx 540; y 200 and height 150 give
                            // cy 200 + 150 + 56 = 406.
                            cx = (int) (viewHolder.itemView.getX() + viewHolder.itemView.getWidth() / 2);
                            cy = (int) viewHolder.itemView.getY() + viewHolder.itemView.getHeight()+56 ;

                            Bundle postInfo = new Bundle();
                            postInfo.putString("timestamp", mid);
                            // For comments the post owner is read from to_user, and the post id
                            // goes out under the timestamp key.
                            postInfo.putString("hisid", touser);
                            postInfo.putString("cx", String.valueOf(cx));
                            postInfo.putString("cy", String.valueOf(cy));
                            Intent y = new Intent(getActivity(), Comment_screen.class);
                            y.putExtras(postInfo);
                            startActivity(y);

                        } else {
                            Bundle postInfo = new Bundle();
                            postInfo.putString("content", muse);
                            Intent intent = new Intent(getActivity(), Other_User_Profile.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtras(postInfo);
                            startActivity(intent);

                        }


}
                });
                // Tapping the name always opens the sender's profile, whatever the type; the
                // avatar below does the same.
                viewHolder.username.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final String muse = model.getFrom_user();
                        Bundle postInfo = new Bundle();
                        postInfo.putString("content", muse);
                        Intent intent = new Intent(getActivity(), Other_User_Profile.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(postInfo);
                        startActivity(intent);


                    }
                });
                // The thumbnail opens the post for comment and like rows only; taps on other types
                // do nothing.
                viewHolder.postimage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        String mtype = model.getNotification_type();
                        String midnew = model.getPostid();
                        String muid = model.getTo_user();
                        String mid = model.getPostid();
// A comment row takes the owner uid from to_user, while a like row below uses the current user's
// uid.
if(mtype.equals("post_comment")) {
    Bundle bundle = new Bundle();
    bundle.putString("keycontent", midnew);
    bundle.putString("uid", muid);
    Intent intent = new Intent(getActivity(), PostViewUser.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtras(bundle);
    startActivity(intent);
}else if(mtype.equals("post_like")) {
    Bundle newbundle = new Bundle();
    newbundle.putString("keycontent", mid);
    newbundle.putString("uid", userid);
    Intent intent = new Intent(getActivity(), PostViewUser.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtras(newbundle);
    startActivity(intent);
}

                    }
                });
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        final String muse = model.getFrom_user();
                        Bundle postInfo = new Bundle();
                        postInfo.putString("content", muse);
                        Intent intent = new Intent(getActivity(), Other_User_Profile.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(postInfo);
                        startActivity(intent);


                    }
                });
            }

        };
        recyclerView.setAdapter(mFirebaseAdapter);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter stops listening with the view that shows it; a new view makes a new one.
        if (mFirebaseAdapter != null) mFirebaseAdapter.cleanup();
    }
    /**
     * Row view holder; besides its views it holds the one live listener that feeds the avatar for
     * the row's current sender.
     */
    public static class FavActivityViewHolder extends RecyclerView.ViewHolder {

        private DatabaseReference myRef;
        private FirebaseDatabase mFirebaseDatabase;
        private FirebaseAuth mAuth;
        public String userid,prourl;
        public TextView notification_data,username;
        public ImageView imageView,postimage;
        /**
         * userRef and userListener remember which user record this row is listening to, so that
         * listener can be removed when the row is rebound.
         */
        DatabaseReference userRef;
        ValueEventListener userListener;
        public FavActivityViewHolder(View itemView) {
            super(itemView);

            notification_data=(TextView) itemView.findViewById(R.id.notification_data);
            username=(TextView) itemView.findViewById(R.id.username);
            imageView=(ImageView)itemView.findViewById(R.id.imageView);
            postimage=(ImageView)itemView.findViewById(R.id.postimage);


        }

        /**
         * Loads the post thumbnail for like and comment rows and hides it, keeping its space, for
         * friend requests; any other type leaves postimage as it was.
         */
        private void setPost(String type,String postimageurl) {

            if (type.equals("post_like")) {
                postimage.setVisibility(View.VISIBLE);
                Glide.with(itemView.getContext())
                        .load(postimageurl)
                        .crossFade()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model,
                                                       Target<GlideDrawable> target,
                                                       boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource,
                                                           String model,
                                                           Target<GlideDrawable> target,
                                                           boolean isFromMemoryCache,
                                                           boolean isFirstResource) {

                                return false;
                            }
                        })
                        .into(postimage);
            }
           else if (type.equals("post_comment")) {
                postimage.setVisibility(View.VISIBLE);
                Glide.with(itemView.getContext())
                        .load(postimageurl)
                        .crossFade()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model,
                                                       Target<GlideDrawable> target,
                                                       boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource,
                                                           String model,
                                                           Target<GlideDrawable> target,
                                                           boolean isFromMemoryCache,
                                                           boolean isFirstResource) {

                                return false;
                            }
                        })
                        .into(postimage);
            }
           else if (type.equals("friend_req")) {
                postimage.setVisibility(View.INVISIBLE);

            }


        }
        private void notification_type(String title) {

        }

        /**
         * Shows the notification text in the row.
         */
        private void notification_data(String title) {
            notification_data.setText(title);



        }

        private void to_user(String title) {




        }
        private void postid(String title) {




        }
        private void postImageURL(String title) {




        }
        /**
         * title is the sender's uid, and their users record supplies the ProfileImageURL shown in
         * imageView.
         */
        private void ProfileImageURL(String title) {
            mAuth = FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            myRef = mFirebaseDatabase.getReference();
            FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            userid = currentFirebaseUser.getUid();

            // This listener stays attached and reloads the avatar every time that user's record
            // changes; the one of the row's previous sender is removed first.
            if (userListener != null) userRef.removeEventListener(userListener);
            userRef = myRef.child("users").child(title);
            userListener = userRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // prourl is null when the user record has no ProfileImageURL child.
                    prourl = (String) dataSnapshot.child("ProfileImageURL").getValue();
                    try {
                        Glide
                                .with(itemView.getContext())
                                .load(prourl)
                                .crossFade()
                                .listener(new RequestListener <String, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, String model,
                                                               Target<GlideDrawable> target,
                                                               boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource,
                                                                   String model,
                                                                   Target<GlideDrawable> target,
                                                                   boolean isFromMemoryCache,
                                                                   boolean isFirstResource) {

                                        return false;
                                    }
                                })
                                .into(imageView);
                    }catch (OutOfMemoryError | IllegalArgumentException ex){

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });



        }
        /**
         * Shows the sender's name; tapping it opens their profile through the listener set in
         * populateViewHolder.
         */
        private void username(String title) {
            username.setText(title);




        }




        }

    }
