/*
 * Shows every post filed under one hashtag as a three-column image grid, inside a panel that opens
 * and closes with a circular animation centred on a point passed in by the launching screen.
 * onCreate reads the tag and that point from the intent and derives the database key. It then
 * builds the grid adapter and a live post count, both on the same hashtags/<tag>/posts node. Each
 * cell reads its post once to get the image URL, and a tap opens that post in PostViewUser. Back
 * and the close button both run the shrinking animation, which finishes the screen when it ends;
 * onDestroy detaches the count listener and the adapter.
 */
package ixlanor.socialpal;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import java.util.Date;

public class HashTag extends AppCompatActivity {


    /**
     * Static, so every HashTag instance shares these; onCreate overwrites them from the intent,
     * and both circular animations read them as the circle's centre relative to the panel.
     */
    public static int cx ;
    public static int cy;
    public String timestamp;
    public String userid;
    public String dum;
    public String times;
    public long time;

    public TextView tag_count;
    public static Date date;
    private String htag;
    private String whtag;
    public ImageView close_tag;
    private ProgressDialog mProgressDialog;
    private FirebaseRecyclerAdapter<HashTag_Item,ActivityViewHolder> mFirebaseAdapter2;
    private RecyclerView recyclerView2;
    private Context context;
    private RelativeLayout dialog;
    private TextView tagname;
    private DatabaseReference myRef;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mAuth;
    private ValueEventListener countListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
        setContentView(R.layout.hashtag_layout);
        dialog=(RelativeLayout) findViewById(R.id.dialog);
        // Only on first creation does the panel start hidden and get revealed after layout; after
        // a recreation the reveal is skipped and the panel keeps the visibility its layout gives
        // it.
        if (savedInstanceState == null) {

            dialog.setVisibility(View.INVISIBLE);
            final ViewTreeObserver viewTreeObserver = dialog.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // The reveal needs the panel's real width and height, which are zero until the
                // first layout pass, so it waits for that pass.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        circularRevealActivity();
                        // The listener removes itself after the first call so later layouts do not
                        // replay the reveal; below API 16 only the older
                        // removeGlobalOnLayoutListener name exists.
                        if (Build.VERSION.SDK_INT < 16) {
                            dialog.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            dialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        }

        // The launching intent must carry hashtag, cx and cy as strings; a null extras bundle, or
        // a cx or cy that is not a whole number, makes onCreate throw.
        Bundle newbundle = getIntent().getExtras();
        htag = newbundle.getString("hashtag");
        // The database key is lower case with every '#' stripped, as Dialog and EditPost file it,
        // so "#Sunset" becomes "sunset" under hashtags.
        whtag = htag.toLowerCase().replace("#","");
        cx=Integer.valueOf(newbundle.getString("cx"));
        cy=Integer.valueOf(newbundle.getString("cy"));

        mAuth=FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();
        FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser mFirebaseUser = mFirebaseAuth.getCurrentUser();
        // A signed-in user is required here, since getCurrentUser() returns null when nobody is
        // signed in.
        userid=mFirebaseUser.getUid();

        tagname=(TextView) findViewById(R.id.tagname);
        tagname.setText(htag);
        close_tag=(ImageView) findViewById(R.id.close_tag);

        tag_count=(TextView) findViewById(R.id.tag_count);
        recyclerView2 = (RecyclerView) findViewById(R.id.recyclerView2);
        int numberOfColumns = 3;
        // Three fixed columns; each cell is one post image inflated from list_item_cell.
        recyclerView2.setLayoutManager(new GridLayoutManager(this, numberOfColumns));


        // onDestroy relies on both the adapter built here and countListener below being set, since
        // it cleans up one and removes the other.
        loadtaggedimage();
        // The grid and this count both read hashtags/<tag>/posts, and this listener stays
        // attached until the screen is destroyed, so the count follows later changes.
        countListener = myRef.child("hashtags").child(whtag).child("posts").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getChildrenCount counts one per post entry, so 12 children become the label "12
                // posts" with two spaces; at zero the text is not set and keeps whatever the
                // layout gives it.
                Long tagcount = dataSnapshot.getChildrenCount();
                String posts=String.valueOf(tagcount);
                if(!posts.equals("0")) tag_count.setText(posts+"  posts");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
   }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The count listener and the grid's adapter stop with the screen.
        myRef.child("hashtags").child(whtag).child("posts").removeEventListener(countListener);
        mFirebaseAdapter2.cleanup();
    }



   public void loadtaggedimage(){
       // FirebaseRecyclerAdapter keeps this query live: each child under posts becomes one
       // HashTag_Item cell in key order, and additions or removals update the grid.
       Query messagesRef = myRef.child("hashtags").child(whtag).child("posts");
       mFirebaseAdapter2 = new FirebaseRecyclerAdapter<HashTag_Item, ActivityViewHolder>(
               HashTag_Item.class, R.layout.list_item_cell, ActivityViewHolder.class, messagesRef) {
           @Override
           public void populateViewHolder(final ActivityViewHolder holder, final HashTag_Item model, final int position) {

               holder.postid(model.getPostid());
               holder.userid(model.getUserid());
               // Starts the one-shot read of the post's image URL, keyed by the postid and userid
               // stored in the hashtag entry.
               holder.loadimage(model.getPostid(),model.getUserid());


               holder.itemView.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {
                       // The position is read at tap time rather than captured at bind time, so
                       // the key matches what the row shows now, even after items shift.
                       int selectedItems = holder.getAdapterPosition();
                       // The 800 ms rotation plays on the tapped image while the post screen is
                       // started straight after, without waiting for the animation.
                       Flubber.with()
                               .animation(Flubber.AnimationPreset.ROTATION)
                               .repeatCount(0)
                               .duration(800)
                               .createFor(holder.postimage)
                               .start(); // Start animation
                       // The entry's own key under hashtags/<tag>/posts goes out as keycontent,
                       // together with the post owner's uid, to PostViewUser.
                       String key = mFirebaseAdapter2.getRef(selectedItems).getKey();
                       Bundle   bundle=new Bundle();
                       bundle.putString("keycontent",key);
                       bundle.putString("uid",model.getUserid());
                       Intent i = new Intent(HashTag.this,PostViewUser.class);
                       i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                       i.putExtras(bundle);
                       startActivity(i);

                   }
               });


           }
       };


       recyclerView2.setAdapter(mFirebaseAdapter2);

   }


    /**
     * Built by the adapter from the class passed to it, so it must stay public and static and keep
     * this View constructor; each holder resolves its image view and a database root for
     * loadimage.
     */
    public static class ActivityViewHolder extends RecyclerView.ViewHolder {
        public String dum;
        private ProgressDialog mProgressDialog;
        public ImageView postimage;
        public String userid;
        private DatabaseReference myRef;
        private FirebaseDatabase mFirebaseDatabase;
        private FirebaseAuth mAuth;


        public ActivityViewHolder(View v) {
            super(v);
            postimage = (ImageView) itemView.findViewById(R.id.postimage);
            mAuth=FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            myRef = mFirebaseDatabase.getReference();
            FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
            FirebaseUser mFirebaseUser = mFirebaseAuth.getCurrentUser();
            userid=mFirebaseUser.getUid();

        }

        private void userid(String title) {

        }

        private void postid(String title) {


        }

        /**
         * Reads users/<uid>/posts/<pid> once and loads postimageurl into this cell, so a later
         * change to that post (a like, a comment) reloads nothing into a cell bound to another post.
         */
        private void loadimage(String pid, String uid) {
            try{
                myRef.child("users").child(uid).child("posts").child(pid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        String imgurl=(String) dataSnapshot.child("postimageurl").getValue();

                        // Glide.with throws IllegalArgumentException when the cell's context is an
                        // activity already destroyed, for example when the read answers after the
                        // screen closed; the cell is then left as it is.
                        try {
                            Glide.with(itemView.getContext()).load(imgurl).crossFade().into(postimage);
                        }
                        catch (IllegalArgumentException e) {}
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }catch( NullPointerException  e )
            {
            }
        }



    }
    /**
     * Click handler that acts only for the close_tag view and ignores any other view routed here.
     */
    public void close(View view){
        if(view.getId()==R.id.close_tag){
            closewindowswithanimation();
        }

    }

    /**
     * Grows the panel from a zero-radius circle at (cx, cy) to max(width, height) over 500 ms; for
     * a 1080 by 1920 panel the end radius is 1920. The panel is made visible just before start, so
     * the growing circle is what first shows it.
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
     * Reverse of the reveal: on API 21 and above the circle shrinks from max(width, height) to
     * zero in 300 ms, and only when it ends is the panel hidden and the activity finished. Below
     * API 21 it falls straight to the default back behaviour, with no animation.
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
            // The superclass is called directly because calling the overridden onBackPressed would
            // route back into this method.
            super.onBackPressed();
        }

    }

    /**
     * Back goes through the shrinking animation instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        closewindowswithanimation();

    }



}
