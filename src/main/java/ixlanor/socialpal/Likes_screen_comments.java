/*
 * Shows, inside a dialog that opens with a circular reveal, the users who liked one comment, read
 * from users/<hisid>/posts/<timestamp>/comments/<commentid>/likes. onCreate reads the post owner,
 * post key, comment id and reveal centre from the intent extras. It reads the comment node once
 * and, if it has no "likes" child, writes true there before calling loadlikes. loadlikes binds a
 * FirebaseRecyclerAdapter to that node, and each row's holder keeps a live listener on the liker's
 * users/<id> record to fill in name, username and avatar. Tapping a row opens Other_User_Profile,
 * and the back key or close button shrinks the dialog before finishing.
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

public class Likes_screen_comments extends AppCompatActivity {
    private FirebaseRecyclerAdapter<LikesItem, Likes_screen_comments.FavActivityViewHolder> mFirebaseAdapter;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference mMSGRef;
    public Uri resultUri;
    private FirebaseAuth mAuth;
    private DatabaseReference mChatref;
    private StorageReference mStorage;
    private SwipeRefreshLayout mSwipeRefresh;
    private static final int MESSAGES_TO_LOAD = 20;
    public long time;
    public String timestamp;
    public String myimageurl;
    private DatabaseReference mrefnew;
    public int i = 0;
    private DatabaseReference oMSGRef;
    public String myusername;
    public String othername;
    public String myfriend;
    private String commentid;
    private String message = null;
    private static DatabaseReference myRef;
    public static String userid;
    private String timekey;
    private String hisid;
    private ImageView imageViewsmall;
    private TextView seenor;
    private String searchtext;
    private TextView typestatus;
    private RecyclerView mMessagesList;
    private LinearLayoutManager layoutManager;
    private int refreshed = 0;
    private ImageView online_stat;
    private RecyclerView recyclerView;
    private RelativeLayout dialog;
    private SmoothProgressBar mProgressBar;
    private static DatabaseReference mUserDatabase;
    private int current_page = 1;
    /**
     * Centre of the open and close animations in the dialog's own coordinates. It is parsed from
     * the string extras "cx" and "cy" and shared by circularRevealActivity and
     * closewindowswithanimation.
     */
    public int cx;
    public int cy;
    public String times;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
        setContentView(R.layout.likes_layout);
        dialog = (RelativeLayout) findViewById(R.id.dialog);
        // Only a fresh start hides and reveals the dialog. When the activity is recreated from
        // saved state, the dialog keeps its default visibility and is not animated.
        if (savedInstanceState == null) {
            dialog.setVisibility(View.INVISIBLE);
            final ViewTreeObserver viewTreeObserver = dialog.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // The reveal waits for the first global layout because the dialog's width and
                // height are zero until measured, and finalRadius is built from them. The listener
                // removes itself after the first call so the reveal runs once. The branch on SDK
                // level exists because removeOnGlobalLayoutListener is only available from Jelly
                // Bean; older levels use the deprecated removeGlobalOnLayoutListener.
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
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // All four extras are required. getExtras returns null when none were passed, and
        // Integer.valueOf throws NumberFormatException on a missing or non-numeric "cx" or "cy"
        // string, so either case ends onCreate with an exception.
        Bundle postInfo = getIntent().getExtras();
        timekey = postInfo.getString("timestamp");
        String x = (postInfo.getString("cx"));
        cx = Integer.valueOf(x);
        String y = (postInfo.getString("cy"));
        cy = Integer.valueOf(y);
        hisid = postInfo.getString("hisid");
        commentid = postInfo.getString("commentid");

        mStorage = FirebaseStorage.getInstance().getReference();
        mProgressBar = (SmoothProgressBar) findViewById(R.id.progressbar);
        // R.id.recyclerView resolves to the same view as recyclerView, so this layout manager
        // replaces the one set a few lines above. The adapter later set through recyclerView
        // therefore lays out with layoutManager.
        mMessagesList = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        mMessagesList.setHasFixedSize(true);
        mMessagesList.setLayoutManager(layoutManager);
        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A signed-in user is a precondition, because getUid is called on the result of
        // getCurrentUser without a check.
        userid = user.getUid();
        // A single read, not a lasting listener, decides once whether the likes node exists before
        // the adapter is attached.
        myRef.child("users").child(hisid).child("posts").child(timekey).child("comments").child(commentid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild("likes")) {
                    loadlikes();
                } else {
                    // loadlikes runs only after the write of true succeeds, so if the write fails
                    // the list is never bound and the dialog stays empty.
                    myRef.child("users").child(hisid).child("posts").child(timekey).child("comments").child(commentid).child("likes").setValue(true).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            loadlikes();
                        }
                    });

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The adapter turns each child of the likes node into a LikesItem and keeps listening to the
     * query, so rows appear and disappear as likes are added or removed. It must run after myRef,
     * hisid, timekey and commentid are set in onCreate.
     */
    public void loadlikes() {
        Query myreftype = myRef.child("users").child(hisid).child("posts").child(timekey).child("comments").child(commentid).child("likes");

        mFirebaseAdapter = new FirebaseRecyclerAdapter<LikesItem, Likes_screen_comments.FavActivityViewHolder>(
                LikesItem.class,
                R.layout.list_item_searchresult,
                Likes_screen_comments.FavActivityViewHolder.class,
                myreftype) {

            @Override
            public void populateViewHolder(final Likes_screen_comments.FavActivityViewHolder viewHolder, LikesItem model, final int position) {
                // Binding hands the liker's id to the holder, which drops the listener of whatever
                // row it showed before and starts one for this user.
                viewHolder.Userid(model.getUserid());
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click opens the profile whose id is stored under the row's current
                        // "userid" child, passed as the "content" extra.
                        int selectedItems = viewHolder.getAdapterPosition();
                        // The id is read again from the database at click time, not taken from the
                        // bound model, so the profile opened matches the row's current "userid"
                        // child.
                        mFirebaseAdapter.getRef(selectedItems).child("userid").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {

                                String dum = (String) snapshot.getValue();
                                Bundle postInfo = new Bundle();
                                postInfo.putString("content", dum);
                                Intent editProfile = new Intent(Likes_screen_comments.this, Other_User_Profile.class);
                                editProfile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                editProfile.putExtras(postInfo);

                                Likes_screen_comments.this.startActivity(editProfile);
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
     * Row holder for list_item_searchresult. Along with its views it keeps userRef and
     * userListener, the one profile listener the row currently owns.
     */
    public static class FavActivityViewHolder extends RecyclerView.ViewHolder {
        public TextView textresult;
        public TextView usernameuser;
        public ImageView profileimage;
        public ProgressBar progressBar;
        private FirebaseAuth mAuth;
        private FirebaseDatabase mFirebaseDatabase;
        private DatabaseReference mMSGRef;
        public static String userid;
        private DatabaseReference mChatref;
        private DatabaseReference mrefnew;
        private DatabaseReference oMSGRef;
        private static DatabaseReference myRef;
        DatabaseReference userRef;
        ValueEventListener userListener;

        public FavActivityViewHolder(View v) {
            super(v);
            textresult = (TextView) itemView.findViewById(R.id.textresult);
            usernameuser = (TextView) itemView.findViewById(R.id.usernameuser);
            profileimage = (ImageView) itemView.findViewById(R.id.profileimage);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            mAuth = FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            myRef = mFirebaseDatabase.getReference();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            userid = user.getUid();
        }


        /**
         * Listens on users/<title> continuously, so a row's name, username and avatar follow later
         * profile changes, until the row is bound to another like.
         */
        private void Userid(String title) {
            // Removing the old listener first matters for recycled holders. Without it, a late
            // update for the previously shown liker could overwrite this row's name and avatar.
            if (userListener != null) userRef.removeEventListener(userListener);
            userRef = myRef.child("users").child(title);
            userListener = userRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String name = (String) dataSnapshot.child("Name").getValue();
                    String username = (String) dataSnapshot.child("username").getValue();
                    String profileimageurl = (String) dataSnapshot.child("ProfileImageURL").getValue();

                    textresult.setText(name);
                    usernameuser.setText(username);
                    // The spinner is shown on every profile update and hidden only when Glide
                    // delivers an image. If the load fails, onException returns false and the
                    // spinner stays visible.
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
                                // Returning false in both callbacks lets Glide itself place the
                                // result into profileimage.
                                return false;
                            }
                        }).into(profileimage);
                    } catch (IllegalArgumentException IE) {
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

            });
        }

    }

    /**
     * Reacts only when the clicked view's id is R.id.imageView. Clicks from any other view are
     * ignored.
     */
    public void close(View view) {
        if (view.getId() == R.id.imageView) {
            closewindowswithanimation();

        }
    }

    private void circularRevealActivity() {

        int x = (this.cx);
        int y = (this.cy);
        // The radius is the dialog's larger side. For example, a dialog measuring 1080 by 1920
        // pixels grows from radius 0 to 1920 over 500 ms around (cx, cy).
        float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator circularReveal = ViewAnimationUtils.createCircularReveal(dialog, x, y, 0, finalRadius);
            circularReveal.setDuration(500);
            // The dialog is made visible just before start, so the first frame drawn is the
            // clipped circle of radius 0 and not the full dialog.
            dialog.setVisibility(View.VISIBLE);
            circularReveal.start();
        } else {
            Animator anim = ViewAnimationUtils.createCircularReveal(dialog, x, y, 0, finalRadius);
            anim.setDuration(500);
            dialog.setVisibility(View.VISIBLE);
            anim.start();
        }
    }

    public void closewindowswithanimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        /* Animation */
            int x = (this.cx);
            int y = (this.cy);
            float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());
            // The circle is the opening reveal run in reverse, from finalRadius down to 0, over
            // 300 ms instead of 500.
            Animator circularReveal = ViewAnimationUtils.createCircularReveal(dialog, x, y, finalRadius, 0);

            circularReveal.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // make the view invisible when the animation is done
                    dialog.setVisibility(View.INVISIBLE);
                    // Finishing in onAnimationEnd keeps the activity alive until the circle has
                    // fully shrunk. Hiding the dialog first stops it from redrawing unclipped once
                    // the animation's clip is gone.
                    Likes_screen_comments.this.finish();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

            });
            circularReveal.setDuration(300);

            circularReveal.start();
        } else {
            // if lower than lollipop, immediately finish this activity
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Every back press is routed through the close animation, which finishes the activity when
        // it ends.
        closewindowswithanimation();
    }
}
