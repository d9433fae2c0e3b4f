/*
 * Edits the caption of an existing post and spreads the new text to each copy of that post in the
 * database. The launching intent must supply the post key (timestamp), the owner id (hisid) and
 * the reveal centre (cx, cy) as strings. loadpost shows the stored image and caption. sendpost
 * writes the edited caption to the public post, the owner's post node and each friend's feed
 * entry, and records any hashtags found in it. The dialog opens with a circular reveal centred on
 * MainActivity's point and closes with a shrinking one centred on the intent's point.
 */
package ixlanor.socialpal;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import es.dmoral.toasty.Toasty;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditPost extends AppCompatActivity {
    private static int RESULT_LOAD_IMG = 1;
    public ImageView postimage, postbutton, closeDialogImg;
    public EditText caption;
    public ValueEventListener postListener;
    /**
     * Static, so every instance shares them. They are set from the launching intent and read only
     * by closewindowswithanimation.
     */
    public static int cx, cy;
    public RelativeLayout dialog;
    private StorageReference mStorage;
    public String userid, dum, timestamp, times;
    private String timekey;
    public long time;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference myRef;
    private String hisid;
    private SmoothProgressBar mProgressBar;
    private ProgressDialog mProgressDialog;
    public String desc;
    public int j = 0;
    /**
     * Collects hashtags across sendpost calls; it is never cleared, so tags from an earlier press
     * in the same instance stay in it.
     */
    public List<String> lsttag = new ArrayList<String>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_post);
        dialog = (RelativeLayout) findViewById(R.id.dialog);

        if(savedInstanceState == null){
            dialog.setVisibility(View.INVISIBLE);
            final ViewTreeObserver viewTreeObserver = dialog.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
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
        // Every extra must be present: cx and cy arrive as strings and Integer.valueOf parses
        // them, for example "540" to 540. A missing or non-numeric value throws here.
        Bundle bundle=this.getIntent().getExtras();
        timekey = bundle.getString("timestamp");
        cx = Integer.valueOf(bundle.getString("cx"));
        cy = Integer.valueOf(bundle.getString("cy"));
        hisid = bundle.getString("hisid");

         mStorage = FirebaseStorage.getInstance().getReference();
        closeDialogImg = (ImageView) findViewById(R.id.closeDialogImg);
        postimage = (ImageView) findViewById(R.id.postimage);
        caption = (EditText) findViewById(R.id.caption);
        postbutton = (ImageView) findViewById(R.id.postbutton);
        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();
        mProgressBar = (SmoothProgressBar) findViewById(R.id.progressbar);

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        userid = user.getUid();
        loadpost();
    }
    public void loadpost(){
        // One read of the post under its owner (hisid), keyed by the timestamp extra, supplies the
        // image URL and the current caption.
        myRef.child("users").child(hisid).child("posts").child(timekey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String posturl = (String) dataSnapshot.child("postimageurl").getValue();
                String capt = (String) dataSnapshot.child("caption").getValue();
                // If Glide throws IllegalArgumentException, it is ignored: the image stays empty
                // while the caption is still filled in.
                try{
                Glide.with(EditPost.this)
                        .load(posturl)
                        .crossFade()

                        .into(postimage);
                }catch (IllegalArgumentException e){

                }

                caption.setText(capt);


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {


            }
        });

    }

    public void close(View v){
        if(v.getId() == R.id.closeDialogImg){
            closewindowswithanimation();

        }
    }

    public void sendpost(View v){
        if(v.getId()==R.id.postbutton){
            time = System.currentTimeMillis();
            times = String.valueOf(time);
            timestamp = String.valueOf(9999999999999L + -1*time);
            postbutton.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar = (SmoothProgressBar) findViewById(R.id.progressbar);
            mProgressBar.progressiveStart();


            // For example, "Hi #Sun #fun!" matches "#Sun" and "#fun"; \w stops each match at the
            // first character that is not a letter, digit or underscore.
            desc = caption.getText().toString();
            String regexPattern = "(#\\w+)";
            final Pattern p = Pattern.compile(regexPattern);
            final Matcher m = p.matcher(desc);

            while (m.find()) {
                String hashtag = m.group(1);
                lsttag.add(hashtag);
            }

            try {
                // The public copy is found through the push_id stored on the owner's post. The
                // listener stays attached until push_id is present and the caption write succeeds,
                // and then it removes itself.
                postListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String ykey = (String) dataSnapshot.child("push_id").getValue();
                        if(ykey!=null){


                        myRef.child("public_posts").child(ykey).child("caption").setValue(desc).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                myRef.child("users").child(hisid).child("posts").child(timekey).removeEventListener(postListener);

                            }
                        });
                    }


                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                };
                myRef.child("users").child(hisid).child("posts").child(timekey).addValueEventListener(postListener);
            } catch (NullPointerException e) {
            }

            // This write targets the signed-in user's posts node with the same key, while the read
            // above used hisid.
            myRef.child("users").child(userid).child("posts").child(timekey).child("caption").setValue(desc);
            // The tick appears as soon as the writes are issued; none of them is waited for.
            postbutton.setVisibility(View.VISIBLE);
            postbutton.setImageResource(R.drawable.tickdone);


            // Read once: the caption goes into the feed entry of every friend at this time. Each
            // friend entry needs a userid child.
            myRef.child("feedfriends").child(userid).child("myfriends").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        final String users = snapshot.child("userid").getValue().toString();
                        // Each friend's feed stores its own copy of the post under the same
                        // timekey, so that copy's caption is overwritten too.
                        myRef.child("feeds").child(users).child(timekey).child("caption").setValue(desc);

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                    Toasty.error(EditPost.this, "Some error occurred!", Toast.LENGTH_SHORT, true).show();

                }
            });
            // With no hashtags the dialog closes at once, without waiting for the caption writes
            // to finish.
            j = lsttag.size();
            if (j == 0) {
                mProgressBar.setVisibility(View.INVISIBLE);
                Toasty.success(EditPost.this, "Post Updated!", Toast.LENGTH_SHORT, true).show();
                closewindowswithanimation();
            } else {


                //working with hashtags
                for (final String tag : lsttag) {
                    // j counts down once per tag. With two tags it becomes 1 and then 0, so the
                    // close runs after the last tag's writes are issued, not after they complete.
                    j--;
                    //Lower-case the hashtag
                    final String stag = tag.toLowerCase();

                    //removing # from the pushed string(tag value in database)
                    final String wtag = tag.toLowerCase().replace("#", "");
                    myRef.child("hashtags").child(wtag).child("tagname").setValue(stag);
                    // The userid child is written only after the postid write succeeds, so an
                    // entry can briefly hold the postid alone.
                    myRef.child("hashtags").child(wtag).child("posts").child(timekey).child("postid").setValue(timekey).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            myRef.child("hashtags").child(wtag).child("posts").child(timekey).child("userid").setValue(userid);
                        }
                    });

                    if (j == 0) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        Toasty.success(EditPost.this, "Post Updated!", Toast.LENGTH_SHORT, true).show();
                        closewindowswithanimation();
                    }


                }
            }

        }
    }

    private void circularRevealActivity() {

        // The opening reveal is centred on MainActivity's static point, while the closing
        // animation uses the cx and cy from this intent.
        int cx = MainActivity.cx;
        int cy = MainActivity.cy;

        // The radius is the dialog's larger side, so the circle covers the whole dialog from that
        // centre.
        float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());

        Animator circularReveal = ViewAnimationUtils.createCircularReveal(dialog, cx, cy, 0, finalRadius);
        circularReveal.setDuration(500);
        dialog.setVisibility(View.VISIBLE);
        circularReveal.start();
    }

    /**
     * On Lollipop and later, the circle shrinks from the full radius to 0 around the intent's
     * point, then hides the dialog and finishes. Earlier versions end through the default back
     * behaviour with no animation.
     */
    public void closewindowswithanimation(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int cx = EditPost.cx;
            int cy = EditPost.cy;

            //Radius from the larger side of the dialog
            float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());
            Animator circularReveal = ViewAnimationUtils.createCircularReveal(dialog, cx, cy, finalRadius, 0);


            //Hide the dialog and finish when the transition ends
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

            //duration of transition
            circularReveal.setDuration(300);
            circularReveal.start();
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Back is routed through the closing animation rather than finishing immediately.
     */
    public void onBackPressed() {
        closewindowswithanimation();
    }
}
