/*
 * Runs a full-screen post composer: it reveals itself with a circular animation, lets the user
 * pick an image, compresses it in the background, and on send uploads it and writes the post to
 * several database places. State passes through fields: actualImage and compressedImage come from
 * the pick, myusername and myprofileimageurl come from a live users listener, and timestamp,
 * times, desc, downloadUri and lsttag are set by sendpost for its callbacks. The expected order is
 * selectimage, onActivityResult, compressImage, then sendpost, which only warns until
 * compressedImage is set. Closing by button, back press or success all goes through
 * closewindowswithanimation.
 */
package ixlanor.socialpal;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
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
import com.google.firebase.storage.UploadTask;

import es.dmoral.toasty.Toasty;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each click handler checks the view id, so a handler wired to another view does nothing.
 */
public class Dialog extends AppCompatActivity {

    private ProgressDialog mProgressDialog;
    public RelativeLayout dialog;
    public EditText caption;
    public ImageView postimage;
    public ImageView postbutton;
    public ImageView closeDialogImg;
    /**
     * compressedImage is both the upload source and the gate for sendpost; actualImage is the
     * uncompressed pick it is made from.
     */
    private File compressedImage;
    private File actualImage;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference myRef;
    public Uri uri;
    public String downloadUri;
    public String userid, dum;
    public String myusername, myprofileimageurl, timestamp;
    public String desc, times;
    private SmoothProgressBar mProgressBar;
    public long time;
    private StorageReference mStorage;
    /**
     * Hashtags taken from the caption; each sendpost appends to this list, and only the
     * upload-failure handler clears it.
     */
    public List<String> lsttag = new ArrayList<>();
    /**
     * Countdown of tags still to start, used to close the window once the last tag write is begun.
     */
    public int j = 0;

    /**
     * Request code for the image picker; onActivityResult does not compare it.
     */
    private static int RESULT_LOAD_IMG = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set transition
        overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
        setContentView(R.layout.dialog);


        //reveal the window
        dialog = (RelativeLayout) findViewById(R.id.dialog);

        // Only on first creation; after recreation, for example a rotation, the saved state is
        // non-null and the dialog shows without a reveal.
        if (savedInstanceState == null) {
            // Hidden until the reveal starts, so the full window does not flash on screen before
            // the animation.
            dialog.setVisibility(View.INVISIBLE);

            final ViewTreeObserver viewTreeObserver = dialog.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // The reveal needs the dialog's measured width and height, which are zero until
                // the first layout pass, so it waits for that pass.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        circularRevealActivity();
                        // The listener is removed inside its first call so the reveal runs once
                        // rather than on every later layout; the older method name is used below
                        // API 16.
                        if (Build.VERSION.SDK_INT < 16) {
                            dialog.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            dialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }

        }

        mStorage = FirebaseStorage.getInstance().getReference();

        closeDialogImg = (ImageView) findViewById(R.id.closeDialogImg);
        postimage = (ImageView) findViewById(R.id.postimage);
        caption = (EditText) findViewById(R.id.caption);
        postbutton = (ImageView) findViewById(R.id.postbutton);
        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();

        mProgressBar = (SmoothProgressBar) findViewById(R.id.progressbar);

        FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Precondition: a user is signed in, because getUid is called directly on getCurrentUser.
        userid = currentFirebaseUser.getUid();


