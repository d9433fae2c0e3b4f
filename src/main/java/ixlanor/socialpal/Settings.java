/*
 * Settings screen that turns taps on its entries into outside actions: sharing an invite text,
 * opening the store page and web pages, sending feedback and logging out. Each handler has the
 * public void name(View) shape that a layout's onClick attribute calls, and each first checks the
 * tapped view's id. The feedback flow swaps three panels: menus is hidden while feed and sendlay
 * are shown, and a successful send or close brings the menu back. onCreate must run first, since
 * it resolves the signed-in user's id and every view the handlers touch.
 */
package ixlanor.socialpal;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.StorageReference;

import es.dmoral.toasty.Toasty;

public class Settings extends AppCompatActivity{

    /**
     * Root of the database; feedback entries are written under its feedbacks child.
     */
    private DatabaseReference myRef;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mAuth;
    private StorageReference mStorage;
    /**
     * userid is the signed-in user's uid, set in onCreate and stored as the from field of each
     * feedback entry.
     */
    public String userid,dum;
    private ProgressDialog mProgressDialog;

    private TextView invite_friend,rate_opal,send_feedback,privac_polic,terms,help;
    private ImageView log_out,close;
    private String timefeed,hisid;
    private RelativeLayout feed,menus;
    private EditText caption;
    private RelativeLayout sendlay;
    private Button send_feed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef=mFirebaseDatabase.getReference();
        FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Requires a signed-in user; the uid is read once here and reused by every later handler.
        userid = currentFirebaseUser.getUid();

        invite_friend=(TextView) findViewById(R.id.invite_friend);
        rate_opal=(TextView) findViewById(R.id.rate_opal);
        send_feedback=(TextView) findViewById(R.id.send_feedback);
        privac_polic=(TextView) findViewById(R.id.privac_polic);
        terms=(TextView) findViewById(R.id.terms);
        help=(TextView) findViewById(R.id.help);
        log_out=(ImageView) findViewById(R.id.log_out);
        feed=(RelativeLayout) findViewById(R.id.feed);
        caption=(EditText) findViewById(R.id.caption);
        sendlay=(RelativeLayout) findViewById(R.id.sendlay);
        send_feed=(Button) findViewById(R.id.send_feed);
        menus=(RelativeLayout) findViewById(R.id.menus);
        close=(ImageView) findViewById(R.id.close);
    }

    /**
     * Wraps a plain-text send intent in a chooser, so the user picks the target app on every tap
     * instead of a remembered default.
     */
    public void invite_friend(View view){
        if(view.getId()==R.id.invite_friend){

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sharingIntent.setType("text/plain");
                // The shared text carries a store link built from this app's package id.
                String shareBody = "Hi, Join me on Opal ( https://play.google.com/store/apps/details?id=ixlanor.socialpal ) ";
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            Intent new_intent = Intent.createChooser(sharingIntent, "Share via");
            new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(new_intent);


        }

    }
    /**
     * Opens the app's store page with ACTION_VIEW; the system picks which installed app handles
     * the https address.
     */
    public void rate_opal(View view){
        if(view.getId()==R.id.rate_opal){
            String url = "https://play.google.com/store/apps/details?id=ixlanor.socialpal";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        }

    }
    /**
     * Opens the feedback form by hiding the menu and showing the input and send panels.
     */
    public void send_feedback(View view){
        if(view.getId()==R.id.send_feedback){
            menus.setVisibility(View.GONE);
            feed.setVisibility(View.VISIBLE);
            sendlay.setVisibility(View.VISIBLE);
            DatabaseReference newpush = myRef.child("feedbacks").push();
            String push_id = newpush.getKey();
            myRef.child("feedbacks").child(push_id).child("from").setValue(userid);
            myRef.child("feedbacks").child(push_id).child("feedback").setValue(userid);
        }

    }
    /**
     * Reads the caption text and pushes it as a new entry under feedbacks, with from set to the
     * current uid. An empty caption is still sent as an empty string.
     */
    public void send_feedtodata(View view){
        if(view.getId()==R.id.send_feed){
            String feeds=caption.getText().toString();
            // push() makes a unique child key on the device without a server round trip; that key
            // names the entry the next two writes fill.
            DatabaseReference newpush = myRef.child("feedbacks").push();
            String push_id = newpush.getKey();
            myRef.child("feedbacks").child(push_id).child("from").setValue(userid);
            // The from and feedback fields go out as two separate writes; only this second one's
            // success closes the form, so on failure the form stays open and no message appears.
            myRef.child("feedbacks").child(push_id).child("feedback").setValue(feeds).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // The final true asks Toasty to show its success icon beside the text.
                    Toasty.success(Settings.this, "feedback sent!", Toast.LENGTH_SHORT, true).show();
                    feed.setVisibility(View.GONE);
                    sendlay.setVisibility(View.GONE);
                    menus.setVisibility(View.VISIBLE);
                }
            });
        }

    }
    /**
     * Closes the form without sending. The caption is cleared neither here nor after a send, so
     * reopening the form shows the last text.
     */
    public void close(View view){
        if(view.getId()==R.id.close){
            feed.setVisibility(View.GONE);
            sendlay.setVisibility(View.GONE);
            menus.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Opens the privacy policy page through ACTION_VIEW.
     */
    public void privac_polic(View view){
        if(view.getId()==R.id.privac_polic){
            String url = "https://social-app.example/privacy-policy/";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        }

    }
    /**
     * Opens the terms of service page through ACTION_VIEW.
     */
    public void terms(View view){
        if(view.getId()==R.id.terms){
            String url = "https://social-app.example/terms-of-service/";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        }

    }
    /**
     * Opens the help page through ACTION_VIEW.
     */
    public void help(View view){
        if(view.getId()==R.id.help){
            String url = "https://social-app.example/help-centre/";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        }

    }
    /**
     * Swaps the logout icon, then asks for confirmation in a dialog that back or an outside tap
     * cannot dismiss; No restores the first icon.
     */
    public void logout(View view){
        if (view.getId() == R.id.log_out) {
            log_out.setImageResource(R.drawable.logout);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you really want to Log Out ?")
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Clearing the User preferences removes saveuserid, which
                                    // SocialPal and ThreeFragment check before touching Firebase.
                                    SharedPreferences mPreferences = getSharedPreferences("User", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = mPreferences.edit();
                                    editor.clear();
                                    // apply() writes the cleared preferences in the background, so
                                    // the sign-out and the screen change do not wait for the disk.
                                    editor.apply();
                                    mAuth.signOut();
                                    Intent y = new Intent(Settings.this, PhoneAuthActivity.class);
                                    y.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // NEW_TASK with CLEAR_TASK drops the whole back stack, so
                                    // pressing back on the sign-in screen cannot return to
                                    // Settings.
                                    y.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(y);
                                }
                            })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            log_out.setImageResource(R.drawable.logoutnew);
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.setTitle("Confirm");
            alert.show();

        }

    }

}
