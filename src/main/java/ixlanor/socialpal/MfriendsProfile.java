/*
 * Shows the friend list of the user whose id arrives in the "id" extra, and searches that list.
 * The screen opens with a circular reveal centred on the cx/cy extras and closes with the reverse
 * animation. load_friendlist binds every entry under feedfriends/<id>/myfriends to recyclerView.
 * Searching hides that list and binds a filtered query to recyclerView2, replacing
 * mFirebaseAdapter2 each time. Each row's view holder listens on users/<friend id> to fill in
 * name, username and picture. Tapping a row opens Other_User_Profile with the friend's id under
 * "content".
 */
package ixlanor.socialpal;

import android.animation.Animator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appolica.flubber.Flubber;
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

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;

public class MfriendsProfile extends AppCompatActivity {

    private String posturl,state;
    public RelativeLayout  dialog;
    private String otheruserid;
    private TextView send_button;
    /**
     * Centre of both the opening and closing circular animations, in pixels within dialog, parsed
     * from the launching intent's string extras.
     */
    public int cx,cy;
    /**
     * Id of the user whose friends are shown; every feedfriends query and the users listener in
     * onCreate are rooted at it.
     */
    public String newid;
    private EditText searchquery;
    private String myusername;
    /**
     * userquery and searchtext hold the search box text lowercased with all spaces removed, in the
     * form the queries compare against.
     */
    public String userquery,searchtext,userid;
    private ImageView cut,search;
    private RelativeLayout searchbar;
    public int j;
    private SmoothProgressBar mProgressBar;
    /**
     * Id of the most recently tapped friend, passed on to Other_User_Profile as the "content"
     * extra.
     */
    public String dum;
    private ValueEventListener listener;
    private RecyclerView recyclerView,recyclerView2;
    private RelativeLayout footer;
    public String timestamp,times;
    public long time;
    /**
     * Adapter for the full friend list, created once in load_friendlist and released in onDestroy.
     */
    private FirebaseRecyclerAdapter<Sendto_Item, MfriendsProfile.FavActivityViewHolder> mFirebaseAdapter;
    /**
     * Adapter for search results; null until the first search, then replaced and cleaned up on
     * every new search.
     */
    private FirebaseRecyclerAdapter<FriendItem, MfriendsProfile.mActivityViewHolder> mFirebaseAdapter2;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference myRef,gref;
    private int i=0;
    private List<String> list=new ArrayList<>();
    /**
     * Kept so the previous watcher can be removed before a new one is added on the next touch.
     */
    private TextWatcher searchwatcher;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
        setContentView(R.layout.mfriends);

        dialog=(RelativeLayout)findViewById(R.id.dialog);

        // The reveal runs only on a fresh start, not when the activity is restored from saved
        // state. The dialog is hidden until its first layout pass so that its width and height are
        // known when the radius is computed.
        if (savedInstanceState == null) {
            dialog.setVisibility(View.INVISIBLE);

            final ViewTreeObserver viewTreeObserver = dialog.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // The listener removes itself after its first call, so the reveal plays once even
                // though layout passes repeat; removeGlobalOnLayoutListener is the method name
                // used before Jelly Bean.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        circularRevealActivity();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            dialog.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            dialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }

        }
        footer=(RelativeLayout)findViewById(R.id.footer);
        send_button=(TextView)findViewById(R.id.send_button);
        mProgressBar = (SmoothProgressBar) findViewById(R.id.progressbar);
        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Assumes a signed-in user; getCurrentUser returns null when no one is signed in, and
        // getUid would then throw.
        userid = user.getUid();
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        state="not_pressed";

        Bundle extras= getIntent().getExtras();
        // The extras must carry cx and cy as decimal strings, for example "540" becomes 540; a
        // missing or non-numeric value throws NumberFormatException here.
        cx=Integer.valueOf(extras.getString("cx"));
        cy=Integer.valueOf(extras.getString("cy"));
        newid=extras.getString("id");


        search=(ImageView)findViewById(R.id.search);
        cut=(ImageView)findViewById(R.id.cut);
        searchquery=(EditText)findViewById(R.id.searchquery);
        searchbar=(RelativeLayout)findViewById(R.id.searchbar);

        // Swaps the full list for the results list and the search icon for the cut icon, then runs
        // the exact-match query. recyclerView2 is assigned a few lines later in onCreate, before
        // any click can arrive.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                recyclerView.setVisibility(View.GONE);
                recyclerView2.setVisibility(View.VISIBLE);
                search.setVisibility(View.INVISIBLE);
                cut.setVisibility(View.VISIBLE);