        // Keeps myusername and myprofileimageurl current while the activity lives. Both are null
        // until the first callback, and stay null for a missing child.
        myRef.child("users").child(userid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The casts require both values to be strings when they are present.
                myusername = (String) dataSnapshot.child("username").getValue();
                myprofileimageurl = (String) dataSnapshot.child("ProfileImageURL").getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Acts only when the clicked view is closeDialogImg.
     */
    public void close(View v) {
        if (v.getId() == R.id.closeDialogImg) {

            closewindowswithanimation();

        }
    }

    /**
     * Opens the system picker filtered to images; the choice comes back through onActivityResult.
     */
    public void selectimage(View v) {
        if (v.getId() == R.id.postimage) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, RESULT_LOAD_IMG);
        }
    }

    /**
     * Compression runs on the io scheduler. The result comes back on the main thread because it
     * updates views. Only the preview changes here; sendpost later uploads compressedImage, which
     * is null again until this pick's compression has come back.
     */
    public void compressImage() {
        if (actualImage == null) {
            Toasty.warning(this, "Please choose an Image", Toast.LENGTH_SHORT, true).show();
        } else {

            // Compress image on a background thread, deliver the result on the main thread
            compressedImage = null;
            // Uses the compressor's default settings on a copy; actualImage itself is left as it
            // was.
            new Compressor(this)
                    .compressToFileAsFlowable(actualImage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File file) {
                            // The field is set before the preview is updated, so sendpost can
                            // proceed as soon as this callback has run.
                            compressedImage = file;
                            setCompressedImage();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // On failure compressedImage stays null, so sendpost keeps warning
                            // until a later pick compresses.
                            throwable.printStackTrace();
                            Toasty.warning(Dialog.this, throwable.getMessage(), Toast.LENGTH_SHORT, true).show();
                        }
                    });
        }
    }

    private void setCompressedImage() {
        // Decodes the whole compressed file on the main thread to show it as the preview.
        postimage.setImageBitmap(BitmapFactory.decodeFile(compressedImage.getAbsolutePath()));
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Any OK result is handled as an image pick, whatever reqCode is.
        if (resultCode == RESULT_OK) {
            try {
                // If FileUtil.from throws, actualImage keeps its earlier value and no compression
                // starts.
                actualImage = FileUtil.from(this, data.getData());
                compressImage();
            } catch (IOException e) {
                Toasty.warning(this, "Failed to load Image", Toast.LENGTH_SHORT, true).show();
                e.printStackTrace();
            }
        } else {
            // A cancelled pick leaves any earlier compressedImage in place, so that earlier image
            // can still be sent.
            Toasty.warning(this, "You haven't picked Image", Toast.LENGTH_SHORT, true).show();
        }
    }

    public void sendpost(View v) {

        if (v.getId() == R.id.postbutton) {
            if (compressedImage == null) {
                Toasty.warning(this, "You haven't picked Image", Toast.LENGTH_SHORT, true).show();
            } else {


                // Example: time 1000 gives timestamp 9999999998999 and time 2000 gives
                // 9999999997999; while time stays at or below 8999999999999 the result keeps 13
                // digits, so string order matches numeric order.
                time = System.currentTimeMillis();
                times = String.valueOf(time);
                // inverted time so that newer posts sort first
                timestamp = String.valueOf(9999999999999L - time);

                // Hiding the button keeps it from being tapped again while the upload runs; the
                // success and failure handlers show it again.
                postbutton.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);

                mProgressBar = (SmoothProgressBar) findViewById(R.id.progressbar);
                mProgressBar.progressiveStart();

                desc = caption.getText().toString();

                // Matches "#" followed by word characters, so "hi #Cat_1 #dog!" yields "#Cat_1"
                // and "#dog"; a repeated tag is added each time it appears.
                String regexPattern = "(#\\w+)";

                Pattern p = Pattern.compile(regexPattern);

                Matcher m = p.matcher(desc);
                while (m.find()) {
                    String hashtag = m.group(1);
                    lsttag.add(hashtag);
                }

                // Adjusts the user's points once per send, separately from the upload; a failed
                // upload does not undo this change.
                myRef.child("featuredPal").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.hasChild(userid)) {
                            // Precondition: an existing entry has a numeric points value, because
                            // the cast unboxes it and a missing value would throw.
                            long pp = (long) dataSnapshot.child(userid).child("points").getValue();
                            pp = pp - 5;
                            myRef.child("featuredPal").child(userid).child("points").setValue(pp);
                        } else {
                            // A new entry gets its userid first; its starting points of 999999995
                            // are written only after that write succeeds.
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


                // These three fields are written before the upload. A failed upload removes the
                // post node again.
                myRef.child("users").child(userid).child("posts").child(timestamp).child("caption").setValue(desc);
                myRef.child("users").child(userid).child("posts").child(timestamp).child("posttime").setValue(times);
                myRef.child("users").child(userid).child("posts").child(timestamp).child("timestamp").setValue(timestamp);
                // Hex text of a random double's bit pattern, used as the file name under photos.
                String randomkey = Long.toHexString(Double.doubleToLongBits(Math.random()));
                Uri myUri = Uri.fromFile(compressedImage);

                StorageReference filepath = mStorage.child("photos").child(randomkey);
                // The success and failure callbacks run on the main thread, so they can touch the
                // views directly.
                filepath.putFile(myUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        postbutton.setVisibility(View.VISIBLE);
                        postbutton.setImageResource(R.drawable.tickdone);
                        // The download URL is kept in a field because the public post, the user's
                        // post and every feed copy all store it.
                        downloadUri = taskSnapshot.getDownloadUrl().toString();

                        //Adding pushkey code
                        String reference = "public_posts/";
                        // push() creates a new unique key on the client without a network round
                        // trip; that key names the public_posts entry.
                        DatabaseReference newpush = myRef.child("public_posts").push();

                        final String push_id = newpush.getKey();

                        // The name and profile image come from the users listener; each is null if
                        // that listener has not returned them yet.
                        Map feedMapw = new HashMap<>();
                        feedMapw.put("username", myusername);
                        feedMapw.put("caption", desc);
                        feedMapw.put("profileimageurl", myprofileimageurl);
                        feedMapw.put("postimageurl", downloadUri);
                        feedMapw.put("posttime", times);
                        feedMapw.put("feedtimestamp", timestamp);
                        feedMapw.put("userid", userid);


                        Map newrefer = new HashMap<>();
                        newrefer.put(reference + "/" + push_id, feedMapw);
                        // push_id is saved into the user's post only once this update completes,
                        // and whether or not it failed; DeletePost later reads it to find the
                        // public entry.
                        myRef.updateChildren(newrefer, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                myRef.child("users").child(userid).child("posts").child(timestamp).child("push_id").setValue(push_id);
                            }
                        });
                        //Map of pushkey code ends here


                        myRef.child("users").child(userid).child("posts").child(timestamp).child("postimageurl").setValue(downloadUri).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                // Feed fan-out starts only after postimageurl is saved, once, to
                                // the friends at that time.
                                myRef.child("feedfriends").child(userid).child("myfriends").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Precondition: each friend entry has a userid value,
                                        // because toString() is called on it directly.
                                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                                            String users = child.child("userid").getValue().toString();

                                            // Each friend gets a copy under the same inverted
                                            // timestamp key that DeletePost removes from feeds.
                                            String current_user_ref = "feeds/" + users + "/" + timestamp;

                                            Map feedMap = new HashMap<>();
                                            feedMap.put("username", myusername);
                                            feedMap.put("caption", desc);
                                            feedMap.put("profileimageurl", myprofileimageurl);
                                            feedMap.put("postimageurl", downloadUri);
                                            feedMap.put("posttime", times);
                                            feedMap.put("feedtimestamp", timestamp);
                                            feedMap.put("userid", userid);

                                            Map feedUserMap = new HashMap<>();
                                            feedUserMap.put(current_user_ref + "/", feedMap);

                                            myRef.updateChildren(feedUserMap, new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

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

                        // With no tags the window closes at once; otherwise it closes on the last
                        // loop pass. Example: two tags give j 2, then 1, then 0, and the close
                        // comes after both tag writes are started, not after they finish.
                        j = lsttag.size();
                        if (j == 0) {
                            mProgressBar.setVisibility(View.INVISIBLE);
                            Toasty.success(Dialog.this, "Upload success", Toast.LENGTH_SHORT, true).show();
                            closewindowswithanimation();
                        } else {

                            for (String s : lsttag) {
                                j = j - 1;
                                // Example: "#Cat" gives stag "#cat" and wtag "cat", so tags that
                                // differ only in case share one node.
                                final String stag = s.toLowerCase();
                                final String wtag = s.toLowerCase().replace("#", "");
                                myRef.child("hashtags").child(wtag).child("tagname").setValue(stag);

                                // The userid is written only after postid succeeds, so a tag entry
                                // can briefly hold only postid.
                                myRef.child("hashtags").child(wtag).child("posts").child(timestamp).child("postid").setValue(timestamp).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        myRef.child("hashtags").child(wtag).child("posts").child(timestamp).child("userid").setValue(userid);
                                    }
                                });
                                if (j == 0) {
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    Toasty.success(Dialog.this, "Upload success", Toast.LENGTH_SHORT, true).show();
                                    closewindowswithanimation();
                                }
                            }
                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Nothing is posted: the button comes back for another try.
                        myRef.child("users").child(userid).child("posts").child(timestamp).removeValue();
                        // Clearing lets a retry rebuild the list from the caption without
                        // repeating the old tags.
                        lsttag.clear();
                        mProgressBar.setVisibility(View.INVISIBLE);
                        postbutton.setVisibility(View.VISIBLE);
                        Toasty.error(Dialog.this, "Some error occurred!", Toast.LENGTH_SHORT, true).show();
                    }
                });

            }
        }
    }

    /**
     * Grows the dialog from radius 0 to its larger side over 500 ms, centred on the static cx and
     * cy from MainActivity; a 1080 by 1920 dialog gives a final radius of 1920.
     */
    private void circularRevealActivity() {

        int cx = MainActivity.cx;
        int cy = MainActivity.cy;

        float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());

        Animator circularReveal = ViewAnimationUtils.createCircularReveal(dialog, cx, cy, 0, finalRadius);
        circularReveal.setDuration(500);

        // make the view visible and start the animation
        dialog.setVisibility(View.VISIBLE);
        circularReveal.start();
    }

    /**
     * On API 21 and later the window shrinks back to the same centre over 300 ms and finishes when
     * the animation ends. Below that it calls the superclass back handling, because this class's
     * onBackPressed calls straight back into this method.
     */
    public void closewindowswithanimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            int cx = MainActivity.cx;
            int cy = MainActivity.cy;

            float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());

            Animator circularReveal = ViewAnimationUtils.createCircularReveal(dialog, cx, cy, finalRadius, 0);

            circularReveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hidden before finish so the collapsed window does not reappear at full size
                    // while it closes.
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

            super.onBackPressed();

        }
    }

    /**
     * Sends every back press through the closing animation instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        closewindowswithanimation();
    }
}
