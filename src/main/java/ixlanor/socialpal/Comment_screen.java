/*
 * Builds the comments dialog in a fixed order: onCreate reads the intent extras and the signed-in
 * uid, loadcomments binds a FirebaseRecyclerAdapter to the post's comments node, and each bound
 * row starts its own read of the commenter's profile and a live listener on that comment's likes.
 * The post key (timekey), owner (hisid), my uid and the reveal origin (cx, cy) are set once in
 * onCreate and shared by the adapter, sendcomment and both animations. Back and the close view
 * both go through closewindowswithanimation, so the shrink runs before finish. Writes go straight
 * to the database and the list updates through the adapter's listener, not by local insertion.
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
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.util.HashMap;
import java.util.Map;

/**
 * Comments of one post (users/<hisid>/posts/<timestamp>/comments), drawn as a dialog that grows in
 * a circle from the point the caller passes in and shrinks back into it on close. Each comment can
 * be liked; its like count opens Likes_screen_comments. Sending a comment notifies the post owner.
 */
public class Comment_screen extends AppCompatActivity {
    /**
     * Built in loadcomments; it keeps listening to the comments node, so a new comment appears
     * without a reload.
     */
    private FirebaseRecyclerAdapter<CommentItem, Comment_screen.CommentViewHolder> mFirebaseAdapter;
    private DatabaseReference myRef;
    private RelativeLayout dialog;
    private RecyclerView recyclerView;
    private EditText comment_text;
    /**
     * My uid; it is the key under a comment's likes and the author of comments sent from here.
     */
    public String userid;
    /**
     * Key of the post under users/<hisid>/posts, from the "timestamp" extra.
     */
    private String timekey;
    private String hisid;
    /**
     * Centre of the reveal and of the closing shrink, which createCircularReveal reads as pixels
     * from the dialog's top-left corner.
     */
    public int cx;
    public int cy;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same animation is used for enter and exit so no default window transition plays over
        // the circular reveal.
        overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
        setContentView(R.layout.comment_screen);
        dialog = (RelativeLayout) findViewById(R.id.dialog);
        // Only on first creation: after a recreation the dialog keeps its layout visibility and no
        // reveal plays again.
        if (savedInstanceState == null) {
            // Hidden until the reveal starts; the reveal waits for the first layout pass, which
            // gives the dialog its size.
            dialog.setVisibility(View.INVISIBLE);
            final ViewTreeObserver viewTreeObserver = dialog.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        circularRevealActivity();
                        // Removed after the first call, since every later layout pass would
                        // otherwise restart the reveal.
                        dialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
        // Required extras are "timestamp" (post key), "hisid" (post owner), "cx" and "cy" (decimal
        // integer strings).
        Bundle postInfo = getIntent().getExtras();
        timekey = postInfo.getString("timestamp");
        hisid = postInfo.getString("hisid");
        // Integer.valueOf throws NumberFormatException when cx or cy is missing or not a number,
        // so onCreate fails without them.
        cx = Integer.valueOf(postInfo.getString("cx"));
        cy = Integer.valueOf(postInfo.getString("cy"));

        comment_text = (EditText) findViewById(R.id.comment_text);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        myRef = FirebaseDatabase.getInstance().getReference();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Needs a signed-in user: getCurrentUser() returns null when nobody is signed in.
        userid = user.getUid();
        // Runs only after myRef, hisid and timekey are set, since the query path is built from
        // them.
        loadcomments();
    }

    /**
     * Binds the post's comments node to the list; each child maps to a CommentItem and becomes one
     * row.
     */
    public void loadcomments() {
        // Children come in key order, and push keys grow with time, so older comments list first.
        Query query = myRef.child("users").child(hisid).child("posts").child(timekey).child("comments");
        mFirebaseAdapter = new FirebaseRecyclerAdapter<CommentItem, Comment_screen.CommentViewHolder>(
                CommentItem.class,
                R.layout.list_item_comment,
                Comment_screen.CommentViewHolder.class,
                query) {

            @Override
            public void populateViewHolder(final Comment_screen.CommentViewHolder viewHolder, CommentItem model, final int position) {
                // getRef(position) is the comment's own node (comments/<push key>); its key is the
                // commentid handed to Likes_screen_comments.
                final DatabaseReference commentRef = getRef(position);
                final String commentid = commentRef.getKey();
                viewHolder.comment.setText(model.getComment());
                // Each bind starts a new one-time read, so a recycled row keeps the previous name
                // and picture until that read returns.
                viewHolder.user(model.getUserid());
                viewHolder.likes(commentRef, userid);

                viewHolder.heart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // liked holds what the last likes snapshot said; a tap before the first
                        // snapshot arrives reads false and adds a like.
                        if (viewHolder.liked) {
                            commentRef.child("likes").child(userid).removeValue();
                        } else {
                            // The like is stored as likes/<me>/userid, the shape the count in
                            // likes() looks for; removing likes/<me> takes away both the count and
                            // the red heart.
                            commentRef.child("likes").child(userid).child("userid").setValue(userid);
                        }
                    }
                });

