/*
 * Lets the user pick and crop a photo, then sends it as an image message in the chat opened from
 * Chat_Activity. The crop library returns its result to onActivityResult, which keeps the cropped
 * file's URI in resultUri. sendpost compresses that file, uploads the bytes to Firebase Storage,
 * and writes one message record under both users' chat paths. The dialog opens with a circular
 * reveal centred on Chat_Activity's static cx and cy, and every exit (close button, back,
 * successful send) runs the reverse animation before finish.
 */
package ixlanor.socialpal;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import com.theartofdev.edmodo.cropper.CropImage;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Dialog_message extends AppCompatActivity {
    private static int RESULT_LOAD_IMG = 1;
    public ImageView postimage, postbutton, closeDialogImg;
    public EditText caption;
    public Context ctx;
    public RelativeLayout dialog;
    private StorageReference mStorage;
    public Uri resultUri;
    public String myusername, myprofileimageurl, desc, dum, downloadUri, newotheruserid, userid, timestamp,times;
    public long time;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference myRef;
    public byte[] image_data;
    private SmoothProgressBar mProgressBar;
    private ProgressDialog mProgressDialog;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes do_not_move as both the enter and the exit animation of the activity transition,
        // so the circular reveal supplies the visible entrance.
        overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
        setContentView(R.layout.dialog_message);


        ctx=this.getApplicationContext();
        dialog=(RelativeLayout) findViewById(R.id.dialog);
        // The reveal runs only on a fresh start; after a restore the dialog keeps its default
        // visibility and is not animated again.
        if(savedInstanceState == null){
            dialog.setVisibility(View.INVISIBLE);
            // The reveal needs the dialog's measured width and height, so it waits for the first
            // layout pass; the listener removes itself so the reveal plays once. Before Jelly Bean
            // only the older removeGlobalOnLayoutListener name exists.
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


        mStorage = FirebaseStorage.getInstance().getReference();
        closeDialogImg = (ImageView) findViewById(R.id.closeDialogImg);
        postimage = (ImageView) findViewById(R.id.postimage);
        postbutton = (ImageView) findViewById(R.id.postbutton);
        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();
        mProgressBar = (SmoothProgressBar) findViewById(R.id.progressbar);

        // A signed-in user is required: with nobody signed in, getCurrentUser returns null and
        // getUid throws.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        userid = user.getUid();
        // Reads the signed-in user's username and ProfileImageURL once; a missing child gives null.
        myRef.child("users").child(userid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                myusername = (String) dataSnapshot.child("username").getValue();
                myprofileimageurl = (String) dataSnapshot.child("ProfileImageURL").getValue();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        }



    /**
     * Click handler; it acts only when the view is the close image, so other views routed here do
     * nothing.
     */
    public void close(View v){
        if(v.getId() == R.id.closeDialogImg){
            closewindowswithanimation();


        }
    }

    /**
     * Starts the crop library's picker and cropper; its result comes back to onActivityResult
     * under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void selectimage(View v){
        if(v.getId() == R.id.postimage){
            CropImage.activity()
                    .start(Dialog_message.this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the crop request is handled here. Any non-OK result, including a cancel, shows the
        // "haven't picked" toast and leaves resultUri as it was.
        if(requestCode==CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // resultUri is the state sendpost depends on; the preview below is decoded
                // separately from the intent's data URI, and only resultUri is uploaded.
                resultUri = result.getUri();

                try {

                    final Uri imageUri = data.getData();
                    final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                    final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                    postimage.setImageBitmap(selectedImage);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(Dialog_message.this, "Something went wrong", Toast.LENGTH_LONG).show();

                }
            } else
                Toast.makeText(Dialog_message.this, "You haven't picked Image",Toast.LENGTH_LONG).show();

            if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }
    }

    public void sendpost(View v){
        if(v.getId()==R.id.postbutton){
            // Guards against pressing send before any crop succeeded, because the compression step
            // needs a file path.
            if (resultUri == null) {
                Toast.makeText(Dialog_message.this, "You haven't picked Image",Toast.LENGTH_LONG).show();
                return;
            }
            try {
                File image_file = new File(resultUri.getPath());
                Bitmap compressedImageBitmap = null;
                // Compressor bounds the image to 400 by 400 at quality 2. The result is then
                // re-encoded as JPEG at 100 into image_data, and those bytes are what the upload
                // sends.
                compressedImageBitmap = new Compressor(this)
                        .setMaxHeight(400)
                        .setMaxWidth(400)
                        .setQuality(2)
                        .compressToBitmap(image_file);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                compressedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                image_data = baos.toByteArray();

            } catch (IOException e) {
                Toast.makeText(Dialog_message.this, "Something went wrong", Toast.LENGTH_LONG).show();
                return;
            }
            time = System.currentTimeMillis();
            times = String.valueOf(time);
            // Reverses time order: for a time of 1000 ms this gives 9999999998999, so a later send
            // gets a smaller value.
            timestamp = String.valueOf(9999999999999L-1*time);
            // Hides the send button while the upload runs, so it cannot be pressed again until
            // onSuccess shows it.
            postbutton.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar = (SmoothProgressBar) findViewById(R.id.progressbar);
            mProgressBar.progressiveStart();

            // The storage name comes from the raw bits of a random double written in hex, up to 16
            // characters, so each upload gets its own object under messagephotos.
            String key = Long.toHexString(Double.doubleToLongBits(Math.random()));
            // The receiver is read from Chat_Activity's static field at press time, so it must
            // hold the chat partner's id before this dialog sends.
            newotheruserid = Chat_Activity.otheruserid;



                        final StorageReference filepath = mStorage.child("messagephotos").child(key);
                        filepath.putBytes(image_data).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {

                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                // Only reached after the bytes are stored; the button comes back
                                // with a tick icon.
                                postbutton.setVisibility(View.VISIBLE);
                                postbutton.setImageResource(R.drawable.tickdone);

                                downloadUri = taskSnapshot.getDownloadUrl().toString();
                                // Only the clock time is stored, for example "3:07 PM"; the
                                // message record carries no date.
                                String currenttime = new SimpleDateFormat("h:mm a").format(new Date());

                                // Mirror paths: the same message is stored under the sender's and
                                // the receiver's view of the conversation.
                                String current_user_ref = "chats/" + userid + "/" + newotheruserid+ "/messages/" ;
                                String chat_user_ref = "chats/" + newotheruserid+ "/" + userid + "/messages/" ;

                                // push() creates the key locally under the sender's path. The same
                                // push_id is then used in both paths, so the message has one id in
                                // both copies.
                                DatabaseReference newpush = myRef.child("chats").child(userid).child(newotheruserid).child("messages").push();

                                String push_id = newpush.getKey();

                                //Creating a HashMap
                                Map messageMap = new HashMap();
                                  messageMap.put("currentmessage", downloadUri);

                                messageMap.put("messagetype", "image");
                                messageMap.put("seen","unseen");
                                messageMap.put("senderid",userid);
                                messageMap.put("time",currenttime);



                                // Both copies go into one updateChildren map, so Firebase applies
                                // the two writes together or not at all.
                                Map messagUserMap = new HashMap();
                                messagUserMap.put(current_user_ref + "/" + push_id, messageMap);
                                messagUserMap.put(chat_user_ref + "/" + push_id, messageMap);


                                myRef.updateChildren(messagUserMap, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        // The progress bar is hidden on both outcomes. On error
                                        // the dialog stays open with a toast, and only a
                                        // successful write closes it.
                                        mProgressBar.setVisibility(View.INVISIBLE);
                                        if (databaseError != null) {
                                            Toast.makeText(Dialog_message.this, "Something went wrong", Toast.LENGTH_LONG).show();
                                            return;
                                        }

                                        Toast.makeText(Dialog_message.this, "Pic sent",Toast.LENGTH_LONG).show();

                                        closewindowswithanimation();
                                    }
                                });

                            }
                        });

        }
    }

    private void circularRevealActivity() {

        // The reveal grows from the point that Chat_Activity stored in its static cx and cy
        // fields.
        int cx = Chat_Activity.cx;
        int cy = Chat_Activity.cy;

        // The radius is the dialog's larger side, for example 1920 for a 1080 by 1920 dialog, so
        // the circle covers it from that point.
        float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());

        Animator circularReveal = ViewAnimationUtils.createCircularReveal(dialog, cx, cy, 0, finalRadius);
        circularReveal.setDuration(500);
        dialog.setVisibility(View.VISIBLE);
        circularReveal.start();
    }

    /**
     * On Lollipop and later, the reveal is run backwards from the full radius to 0 around the same
     * point. Below Lollipop there is no animation and the default back behaviour ends the
     * activity.
     */
    public void closewindowswithanimation(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int cx = Chat_Activity.cx;
            int cy = Chat_Activity.cy;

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
                    // The dialog is hidden before finish so it does not flash at full size after
                    // the circle reaches zero.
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
     * Back goes through the closing animation instead of finishing at once.
     */
    public void onBackPressed() {
        closewindowswithanimation();
    }
}
