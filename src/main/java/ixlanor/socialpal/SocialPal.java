/*
 * Application subclass whose onCreate runs once per process start. It sets up Joda-Time's Android
 * time zone data and, only when a user id was saved in the User preferences, turns on Firebase
 * offline persistence and adjusts the signed-in user's entry under featuredPal. That entry loses 5
 * points on each such start, or is created with a userid field and a fixed points value when
 * missing. It also keeps a static handle to itself for getInstance and passes a connectivity
 * listener into ConnectivityReceiver's static field.
 */
package ixlanor.socialpal;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import net.danlew.android.joda.JodaTimeAndroid;

@SuppressLint("StaticFieldLeak")
public class SocialPal extends Application {

    private String temporary;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private static DatabaseReference myRef;
    private static DatabaseReference mUserDatabase;
    /**
     * Stays null for a process that started with no saved user id.
     */
    public static String userid;

    /**
     * Set at the start of onCreate; getInstance returns null before that.
     */
    private static SocialPal mInstance;

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;
        JodaTimeAndroid.init(this);

        SharedPreferences getting = getApplicationContext().getSharedPreferences("User", MODE_PRIVATE);
        temporary = getting.getString("saveuserid", "");
        // An empty saved id means nobody is logged in, since Settings clears these preferences on
        // logout.
        if (temporary != null && !temporary.isEmpty()) {
            // Firebase requires persistence to be enabled before any other use of the database
            // instance, so this call comes before getReference.
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            mAuth = FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            myRef = mFirebaseDatabase.getReference();
            FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            userid = currentFirebaseUser.getUid();
            try {
                // A single-value listener reads the node once and then detaches, so the points
                // change happens once per start.
                myRef.child("featuredPal").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.hasChild(userid)) {
                            try {
                                // Whole numbers come back as Long; a missing points child gives
                                // null, whose unboxing throws the NullPointerException caught
                                // below, and then nothing is written. Example: 120 stored becomes
                                // 115.
                                long text = (long) dataSnapshot.child(userid).child("points").getValue();
                                text = text - 5;
                                myRef.child("featuredPal").child(userid).child("points").setValue(text);
                            }catch (NullPointerException ex){

                        }

                        } else {
                            // The points field is written only after the userid field has been
                            // stored.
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
                    } catch (NullPointerException ex) {

            }
        }
    }

        public static synchronized SocialPal getInstance() {
            return mInstance;
        }

        /**
         * ConnectivityReceiver holds one listener in a static field, so each call replaces the one
         * set before.
         */
        public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
            ConnectivityReceiver.connectivityReceiverListener = listener;
        }
    }
