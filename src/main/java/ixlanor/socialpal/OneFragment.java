/*
 * Shows the signed-in user's entries under feeds/<user id> in Firebase Realtime Database, either
 * as a list of full cards or as a three-column image grid, and handles likes, unlikes, comments,
 * sharing, reporting and profile links from each card. onCreateView reads the saved user id and,
 * only when it is non-empty, finds the views, builds both FirebaseRecyclerAdapters over the same
 * query and starts a listener for the user's name. The list adapter binds each row through
 * FavActivityViewHolder, whose helpers load images with Glide, turn #tags into links and keep live
 * like and comment counts. Card actions write to several trees at once (feeds,
 * users/<poster>/posts, users/<me>/mylikes, notifications, featuredPal, Reportings), and the
 * static cx and cy carry the position of the last tap into the screens it starts.
 */
package ixlanor.socialpal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appolica.flubber.Flubber;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the two adapters and the views they toggle between, plus the current user's id and name,
 * which the card listeners read at tap time rather than at bind time.
 */
public class OneFragment extends Fragment {

    /**
     * recyclerView shows the full cards and recyclerView2 the image grid; the quick view button
     * hides the first and shows the second.
     */
    private RecyclerView recyclerView,recyclerView2;
    /**
     * Feed adapter for the full cards; its click handlers call getRef on it to reach the database
     * node of the tapped row.
     */
    private FirebaseRecyclerAdapter<FeedItem, FavActivityViewHolder> mFirebaseAdapter;
    /**
     * Grid adapter over the same query; its own click handler uses getRef to turn a grid position
     * into the child key.
     */
    private FirebaseRecyclerAdapter<CellItem3, ActivityViewHolder> mFirebaseAdapter2;

    public static Date date;

    private ProgressDialog mProgressDialog;
    private FirebaseAuth mAuth;
    private DatabaseReference myRef;
    private FirebaseDatabase mFirebaseDatabase;

    /**
     * Saved user id from the "User" preferences; an empty value means nothing in this fragment
     * gets wired up.
     */
    private String temporary;

    public String dum;
    /**
     * Shown while the grid is visible, and hidden again when the close icon is tapped.
     */
    RelativeLayout close_quickview;

    /**
     * Static and shared by every row and caption link, so each tap overwrites them; they are
     * passed as strings to the comment, likes, send and hashtag screens.
     */
    public static int cx;
    public static int cy;

    /**
     * Current user's username, filled asynchronously by the listener in onCreateView and copied
     * into like notifications; it stays null until the first snapshot arrives.
     */
    private String myname;

    /**
     * Close icon for the quick view; its listener is set again on each feed bind.
     */
    ImageView cutcut;

    /**
     * Firebase uid of the signed-in user; every feed query and every like, report and mylikes path
     * is keyed on it.
     */
    public String userid;
    /**
     * Set on each double tap; times, the millisecond clock as a string, becomes the "time" field
     * of the like notification.
     */
    public long time;
    public String times;
    public String timestamp;


    private Context context;


    public TextView welcome2;

    public ImageView profileimage;

    public ProgressBar progressBar;


