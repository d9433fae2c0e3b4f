/*
 * Lists the users who liked one post, inside a panel that opens and closes with a circular
 * animation centred on a point from the launching intent. onCreate reads the post owner's id and
 * the post key, then reads users/<owner>/posts/<key> once. It builds the list only after that post
 * has a likes child, writing likes = true first when it has none. Each row listens on the liker's
 * user node for name, username and profile image, and a tap re-reads the liker's id and opens
 * Other_User_Profile. Back and the close button both run the shrinking animation, which finishes
 * the screen when it ends.
 */
package ixlanor.socialpal;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class Likes_screen extends AppCompatActivity {


    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout mSwipeRefresh;
    private static final int MESSAGES_TO_LOAD=20;
    private DatabaseReference oMSGRef,mMSGRef,mChatref;
    private static DatabaseReference mUserDatabase;
    private FirebaseRecyclerAdapter<LikesItem,FavActivityViewHolder> mFirebaseAdapter;
    private RecyclerView recyclerView;
    private RecyclerView mMessagesList;
    private RelativeLayout dialog;
    private StorageReference mStorage;
    private ImageView online_stat,imageViewsmall;
    private String message=null;
    private static DatabaseReference myRef;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mAuth;
    private String timekey;
    private DatabaseReference mrefnew;
    public String myusername;
    public String myfriend;
    public String othername;
    private String searchtext;
    private String hisid;
    private TextView seenor;
    /**
     * Centre of both circular animations, relative to the panel, parsed in onCreate from the
     * intent's cx and cy strings.
     */
    public int cx ;
    public int cy;
    /**
     * Static, so every Likes_screen instance shares the uid last written by onCreate.
     */
    public static String userid;
    public String myimageurl;
    private SmoothProgressBar mProgressBar;
    public Uri resultUri;
    public long time;
    public String timestamp;
    public String times;
    public int i=0;
    private int refreshed = 0;
    private int current_page = 1;
    private TextView typestatus;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
        setContentView(R.layout.likes_layout);
        dialog=(RelativeLayout) findViewById(R.id.dialog);
        // The panel is hidden and revealed only on first creation; after a recreation no reveal
        // runs and the panel keeps its layout visibility.
        if (savedInstanceState == null) {

            dialog.setVisibility(View.INVISIBLE);
            final ViewTreeObserver viewTreeObserver = dialog.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // The reveal waits for the first layout pass, when the panel has a non-zero size,
                // and unregisters itself so it runs once; API levels below 16 only offer the older
                // remove method name.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        circularRevealActivity();
                        if (Build.VERSION.SDK_INT < 16) {
                            dialog.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            dialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        }
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The extras must include timestamp, used as the post's key under the owner's posts, plus
        // hisid, the post owner's uid, and cx and cy; a missing bundle or a non-numeric cx or cy
        // throws here.
        Bundle bundle=getIntent().getExtras();
        timekey=bundle.getString("timestamp");
        cx=Integer.valueOf(bundle.getString("cx"));
        cy=Integer.valueOf(bundle.getString("cy"));
        hisid=bundle.getString("hisid");

        mStorage= FirebaseStorage.getInstance().getReference();
        mProgressBar=(SmoothProgressBar) findViewById(R.id.progressbar);
        // This finds the same view as recyclerView, so the LinearLayoutManager set below replaces
        // the one set earlier, and the fixed size applies to that same list.
        mMessagesList=(RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        mMessagesList.setHasFixedSize(true);
        mMessagesList.setLayoutManager(layoutManager);
        mAuth=FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();
        FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser mFirebaseUser = mFirebaseAuth.getCurrentUser();
        userid=mFirebaseUser.getUid();

        // One read of the post decides the order of steps: the adapter is created only once the
        // likes child is known to exist.
        myRef.child("users").child(hisid).child("posts").child(timekey).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.hasChild("likes")) {
                            loadlikes();

                        } else
                        {myRef.child("users").child(hisid).child("posts").child(timekey).child("likes").setValue(true).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                loadlikes();
                            }
                        });}
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {}
                });




    }
    public void loadlikes(){
        // Live query on the post's likes node; each child is mapped onto a LikesItem through its
        // userid field and inflated with list_item_searchresult.
        Query messagesRef = myRef.child("users").child(hisid).child("posts").child(timekey).child("likes");
        mFirebaseAdapter = new FirebaseRecyclerAdapter<LikesItem, FavActivityViewHolder>(
                LikesItem.class, R.layout.list_item_searchresult, FavActivityViewHolder.class, messagesRef) {
            @Override
            public void populateViewHolder(final FavActivityViewHolder holder, LikesItem model, final int position) {

                // Binding hands the liker's uid to the holder, which swaps its profile listener
                // over to that user.
                holder.Userid(model.getUserid());





                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is taken at tap time, then the like's userid is read again
                        // from the database rather than from the bound model, and passed as
                        // content to Other_User_Profile.
                        int selectedItems = holder.getAdapterPosition();
                        mFirebaseAdapter.getRef(selectedItems).child("userid").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                final String dum = (String) dataSnapshot.getValue();

                                Bundle postInfo = new Bundle();
                                postInfo.putString("content", dum);
                                Intent i = new Intent(Likes_screen.this, Other_User_Profile.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtras(postInfo);
                                startActivity(i);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }
                });



            }
        };


        recyclerView.setAdapter(mFirebaseAdapter);

    }




    /**
     * Created by the adapter from its class, so it must stay public and static and keep this View
     * constructor. myRef and userid are static and so shared by every holder, while userRef and
     * userListener belong to one row.
     */
    public static class FavActivityViewHolder extends RecyclerView.ViewHolder {
        public TextView textresult;
        public TextView usernameuser;
        public ImageView profileimage;
        public ProgressBar progressBar;
        private DatabaseReference mMSGRef,oMSGRef,mChatref,mrefnew;
        public static String userid;
        private static DatabaseReference myRef;
        private FirebaseDatabase mFirebaseDatabase;
        private FirebaseAuth mAuth;
        DatabaseReference userRef;
        ValueEventListener userListener;

        public FavActivityViewHolder(View v) {
            super(v);
            textresult = (TextView) itemView.findViewById(R.id.textresult);
            usernameuser=(TextView) itemView.findViewById(R.id.usernameuser);
            profileimage=(ImageView) itemView.findViewById(R.id.profileimage);
            progressBar=(ProgressBar) itemView.findViewById(R.id.progressBar);
            mAuth=FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            myRef = mFirebaseDatabase.getReference();
            FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
            FirebaseUser mFirebaseUser = mFirebaseAuth.getCurrentUser();
            userid=mFirebaseUser.getUid();

        }

        /**
         * Listens on users/<title> and fills the row from Name, username and ProfileImageURL. The
         * listener stays attached, so profile changes refresh the row, until the row is bound to
         * another like.
         */
        private void Userid(String title) {

            // Dropping the previous listener first means a recycled row no longer gets updates for
            // the user it showed before, which could otherwise overwrite the current user's
            // details.
            if (userListener != null) userRef.removeEventListener(userListener);
            userRef = myRef.child("users").child(title);
            userListener = userRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    // Missing children come back as null, and setText(null) shows empty text.
                    final String name=(String) dataSnapshot.child("Name").getValue();
                    final String username=(String) dataSnapshot.child("username").getValue();
                    final String profileimageurl=(String) dataSnapshot.child("ProfileImageURL").getValue();
                    textresult.setText(name);
                    usernameuser.setText(username);

                    // The spinner is shown before each load and hidden only in onResourceReady;
                    // onException returns false, so Glide goes on with its own failure handling
                    // and the spinner stays up.
                    progressBar.setVisibility(View.VISIBLE);
                    try {

                        Glide.with(itemView.getContext()).load(profileimageurl).crossFade().listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                // Returning false lets Glide still place the image into
                                // profileimage itself.
                                return false;
                            }
                        }).into(profileimage);
                    }
                    catch (IllegalArgumentException e) {}

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {}
            });








        }
    }



    /**
     * Acts only when the clicked view's id is imageView.
     */
    public void close(View view){
        if(view.getId()==R.id.imageView){
            closewindowswithanimation();
        }

    }

    /**
     * The circle grows from radius zero at (cx, cy) to max(width, height) in 500 ms; a panel 1080
     * wide and 1920 tall ends at 1920. The panel turns visible as the animation starts, so nothing
     * shows before the circle.
     */
    private void circularRevealActivity() {
        int cx = this.cx;
        int cy = this.cy;

        float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());

        // create the animator for this view (the start radius is zero)
        Animator circularReveal =
                ViewAnimationUtils.createCircularReveal(dialog, cx, cy, 0, finalRadius);
        circularReveal.setDuration(500);

        // make the view visible and start the animation
        dialog.setVisibility(View.VISIBLE);
        circularReveal.start();
    }
    /**
     * On API 21 and above the panel shrinks to a point at (cx, cy) in 300 ms, and only the end of
     * the animation hides it and finishes the activity; older devices skip the animation and close
     * at once.
     */
    public void closewindowswithanimation(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int cx = this.cx;
            int cy = this.cy;

            float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());
            Animator circularReveal =
                    ViewAnimationUtils.createCircularReveal(
                            dialog, cx, cy, finalRadius, 0);
            circularReveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    dialog.setVisibility(View.INVISIBLE);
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
            circularReveal.start();
        } else {
            // Calls the superclass directly; calling the override would lead straight back into
            // this method.
            super.onBackPressed();
        }

    }

    /**
     * Back runs the closing animation, and the screen finishes when that animation ends.
     */
    @Override
    public void onBackPressed() {
        closewindowswithanimation();

    }


}
