/*
 * Shows one post from a given user, addressed by the "keycontent" and "uid" extras, and lets the
 * signed-in user like or unlike it, open its comments, likers and sharing, report it, or edit and
 * delete it when they are its author. onCreate reads the extras, wires the views and click
 * handlers, then loaddata reads the post once from the Realtime Database and fills in the caption,
 * image, age and live like and comment counts, while loadprofile keeps the author's name and
 * picture current. The fields timefeed and imageurl are filled only by loaddata and are read by
 * several handlers, so actions taken before the post loads see null there. Database listeners
 * attached along the way are kept in fields and detached in onDestroy.
 */
package ixlanor.socialpal;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appolica.flubber.Flubber;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity whose fields carry state between onCreate, its click handlers and the asynchronous
 * database callbacks.
 */
public class PostViewUser extends AppCompatActivity {

    /**
     * Key of the post node under the author's posts, taken from the "keycontent" extra; used to
     * check that the post exists and as the key for reports.
     */
    public String rootkey;
    /**
     * Uid of the post's author from the "uid" extra; compared with userid to choose between the
     * owner menu and the report menu.
     */
    public String hisid;
    /**
     * Signed-in user's username, kept current by nameListener and written into like notifications;
     * it stays null until the first read returns.
     */
    private String myname;

    private FirebaseAuth mAuth;
    private DatabaseReference myRef;
    private FirebaseDatabase mFirebaseDatabase;

    /**
     * timefeed holds the post's "timestamp" field and imageurl its "postimageurl"; both stay null
     * until the inner read in loaddata completes. times and timestamp are set from the clock when
     * a like is sent.
     */
    public String times, imageurl, timefeed, timestamp, userid;
    public long time;
    public ValueEventListener postListener, postListener2;
    public TextView caption_data_short, caption_data_full, number_likes, number_comments, username, show_more, show_less, timeago;
    public ImageView send, comment, heart, imageView, ivLike, vBgLike, full_screen;
    public ImageView postimage;
    /**
     * Point handed to the next screen as "cx" and "cy": the horizontal centre of a view and its
     * bottom edge plus 56 pixels, both in the parent's coordinates.
     */
    public int cx, cy;
    public String dum;