    /**
     * Inflates the layout, then sets up Firebase, both lists and the name listener only when a
     * saved user id exists; the order matters because loaduserposts and loadfeed read myRef and
     * userid.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getString returns "" when the key is absent, so a missing entry and an empty saved id
        // both skip the setup below.
        temporary = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE).getString("saveuserid","");

        final View view = inflater.inflate(R.layout.fragment_one, container, false);

        mProgressDialog = new ProgressDialog(getActivity());


        // With no saved id the bare inflated view is returned, with no adapters attached and no
        // listeners registered.
        if(!(temporary == null || temporary.isEmpty())) {

            // Initialize Firebase Auth

            mAuth = FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            myRef = mFirebaseDatabase.getReference();

            // Assumes a signed-in Firebase user whenever a saved id exists, since getUid is called
            // on the result directly.
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            userid = firebaseUser.getUid();


            close_quickview = (RelativeLayout)view.findViewById(R.id.close_quickview);
            cutcut = (ImageView) view.findViewById(R.id.cutcut);

            welcome2 = (TextView)view.findViewById(R.id.welcome2);
            profileimage = (ImageView)view.findViewById(R.id.profileimage);
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar);



            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            recyclerView2 = (RecyclerView)view.findViewById(R.id.recyclerView2);



            // Each RecyclerView gets its layout manager before its adapter is attached by
            // loaduserposts and loadfeed below.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            int numberOfColumns = 3;
            recyclerView2.setLayoutManager(new GridLayoutManager(getActivity(), numberOfColumns));
            loaduserposts();



            // addValueEventListener stays registered, so myname follows later username changes as
            // well as the first value.
            myRef.child("users").child(userid).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    String temname = (String) dataSnapshot.child("username").getValue();
                    myname = temname;

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Built after the name listener has been started, but a double tap can still come
            // before the first name snapshot arrives.
            loadfeed();

        }

        // The same view object is returned whether or not setup ran.
        return view;

    }



    /**
     * Fills the three-column grid with the post image of each entry under feeds/<user id>; a tap
     * opens that post in PostViewUser.
     */
    public void loaduserposts(){
        Query usrposts = myRef.child("feeds").child(userid);

        // Each child of the query becomes a CellItem3 bound into list_item_cell; the adapter
        // follows additions, changes and removals under that node.
        mFirebaseAdapter2 = new FirebaseRecyclerAdapter<CellItem3, OneFragment.ActivityViewHolder>(
                CellItem3.class,
                R.layout.list_item_cell,
                OneFragment.ActivityViewHolder.class,
                usrposts) {
            @Override
            public void populateViewHolder(final OneFragment.ActivityViewHolder viewHolder,final CellItem3 model, final int position) {

                viewHolder.postimageurl(model.getPostimageurl());
                viewHolder.userid(model.getUserid());

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The position is read when the tap happens, not captured at bind time, so
                        // a reused or moved row still maps to the item it now shows.
                        final int selectedItems = viewHolder.getAdapterPosition();
                        Flubber.with()
                                .animation(Flubber.AnimationPreset.ROTATION)
                                .repeatCount(0)
                                .duration(800)
                                .createFor(viewHolder.postimage)
                                .start();
                        // The key of the tapped feed child; it is passed on as "keycontent" along
                        // with the poster's uid.
                        String key = mFirebaseAdapter2.getRef(selectedItems).getKey();


                        Bundle bundle = new Bundle();
                        bundle.putString("keycontent", key);
                        bundle.putString("uid", model.getUserid());

                        Intent intent = new Intent(getActivity(), PostViewUser.class);
                        // FLAG_ACTIVITY_NEW_TASK is added to the intent before it is started from
                        // the fragment.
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
     * Builds the full card list over feeds/<user id>; every card listener is assigned again on
     * each bind, so it closes over the model and holder of that bind.
     */
    public void loadfeed(){
        // Same node as the grid, so both views list the same entries.
        final Query feedquery = myRef.child("feeds").child(userid);

        mFirebaseAdapter = new FirebaseRecyclerAdapter<FeedItem, FavActivityViewHolder>(
                FeedItem.class,
                R.layout.list_item_feed,
                FavActivityViewHolder.class,
                feedquery) {
            // Runs for every row the adapter shows and again whenever that entry's data changes.
            @Override
            public void populateViewHolder(final FavActivityViewHolder viewHolder, final FeedItem model, final int position) {

                viewHolder.caption(model.getCaption());
                // feedtimestamp is the entry's key field; it is also used as the post id in the
                // posts, mylikes, notification and report paths.
                viewHolder.feedtimestamp(model.getFeedtimestamp());
                viewHolder.postimageurl(model.getPostimageurl());
                viewHolder.posttime(model.getPosttime());
                viewHolder.profileimageurl(model.getProfileimageurl());
                // Removes the count listeners of the row's previous post and attaches new ones for
                // this poster and timestamp.
                viewHolder.userid(model.getUserid(),model.getFeedtimestamp());
                viewHolder.username(model.getUsername());
                // Chooses the filled or empty heart from a single read of this user's feed
                // entries.
                viewHolder.setlike(model.getFeedtimestamp(),model.getPostimageurl());



                // Swaps the short caption for the full one and hides the time label so the two
                // don't overlap; show_less reverses each of these changes.
                viewHolder.show_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.caption_data_short.setVisibility(View.INVISIBLE);
                        viewHolder.show_more.setVisibility(View.INVISIBLE);
                        viewHolder.caption_data_full.setVisibility(View.VISIBLE);
                        viewHolder.show_less.setVisibility(View.VISIBLE);
                        viewHolder.timeago.setVisibility(View.INVISIBLE);
                    }
                });



                // Switches from the card list to the grid and shows the close bar; the grid shows
                // the same entries as images.
                viewHolder.quick_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        viewHolder.quick_view.setVisibility(View.GONE);
                        close_quickview.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        recyclerView2.setVisibility(View.VISIBLE);

                    }
                });


