/*
 * Drives phone sign-in as a chain of callbacks: verify asks PhoneAuthProvider to check the typed
 * number, the callbacks made in onCreate hand a completed credential to signIn, and signIn's
 * completion reads the user's record to pick the next screen. Only onVerificationCompleted leads
 * on to signIn; a failure puts the error text on the number field. Each successful path ends in
 * finish, so back does not return to this screen.
 */
package ixlanor.socialpal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sign-in by phone number. On success the uid is saved as "saveuserid" in the "User" preferences;
 * a user with a birthday (a finished profile) goes to MainActivity, anyone else to
 * EditProfileAgain, after a new account's first record is written.
 */
public class PhoneAuthActivity extends AppCompatActivity {

    private EditText phone_number;
    private FirebaseAuth mAuth;
    private DatabaseReference myRef;
    /**
     * Built in onCreate, before any click can call verify, which passes it to verifyPhoneNumber.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_auth);
        phone_number = (EditText) findViewById(R.id.phone_number);
        mAuth = FirebaseAuth.getInstance();
        myRef = FirebaseDatabase.getInstance().getReference();

        callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                signIn(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                phone_number.setError(e.getMessage());
            }
        };
    }

    /**
     * Click handler of the sign-in button.
     */
    public void verify(View v) {
        String number = phone_number.getText().toString().trim();
        // 60 seconds is the timeout; passing this activity ties the callbacks to its lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(number, 60, TimeUnit.SECONDS, this, callbacks);
    }

    private void signIn(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                // An unsuccessful task does nothing, and the user stays on this screen.
                if (task.isSuccessful()) {
                    final String uid = task.getResult().getUser().getUid();
                    // Saved before the profile check, so if the user leaves EditProfileAgain
                    // unfinished, MainActivity still finds a uid on the next start and sends them
                    // back through its own DOB check.
                    getSharedPreferences("User", MODE_PRIVATE).edit().putString("saveuserid", uid).apply();
                    // One read of the whole user record decides between three cases: finished
                    // profile, started profile, no record.
                    myRef.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // DOB marks a finished profile, the same test MainActivity uses.
                            if (dataSnapshot.hasChild("DOB")) {
                                Intent mainIntent = new Intent(PhoneAuthActivity.this, MainActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the back stack, so MainActivity
                                // is left as the only screen.
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);
                                finish();
                            } else if (dataSnapshot.hasChild("username")) {
                                openEditProfile();
                            } else {
                                // First sign-in: a provisional username (the uid), claimed under
                                // usernames the way EditProfileAgain claims one (value true).
                                Map<String, Object> userMap = new HashMap<>();
                                // updateChildren writes all four paths as one atomic update, so
                                // the user record and its usernames claim appear together.
                                userMap.put("users/" + uid + "/userid", uid);
                                userMap.put("users/" + uid + "/username", uid);
                                userMap.put("usernames/" + uid, true);
                                userMap.put("users/" + uid + "/online", "offline");
                                myRef.updateChildren(userMap, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        // Opens the profile editor whenever the write completes,
                                        // without looking at databaseError.
                                        openEditProfile();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }
        });
    }

    /**
     * finish after starting, so back from EditProfileAgain does not return to sign-in.
     */
    private void openEditProfile() {
        Intent intent = new Intent(PhoneAuthActivity.this, EditProfileAgain.class);
        startActivity(intent);
        finish();
    }
}