                loaduserinfo();

            }
        });

        recyclerView2=(RecyclerView)findViewById(R.id.recyclerView2);
        recyclerView2.setLayoutManager(new LinearLayoutManager(this));

        // Switches back to the full list; only the two lists' visibility changes here.
        cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                recyclerView.setVisibility(View.VISIBLE);
                recyclerView2.setVisibility(View.GONE);

            }
        });



        // Returning false lets the EditText still handle the touch itself (focus and cursor
        // placement), while each touch rebuilds the text watcher.
        searchquery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                view.setFocusable(true);
                view.setFocusableInTouchMode(true);

                // Each touch replaces the previous watcher, so one stays registered.
                searchquery.removeTextChangedListener(searchwatcher);
                searchquery.addTextChangedListener(searchwatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        // Normalises the typed text, for example "Ann Lee" becomes "annlee";
                        // afterTextChanged reads this value.
                        searchtext=charSequence.toString().toLowerCase().replace(" ","");

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {



                        // Every text change switches to the results list and replaces its adapter
                        // (whose listener is removed) with a new query built from the current
                        // searchtext.
                        recyclerView.setVisibility(View.GONE);
                        recyclerView2.setVisibility(View.VISIBLE);
                        search.setVisibility(View.INVISIBLE);
                        cut.setVisibility(View.VISIBLE);

                        Query q = myRef.child("feedfriends").child(newid).child("myfriends").orderByChild("Nameofuser").startAt(searchtext).endAt(searchtext+"\uf8ff").limitToFirst(2);
                        // cleanup detaches the old adapter's database listener before it is
                        // replaced.
                        if (mFirebaseAdapter2 != null) mFirebaseAdapter2.cleanup();
                        mFirebaseAdapter2= new FirebaseRecyclerAdapter<FriendItem, MfriendsProfile.mActivityViewHolder>(FriendItem.class, R.layout.list_item_mfriends, mActivityViewHolder.class, q) {
                            @Override
                            public void populateViewHolder(final MfriendsProfile.mActivityViewHolder viewHolder, final FriendItem model, int position) {

                                viewHolder.Nameofuser(model.getNameofuser());
                                // Binds the row by attaching a listener to users/<friend id>,
                                // which fills in the row's texts and image.
                                viewHolder.userid(model.getUserid());



                                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        dum=model.getUserid();
                                        // Plays a 400 ms squeeze on the tapped row's picture while
                                        // the profile screen starts.
                                        Flubber.with().animation(Flubber.AnimationPreset.SQUEEZE).repeatCount(0).duration(400).createFor(viewHolder.profileimage).start();


                                        final Bundle postInfo = new Bundle();
                                        postInfo.putString("content", dum);

                                        Intent tab=new Intent(MfriendsProfile.this, Other_User_Profile.class);
                                        // FLAG_ACTIVITY_NEW_TASK adds a new-task flag to the
                                        // profile launch.
                                        tab.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        tab.putExtras(postInfo);
                                        startActivity(tab);



                                    }
                                });
                            }
                        };
                        recyclerView2.setAdapter(mFirebaseAdapter2);


                    }
                });
                return false;
            }
        });



        // Keeps myusername in step with users/<newid>/username; the value listener fires once with
        // the current data and again on every change.
        myRef.child("users").child(newid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                String username;
                username = (String) dataSnapshot.child("username").getValue();
                myusername=username;

    }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Runs last, after every view the adapter and its rows rely on has been looked up.
        load_friendlist();


    }


    /**
     * Exact-match search: the normalised box text must equal Nameofuser exactly, so " Ann "
     * becomes "ann" and matches only a stored "ann". The result count is not limited. Empty text
     * matches only entries whose Nameofuser is empty.
     */
    public void loaduserinfo(){




        userquery=searchquery.getText().toString().toLowerCase().replace(" ","");
        Query query= myRef.child("feedfriends").child(newid).child("myfriends").orderByChild("Nameofuser").equalTo(userquery);
        if (mFirebaseAdapter2 != null) mFirebaseAdapter2.cleanup();
        mFirebaseAdapter2= new FirebaseRecyclerAdapter<FriendItem, MfriendsProfile.mActivityViewHolder>(FriendItem.class, R.layout.list_item_mfriends, mActivityViewHolder.class, query) {
            @Override
            public void populateViewHolder(final MfriendsProfile.mActivityViewHolder viewHolder, final FriendItem model, int position) {

                viewHolder.Nameofuser(model.getNameofuser());
                viewHolder.userid(model.getUserid());



                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dum=model.getUserid();
                        Flubber.with().animation(Flubber.AnimationPreset.SQUEEZE).repeatCount(0).duration(400).createFor(viewHolder.profileimage).start();


                        final Bundle postInfo = new Bundle();
                        postInfo.putString("content", dum);

                        Intent tab=new Intent(MfriendsProfile.this, Other_User_Profile.class);
                        tab.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        tab.putExtras(postInfo);
                        startActivity(tab);
                   }
                });
            }
        };
        recyclerView2.setAdapter(mFirebaseAdapter2);




    }

    /**
     * Binds the unfiltered myfriends node of newid to recyclerView, with Sendto_Item as the row
     * model. Only the friend's id is used to bind each row. It is called once from onCreate, which
     * leaves mFirebaseAdapter non-null for onDestroy.
     */
    public void load_friendlist(){


        Query query= myRef.child("feedfriends").child(newid).child("myfriends");
        mFirebaseAdapter= new FirebaseRecyclerAdapter<Sendto_Item, MfriendsProfile.FavActivityViewHolder>(Sendto_Item.class, R.layout.list_item_mfriends, FavActivityViewHolder.class, query) {
            @Override
            public void populateViewHolder(final MfriendsProfile.FavActivityViewHolder viewHolder, final Sendto_Item model, int position) {

                viewHolder.userid(model.getUserid());



                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dum=model.getUserid();
                        Flubber.with()
                                .animation(Flubber.AnimationPreset.SQUEEZE)
                                .repeatCount(0)
                                .duration(400)
                                .createFor(viewHolder.profileimage)
                                .start();


                        final Bundle postInfo = new Bundle();
                        postInfo.putString("content", dum);

                        Intent tab=new Intent(MfriendsProfile.this, Other_User_Profile.class);
                        tab.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        tab.putExtras(postInfo);
                        startActivity(tab);

                    }
                });
            }
        };
        recyclerView.setAdapter(mFirebaseAdapter);




    }




    //circular reveal of activity
    private void circularRevealActivity() {

        int cx = this.cx;
        int cy = this.cy;

        // The radius is the larger of the dialog's sides; a 1080 by 1920 dialog gives 1920.
        float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());

        // create the animator for this view (the start radius is zero)
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(dialog, cx, cy, 0, finalRadius);
        // The reveal takes 500 ms; closing uses a shorter 300 ms.
        circularReveal.setDuration(500);

        // make the view visible and start the animation
        dialog.setVisibility(View.VISIBLE);
        circularReveal.start();
    }

    //circular hide activity
    public void closewindowswithanimation(){
        // On API 21 and later, shrinks the dialog from radius max(width, height) to zero around
        // (cx, cy), then hides it and finishes the activity. Earlier versions fall back to the
        // default back behaviour with no animation.
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            int cx = this.cx;
            int cy = this.cy;



            // get the initial radius for the clipping circle
            float initialRadius = Math.max(dialog.getWidth(), dialog.getHeight());

            // create the animation (the final radius is zero)
            Animator circularReveal = ViewAnimationUtils.createCircularReveal(dialog, cx, cy, initialRadius, 0);
            circularReveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // finish is called only when the animation ends, so the activity stays on
                    // screen for the full 300 ms.
                    dialog.setVisibility(View.INVISIBLE);
                    // gref's listener is detached only when i is above zero.
                    if(i>0)
                    gref.removeEventListener(listener);
                    finish();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            circularReveal.setDuration(300);

            // start the animation
            circularReveal.start();
        } else {
            // Calls the superclass method directly, because this class's onBackPressed routes back
            // here and calling it again would loop.
            super.onBackPressed();
        }



    }

    @Override
    public void onBackPressed() {

        // Every back press goes through the closing animation instead of finishing at once.
        closewindowswithanimation();

    }

    @Override
    protected void onDestroy() {
        // mFirebaseAdapter is always created in onCreate, while mFirebaseAdapter2 exists only
        // after a search, so only the second needs a null check.
        super.onDestroy();
        // The lists' adapters stop listening with the screen.
        mFirebaseAdapter.cleanup();
        if (mFirebaseAdapter2 != null) mFirebaseAdapter2.cleanup();
    }


    //friends viewholder
    public static class FavActivityViewHolder extends RecyclerView.ViewHolder {

        /**
         * textresult shows the friend's Name and usernameuser the username; both are filled
         * asynchronously from the users node.
         */
        public TextView textresult,usernameuser;
        public ImageView profileimage;
        public ProgressBar progressBar;
        public String userid;
        private DatabaseReference myRef;
        private FirebaseAuth mAuth;
        private FirebaseDatabase mFirebaseDatabase;
        /**
         * The users node this row currently listens on; it is kept so the listener can be detached
         * when the holder is rebound.
         */
        DatabaseReference userRef;
        ValueEventListener userListener;

        /**
         * Looks up the four row views once; they are reused each time RecyclerView rebinds the
         * holder to another friend.
         */
        public FavActivityViewHolder(View itemView) {
            super(itemView);

            textresult=(TextView) itemView.findViewById(R.id.textresult);
            usernameuser=(TextView)itemView.findViewById(R.id.usernameuser);
            profileimage=(ImageView)itemView.findViewById(R.id.profileimage);
            progressBar=(ProgressBar)itemView.findViewById(R.id.progressBar) ;
        }


        /**
         * title is the friend's user id. The signed-in user's uid is also stored in the userid
         * field.
         */
        private void userid(String title){


            mAuth = FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            myRef = mFirebaseDatabase.getReference();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            userid = user.getUid();


            // The value listener keeps firing, so every later change to this user's record
            // rewrites the row's name, username and picture; the one of the row's previous user
            // is removed first.
            if (userListener != null) userRef.removeEventListener(userListener);
            userRef = myRef.child("users").child(title);
            userListener = userRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {


                    String name;
                    // Missing Name or username children give null, and TextView shows null as
                    // empty text.
                    name = (String) dataSnapshot.child("Name").getValue();
                    textresult.setText(name);

                    String username;
                    username = (String) dataSnapshot.child("username").getValue();
                    usernameuser.setText(username);

                    String profileimageurl;
                    // A null or absent image URL still goes to Glide, which then shows no picture.
                    profileimageurl = (String) dataSnapshot.child("ProfileImageURL").getValue();


                    // The spinner is hidden only when the image loads successfully. onException
                    // returns false, so Glide handles a failed load its usual way and the spinner
                    // stays visible. Glide.with throws IllegalArgumentException when the context's
                    // activity is already destroyed; that update is then dropped.
                    try {
                        Glide.with(itemView.getContext()).load(profileimageurl).crossFade().listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(profileimage);

                    }catch (IllegalArgumentException e){

                    }


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });




        }




    }


    //friends viewholder
    public static class mActivityViewHolder extends RecyclerView.ViewHolder {

        public TextView textresult,usernameuser;
        public ImageView profileimage;
        public ProgressBar progressBar;
        /**
         * Set to the signed-in user's uid each time the row is bound.
         */
        public String userid;
        private DatabaseReference myRef;
        private FirebaseAuth mAuth;
        private FirebaseDatabase mFirebaseDatabase;
        DatabaseReference userRef;
        ValueEventListener userListener;

        public mActivityViewHolder(View itemView) {
            super(itemView);

            textresult = (TextView) itemView.findViewById(R.id.textresult);
            usernameuser=(TextView)itemView.findViewById(R.id.usernameuser);
            profileimage=(ImageView)itemView.findViewById(R.id.profileimage);
            progressBar=(ProgressBar)itemView.findViewById(R.id.progressBar) ;
        }

        private void Nameofuser(String title){ }


        /**
         * title is the friend's user id; it keys the users node that this row follows.
         */
        private void userid(String title){


            mAuth = FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            myRef = mFirebaseDatabase.getReference();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            userid = user.getUid();


            // Stays attached after binding, so later changes to users/<title> update this row
            // again; the one of the row's previous user is removed first.
            if (userListener != null) userRef.removeEventListener(userListener);
            userRef = myRef.child("users").child(title);
            userListener = userRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {


                    String name;
                    name = (String) dataSnapshot.child("Name").getValue();
                    // Name goes to the first text view; a missing child yields null, which shows
                    // as empty text.
                    textresult.setText((name));

                    String username;
                    username = (String) dataSnapshot.child("username").getValue();
                    usernameuser.setText(username);

                    String profileimageurl;
                    // The image URL is read on every update, so a changed picture is reloaded into
                    // the row.
                    profileimageurl = (String) dataSnapshot.child("ProfileImageURL").getValue();


                    // The progress bar goes away only on a successful load. A destroyed activity
                    // makes Glide.with throw IllegalArgumentException, which is caught here and
                    // ends that update.
                    try {
                        Glide.with(itemView.getContext()).load(profileimageurl).crossFade().listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(profileimage);

                    }catch (IllegalArgumentException e){

                    }


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });




        }




    }
}