    private StorageReference mStorage;
    private ProgressDialog mProgressDialog;
    public TextView buttonViewOption;
    public LinearLayout posti;
    public ProgressBar progressBar;
    // The live listeners, kept to be removed when the screen is destroyed.
    private DatabaseReference heartRef, likesRef, commentsRef;
    /**
     * nameListener and profileListener are attached in onCreate; the other three only once the
     * post has loaded, which is why onDestroy checks those for null.
     */
    private ValueEventListener nameListener, heartListener, likesListener, commentsListener, profileListener;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postview);

        // Both extras are read once here; every later database path for the post and its author is
        // built from them.
        Bundle newbundle = getIntent().getExtras();
        rootkey = newbundle.getString("keycontent");
        hisid = newbundle.getString("uid");


        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();


        FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Every write keyed by the current user, such as likes, reports and the name lookup, uses
        // this uid.
        userid = currentFirebaseUser.getUid();

        caption_data_short = (TextView) findViewById(R.id.caption_data_short);
        caption_data_full = (TextView) findViewById(R.id.caption_data_full);
        number_likes = (TextView) findViewById(R.id.number_likes);
        number_comments = (TextView) findViewById(R.id.number_comments);
        username = (TextView) findViewById(R.id.username);

        show_more = (TextView) findViewById(R.id.show_more);
        buttonViewOption = (TextView) findViewById(R.id.textViewOptions);
        show_less = (TextView) findViewById(R.id.show_less);
        timeago = (TextView) findViewById(R.id.timeago);
        full_screen = (ImageView) findViewById(R.id.full_screen);
        imageView = (ImageView) findViewById(R.id.imageView);
        ivLike = (ImageView) findViewById(R.id.ivLike);
        vBgLike = (ImageView) findViewById(R.id.vBgLike);
        postimage = (ImageView) findViewById(R.id.postimage);
        heart = (ImageView) findViewById(R.id.heart);
        comment = (ImageView) findViewById(R.id.comment);
        send = (ImageView) findViewById(R.id.send);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        posti = (LinearLayout) findViewById(R.id.posti);


        // Stays attached while the screen lives, so a later username change still reaches the like
        // notifications.
        nameListener = myRef.child("users").child(userid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                myname = (String) dataSnapshot.child("username").getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        loaddata();
        loadprofile();

        heart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to unlike before the post has loaded.
                if (timefeed == null) return;
                // Tapping the heart only removes the like; liking is done by double-tapping the
                // image.
                Flubber.with()
                        .animation(Flubber.AnimationPreset.SQUEEZE)
                        .repeatCount(0)
                        .duration(400)
                        .createFor(heart)                           // The view to be animated
                        .start();
                // Removes this user's like from the entry under feeds for the current user and
                // from the author's post, both keyed by the post's timestamp.
                myRef.child("feeds").child(userid).child(timefeed).child("likes").child(userid).removeValue();
                myRef.child("users").child(hisid).child("posts").child(timefeed).child("likes").child(userid).removeValue();

                // The mylikes entry is only cleared when an image URL was loaded, matching the
                // like path, which only writes it in that case.
                if (imageurl != null) {


                    DatabaseReference newpush = myRef.child("users").child(userid).child("mylikes").push();
                    newpush.getKey();
                    // postimage is removed first and feedtime only after that succeeds; once both
                    // are gone the mylikes child for this post disappears, and heartListener
                    // switches the icon back to the plain heart.
                    myRef.child("users").child(userid).child("mylikes").child(timefeed).child("postimage").removeValue()
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    myRef.child("users").child(userid).child("mylikes").child(timefeed).child("feedtime").removeValue()
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {

                                                }
                                            });
                                }
                            });
                }


            }
        });

        // Tapping the author's name or picture opens their profile with hisid under the "content"
        // key.
        username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle postInfo = new Bundle();
                postInfo.putString("content", hisid);
                Intent y = new Intent(PostViewUser.this, Other_User_Profile.class);
                y.putExtras(postInfo);
                startActivity(y);
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle postInfo = new Bundle();
                postInfo.putString("content", hisid);
                Intent y = new Intent(PostViewUser.this, Other_User_Profile.class);
                y.putExtras(postInfo);
                startActivity(y);

            }
        });


        buttonViewOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The author gets edit and delete; anyone else gets the report menu.
                if (hisid.equals(userid)) {
                    // Anchor point for the next screen, taken from the options button: a button at
                    // x 300, y 20, width 48 and height 48 gives cx 324 and cy 124.
                    cx = (int) (buttonViewOption.getX() + (buttonViewOption.getWidth() / 2));
                    cy = (int) buttonViewOption.getY() + buttonViewOption.getHeight() + 56;
                    PopupMenu popup = new PopupMenu(PostViewUser.this, buttonViewOption);
                    //inflating menu from xml resource
                    popup.inflate(R.menu.menu_userpost);
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu1:

                                    // EditPost receives the post's timestamp field, not rootkey,
                                    // as "timestamp", along with the anchor and the author's uid.
                                    String wkey = timefeed;
                                    Bundle mpostInfo = new Bundle();
                                    mpostInfo.putString("timestamp", wkey);
                                    mpostInfo.putString("cx", String.valueOf(cx));
                                    mpostInfo.putString("cy", String.valueOf(cy));
                                    mpostInfo.putString("hisid", hisid);
                                    Intent y = new Intent(PostViewUser.this, EditPost.class);
                                    y.putExtras(mpostInfo);
                                    startActivity(y);


                                    break;
                                case R.id.menu2:
                                    // Deletion runs only after the user confirms; the dialog
                                    // cannot be dismissed by back or by tapping outside it.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(PostViewUser.this);
                                    builder.setMessage("Do you really want to Delete this Post ?")
                                            .setCancelable(false)
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    try {
                                                        // First half of deletion: reads the author's post to
                                                        // find its push_id, removes the matching
                                                        // public_posts entry, and only then detaches itself
                                                        // and removes the post node.
                                                        postListener2 = new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(final DataSnapshot dataSnapshot) {
                                                                String ykey = (String) dataSnapshot.child("push_id").getValue();
                                                                // Without a push_id nothing is removed from
                                                                // public_posts or from the author's posts.
                                                                if (ykey != null) {
                                                                    myRef.child("public_posts").child(ykey).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                        @Override
                                                                        public void onSuccess(Void aVoid) {
                                                                            myRef.child("users").child(hisid).child("posts").child(timefeed).removeEventListener(postListener2);
                                                                            // This branch only runs when hisid equals userid, so
                                                                            // this is the same post node the listener reads.
                                                                            myRef.child("users").child(userid).child("posts").child(timefeed).removeValue();
                                                                            Toasty.success(PostViewUser.this, "Post Deleted!", Toast.LENGTH_SHORT, true).show();
                                                                        }
                                                                    });

                                                                }
                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {

                                                            }
                                                        };
                                                        myRef.child("users").child(hisid).child("posts").child(timefeed).addValueEventListener(postListener2);
                                                    } catch (NullPointerException e) {
                                                    }
                                                    try {
                                                        // Second half, started alongside the first: reads
                                                        // the current user's feedfriends list once and
                                                        // removes the post, keyed by its timestamp, from
                                                        // each listed user's feed.
                                                        postListener = new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {

                                                                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                                                    // Each child under myfriends is read for its userid
                                                                    // field, which names the feed to clean.
                                                                    String users = snapshot.child("userid").getValue().toString();

                                                                    myRef.child("feeds").child(users).child(timefeed).removeValue()
                                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                                @Override
                                                                                public void onSuccess(Void aVoid) {


                                                                                    myRef.child("feedfriends").child(userid).child("myfriends").removeEventListener(postListener);
                                                                                }
                                                                            });


                                                                }


                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {
                                                                Toasty.error(PostViewUser.this, "Some error occurred!", Toast.LENGTH_SHORT, true).show();

                                                            }
                                                        };
                                                        // Both halves are registered right after
                                                        // confirmation; neither waits for the other to
                                                        // finish.
                                                        myRef.child("feedfriends").child(userid).child("myfriends").addListenerForSingleValueEvent(postListener);
                                                    } catch (NullPointerException e) {
                                                    }


                                                }
                                            })

                                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });
                                    final AlertDialog dialog = builder.create();
                                    dialog.setTitle("Confirm");
                                    dialog.show();


                                    break;


                            }

                            return false;
                        }
                    });
                    //displaying the popup
                    popup.show();
                } else {
                    // Non-owners get a menu whose only handled item reports the post.
                    PopupMenu popup = new PopupMenu(PostViewUser.this, buttonViewOption);
                    //inflating menu from xml resource
                    popup.inflate(R.menu.options_menu);
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu1:
                                    try {
                                        // Reads this user's myreports once; a child named rootkey
                                        // means this user has already reported the post.
                                        myRef.child("users").child(userid).child("myreports").addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(final DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.hasChild(rootkey)) {
                                                    Toasty.info(PostViewUser.this, "Already reported!", Toast.LENGTH_SHORT, true).show();
                                                } else {
                                                    // The marker is set before the report is written, and
                                                    // removed again if that write fails.
                                                    myRef.child("users").child(userid).child("myreports").child(rootkey).setValue(true);

                                                    String current_user_ref = "Reportings/" + rootkey + "/";

                                                    // push() only creates a unique key locally; the
                                                    // report itself is written under that key by the
                                                    // updateChildren call below.
                                                    DatabaseReference newpush = myRef.child("Reportings").child(rootkey).push();
                                                    final String push_id = newpush.getKey();
                                                    // The report records the author as userid, the post
                                                    // key as postid, and the current user as
                                                    // reporting_user.
                                                    Map messageMap = new HashMap();
                                                    messageMap.put("userid", hisid);
                                                    messageMap.put("postid", rootkey);
                                                    messageMap.put("reporting_user", userid);
                                                    Map messagUserMap = new HashMap();
                                                    messagUserMap.put(current_user_ref + "/" + push_id, messageMap);
                                                    // Written as a multi-path update under the joined
                                                    // path; only a completed write without error shows
                                                    // the confirmation.
                                                    myRef.updateChildren(messagUserMap, new DatabaseReference.CompletionListener() {
                                                        @Override
                                                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                            if (databaseError != null) {
                                                                // Not reported: the marker goes, so a retry is possible.
                                                                myRef.child("users").child(userid).child("myreports").child(rootkey).removeValue();
                                                                Toasty.error(PostViewUser.this, "Some error occurred!", Toast.LENGTH_SHORT, true).show();
                                                                return;
                                                            }
                                                            Toasty.info(PostViewUser.this, "Post reported!", Toast.LENGTH_SHORT, true).show();
                                                        }
                                                    });

                                                }

                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                    } catch (NullPointerException e) {
                                    }
                                    break;


                            }
                            return false;
                        }
                    });
                    //displaying the popup
                    popup.show();

                }
            }
        });


        // Expanding hides the short caption and the age label and shows the full caption with a
        // "show less" toggle; show_less reverses each of these changes.
        show_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                caption_data_short.setVisibility(View.INVISIBLE);
                show_more.setVisibility(View.INVISIBLE);
                caption_data_full.setVisibility(View.VISIBLE);
                show_less.setVisibility(View.VISIBLE);
                timeago.setVisibility(View.INVISIBLE);
            }
        });


        // Opens the image viewer with imageurl under "content", in a new task.
        full_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String imgurl = imageurl;
                final Bundle postInfo = new Bundle();
                postInfo.putString("content", imgurl);
                final Intent intent = new Intent(PostViewUser.this, ShowPic.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(postInfo);
                startActivity(intent);
            }
        });


        show_less.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                caption_data_full.setVisibility(View.INVISIBLE);
                show_less.setVisibility(View.INVISIBLE);
                caption_data_short.setVisibility(View.VISIBLE);
                show_more.setVisibility(View.VISIBLE);
                timeago.setVisibility(View.VISIBLE);

            }
        });

        // A double tap on the image likes the post; a single tap does nothing.
        postimage.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {

            }

            @Override
            public void onDoubleClick(View v) {
                // Nothing to like before the post has loaded.
                if (timefeed == null) return;
                // The like animation plays before any check, so it also runs on a post the user
                // has already liked.
                ivLike.setVisibility(View.VISIBLE);
                Flubber.with()
                        .animation(Flubber.AnimationPreset.ZOOM_OUT)
                        .repeatCount(0)
                        .duration(600)
                        .createFor(ivLike)                           // The view to be animated
                        .start();

                try {


                    // The like is only recorded when mylikes has no child for this post's
                    // timestamp, so repeated double taps add nothing.
                    myRef.child("users").child(userid).child("mylikes").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {


                            if (dataSnapshot.hasChild(timefeed)) {


                            } else {


                                // Adjusts this user's featuredPal points: an existing entry loses
                                // 5, while a missing one is created with userid and then points
                                // 999999999 - 4 = 999999995. A first like followed by a like on
                                // another post leaves 999999990.
                                myRef.child("featuredPal").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        if (dataSnapshot.hasChild(userid)) {

                                            Long points = (Long) dataSnapshot.child(userid).child("points").getValue() - 5;
                                            myRef.child("featuredPal").child(userid).child("points").setValue(points);

                                        } else {
                                            myRef.child("featuredPal").child(userid).child("userid").setValue(userid).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    myRef.child("featuredPal").child(userid).child("points").setValue(999999999 - 4);
                                                }
                                            });


                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                                // Marks the like on the author's post, the node whose child count
                                // likesListener shows.
                                myRef.child("users").child(hisid).child("posts").child(timefeed).child("likes").child(userid).child("userid").setValue(userid);
                                // As with unliking, the mylikes entry needs an image URL;
                                // postimage is written first, then feedtime, and the new child
                                // flips the heart to the coloured icon.
                                if (imageurl != null) {


                                    myRef.child("users").child(userid).child("mylikes").child(timefeed).child("postimage").setValue(imageurl).addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            myRef.child("users").child(userid).child("mylikes").child(timefeed).child("feedtime").setValue(timefeed);

                                        }
                                    });

                                }
                                // times is the like time in milliseconds and goes into the
                                // notification.
                                time = System.currentTimeMillis();
                                times = String.valueOf(time);
                                // A descending value, 9999999999999 minus the time: at time
                                // 1000000000000 it is 8999999999999, and any later time gives a
                                // smaller value.
                                timestamp = String.valueOf(9999999999999L + (-1 * time));
                                // The notification goes under a fresh push key beneath the
                                // author's notifications and carries the post's timestamp, its
                                // image URL and this user's name, which is still null if
                                // nameListener has not answered yet.
                                String current_user_ref = "notifications/" + hisid;
                                DatabaseReference newpush = myRef.child("notifications").child(hisid).push();
                                String push_id = newpush.getKey();
                                Map notifyMap = new HashMap();
                                notifyMap.put("from_user", userid);
                                notifyMap.put("notification_data", "liked your post");
                                notifyMap.put("notification_type", "post_like");
                                notifyMap.put("postid", timefeed);
                                notifyMap.put("postImageURL", imageurl);
                                notifyMap.put("time", times);
                                notifyMap.put("username", myname);

                                Map notifyUserMap = new HashMap();
                                notifyUserMap.put(current_user_ref + "/" + push_id, notifyMap);
                                // Once the update completes, the author's notifications_marker is
                                // set to "on".
                                myRef.updateChildren(notifyUserMap, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        myRef.child("notifications_marker").child(hisid).child("marker").setValue("on");

                                    }
                                });

                            }


                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                } catch (NullPointerException e) {
                }
            }
        });


        // Share: opens the send screen with the image URL and an anchor taken from this icon.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cx = (int) (send.getX() + (send.getWidth() / 2));
                cy = (int) send.getY() + send.getHeight() + 56;
                String dum = imageurl;

                Bundle postInfo = new Bundle();
                postInfo.putString("content", dum);
                postInfo.putString("cx", String.valueOf(cx));
                postInfo.putString("cy", String.valueOf(cy));
                Intent y = new Intent(PostViewUser.this, sendto_screen.class);
                y.putExtras(postInfo);
                startActivity(y);
            }
        });


        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The anchor comes from the send icon, not the comment icon; the comments screen
                // gets the post's timestamp and its author.
                cx = (int) (send.getX() + (send.getWidth() / 2));
                cy = (int) send.getY() + send.getHeight() + 56;
                String key = timefeed;

                Bundle postInfo = new Bundle();
                postInfo.putString("timestamp", key);
                postInfo.putString("cx", String.valueOf(cx));
                postInfo.putString("cy", String.valueOf(cy));
                postInfo.putString("hisid", hisid);
                Intent y = new Intent(PostViewUser.this, Comment_screen.class);
                y.putExtras(postInfo);
                startActivity(y);
            }
        });
        // Tapping the comment count opens the same comments screen, with the same extras, as the
        // comment icon.
        number_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cx = (int) (send.getX() + (send.getWidth() / 2));
                cy = (int) send.getY() + send.getHeight() + 56;
                String key = timefeed;

                Bundle postInfo = new Bundle();
                postInfo.putString("timestamp", key);
                postInfo.putString("cx", String.valueOf(cx));
                postInfo.putString("cy", String.valueOf(cy));
                postInfo.putString("hisid", hisid);
                Intent y = new Intent(PostViewUser.this, Comment_screen.class);
                y.putExtras(postInfo);
                startActivity(y);
            }
        });
        // Tapping the like count opens the list of likers with the same extras the comments screen
        // gets.
        number_likes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cx = (int) (send.getX() + (send.getWidth() / 2));
                cy = (int) send.getY() + send.getHeight() + 56;
                String key = timefeed;

                Bundle postInfo = new Bundle();
                postInfo.putString("timestamp", key);
                postInfo.putString("cx", String.valueOf(cx));
                postInfo.putString("cy", String.valueOf(cy));
                postInfo.putString("hisid", hisid);
                Intent y = new Intent(PostViewUser.this, Likes_screen.class);
                y.putExtras(postInfo);
                startActivity(y);
            }
        });


    }

    /**
     * Reads the author's posts once to see whether rootkey still exists; if so it reads that post
     * once and fills the view, otherwise it hides the post and offers a way back.
     */
    public void loaddata() {
        myRef.child("users").child(hisid).child("posts").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Existence is checked by rootkey, while the likes, comments, like and delete
                // paths address the post under the same posts node by its timestamp field.
                if (dataSnapshot.hasChild(rootkey)) {
                    myRef.child("users").child(hisid).child("posts").child(rootkey).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Each '#' word of the caption becomes a clickable span that opens the
                            // hashtag screen.
                            String caption = (String) dataSnapshot.child("caption").getValue();
                            String pTagString = caption;
                            SpannableString string = new SpannableString(pTagString);
                            // start is the index of the last '#' seen, or -1 when no tag is open;
                            // a second '#' before a space restarts the tag at that point.
                            int start = -1;
                            for (int i = 0; i < pTagString.length(); i++) {

                                if (pTagString.charAt(i) == '#') {
                                    start = i;
                                } else if (pTagString.charAt(i) == ' ' || (i == pTagString.length() - 1 && start != -1)) {
                                    // A tag closes at the next space or at the last character;
                                    // anything except a space, punctuation included, stays inside
                                    // the tag.
                                    if (start != -1) {
                                        // At the last character i is moved past it so the
                                        // substring includes it. For "hi #cat", start is 3, i goes
                                        // from 6 to 7, and "#cat" spans 3 to 7; the loop's own
                                        // increment then ends the loop.
                                        if (i == pTagString.length() - 1 && pTagString.charAt(i) != ' ') {
                                            i++; // case for if hash tag is at the end.
                                        }

                                        // For "#a b" the space at index 2 closes the tag, giving
                                        // "#a" over 0 to 2; the span covers the '#' as well.
                                        final String tag = pTagString.substring(start, i);
                                        string.setSpan(new ClickableSpan() {

                                            @Override
                                            public void onClick(View widget) {


                                                // The hashtag screen gets the tag text with its '#'
                                                // and an anchor below the short caption.
                                                cx = (int) (caption_data_short.getX() + (caption_data_short.getWidth() / 2));
                                                cy = (int) caption_data_short.getY() + caption_data_short.getHeight() + 56;

                                                Bundle postInfo = new Bundle();
                                                postInfo.putString("hashtag", tag);

                                                postInfo.putString("cx", String.valueOf(cx));
                                                postInfo.putString("cy", String.valueOf(cy));
                                                Intent y = new Intent(PostViewUser.this, HashTag.class);
                                                y.putExtras(postInfo);
                                                startActivity(y);
                                            }

                                            @Override
                                            public void updateDrawState(TextPaint ds) {
                                                // Tags are drawn in this red with no underline
                                                // instead of the default link style.
                                                ds.setColor(Color.parseColor("#ff5252"));
                                                ds.setUnderlineText(false);
                                            }

                                        }, start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }

                                    // reset hash tag.
                                    start = -1;
                                }

                            }
                            // LinkMovementMethod lets the spans receive taps; both caption views
                            // show the same spanned text.
                            caption_data_short.setMovementMethod(LinkMovementMethod.getInstance());
                            caption_data_short.setText(string);
                            caption_data_full.setMovementMethod(LinkMovementMethod.getInstance());
                            caption_data_full.setText(string);


                            // Kept in imageurl for sharing, the full-screen view, the like entries
                            // and the notification.
                            imageurl = (String) dataSnapshot.child("postimageurl").getValue();
                            try {
                                Glide.with(PostViewUser.this)
                                        .load(imageurl)
                                        .crossFade()
                                        .listener(new RequestListener<String, GlideDrawable>() {
                                            @Override
                                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                                return false;
                                            }

                                            // The progress bar is hidden only once the image is
                                            // ready; returning false lets Glide place the image
                                            // into the view itself.
                                            @Override
                                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                progressBar.setVisibility(View.GONE);
                                                return false;
                                            }
                                        })
                                        .into(postimage);
                            } catch (IllegalArgumentException e) {
                            }


                            // Once timefeed is set, the heart and double-tap handlers stop
                            // returning early.
                            timefeed = (String) dataSnapshot.child("timestamp").getValue();
                            heartRef = myRef.child("users").child(userid).child("mylikes");
                            // Live: the heart shows filled while mylikes has a child named by this
                            // post's timestamp, so it follows likes and unlikes made on this or
                            // any other screen.
                            heartListener = heartRef.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.hasChild(timefeed)) {
                                        heart.setImageResource(R.drawable.heart_color);
                                    } else {
                                        heart.setImageResource(R.drawable.heart);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });

                            // posttime is a millisecond time stored as a string; a value that does
                            // not parse leaves the age label unchanged.
                            String value = (String) dataSnapshot.child("posttime").getValue();
                            try {
                                // Everything below is in whole seconds, and each unit is an
                                // integer division done before Math.round, so partial units are
                                // dropped: 7199 seconds gives 119 minutes and 1 hour.
                                long time_ago = Long.parseLong(value) / 1000L;
                                long time_elapsed = System.currentTimeMillis() / 1000L - time_ago;
                                long seconds = time_elapsed;
                                int minutes = Math.round(time_elapsed / 60);
                                int hours = Math.round(time_elapsed / 3600);
                                int days = Math.round(time_elapsed / 86400);
                                int weeks = Math.round(time_elapsed / 604800);
                                // A month here is 4.3 weeks, 604800 × 4.3 = 2600640 seconds, and a
                                // year is 12 of those months, 31207680 seconds.
                                int months = Math.round(time_elapsed / 2600640);
                                int years = Math.round(time_elapsed / 31207680);
                                // The first bound met picks the label. For 7200 seconds, 7200 is
                                // over 60, minutes 120 is over 60, hours 2 is at most 24, so it
                                // reads "2 hrs ago"; 90 seconds gives minutes 1 and "one minute
                                // ago".
                                if (seconds <= 60) {
                                    timeago.setText("just now");
                                } else if (minutes <= 60) {
                                    if (minutes == 1) {
                                        timeago.setText("one minute ago");
                                    } else {
                                        timeago.setText(minutes + " minutes ago");
                                    }
                                } else if (hours <= 24) {
                                    if (hours == 1) {
                                        timeago.setText("an hour ago");
                                    } else {
                                        timeago.setText(hours + " hrs ago");
                                    }
                                } else if (days <= 7) {
                                    if (days == 1) {
                                        timeago.setText("yesterday");
                                    } else {
                                        timeago.setText(days + " days ago");
                                    }
                                } else if (weeks <= 4.3) {
                                    if (weeks == 1) {
                                        timeago.setText("a week ago");
                                    } else {
                                        timeago.setText(weeks + " weeks ago");
                                    }
                                } else if (months <= 12) {
                                    if (months == 1) {
                                        timeago.setText("a month ago");
                                    } else {
                                        timeago.setText(months + " months ago");
                                    }
                                } else if (years == 1) {
                                    timeago.setText("one year ago");
                                } else {
                                    timeago.setText(years + " years ago");
                                }
                            } catch (NumberFormatException e) {
                            }
                            try {

                                // Live count of the children under the post's likes, shown as "N
                                // likes", with the post addressed by its timestamp.
                                likesRef = myRef.child("users").child(hisid).child("posts").child(timefeed).child("likes");
                                likesListener = likesRef.addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        Long likecount = dataSnapshot.getChildrenCount();
                                        String posts = String.valueOf(likecount);
                                        number_likes.setText(posts + "  likes");
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                                // Same for comments; a post with no comments node has no children
                                // and shows "0  comments".
                                commentsRef = myRef.child("users").child(hisid).child("posts").child(timefeed).child("comments");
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

                            } catch (NullPointerException e) {
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                } else {
                    // Missing post: the content is hidden and an indefinite snackbar stays up
                    // until its GO BACK action finishes the activity.
                    posti.setVisibility(View.INVISIBLE);
                    String message = "This Post has been deleted!";
                    int color = Color.WHITE;
                    Snackbar snackbar = Snackbar
                            .make(findViewById(R.id.timeago), message, Snackbar.LENGTH_INDEFINITE).
                                    setAction("GO BACK", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            finish();
                                        }
                                    });


                    snackbar.setActionTextColor(color);
                    View sbView = snackbar.getView();
                    // The snackbar gets the accent colour as background, with its message and
                    // action text in white.
                    sbView.setBackgroundColor(ContextCompat.getColor(PostViewUser.this, R.color.colorAccent));
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(color);


                    snackbar.show();
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Keeps the author's profile picture and username in step with the database for as long as
     * profileListener is attached.
     */
    public void loadprofile() {
        profileListener = myRef.child("users").child(hisid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The picture loads with no progress handling; both listener callbacks return
                // false, so Glide shows the result as usual.
                String prourl = (String) dataSnapshot.child("ProfileImageURL").getValue();


                try {
                    Glide.with(PostViewUser.this)
                            .load(prourl)
                            .crossFade()
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(imageView);
                } catch (IllegalArgumentException e) {
                }


                String usern = (String) dataSnapshot.child("username").getValue();
                username.setText(usern);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Detaches every kept listener so database updates stop reaching this finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal uses the same references the listeners were added to; nameListener and
        // profileListener are set in onCreate, so they need no null check.
        myRef.child("users").child(userid).removeEventListener(nameListener);
        myRef.child("users").child(hisid).removeEventListener(profileListener);
        // These three are only set after the post loads, so they are null on a screen closed
        // before that or on one whose post was deleted.
        if (heartListener != null) heartRef.removeEventListener(heartListener);
        if (likesListener != null) likesRef.removeEventListener(likesListener);
        if (commentsListener != null) commentsRef.removeEventListener(commentsListener);
    }
}
