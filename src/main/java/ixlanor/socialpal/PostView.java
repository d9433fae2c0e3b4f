/*
 * Shows one post from public_posts, keyed by the intent extra keycontent, and keeps it live.
 * loaddata's listener redraws the caption, images, relative time and owner, then attaches
 * listeners for the heart icon and for the like and comment counts. That listener fills the fields
 * timefeed, hisid and imageurl, and the click handlers read them, so those actions work on
 * whatever post data arrived last. A double tap on the image likes the post, the heart unlikes it,
 * and the options menu reports it. Other taps open profile, comment, like, share, hashtag and
 * full-screen screens, each given a cx/cy point. Every long-lived listener is kept in a field and
 * removed in onDestroy.
 */
package ixlanor.socialpal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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

public class PostView extends AppCompatActivity {

    /**
     * URL of the post image, read from postimageurl. It is null until the post loads, or when the
     * post has none. The like and unlike paths touch mylikes only when it is non-null.
     */
    public String imageurl;
    /**
     * Child key under public_posts naming the post on screen, taken from the keycontent extra.
     * onDestroy detaches postListener from this same path.
     */
    public String rootkey;
    /**
     * User id of the post's owner, from the post's userid child. It locates the owner's posts
     * subtree for counts and likes, and it is the target of reports and like notifications.
     */
    public String hisid;
    /**
     * The post's feedtimestamp. It serves as the post's key under likes, mylikes, myreports,
     * Reportings and the owner's posts, and stays null until a post delivery with a caption
     * arrives.
     */
    public String timefeed;
    public String profileimage;
    /**
     * Id of the signed-in viewer; every write made on the viewer's behalf is keyed by it.
     */
    public String userid;
    public String dum;
    public TextView caption_data_short, caption_data_full,number_likes,number_comments, username;
    public  TextView show_more,show_less;
    public  TextView timeago;
    public ImageView ivLike,heart,comment,postimage,full_screen;
    public ImageView vBgLike;
    public ImageView imageView;
    private DatabaseReference myRef;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseDatabase;
    public TextView buttonViewOption;
    /**
     * cx and cy hold the launch point handed to the next screen as string extras. Each click
     * handler recomputes them just before starting an activity.
     */
    public int cx;
    public int cy;
    private ProgressDialog mProgressDialog;
    private StorageReference mStorage;
    public ProgressBar progressBar;
    public ImageView send;
    public long time;
    public String timestamp;
    public String times;
    /**
     * Viewer's username, kept current by nameListener and copied into like notifications. It is
     * null until that listener's first delivery.
     */
    private String myname;
    // The live listeners, kept to be removed when the screen is destroyed.
    private DatabaseReference heartRef, likesRef, commentsRef;
    /**
     * Each stored listener is paired with the reference it was added to, so it can be removed from
     * that same location. nameListener and postListener are instead removed from references
     * rebuilt from their fixed paths.
     */
    private ValueEventListener nameListener, postListener, heartListener, likesListener, commentsListener;
     @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postview);
         // Get data
         Bundle extras = getIntent().getExtras();
         // Precondition: the launching intent carries extras with a keycontent string. extras is
         // dereferenced directly, and rootkey becomes a database path.
         rootkey = extras.getString("keycontent");
         mAuth = FirebaseAuth.getInstance();
         mFirebaseDatabase = FirebaseDatabase.getInstance();
         myRef = mFirebaseDatabase.getReference();
         FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
         // Precondition: a user is signed in, since currentFirebaseUser is dereferenced without a
         // check.
         userid = currentFirebaseUser.getUid();
         caption_data_short = (TextView)findViewById(R.id.caption_data_short);
         caption_data_full = (TextView)findViewById(R.id.caption_data_full);
         number_likes = (TextView)findViewById(R.id.number_likes);
         number_comments = (TextView)findViewById(R.id.number_comments);
         username = (TextView)findViewById(R.id.username);
         show_more = (TextView)findViewById(R.id.show_more);
         show_less = (TextView)findViewById(R.id.show_less);
         timeago = (TextView)findViewById(R.id.timeago);
         imageView = (ImageView) findViewById(R.id.imageView);
         buttonViewOption = (TextView) findViewById(R.id.textViewOptions);
         full_screen = (ImageView)findViewById(R.id.full_screen);
         ivLike = (ImageView) findViewById(R.id.ivLike);
         vBgLike = (ImageView) findViewById(R.id.vBgLike);
         postimage = (ImageView)findViewById(R.id.postimage);
         heart = (ImageView)findViewById(R.id.heart);
         comment = (ImageView)findViewById(R.id.comment);
         send = (ImageView)findViewById(R.id.send);
         progressBar = (ProgressBar)findViewById(R.id.progressBar);
         // get my name
         nameListener = myRef.child("users").child(userid).addValueEventListener(new ValueEventListener() {
             @Override
             public void onDataChange(DataSnapshot dataSnapshot) {
                 // This listener stays attached for the activity's lifetime, so a username change
                 // reaches myname before the next like notification.
                 myname = (String) dataSnapshot.child("username").getValue();
             }
             @Override
             public void onCancelled(DatabaseError databaseError) {

             }
         });
         // loaddata only attaches a listener; its data arrives asynchronously, so the handlers
         // below can fire while timefeed, hisid and imageurl are still null.
         loaddata();
         send.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 //Get x value
                 cx = (int) (send.getX() + send.getWidth() / 2);
                 // Launch point is the horizontal centre of the send icon and 56 pixels below its
                 // bottom edge. For example, x 100 and width 48 give cx 124, and y 500 and height
                 // 48 give cy 604. Width is halved with integer division.
                 cy = (int) send.getY() + send.getHeight() + 56;
                 // sendto_screen receives the image URL as content; it is null if pressed before
                 // the post loads.
                 String dum=imageurl;
                 // Sendto_screen
                 Bundle postInfo = new Bundle();
                 // The coordinates travel as strings, so the receiving screen has to parse them
                 // back.
                 postInfo.putString("content", dum);
                 postInfo.putString("cx", String.valueOf(cx));
                 postInfo.putString("cy", String.valueOf(cy));
                 Intent y = new Intent(PostView.this, sendto_screen.class);
                 y.putExtras(postInfo);
                 startActivity(y);
             }
         });
         // Opens selected user's profile
         username.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Bundle postInfo = new Bundle();
                 // Owner id from the last post delivery, or null if tapped before loading.
                 postInfo.putString("content", hisid);
                 Intent y = new Intent(PostView.this, Other_User_Profile.class);
                 y.putExtras(postInfo);
                 startActivity(y);
             }
         });
         // Opens selected user's profile
         imageView.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Bundle postInfo = new Bundle();
                 // The avatar opens the same profile, with the same extra, as the username.
                 postInfo.putString("content", hisid);
                 Intent y = new Intent(PostView.this, Other_User_Profile.class);
                 y.putExtras(postInfo);
                 startActivity(y);
             }
         });
         //Popup menu bottom report
         buttonViewOption.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 //creating a popup menu
                 PopupMenu popup = new PopupMenu(PostView.this, buttonViewOption);
                 //inflating menu from xml resource
                 popup.inflate(R.menu.options_menu);
                 //adding click listener
                 popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                     @Override
                     public boolean onMenuItemClick(MenuItem item) {
                         // Only menu1 has a case; any other item falls through to return false.
                         switch (item.getItemId()) {
                             case R.id.menu1:
                                 //handle menu1 click
                                 try {
                                     // A one-shot read, so the duplicate check sees myreports as
                                     // it is at the moment of the tap.
                                     myRef.child("users").child(userid).child("myreports").addListenerForSingleValueEvent(new ValueEventListener() {
                                         @Override
                                         public void onDataChange(DataSnapshot dataSnapshot) {
                                             // A marker under the user's own myreports blocks a
                                             // second report of the same post. The marker is
                                             // written before the report entry itself, and
                                             // removed again if that write fails.
                                             if (dataSnapshot.hasChild(timefeed)){
                                                 Toasty.info(PostView.this, "Already reported!", Toast.LENGTH_SHORT, true).show();
                                             }
                                             else {
                                                 myRef.child("users").child(userid).child("myreports").child(timefeed).setValue(true);
                                                 // Reports land at Reportings/<timefeed>/<push id>,
                                                 // so reports of one post from several users sit side
                                                 // by side under one node.
                                                 String current_user_ref = "Reportings/" + timefeed + "/";
                                                 // push() only generates a unique key locally;
                                                 // nothing is stored at newpush until updateChildren
                                                 // writes the map.
                                                 DatabaseReference newpush = myRef.child("Reportings").child(timefeed).push();
                                                 String push_id = newpush.getKey();
                                                 // Each report records the post owner, the post key
                                                 // and the reporting viewer.
                                                 Map messageMap = new HashMap<>();
                                                 messageMap.put("userid", hisid );
                                                 messageMap.put("postid", timefeed );
                                                 messageMap.put("reporting_user", userid );
                                                 Map messagUserMap = new HashMap<>();
                                                 messagUserMap.put(current_user_ref + "/" + push_id, messageMap);
                                                 // updateChildren applies every path in the map as
                                                 // one write. Its completion decides between the
                                                 // success toast and undoing the marker.
                                                 myRef.updateChildren(messagUserMap, new DatabaseReference.CompletionListener() {
                                                     @Override
                                                     public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                         if (databaseError != null) {
                                                             // Not reported: the marker goes, so a retry is possible.
                                                             myRef.child("users").child(userid).child("myreports").child(timefeed).removeValue();
                                                             Toasty.error(PostView.this, "Some error occurred!", Toast.LENGTH_SHORT, true).show();
                                                             return;
                                                         }
                                                         Toasty.info(PostView.this, "Post reported!", Toast.LENGTH_SHORT, true).show();
                                                     }
                                                 });
                                             }
                                         }
                                         @Override
                                         public void onCancelled(DatabaseError databaseError) {

                                         }
                                     });
                                 } catch (NullPointerException e) {
                                     // do nothing
                                 }
                                 break;

                         }
                         return false;
                     }
                 });
                 //displaying the popup
                 popup.show();
             }
         });
         //Click on comment icon
         comment.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 //Get x and y value
                 cx = (int) (send.getX() + send.getWidth() / 2);
                 // Same launch point as the send handler; it is measured from the send icon even
                 // though the comment icon was tapped.
                 cy = (int) send.getY() + send.getHeight() + 56;
                 // Comment_screen gets the post key as timestamp and the owner as hisid.
                 String key = timefeed;
                 Bundle postInfo = new Bundle();
                 postInfo.putString("timestamp", key);
                 postInfo.putString("cx", String.valueOf(cx));
                 postInfo.putString("cy", String.valueOf(cy));
                 postInfo.putString("hisid", hisid);
                 Intent y = new Intent(PostView.this, Comment_screen.class);
                 y.putExtras(postInfo);
                 startActivity(y);
             }
         });
         full_screen.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // ShowPic receives the image URL as content, null if the post has not loaded.
                 String imgurl = imageurl;
                 Bundle postInfo = new Bundle();
                 postInfo.putString("content", imgurl);
                 Intent intent = new Intent(PostView.this, ShowPic.class);
                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 intent.putExtras(postInfo);
                 startActivity(intent);
             }
         });
         // post view more
         show_more.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // INVISIBLE keeps each hidden view's space in the layout, so the swap does not
                 // shift other views. The relative time is hidden while the full caption shows.
                 caption_data_short.setVisibility(View.INVISIBLE);
                 show_more.setVisibility(View.INVISIBLE);
                 caption_data_full.setVisibility(View.VISIBLE);
                 show_less.setVisibility(View.VISIBLE);
                 timeago.setVisibility(View.INVISIBLE);
             }
         });
         // post view less
         show_less.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // Exact reverse of show_more, restoring the short caption and the relative time.
                 caption_data_full.setVisibility(View.INVISIBLE);
                 show_less.setVisibility(View.INVISIBLE);
                 caption_data_short.setVisibility(View.VISIBLE);
                 show_more.setVisibility(View.VISIBLE);
                 timeago.setVisibility(View.VISIBLE);
             }
         });
         // Open comments screen
         number_comments.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 //Get x value
                 cx = (int) (send.getX() + send.getWidth() / 2);
                 // Tapping the comment count opens the same screen, with the same extras, as the
                 // comment icon.
                 cy = (int) send.getY() + send.getHeight() + 56;
                 String key = timefeed;
                 Bundle postInfo = new Bundle();
                 postInfo.putString("timestamp", key);
                 postInfo.putString("cx", String.valueOf(cx));
                 postInfo.putString("cy", String.valueOf(cy));
                 postInfo.putString("hisid", hisid);
                 Intent y = new Intent(PostView.this, Comment_screen.class);
                 y.putExtras(postInfo);
                 startActivity(y);
             }
         });
         //Open likes screen
         number_likes.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 //Get x value
                 cx = (int) (send.getX() + send.getWidth() / 2);
                 // Likes_screen gets the same three extras as Comment_screen: post key, launch
                 // point and owner.
                 cy = (int) send.getY() + send.getHeight() + 56;
                 String key = timefeed;
                 Bundle postInfo = new Bundle();
                 postInfo.putString("timestamp", key);
                 postInfo.putString("cx", String.valueOf(cx));
                 postInfo.putString("cy", String.valueOf(cy));
                 postInfo.putString("hisid", hisid);
                 Intent y = new Intent(PostView.this, Likes_screen.class);
                 y.putExtras(postInfo);
                 startActivity(y);
             }
         });
         //Unlike
         heart.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // Nothing to unlike before the post has loaded.
                 if (timefeed == null) return;
                 // The squeeze plays on every tap after loading, whether or not the viewer has
                 // liked the post.
                 Flubber.with()
                         .animation(Flubber.AnimationPreset.SQUEEZE)
                         .repeatCount(0)
                         .duration(400)
                         .createFor(heart)
                         .start();
                 // remove like
                 myRef.child("feeds").child(userid).child(timefeed).child("likes").child(userid).removeValue();
                 // This removal shrinks the node likesListener watches, so the shown count drops
                 // by one.
                 myRef.child("users").child(hisid).child("posts").child(timefeed).child("likes").child(userid).removeValue();
                 // if post with image remove likes record
                 if (imageurl != null) {
                     // postimage is removed first, and feedtime only after that succeeds. Once
                     // both are gone the mylikes/<timefeed> node no longer exists, and
                     // heartListener switches back to the plain heart. Without an image URL,
                     // mylikes is left untouched.
                     myRef.child("users").child(userid).child("mylikes").child(timefeed).child("postimage").removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                         @Override
                         public void onSuccess(Void aVoid) {
                             myRef.child("users").child(userid).child("mylikes").child(timefeed).child("feedtime").removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                 @Override
                                 public void onComplete(@NonNull Task<Void> task) {

                                 }
                             });
                         }
                     });
                 }
             }
         });
         // Double tap image to like
         postimage.setOnClickListener(new DoubleClickListener() {
             // Likes the post on a double tap; single taps do nothing because onSingleClick is
             // empty.
             @Override
             public void onDoubleClick(View v) {
                 //animate
                 ivLike.setVisibility(View.VISIBLE);
                         // The overlay is shown and zoomed out on every double tap, even when no
                         // like is written.
                         Flubber.with()
                         .animation(Flubber.AnimationPreset.ZOOM_OUT)
                         .repeatCount(0)
                         .duration(600)
                         .createFor(ivLike)
                         .start();
                 //Perform the Like using code below
                 try {
                     // The viewer's mylikes decides whether this is a new like. An existing child
                     // named timefeed means already liked, and the tap only animates.
                     myRef.child("users").child(userid).child("mylikes").addListenerForSingleValueEvent(new ValueEventListener() {
                         @Override
                         public void onDataChange(DataSnapshot dataSnapshot) {
                             if (dataSnapshot.hasChild(timefeed)) {
                                 //do nothing
                             } else {
                                 // Each new like also adjusts the viewer's featuredPal entry. The
                                 // like writes below are issued right away and do not wait for
                                 // this read.
                                 myRef.child("featuredPal").addListenerForSingleValueEvent(new ValueEventListener() {
                                     @Override
                                     public void onDataChange(DataSnapshot dataSnapshot) {
                                         if (dataSnapshot.hasChild(userid)){
                                             // Existing entry: points drops by 5, so 120 becomes
                                             // 115. The value must be a whole number, which the
                                             // database returns as Long.
                                             Long dary = (Long) dataSnapshot.child(userid).child("points").getValue() - 5;
                                             myRef.child("featuredPal").child(userid).child("points").setValue(dary);
                                         }
                                         else {
                                             // No entry yet: userid is written first, and points
                                             // is set to 999999995 only after that write succeeds.
                                             myRef.child("featuredPal").child(userid).child("userid").setValue(userid).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                 @Override
                                                 public void onSuccess(Void aVoid) {
                                                     myRef.child("featuredPal").child(userid).child("points").setValue(999999995);
                                                 }
                                             });
                                         }
                                     }

                                     @Override
                                     public void onCancelled(DatabaseError databaseError) {

                                     }
                                 });
                                 // add like
                                 myRef.child("users").child(hisid).child("posts").child(timefeed).child("likes").child(userid).child("userid").setValue(userid);
                                 // if post with image add to likes
                                 if (imageurl != null) {
                                     // As in unlike, postimage is written first and feedtime after
                                     // it succeeds. The entry this creates is what heartListener
                                     // and the double-tap check read.
                                     myRef.child("users").child(userid).child("mylikes").child(timefeed).child("postimage").setValue(imageurl).addOnSuccessListener(new OnSuccessListener<Void>() {
                                         @Override
                                         public void onSuccess(Void aVoid) {
                                             myRef.child("users").child(userid).child("mylikes").child(timefeed).child("feedtime").setValue(timefeed);
                                         }
                                     });
                                 }
                                 // Add notification
                                 time = System.currentTimeMillis();
                                 // times is the current epoch time in milliseconds as text, stored
                                 // as the notification's time.
                                 times = String.valueOf(time);
                                 // new notification + reverse time stamp
                                 long dummy = 9999999999999L;
                                 timestamp = String.valueOf(dummy - (1*time));
                                 // The notification goes to notifications/<owner>/<push id>, so
                                 // each like gets its own slot.
                                 String current_user_ref = "notifications/" + hisid;
                                 DatabaseReference newpush = myRef.child("notifications").child(hisid).push();
                                 String push_id = newpush.getKey();
                                 // postImageURL and username may be null. A null value in
                                 // updateChildren leaves that child absent rather than storing it.
                                 Map notifyMap = new HashMap<>();
                                 notifyMap.put("from_user", userid);
                                 notifyMap.put("notification_data", "liked your post");
                                 notifyMap.put("notification_type", "post_like");
                                 notifyMap.put("postid", timefeed);
                                 notifyMap.put("postImageURL", imageurl);
                                 notifyMap.put("time", times);
                                 notifyMap.put("username", myname);
                                 Map notifyUserMap = new HashMap<>();
                                 notifyUserMap.put(current_user_ref + "/" + push_id, notifyMap);
                                 // The completion sets the owner's marker to on without checking
                                 // databaseError.
                                 myRef.updateChildren(notifyUserMap, new DatabaseReference.CompletionListener() {
                                     @Override
                                     public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                         // flag new notifications for the post owner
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
                     // do nothing
                 }
             }
             @Override
             public void onSingleClick(View v) {
             }
         });
    }
    /**
     * Listens to public_posts/rootkey and redraws the whole post on each change. Each delivery
     * also attaches fresh listeners for the heart and the counts, in place of the previous ones.
     */
    public void loaddata() {
         // Get data
        postListener = myRef.child("public_posts").child(rootkey).addValueEventListener(new ValueEventListener() {
            // Runs on the first load and again whenever anything under the post changes, redrawing
            // every part of the screen.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Hashtag
                String caption = (String) dataSnapshot.child("caption").getValue();
                // A deleted post leaves nothing to show.
                if (caption == null) {
                    return;
                }
                // Scans once from left to right. A '#' starts a tag, and a later '#' restarts it.
                // A space or the final character ends it. For "hi #cat dog", the '#' at 3 and the
                // space at 7 give the span [3,7) and the tag "#cat".
                String pTagString = caption;
                SpannableString string = new SpannableString(pTagString);
                int start = -1;
                for (int i = 0; i < pTagString.length(); i++) {
                    if (pTagString.charAt(i) == '#') {
                        start = i;
                    } else if (pTagString.charAt(i) == ' ' ||
                            (i == pTagString.length() - 1 && start != -1)) {
                        if (start != -1) {
                            // For "love #sun", the loop reaches the last index 8 with start 5. i
                            // is bumped to 9, so the tag is "#sun" over [5,9), and the loop's own
                            // i++ then ends the scan.
                            if (i == pTagString.length() - 1 && pTagString.charAt(i) != ' ') {
                                i++; // include the last character when the tag ends the caption
                            }
                            // tag keeps the '#' and is captured per span, so each clickable span
                            // opens HashTag with its own text.
                            final String tag = pTagString.substring(start, i);
                            string.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    // hashtag lists
                                    cx = (int) (caption_data_short.getX() + caption_data_short.getWidth() / 2);
                                    // Launch point is taken from the short caption view, centre
                                    // and 56 pixels below its bottom, even when the tap came from
                                    // the full caption.
                                    cy = (int) caption_data_short.getY() + caption_data_short.getHeight() + 56;
                                    Bundle postInfo = new Bundle();
                                    postInfo.putString("hashtag",tag);
                                    postInfo.putString("cx", String.valueOf(cx));
                                    postInfo.putString("cy", String.valueOf(cy));
                                    Intent y = new Intent(PostView.this, HashTag.class);
                                    y.putExtras(postInfo);
                                    startActivity(y);
                                }
                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    // Tags draw in a fixed red with no underline; the rest of the
                                    // caption keeps the view's own style.
                                    ds.setColor(Color.parseColor("#ff5252"));
                                    ds.setUnderlineText(false);
                                }
                            }, start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        start = -1;
                    }
                }
                // LinkMovementMethod is what lets taps reach a ClickableSpan's onClick. Both
                // caption views receive the same spanned text.
                caption_data_short.setMovementMethod(LinkMovementMethod.getInstance());
                caption_data_short.setText(string);
                caption_data_full.setMovementMethod(LinkMovementMethod.getInstance());
                caption_data_full.setText(string);
                //image loading
                imageurl = (String) dataSnapshot.child("postimageurl").getValue();
                try {
                    // Only onResourceReady hides the spinner; onException leaves it as it is.
                    // Returning false in both lets Glide handle the drawable or error itself.
                    Glide.with(PostView.this).load(imageurl).crossFade().listener(new RequestListener<String, GlideDrawable>() {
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
                } catch (IllegalArgumentException e){}
                // set heart
                timefeed = (String) dataSnapshot.child("feedtimestamp").getValue();
                // Removing the old listener first keeps a single heart listener, keyed by the
                // current timefeed. The first delivery has none to remove.
                if (heartListener != null) heartRef.removeEventListener(heartListener);
                heartRef = myRef.child("users").child(userid).child("mylikes");
                heartListener = heartRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The heart is filled when mylikes has a child named after this post. The
                        // like handler creates it only for posts with an image URL.
                        if (dataSnapshot.hasChild(timefeed)) {
                            heart.setImageResource(R.drawable.heart_color);
                        }
                        else {
                            heart.setImageResource(R.drawable.heart);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
                //timeago
                String dates = (String) dataSnapshot.child("posttime").getValue();
                // posttime must be present as epoch milliseconds in string form. Both times are
                // cut to whole seconds before the difference is taken.
                Long timeInSeconds = Long.parseLong(dates)/(1000);
                Long now = System.currentTimeMillis()/(1000);
                long seconds, minutes, hours, days, weeks, months, years;
                seconds = now - timeInSeconds;
                // The divisions are on longs, so each unit is already truncated before Math.round
                // sees it. For example, 5399 seconds gives 89 minutes and 1 hour.
                minutes = Math.round(seconds/60);
                hours = Math.round(seconds/3600);
                days = Math.round(seconds/86400);
                weeks = Math.round(seconds/604800);
                // A month is taken as 2600640 seconds, and a year as twelve of those, 31207680.
                months = Math.round(seconds/2600640);
                years = Math.round(seconds/31207680);
                // Seconds
                if (seconds <= 60) {
                    timeago.setText("just now");
                }
                //Minutes
                else if (minutes <= 60) {
                    // The first unit within its limit picks the text. From 61 seconds up, minutes
                    // is at least 1.
                    if (minutes == 1) {
                        timeago.setText("one minute ago");
                    } else {
                        timeago.setText(minutes + " minutes ago");
                    }
                }
                //Hours
                else if (hours <= 24) {
                    // For 5400 seconds: over 60, minutes 90 is over 60, and hours 1 is within 24,
                    // so the text is "an hour ago".
                    if (hours == 1) {
                        timeago.setText("an hour ago");
                    } else {
                        timeago.setText(hours + " hrs ago");
                    }
                }
                //Days
                else if (days <= 7) {
                    // Spans from 25 through 47 whole hours read as yesterday, since days truncates
                    // to 1.
                    if (days == 1) {
                        timeago.setText("yesterday");
                    } else {
                        timeago.setText(days + " days ago");
                    }
                }
                //Weeks
                else if (weeks <= 4.3) {
                    // weeks is whole, so the 4.3 limit admits up to 4. For example, 10 days gives
                    // days 10, weeks 1 and "a week ago".
                    if (weeks == 1) {
                        timeago.setText("a week ago");
                    } else {
                        timeago.setText(weeks + " weeks ago");
                    }
                }
                //Months
                else if (months <= 12){
                    // From 35 days, weeks is 5, so months counts. 35 days, 3024000 seconds, gives
                    // months 1 and "a month ago".
                    if (months == 1) {
                        timeago.setText("a month ago");
                    } else {
                        timeago.setText(months + " months ago");
                    }
                }
                //Years
                else {
                    // Past 12 months the year count is used. Thirteen months of seconds, 33808320,
                    // gives years 1.
                    if (years == 1) {
                        timeago.setText("one year ago");
                    } else {
                        timeago.setText(years + " years ago");
                    }
                }
                // Load profile pic
                profileimage = (String) dataSnapshot.child("profileimageurl").getValue();
                // The avatar load mirrors the post image load, but there is no spinner to hide.
                try {
                    Glide.with(PostView.this).load(profileimage).crossFade().listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    }).into(imageView);
                } catch (IllegalArgumentException e){}
                // Set username
                String usern = (String) dataSnapshot.child("username").getValue();
                username.setText(usern);
                // load likes no.
                hisid = (String) dataSnapshot.child("userid").getValue();
                // The likes node lives in the owner's posts subtree, so this listener depends on
                // both hisid and timefeed from this delivery.
                if (likesListener != null) likesRef.removeEventListener(likesListener);
                likesRef = myRef.child("users").child(hisid).child("posts").child(timefeed).child("likes");
                likesListener = likesRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The count is the number of children of likes, one per liking user. An
                        // absent node counts as zero.
                        Long likecount = dataSnapshot.getChildrenCount();
                        String posts = String.valueOf(likecount);
                        number_likes.setText(posts + "  likes");

                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
                // load comments no.
                hisid = (String) dataSnapshot.child("userid").getValue();
                // hisid is read again with the same value. The comments listener is swapped the
                // same way as the likes one.
                if (commentsListener != null) commentsRef.removeEventListener(commentsListener);
                commentsRef = myRef.child("users").child(hisid).child("posts").child(timefeed).child("comments");
                commentsListener = commentsRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each child under comments counts as one comment.
                        Long comcount = dataSnapshot.getChildrenCount();
                        String posts = String.valueOf(comcount);
                        number_comments.setText(posts + "  comments");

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

    @Override
    protected void onDestroy() {
        // Detaches all five value listeners, so no callback updates views after the activity is
        // gone.
        super.onDestroy();
        // Both are removed from references rebuilt to the same paths they were added on in
        // onCreate and loaddata.
        myRef.child("users").child(userid).removeEventListener(nameListener);
        myRef.child("public_posts").child(rootkey).removeEventListener(postListener);
        // These three stay null if no post delivery carried a caption, hence the checks.
        if (heartListener != null) heartRef.removeEventListener(heartListener);
        if (likesListener != null) likesRef.removeEventListener(likesListener);
        if (commentsListener != null) commentsRef.removeEventListener(commentsListener);
    }
}
