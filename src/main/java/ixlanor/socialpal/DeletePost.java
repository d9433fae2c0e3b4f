/*
 * Asks the signed-in user to confirm a deletion and, on Yes, removes one post from several
 * database places through a chain of callbacks. The post key comes from the "timestamp" extra, the
 * owner id from the "hisid" extra, and the user id from the current sign-in. The chain reads the
 * user's friend list once and removes the post from each friend's feed. It then watches the post
 * node under hisid for its push_id, removes the matching public_posts entry, and only after that
 * succeeds removes the user's own post and restarts MainActivity on a fresh task.
 */
package ixlanor.socialpal;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import es.dmoral.toasty.Toasty;

public class DeletePost extends AppCompatActivity {

    private ProgressDialog mProgressDialog;
    /**
     * Post key from the "timestamp" extra; the same child name is used under each friend's feed
     * and under the user's posts.
     */
    private String timefeed;
    /**
     * Owner id from the "hisid" extra; it is used only to locate the post node read for push_id
     * and to detach postListener2 from it.
     */
    private String hisid;
    /**
     * Held in fields so the callbacks can later pass the same listener objects to
     * removeEventListener.
     */
    public ValueEventListener postListener;
    public ValueEventListener postListener2;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference myRef;
    private StorageReference mStorage;
    /**
     * Signed-in user's uid, used for the friend-list path and for the final removal under
     * users/<userid>/posts.
     */
    public String userid;
    public String dum;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_post);
        // Precondition: the starting intent carries both string extras; a missing key leaves its
        // field null, and that null then goes into the database paths below.
        Bundle newbundle = getIntent().getExtras();
        timefeed=newbundle.getString("timestamp");
        hisid=newbundle.getString("hisid");
        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();
        // Precondition: a user is signed in, because getUid is called directly on the result of
        // getCurrentUser.
        FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        userid = currentFirebaseUser.getUid();
        // The confirmation appears as soon as the activity is created; the delete_post layout
        // stays behind it.
        gorun();
    }

    /**
     * Builds a non-cancelable dialog, so back presses and outside touches do not dismiss it and
     * only Yes or No close it.
     */
    public void gorun()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you really want to Delete this Post ?")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            // Yes starts the deletion chain; all database work happens in the
                            // callbacks, after this method returns.
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    postListener=new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // Precondition: each friend entry has a userid value;
                                            // getValue() on a missing child returns null, and
                                            // toString() would throw inside this callback.
                                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                                String users = child.child("userid").getValue().toString();

                                                // Each removal runs on its own and the loop does not
                                                // wait for it, so postListener2 is attached below
                                                // before these removals finish.
                                                myRef.child("feeds").child(users).child(timefeed)
                                                        .removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        // The friend list is read once, so this finds
                                                        // nothing left to detach and later friend-list
                                                        // changes do not rerun this pass.
                                                        myRef.child("feedfriends").child(userid).child("myfriends").removeEventListener(postListener);

                                                    }
                                                });

                                            }

                                            try
                                            {
                                                // Built once the friends' feed removals are
                                                // started, with or without friends. It reads
                                                // push_id from the post node under hisid, removes
                                                // public_posts/<push_id>, then the owner's post.
                                                // If push_id is null, nothing is removed and the
                                                // activity stays open.
                                                postListener2=new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                        // A node that is absent or has no push_id gives
                                                        // null, which the check below turns into a no-op.
                                                        String ykey=(String)dataSnapshot.child("push_id").getValue();
                                                        if(ykey!=null) {
                                                            myRef.child("public_posts").child(ykey).removeValue()
                                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                        @Override
                                                                        public void onSuccess(Void aVoid) {
                                                                            // Detached before the post node is removed;
                                                                            // otherwise, when hisid equals userid, removing the
                                                                            // node would fire this listener again.
                                                                            myRef.child("users").child(hisid).child("posts").child(timefeed).removeEventListener(postListener2);
                                                                            // Removes the post under userid, not hisid; the two
                                                                            // paths name the same node only when the two ids are
                                                                            // equal.
                                                                            myRef.child("users").child(userid).child("posts").child(timefeed).removeValue();
                                                                            Toasty.success(DeletePost.this, "Post Deleted!", Toast.LENGTH_SHORT, true).show();
                                                                            Intent i = new Intent(DeletePost.this, MainActivity.class);
                                                                            // CLEAR_TASK with NEW_TASK drops every activity on
                                                                            // the task, DeletePost included, so Back cannot
                                                                            // return to the deleted post.
                                                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                            startActivity(i);

                                                                        }
                                                                    });

                                                        }
                                                    }

                                                    // A cancelled read ends the chain silently: nothing
                                                    // more is removed and no message appears.
                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {

                                                    }
                                                };
                                                // A value listener fires once with the current data
                                                // and again on every later change, until the detach
                                                // in the success callback.
                                                myRef.child("users").child(hisid).child("posts").child(timefeed).addValueEventListener(postListener2);
                                            }
                                            catch (NullPointerException e)
                                            {

                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            // Only a failed friend-list read shows an error; the
                                            // other failures in this chain pass silently.
                                            Toasty.error(DeletePost.this, "Some error occurred!", Toast.LENGTH_SHORT, true).show();
                                        }
                                    };
                                    // A single read of the friend list, with or without friends.
                                    myRef.child("feedfriends").child(userid).child("myfriends").addListenerForSingleValueEvent(postListener);
                                }
                                catch (NullPointerException e)
                                {

                                }

                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    // No adds nothing beyond the dialog's own dismissal, so the activity stays
                    // open behind it.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setTitle("Confirm");
        // The title is set on the built dialog rather than the builder, just before it is shown.
        dialog.show();
    }

}