                // Set again on every bind, so the listener refers to the holder of the row bound
                // most recently.
                cutcut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Detaching and reattaching the fragment rebuilds its view, so
                        // onCreateView runs again, the adapters are created anew and the list
                        // comes back as the layout defines it.
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.detach(OneFragment.this).attach(OneFragment.this).commit();

                        viewHolder.quick_view.setVisibility(View.VISIBLE);
                        close_quickview.setVisibility(View.GONE);

                    }
                });





                // Undoes show_more: the short caption, the "show more" link and the time label
                // come back.
                viewHolder.show_less.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.caption_data_full.setVisibility(View.INVISIBLE);
                        viewHolder.show_less.setVisibility(View.INVISIBLE);
                        viewHolder.caption_data_short.setVisibility(View.VISIBLE);
                        viewHolder.show_more.setVisibility(View.VISIBLE);
                        viewHolder.timeago.setVisibility(View.VISIBLE);
                    }
                });


                // A double tap on the card counts as a like; the single tap handler at the end of
                // this listener does nothing.
                viewHolder.itemView.setOnClickListener(new DoubleClickListener() {
                    @Override
                    public void onDoubleClick(View v) {

                        // Position read at tap time so getRef below reaches the entry this row
                        // shows now.
                        final int selectedItems = viewHolder.getAdapterPosition();

                        // The like overlay is made visible first so the zoom out animation has
                        // something to play on.
                        viewHolder.ivLike.setVisibility(View.VISIBLE);

                        Flubber.with()
                                .animation(Flubber.AnimationPreset.ZOOM_OUT)
                                .repeatCount(0)
                                .duration(600)
                                .createFor(viewHolder.ivLike)
                                .start();

                        // One read of the featuredPal tree decides whether to adjust this user's
                        // existing points or create their record.
                        myRef.child("featuredPal").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // An existing record loses 5 points per like, for example 120
                                // becomes 115; the stored value must be a whole number, because it
                                // is cast to long.
                                if(dataSnapshot.hasChild(userid)){
                                    long currentvalue = (long)dataSnapshot.child(userid).child("points").getValue();
                                    long newvalue = currentvalue - 5;

                                    //Update points
                                    myRef.child("featuredPal").child(userid).child("points").setValue(newvalue);
                                }else{
                                    // Add points
                                    myRef.child("featuredPal").child(userid).child("userid").setValue(userid).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            // The points are written only after the userid field
                                            // has been written successfully, so a failed first
                                            // write leaves no points on the record.
                                            myRef.child("featuredPal").child(userid).child("points").setValue(999999995);
                                        }
                                    });

                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                        // The database node of the tapped feed entry, taken from the adapter at
                        // the position read above.
                        DatabaseReference mref = mFirebaseAdapter.getRef(selectedItems);
                        // The like goes to two places: the feed entry, which setlike checks to
                        // colour the heart, and the poster's post, whose likes child the count
                        // listener counts.
                        mref.child("likes").child(userid).setValue(true);
                        myRef.child("users").child(model.getUserid()).child("posts").child(model.getFeedtimestamp()).child("likes").child(userid).child("userid").setValue(userid);





                        // Read once, so the mylikes record is written for this like only.
                        mref.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // The image url is read from the entry itself; with no url nothing
                                // is added to mylikes.
                                String imageurl = (String)dataSnapshot.child("postimageurl").getValue();
                                if(imageurl != null){

                                    myRef.child("users").child(userid).child("mylikes").child(model.getFeedtimestamp()).child("postimage").setValue(imageurl).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            // feedtime is written only after postimage succeeds,
                                            // so the pair is written in order and a failed first
                                            // write adds neither.
                                            myRef.child("users").child(userid).child("mylikes").child(model.getFeedtimestamp()).child("feedtime").setValue(model.getFeedtimestamp());
                                        }
                                    });

                                }


                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                        // Captures the time of this like; times becomes the notification's "time"
                        // value.
                        time = System.currentTimeMillis();
                        times = String.valueOf(time);
                        timestamp = String.valueOf(9999999999999L+(-1*time));
                        // Path prefix for the poster's notifications, joined with the push key
                        // below so updateChildren can write the whole entry at once.
                        String current_user_ref = "notifications/" + model.getUserid();

                        // push() creates the new child key on the client; nothing is written until
                        // updateChildren runs.
                        DatabaseReference newpush2 = myRef.child("notifications").child(model.getUserid()).push();
                        String push_id = newpush2.getKey();


                        // The notification names this user as sender, uses the feed timestamp as
                        // postid and carries myname, which is null if the name listener has not
                        // delivered yet.
                        Map notifyMap = new HashMap();
                        notifyMap.put("from_user", userid);
                        notifyMap.put("notification_data", "liked your post" );
                        notifyMap.put("notification_type","post_like");
                        notifyMap.put("postid",model.getFeedtimestamp() );
                        notifyMap.put("postImageURL",model.getPostimageurl() );
                        notifyMap.put("time",times );
                        notifyMap.put("username",myname);



                        Map notifyUserMap = new HashMap();
                        // A single map entry whose key is the full path
                        // notifications/<poster>/<push id>, so the whole notification lands in one
                        // write.
                        notifyUserMap.put(current_user_ref + "/" + push_id, notifyMap);


                        // The marker is set in the completion callback without checking
                        // databaseError, so it is switched on even when the notification write
                        // fails.
                        myRef.updateChildren(notifyUserMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                myRef.child("notifications_marker").child(model.getUserid()).child("marker").setValue("on");

                            }
                        });

                    }


                    // Single taps are left without an action; only the double tap likes.
                    @Override
                    public void onSingleClick(View v) {

                    }

                });

                // Opens the comment screen for this post; cx and cy come from the send icon, not
                // from the comment icon that was tapped.
                viewHolder.comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cx is the horizontal centre of the send icon and cy its bottom plus 56;
                        // for an icon at x 100, y 200, 48 wide and 48 high this gives cx 124 and
                        // cy 304.
                        cx = (int) (viewHolder.send.getX()+viewHolder.send.getWidth()/2);
                        cy = (int) viewHolder.send.getY()+viewHolder.send.getHeight()+ 2*28;


                        Bundle postInfo = new Bundle();
                        postInfo.putString("timestamp",model.getFeedtimestamp());
                        postInfo.putString("hisid",model.getUserid());
                        postInfo.putString("cx", String.valueOf(cx));
                        postInfo.putString("cy", String.valueOf(cy));


                        Intent y = new Intent(getActivity(), Comment_screen.class);
                        y.putExtras(postInfo);
                        startActivity(y);
                    }
                });

                // Opens the post image on its own in ShowPic, passing the url from the bound model
                // with no database read.
                viewHolder.full_screen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String imgurl = model.getPostimageurl();
                        Bundle bundle = new Bundle();
                        bundle.putString("content", imgurl);
                        Intent intent = new Intent(getActivity(), ShowPic.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    }
                });

                // Opens the options popup for this card; the post id and poster id are captured
                // when the button is tapped.
                viewHolder.buttonViewOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The feed timestamp serves as the post id, so reports and the myreports
                        // marker are keyed on it.
                        final String postid = model.getFeedtimestamp();
                        final String hisid = model.getUserid();
                        PopupMenu popup = new PopupMenu(getContext(), viewHolder.buttonViewOption);
                        //Inflating the Popup using xml file
                        popup.inflate(R.menu.options_menu);


                        //registering popup with OnMenuItemClickListener
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {



                                // Only menu1 is handled; any other item falls through to return
                                // false.
                                switch (item.getItemId()){
                                    case R.id.menu1:{
                                        try {
                                            myRef.child("users").child(userid).child("myreports").addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {

                                                    // One read of this user's myreports decides whether
                                                    // the post was already reported, so each user files
                                                    // at most one report per post from here.
                                                    if(dataSnapshot.hasChild(postid)){
                                                        Toasty.info(getActivity(), "Already reported!", Toast.LENGTH_SHORT, true).show();
                                                    }else{
                                                        // The post is marked as reported before the report
                                                        // itself is written, and unmarked if that write fails.
                                                        myRef.child("users").child(userid).child("myreports").child(postid).setValue(true);


                                                        String current_user_ref = "Reportings/" + postid+ "/";

                                                        // push() only creates a fresh key under
                                                        // Reportings/<post id>; the write itself is the
                                                        // updateChildren call below.
                                                        DatabaseReference newpush = myRef.child("Reportings").child(postid).push();
                                                        String push_id = newpush.getKey();


                                                        Map messageMap = new HashMap();
                                                        // userid in the report is the poster's id, and
                                                        // reporting_user is the current user.
                                                        messageMap.put("userid", hisid);
                                                        messageMap.put("postid", postid );
                                                        messageMap.put("reporting_user",userid );



                                                        Map messagUserMap = new HashMap();
                                                        // Written through updateChildren with a full path.
                                                        // The toast shows once the write completes.
                                                        messagUserMap.put(current_user_ref + "/" + push_id, messageMap);



                                                        myRef.updateChildren(messagUserMap, new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                                if (databaseError != null) {
                                                                    myRef.child("users").child(userid).child("myreports").child(postid).removeValue();
                                                                    Toasty.error(getActivity(), "Some error occurred!", Toast.LENGTH_SHORT, true).show();
                                                                    return;
                                                                }
                                                                Toasty.info(getActivity(), "Post reported!", Toast.LENGTH_SHORT, true).show();

                                                            }
                                                        });

                                                    }

                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });

                                        }catch (NullPointerException e){

                                        }

                                        break;
                                    }
                                }
                                // Returns false for every item, including menu1 after its report
                                // has been started.
                                return false;
                            }
                        });



                        //displaying the popup
                        popup.show();

                    }
                });




                // Same action as the comment icon: opens Comment_screen with the post's timestamp,
                // poster and the send icon position.
                viewHolder.number_comments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cx = (int) (viewHolder.send.getX()+viewHolder.send.getWidth()/2);
                        cy = (int) viewHolder.send.getY()+viewHolder.send.getHeight()+ 2*28;


                        Bundle postInfo = new Bundle();
                        postInfo.putString("timestamp",model.getFeedtimestamp());
                        postInfo.putString("hisid",model.getUserid());
                        postInfo.putString("cx", String.valueOf(cx));
                        postInfo.putString("cy", String.valueOf(cy));


                        Intent y = new Intent(getActivity(), Comment_screen.class);
                        y.putExtras(postInfo);
                        startActivity(y);
                    }
                });

                // Tapping the poster's name opens their profile, with the poster's uid passed as
                // "content".
                viewHolder.username.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        Bundle postInfo = new Bundle();
                        postInfo.putString("content", model.getUserid());

                        Intent y = new Intent(getActivity(), Other_User_Profile.class);
                        y.putExtras(postInfo);
                        startActivity(y);

                    }
                });

                // The avatar leads to the same profile screen as the name.
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Bundle postInfo = new Bundle();
                        postInfo.putString("content", model.getUserid());

                        Intent y = new Intent(getActivity(), Other_User_Profile.class);
                        y.putExtras(postInfo);
                        startActivity(y);


                    }
                });


                // Opens the likes list for this post with the same extras as the comment screen,
                // the send icon position included.
                viewHolder.number_likes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        cx = (int) (viewHolder.send.getX()+viewHolder.send.getWidth()/2);
                        cy = (int) viewHolder.send.getY()+viewHolder.send.getHeight()+ 2*28;

                        Bundle postInfo = new Bundle();
                        postInfo.putString("timestamp",model.getFeedtimestamp());
                        postInfo.putString("hisid",model.getUserid());
                        postInfo.putString("cx", String.valueOf(cx));
                        postInfo.putString("cy", String.valueOf(cy));


                        Intent y = new Intent(getActivity(), Likes_screen.class);
                        y.putExtras(postInfo);
                        startActivity(y);


                    }
                });

                // Fetches the post image url from the database and opens sendto_screen with it,
                // along with the send icon position.
                viewHolder.send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        cx = (int) (viewHolder.send.getX()+viewHolder.send.getWidth()/2);
                        cy = (int) viewHolder.send.getY()+viewHolder.send.getHeight()+ 2*28;

                        // Position taken at tap time, as in the other handlers that call getRef.
                        final int selectedItems = viewHolder.getAdapterPosition();
                        // Read once, so the send screen opens once per tap.
                        mFirebaseAdapter.getRef(selectedItems).child("postimageurl").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // A local variable, separate from the field of the same name; it
                                // is null if the entry has no postimageurl.
                                String dum = (String) dataSnapshot.getValue();

                                Bundle postInfo = new Bundle();
                                postInfo.putString("content", dum);
                                postInfo.putString("cx", String.valueOf(cx));
                                postInfo.putString("cy", String.valueOf(cy));

                                Intent y = new Intent(getActivity(), sendto_screen.class);
                                y.putExtras(postInfo);
                                startActivity(y);


                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });


                    }
                });



                // The heart tap only removes the like; adding one is done by the double tap, so
                // tapping an empty heart still runs these removals.
                viewHolder.heart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Position read at tap time to reach the right entry through getRef.
                        final int selectedItems = viewHolder.getAdapterPosition();


                        Flubber.with()
                                .animation(Flubber.AnimationPreset.SQUEEZE)
                                .repeatCount(0)
                                .duration(400)
                                .createFor(viewHolder.heart)
                                .start();

                        // Removes the like from both places the double tap wrote it, the feed
                        // entry and the poster's post, and so reverses both the heart state and
                        // the like count.
                        DatabaseReference mref = mFirebaseAdapter.getRef(selectedItems);
                        mref.child("likes").child(userid).removeValue();
                        myRef.child("users").child(model.getUserid()).child("posts").child(model.getFeedtimestamp()).child("likes").child(userid).removeValue();


                        // Read once, so the mylikes record is removed for this unlike only.
                        mref.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // mylikes is cleared only while the entry still has a post image
                                // url, which mirrors the condition under which the double tap
                                // wrote it.
                                String imageurl = (String)dataSnapshot.child("postimageurl").getValue();
                                if(imageurl != null){

                                    // feedtime is removed only after postimage has been removed
                                    // successfully, the reverse of the order in which the double
                                    // tap wrote them.
                                    myRef.child("users").child(userid).child("mylikes").child(model.getFeedtimestamp()).child("postimage").removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            myRef.child("users").child(userid).child("mylikes").child(model.getFeedtimestamp()).child("feedtime").removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {

                                                }
                                            });
                                        }
                                    });

                                }


                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }
                });


            }


        };
        // The adapter starts listening to the query once it is attached here, and each entry it
        // delivers is bound through populateViewHolder above.
        recyclerView.setAdapter(mFirebaseAdapter);
    }


    /**
     * Grid cell holder with one image view, filled by the grid adapter's populateViewHolder.
     */
    public static class ActivityViewHolder extends RecyclerView.ViewHolder{
        public ImageView postimage;



        public ActivityViewHolder(View itemView) {
            super(itemView);
            postimage = (ImageView) itemView.findViewById(R.id.postimage);

        }

        /**
         * Loads the url with Glide and cross-fades it into the cell image; Glide cancels the
         * earlier load when a recycled cell is given a new url.
         */
        private void postimageurl(String title){

            Glide.with(itemView.getContext()).load(title).crossFade().into(postimage);


        }

        private void userid(String title){

        }

    }

    /**
     * Card holder: finds every view of list_item_feed once, keeps its own Firebase references and
     * the current uid, and exposes helpers that the feed adapter calls on each bind.
     */
    public static class FavActivityViewHolder extends RecyclerView.ViewHolder{


        public TextView caption_data_short;
        public TextView caption_data_full;

        public TextView number_likes;
        public TextView number_comments;

        public TextView username;
        public TextView show_more;
        public TextView show_less;

        public TextView timeago;

        public ImageView imageView;
        public ImageView full_view;
        public ImageView quick_view;
        public ImageView ivLike;
        public ImageView vBgLike;



        public ImageView postimage;
        public ImageView heart;
        public ImageView full_screen;
        public ImageView comment;
        public ImageView send;
        public ProgressBar progressBar;
        public RelativeLayout content_image;
        public TextView buttonViewOption;



        public long time;
        public String times;
        public String timestamp;
        /**
         * Current user's uid, read once when the holder is created; setlike uses it to find this
         * user's feed entries.
         */
        public String userid;

        // The count listeners of the post this row shows, removed when the row is bound again.
        DatabaseReference likesRef, commentsRef;
        ValueEventListener likesListener, commentsListener;

        /**
         * Each holder gets its own references from the shared FirebaseDatabase instance; only
         * myRef is used by the helpers below.
         */
        private FirebaseAuth mAuth;
        private DatabaseReference myRef;
        private FirebaseDatabase mFirebaseDatabase;


        /**
         * Runs once for each row view created; every later bind reuses these lookups.
         */
        public FavActivityViewHolder(View itemView) {
            super(itemView);


            caption_data_short = (TextView) itemView.findViewById(R.id.caption_data_short);
            caption_data_full = (TextView) itemView.findViewById(R.id.caption_data_full);
            number_likes = (TextView) itemView.findViewById(R.id.number_likes);
            number_comments = (TextView) itemView.findViewById(R.id.number_comments);
            username  = (TextView) itemView.findViewById(R.id.username);
            show_more  = (TextView) itemView.findViewById(R.id.show_more);
            show_less  = (TextView) itemView.findViewById(R.id.show_less);
            timeago    = (TextView) itemView.findViewById(R.id.timeago);
            imageView      = (ImageView) itemView.findViewById(R.id.imageView);
            full_view      = (ImageView) itemView.findViewById(R.id.full_view2);
            quick_view      = (ImageView) itemView.findViewById(R.id.quick_view2);
            ivLike      = (ImageView) itemView.findViewById(R.id.ivLike);
            vBgLike      = (ImageView) itemView.findViewById(R.id.vBgLike);
            postimage = (ImageView) itemView.findViewById(R.id.postimage);
            heart = (ImageView) itemView.findViewById(R.id.heart);
            full_screen = (ImageView) itemView.findViewById(R.id.full_screen);
            comment = (ImageView) itemView.findViewById(R.id.comment);
            send = (ImageView) itemView.findViewById(R.id.send);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            content_image  = (RelativeLayout) itemView.findViewById(R.id.content_image);
            buttonViewOption = (TextView) itemView.findViewById(R.id.textViewOptions);


            mAuth = FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            myRef = mFirebaseDatabase.getReference();

            // Like the fragment, assumes a signed-in user when rows are created.
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            userid = firebaseUser.getUid();

            time = System.currentTimeMillis();
            times = String.valueOf(time);
            timestamp = String.valueOf(9999999999999L+(-1*time));

        }


        // Shows the caption with every #tag turned into a link to the HashTag screen
        private void caption(final String title){

            // Walks the caption once; for "hi #fun day #x" it links "#fun" (ended by a space) and
            // "#x" (ended by the last character), and for "##a" the second # restarts the tag so
            // "#a" is linked.
            final String pTagString = title;
            SpannableString pTagSpannableString = new SpannableString(pTagString);
            // -1 means no tag is open; a # opens one and a space or the end of the caption closes
            // it.
            int startIndexOfLink = -1;
            // An empty caption skips the loop and sets empty text; a # that is the last character
            // opens a tag that never closes, so it gets no link.
            for (int i = 0; i < pTagString.length(); i++) {
                if (pTagString.charAt(i) == '#') {
                    startIndexOfLink = i;
                }
                else if ((pTagString.charAt(i) == ' ' || (i == pTagString.length() - 1 ) && startIndexOfLink != -1)) {
                    // Only closes a tag that is open; plain spaces between words leave the text
                    // unchanged.
                    if (startIndexOfLink != -1) {
                        final int toAdd;
                        // At the final character the end index includes that character. At a space
                        // the space is left out, also when it is the final character.
                        if(i == (pTagString.length() -1) && pTagString.charAt(i) != ' '){
                            toAdd = i+1;
                        }else{
                            toAdd = i;
                        }

                        // Taken with the leading #, so the hashtag screen gets "#fun", not "fun".
                        final String tag = pTagString.substring(startIndexOfLink,toAdd);
                        pTagSpannableString.setSpan(new ClickableSpan() {

                            @Override
                            public void onClick(View widget) {

                                // The position is taken from the whole card, unlike the card
                                // buttons, which use the send icon.
                                cx = (int) (itemView.getX()+itemView.getWidth()/2);
                                cy = (int) itemView.getY()+itemView.getHeight()+ 2*28;

                                Bundle postInfo = new Bundle();
                                postInfo.putString("hashtag",tag );
                                postInfo.putString("cx", String.valueOf(cx));
                                postInfo.putString("cy", String.valueOf(cy));


                                // Started from the card's own context, since this holder is static
                                // and holds no reference to the fragment.
                                Intent y = new Intent(itemView.getContext(), HashTag.class);
                                y.putExtras(postInfo);
                                itemView.getContext().startActivity(y);


                            }
                            @Override
                            public void updateDrawState(TextPaint ds) {
                                // Tags are drawn in a fixed red with no underline, in place of the
                                // default link style.
                                ds.setColor(Color.parseColor("#ff5252"));
                                ds.setUnderlineText(false); // set to false to remove underline
                            }
                        }, startIndexOfLink, toAdd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Closes the tag so the next # starts a new one, and a later space is not
                        // taken for a tag end.
                        startIndexOfLink = -1;

                    }
                }

            }
            // LinkMovementMethod is needed for the ClickableSpans to respond to taps; both caption
            // views get the same spanned text.
            caption_data_short.setMovementMethod(LinkMovementMethod.getInstance());
            caption_data_short.setText(pTagSpannableString);

            caption_data_full.setMovementMethod(LinkMovementMethod.getInstance());
            caption_data_full.setText(pTagSpannableString);

        }

        /**
         * Loads the post image and hides the row's spinner once the image is ready; on a failed
         * load the spinner stays visible.
         */
        private void postimageurl(String title){


            // Both callbacks return false, so Glide still sets the image or the error state on the
            // target itself.
            Glide.with(itemView.getContext()).load(title).crossFade().listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                    progressBar.setVisibility(View.GONE);
                    return false;
                }
            }).into(postimage);

        }

        /**
         * Colours the heart from whether the entry keyed by time has any likes child at all, not
         * from this user's own key under it.
         */
        private void setlike(final String time,final String url){
            // Read once per bind: a like or unlike changes the feed entry, which binds the row
            // again. Only this user writes likes under their own feed entry.
            myRef.child("feeds").child(userid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // dataSnapshot holds every feed entry of this user; child(time) picks this
                    // card's entry by its feed timestamp.
                    if(dataSnapshot.child(time).hasChild("likes")){
                        heart.setImageResource(R.drawable.heart_color);
                    }else{
                        heart.setImageResource(R.drawable.heart);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        /**
         * Turns a post time in epoch milliseconds into a relative label; times must be a decimal
         * number, since Long.parseLong throws NumberFormatException otherwise.
         */
        private void posttime(final String times){

            // Both times are cut to whole seconds before subtracting, so the difference is in
            // seconds.
            long timeago_long = Long.parseLong(times)/1000;
            long timenow_long = System.currentTimeMillis()/1000;

            // A post time later than the device clock gives a negative value, which falls into
            // "just now".
            long time_elapsed_long = timenow_long - timeago_long;


            long second = time_elapsed_long;
            // Each unit is a whole number from integer division; for 3,660 seconds min is 61 and
            // hrs is 1, so the label is "an hour ago".
            int min = Math.round(time_elapsed_long/60);
            int hrs = Math.round(time_elapsed_long/3600);

            int day = Math.round(time_elapsed_long/86400);
            int week = Math.round(time_elapsed_long/604800);
            int month = Math.round(time_elapsed_long/2600640);
            int year = Math.round(time_elapsed_long/31207680);


            // The checks go from the smallest unit up and the first that fits wins: 61 seconds
            // gives "one minute ago", and 3,600 seconds still gives "60 minutes ago".
            if(second <= 60){
                timeago.setText("just now");
            }else if(min <= 60){
                if(min == 1){
                    timeago.setText("one minute ago");
                }else{
                    timeago.setText(String.valueOf(min) + " minutes ago");
                }
            }else if(hrs <= 24){
                if(hrs == 1){
                    timeago.setText("an hour ago");
                }else{
                    timeago.setText(String.valueOf(hrs) + " hrs ago");
                }
            }
            else if(day <= 7) {
                if(day == 1){
                    timeago.setText("yesterday");
                }else{
                    timeago.setText(String.valueOf(day) + " days ago");
                }
            }else if(week <= 4.3){
                if(week== 1){
                    timeago.setText("a week ago");
                }else{
                    timeago.setText(String.valueOf(week) + " weeks ago");
                }
            }else if(month <= 12) {
                if(month == 1){
                    timeago.setText("a month ago");
                }else{
                    timeago.setText(String.valueOf(month) + " months ago");
                }
            }else{
                if(year == 1){
                    timeago.setText("one year ago");
                }else{
                    timeago.setText(String.valueOf(year) + " years ago");
                }
            }


        }

        private void feedtimestamp(String title){

        }

        /**
         * Loads the poster's avatar into imageView; the listener returns false in both cases, so
         * Glide handles success and failure itself.
         */
        private void profileimageurl(final String title){

            Glide.with(itemView.getContext()).load(title).crossFade().listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);

        }

        /**
         * Replaces this row's count listeners with ones on the poster's post, so a reused row
         * stops counting the post it showed before.
         */
        private void userid(String title,final String timekey){

            // On the first bind both listeners are still null, so nothing is removed.
            if (likesListener != null) likesRef.removeEventListener(likesListener);
            // Counts come from users/<poster>/posts/<timestamp>, not from the feed entry, so likes
            // made from other screens are counted too.
            likesRef = myRef.child("users").child(title).child("posts").child(timekey).child("likes");
            likesListener = likesRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {


                    // Each liker is one child, so the count is the number of users who liked; the
                    // label reads, for example, "3  likes".
                    Long likecount = dataSnapshot.getChildrenCount();
                    String posts = String.valueOf(likecount);
                    number_likes.setText(posts + "  likes");


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Same swap for comments: remove the old listener, then count the children of the new
            // post's comments node.
            if (commentsListener != null) commentsRef.removeEventListener(commentsListener);
            commentsRef = myRef.child("users").child(title).child("posts").child(timekey).child("comments");
            commentsListener = commentsRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {


                    Long comcount = dataSnapshot.getChildrenCount();
                    String posts = String.valueOf(comcount);
                    number_comments.setText(posts + "  comments");

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }

        /**
         * Sets the poster's name as plain text; the profile link on it is attached by the feed
         * adapter.
         */
        private void username(String title){

            username.setText(title);

        }

    }
}
