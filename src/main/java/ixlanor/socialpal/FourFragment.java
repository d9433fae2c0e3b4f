/*
 * Shows the signed-in user's own profile, but only when a user id has been saved in the User
 * preferences. loadinfo attaches live listeners that keep the age (worked out from the stored date
 * of birth), post and friend counts, name, username, bio and profile image current. loaduserposts
 * fills a three-column grid from users/<uid>/posts, and tapping a cell opens PostViewUser for that
 * post. Tapping the friend count opens MfriendsProfile with the tap point, and the sendmessage
 * icon opens Settings. Both loaders depend on myRef and userid, which onCreateView sets before
 * calling them.
 */
package ixlanor.socialpal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appolica.flubber.Flubber;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.joda.time.LocalDate;
import org.joda.time.Years;

public class FourFragment extends Fragment {
    public ImageView profileimage,sendmessage;
    private TextView username;
    public TextView welcome2;
    private TextView name,postsno,friendsno;
    private TextView age;
    private TextView bio;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference myRef;
    public String userid;
    private RecyclerView recyclerView2;
    private FirebaseRecyclerAdapter<CellItem2,ActivityViewHolder> mFirebaseAdapter2;
    private DatabaseReference mrefnew;
    /**
     * Static, so shared by every instance; holds the last tap point computed on the friend count.
     */
    public static int cx,cy;

    public String myfriend,otheruserid,othername,myusername,myimageurl,timestamp,dum;