                viewHolder.likes_count.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Centre of the tapped count in its parent's coordinates; e.g. getX 40 and
                        // width 61 give x = 40 + 30 = 70, since the integer division drops the
                        // half pixel.
                        int x = (int) (v.getX() + v.getWidth() / 2);
                        int y = (int) (v.getY() + v.getHeight() / 2);
                        // The same extras this screen takes, plus commentid naming the one comment
                        // whose likes are shown.
                        Bundle postInfo = new Bundle();
                        postInfo.putString("timestamp", timekey);
                        postInfo.putString("hisid", hisid);
                        postInfo.putString("commentid", commentid);
                        postInfo.putString("cx", String.valueOf(x));
                        postInfo.putString("cy", String.valueOf(y));
                        Intent intent = new Intent(Comment_screen.this, Likes_screen_comments.class);
                        intent.putExtras(postInfo);
                        startActivity(intent);
                    }
                });
            }
        };
        recyclerView.setAdapter(mFirebaseAdapter);
    }

    /**
     * One comment row; besides its views it keeps the likes listener it attached (likesRef,
     * likesListener) and the latest liked flag, which the heart click in populateViewHolder reads.
     */
    public static class CommentViewHolder extends RecyclerView.ViewHolder {
        public ImageView profileimage;
        public TextView username;
        public TextView comment;
        public ImageView heart;
        public TextView likes_count;
        public boolean liked;
        private DatabaseReference myRef;
        private DatabaseReference likesRef;
        private ValueEventListener likesListener;

        public CommentViewHolder(View v) {
            super(v);
            profileimage = (ImageView) itemView.findViewById(R.id.profileimage);
            username = (TextView) itemView.findViewById(R.id.username);
            comment = (TextView) itemView.findViewById(R.id.comment);
            heart = (ImageView) itemView.findViewById(R.id.heart);
            likes_count = (TextView) itemView.findViewById(R.id.likes_count);
            myRef = FirebaseDatabase.getInstance().getReference();
        }

        /**
         * Shows the commenter's name (or username when no name is set) and picture.
         */
        private void user(String id) {
            myRef.child("users").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each value is read as a String; a missing child gives null.
                    String name = (String) dataSnapshot.child("Name").getValue();
                    String usern = (String) dataSnapshot.child("username").getValue();
                    String profileimageurl = (String) dataSnapshot.child("ProfileImageURL").getValue();
                    // Name wins over username; if both are null the view shows no text.
                    username.setText(name != null ? name : usern);
                    // An IllegalArgumentException from Glide is dropped, leaving the picture as it
                    // was.
                    try {
                        Glide.with(itemView.getContext()).load(profileimageurl).crossFade().into(profileimage);
                    } catch (IllegalArgumentException IE) {
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        /**
         * Follows the comment's likes: the heart shows whether me liked it, the count is the number
         * of likers. A likes node that is only the value true (written by Likes_screen_comments on
         * a comment without likes) counts 0. A rebound row drops the listener of its old comment.
         */
        private void likes(DatabaseReference commentRef, final String me) {
            // likesRef is set together with likesListener in this method, so a non-null listener
            // always has its reference to detach from.
            if (likesListener != null) {
                likesRef.removeEventListener(likesListener);
            }
            likesRef = commentRef.child("likes");
            likesListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Only children that have a userid child count; e.g. likes {a:{userid:a},
                    // b:{userid:b}} gives "2 likes", and a missing likes node gives "0 likes".
                    long count = 0;
                    for (DataSnapshot like : dataSnapshot.getChildren()) {
                        if (like.hasChild("userid")) {
                            count++;
                        }
                    }
                    // liked only checks for a child named after me, whatever it holds, while the
                    // count above needs its userid child.
                    liked = dataSnapshot.hasChild(me);
                    if (liked) {
                        heart.setImageResource(R.drawable.heart_color);
                    } else {
                        heart.setImageResource(R.drawable.heart);
                    }
                    likes_count.setText(count + " likes");
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            // Fires once with the current likes and again on every change while attached.
            likesRef.addValueEventListener(likesListener);
        }
    }

    /**
     * Click handler of the send button. Empty text sends nothing. The comment is pushed under the
     * post's comments, then the post owner gets a "post_comment" notification and their marker is
     * turned on.
     */
    public void sendcomment(View v) {
        // Trimmed first, so text of only spaces counts as empty and is not sent.
        String text = comment_text.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // One time string is shared by the comment and its notification, so both carry the same
        // milliseconds.
        final String times = String.valueOf(System.currentTimeMillis());
        DatabaseReference postRef = myRef.child("users").child(hisid).child("posts").child(timekey);
        Map<String, Object> commentMap = new HashMap<>();
        commentMap.put("comment", text);
        commentMap.put("userid", userid);
        commentMap.put("time", times);
        // push() makes a new chronological key; the write is not waited for and the field is
        // cleared at once.
        postRef.child("comments").push().setValue(commentMap);
        comment_text.setText("");

        // The notification needs two reads in sequence, the post's image URL and then my username;
        // if either read is cancelled, no notification is written.
        postRef.child("postimageurl").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final String postimageurl = (String) dataSnapshot.getValue();
                myRef.child("users").child(userid).child("username").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        String myname = (String) snapshot.getValue();
                        String current_user_ref = "notifications/" + hisid;
                        // newpush and the string path name the same place,
                        // notifications/<hisid>/<push_id>; only the locally made key is used, and
                        // the write goes through updateChildren at the root.
                        DatabaseReference newpush = myRef.child("notifications").child(hisid).push();
                        String push_id = newpush.getKey();

                        // These keys are the fields NotificationItem reads back.
                        Map notifyMap = new HashMap();
                        notifyMap.put("from_user", userid);
                        notifyMap.put("notification_data", "commented on your post");
                        notifyMap.put("notification_type", "post_comment");
                        notifyMap.put("postid", timekey);
                        notifyMap.put("postImageURL", postimageurl);
                        notifyMap.put("to_user", hisid);
                        notifyMap.put("time", times);
                        notifyMap.put("username", myname);

                        Map notifyUserMap = new HashMap();
                        notifyUserMap.put(current_user_ref + "/" + push_id, notifyMap);

                        myRef.updateChildren(notifyUserMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                // Runs when the write finishes and sets the owner's marker to
                                // "on", the value MainActivity's tab listener looks for, without
                                // looking at databaseError.
                                myRef.child("notifications_marker").child(hisid).child("marker").setValue("on");
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Click handler from the layout; only the view with id imageView closes the dialog.
     */
    public void close(View view) {
        if (view.getId() == R.id.imageView) {
            closewindowswithanimation();
        }
    }

    /**
     * The circle grows from radius 0 at (cx, cy) to the larger side of the dialog over 500 ms.
     */
    private void circularRevealActivity() {
        // E.g. a 720 x 1280 dialog gives a final radius of 1280.
        float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());
        // Called from onGlobalLayout, when the dialog has its size; before the first layout both
        // sides are 0 and the circle would end at radius 0.
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(dialog, cx, cy, 0, finalRadius);
        circularReveal.setDuration(500);
        dialog.setVisibility(View.VISIBLE);
        circularReveal.start();
    }

    /**
     * Reverse of the reveal: the circle shrinks to radius 0 at (cx, cy) in 300 ms, and the
     * activity finishes when the animation ends.
     */
    public void closewindowswithanimation() {
        // createCircularReveal exists from API 21 (Lollipop); older versions close without the
        // shrink.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());
            Animator circularReveal = ViewAnimationUtils.createCircularReveal(dialog, cx, cy, finalRadius, 0);
            circularReveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Hidden before finish so the unclipped dialog does not show again once the
                    // animator has ended.
                    dialog.setVisibility(View.INVISIBLE);
                    Comment_screen.this.finish();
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
            // super rather than this.onBackPressed, which would call this method again without
            // end.
            super.onBackPressed();
        }
    }

    /**
     * Back runs the closing animation instead of finishing at once.
     */
    @Override
    public void onBackPressed() {
        closewindowswithanimation();
    }
}