    private String temporary;
    private Context context;
    public ProgressBar progressBar;
    private ProgressDialog mProgressDialog;
    private FloatingActionButton friend_request;
    public String times;
    public long time;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The default is empty, so without a saved id no view is looked up, nothing loads and only
        // the inflated layout is returned.
        temporary = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE).getString("saveuserid", "");
        View view = inflater.inflate(R.layout.user_profile, container, false);
        mProgressDialog = new ProgressDialog(getActivity());
        if(temporary==null||temporary.isEmpty()){

        }else{
        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();
        FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Requires a signed-in Firebase user whenever a saved id exists, since getUid is called
        // without a check.
        userid = currentFirebaseUser.getUid();

        welcome2=(TextView)view.findViewById(R.id.welcome2);
        profileimage=(ImageView) view.findViewById(R.id.profileimage);
        progressBar=(ProgressBar)view.findViewById(R.id.progressBar);
        age=(TextView)view.findViewById(R.id.age);
        bio=(TextView)view.findViewById(R.id.bio);
        name=(TextView)view.findViewById(R.id.name);
        username=(TextView)view.findViewById(R.id.username);
        profileimage=(ImageView)view.findViewById(R.id.profileimage);
        sendmessage=(ImageView)view.findViewById(R.id.sendmessage);
        friend_request=(FloatingActionButton)view.findViewById(R.id.friend_request);
        recyclerView2 = (RecyclerView) view.findViewById(R.id.recyclerView2);
        postsno=(TextView)view.findViewById(R.id.postsno);
        friendsno=(TextView)view.findViewById(R.id.friendsno);
        // A three-column grid for the post thumbnails.
        recyclerView2.setLayoutManager(new GridLayoutManager(getActivity(),3));
        // Both loaders need the myRef and userid that were set above.
        loadinfo();
        loaduserposts();
        sendmessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), Settings.class);
                startActivity(intent);
            }
        });
        friendsno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cx is the horizontal centre of the count view, and cy is its bottom edge plus 56
                // pixels, both in the parent's coordinates; they are sent as strings together with
                // the user's id.
                cx=(int)(friendsno.getX()+(friendsno.getWidth()/2));
                cy=(int)friendsno.getY()+ friendsno.getHeight()+56;
                Bundle postInfo = new Bundle();
                postInfo.putString("cx", String.valueOf(cx));
                postInfo.putString("cy", String.valueOf(cy));
                postInfo.putString("id", userid);
                Intent intent=new Intent(getActivity(),MfriendsProfile.class);
                intent.putExtras(postInfo);
                startActivity(intent);
            }
        });
        }
        return view;
    }
    /**
     * Attaches seven value listeners under users/<userid> and friends/<userid>; each one fires
     * once with the current data and again on every change, updating its view each time.
     */
    public void loadinfo(){
        //ALL this is load user information when user opens
        myRef.child("users").child(userid).child("DOB").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //Joda Time for Calculating age based on current date and DOB
                String date=(String) dataSnapshot.child("day").getValue();
                String month=(String) dataSnapshot.child("month").getValue();
                String year=(String)dataSnapshot.child("year").getValue();
                // day, month and year are stored as strings, and all three must be present and
                // numeric, or Integer.valueOf throws.
                LocalDate birthdate = new LocalDate(Integer.valueOf(year),Integer.valueOf(month), Integer.valueOf(date));            //Birth date
                LocalDate now = new LocalDate();                    //Today's date
                Years hisage = Years.yearsBetween(birthdate, now);
                // Years prints as an ISO period, so an age of 23 reads P23Y and is stripped to 23.
                String stage=String.valueOf(hisage).replace("P","").replace("Y","");
                age.setText(stage);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        myRef.child("users").child(userid).child("posts").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Counts the direct children, one per post.
                Long postcount=dataSnapshot.getChildrenCount();
                String posts=String.valueOf(postcount);
                postsno.setText(posts);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        myRef.child("friends").child(userid).child("myfriends").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Counts the direct children of myfriends, one per friend.
                Long friendcount=dataSnapshot.getChildrenCount();
                String friends=String.valueOf(friendcount);
                friendsno.setText(friends);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        myRef.child("users").child(userid).child("Name").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String othername=(String)snapshot.getValue();
                name.setText(othername);
                // The name view is made visible only once the first value arrives.
                name.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        myRef.child("users").child(userid).child("username").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String otherusername=(String)snapshot.getValue();
                username.setText(otherusername);
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        myRef.child("users").child(userid).child("bio").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String bios=(String)snapshot.getValue();
                bio.setText(bios);
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        myRef.child("users").child(userid).child("ProfileImageURL").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String url=(String)snapshot.getValue();
                // A NullPointerException raised while loading is swallowed, and the current image
                // stays.
                try{Glide.with(getActivity()).load(url).crossFade().into(profileimage);}catch (NullPointerException ignored){
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    /**
     * Binds a live grid over users/<userid>/posts in the database's default key order; each child
     * becomes one cell showing its image.
     */
    public void loaduserposts(){
        final Class itemClass = CellItem2.class;
        final Class viewHolderClass = ActivityViewHolder.class;
        Query query = myRef.child("users").child(userid).child("posts");
        // FirebaseUI creates ActivityViewHolder reflectively, so it must stay a public static
        // class with a View constructor.
        mFirebaseAdapter2 = new FirebaseRecyclerAdapter<CellItem2, ActivityViewHolder>(itemClass, R.layout.list_item_cell, viewHolderClass, query) {
            @Override
            public void populateViewHolder(final ActivityViewHolder viewHolder, final CellItem2 model, final int position) {
                viewHolder.postimageurl(model.getPostimageurl());
                viewHolder.timestamp(model.getTimestamp());

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Flubber.with()
                                .animation(Flubber.AnimationPreset.ROTATION)
                                .repeatCount(0)
                                .duration(800)
                                .createFor(viewHolder.postimage)
                                .start();
                        // The post's timestamp is sent as keycontent together with the owner's
                        // uid.
                        String key=model.getTimestamp();
                        String userkey=userid;
                        Bundle bundle=new Bundle();
                        bundle.putString("keycontent",key);
                        bundle.putString("uid",userkey);
                        Intent intent=new Intent(getActivity(),PostViewUser.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }
        };
        recyclerView2.setAdapter(mFirebaseAdapter2);

    }

    /**
     * One grid cell, with only its image view bound.
     */
    public static class ActivityViewHolder extends RecyclerView.ViewHolder {
        public  ImageView postimage;
        public ActivityViewHolder(View itemView) {
            super(itemView);
            postimage=(ImageView)itemView.findViewById(R.id.postimage);

        }
        /**
         * Glide replaces any earlier request on the same view, so a recycled cell shows the new
         * post's image instead of the old one.
         */
        private void postimageurl(String text) {
            Glide.with(itemView.getContext()).load(text).crossFade().into(postimage);
        }
        private void timestamp(String text) {
        }

    }
}
