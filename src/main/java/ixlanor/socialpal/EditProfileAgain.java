/*
 * Lets the signed-in user edit the name, username, birthday, bio and photo stored under
 * users/<uid> in Firebase Realtime Database. onCreate binds the views and calls loadprofile, whose
 * live listeners fill the fields and keep the stored username and birthday in fields. Touching the
 * username field attaches a watcher that checks each edit against the "usernames" node and turns
 * the save button on or off. The date picker and the image path (pick, then compressImage) only
 * set fields: the picked day, month and year, the compressed file, and the flag i. savetodatabase
 * reads those fields when clicked, checks the input, writes every value, moves the username claim,
 * uploads any compressed photo and then opens MainActivity.
 */
package ixlanor.socialpal;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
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
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import es.dmoral.toasty.Toasty;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.joda.time.LocalDate;
import org.joda.time.Years;

public class EditProfileAgain extends AppCompatActivity {
     private DatabaseReference myRef;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mAuth;
    /**
     * Filled from the signed-in user in onCreate; every users/... path read or written here sits
     * under this id.
     */
    public String userid;
    /**
     * Normalised text of the username field, set by the watcher on each change and read by its
     * lookup callback.
     */
    public String searchname;
    public Uri uri;
    public String dum;
    private EditText editText,editText2,editText3,editText4;
    private StorageReference mStorage;
    private ImageView user;
    private Button save_profile;
    /**
     * Birthday picked in the dialog, with a zero-based month as DatePicker gives it. Until a date
     * is picked day and year stay 0, and savetodatabase takes that to mean it should keep the
     * stored birthday.
     */
    public int year;
    public int month;
    public int day;
    /**
     * m, d and ye hold the stored birthday strings from the DOB listener in loadprofile; they are
     * null when no DOB node exists.
     */
    public String m;
    /**
     * Username as last read from the database. The availability check lets this name through, and
     * save removes its "usernames" entry before claiming the new one.
     */
    public String otherusernamew;
    public String d;
    public String newyear;
    public String newmonth;
    public String newday;
    public String ye;
    public int age;
    private ProgressDialog  mProgressDialog;
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    final int DATE_PICKER_ID = 1;
    /**
     * 0 until a compressed image is ready, then 1; savetodatabase copies it at click time.
     */
    public int i=0;
    /**
     * Request code for the gallery pick; onActivityResult only looks at resultCode, not this code.
     */
    private static int RESULT_LOAD_IMG = 1;

    private static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;
    private static final int REQUEST_PERMISSION_SETTING = 101;
    private SharedPreferences permissionStatus;
    private boolean sentToSettings = false;
    /**
     * File made from the picked image URI; compressImage reads it.
     */
    private File actualImage;
    /**
     * Output of the compressor; when non-null, savetodatabase uploads it.
     */
    private File compressedImage;
    private TextWatcher usernamewatcher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionStatus = getSharedPreferences("permissionStatus",MODE_PRIVATE);
        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
    myRef = mFirebaseDatabase.getReference();
        FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Needs a signed-in user, since getUid is called straight on the returned user.
        userid = currentFirebaseUser.getUid();
       mProgressDialog = new ProgressDialog(EditProfileAgain.this);
         setContentView(R.layout.edit_profile_again);
       mStorage = FirebaseStorage.getInstance().getReference();
        editText = (EditText) findViewById(R.id.editText);
        editText2 = (EditText) findViewById(R.id.editText2);
        editText3 = (EditText) findViewById(R.id.editText3);
        editText4 = (EditText) findViewById(R.id.editText4);
        user = (ImageView) findViewById(R.id.user);
         save_profile = (Button) findViewById(R.id.save_profile);
        // Runs after the views are bound, because its listeners write into them.
        loadprofile();
        // Gaining focus on the birthday field opens the picker, so the date is chosen there and
        // not typed.
        editText3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                if(hasfocus)
                {
                    SelectDate();
                }
            }
        });
       // Returning false leaves the touch unconsumed, so the EditText still handles it normally
       // (cursor, keyboard). Each touch replaces the previous TextWatcher, so one stays registered.
       editText2.setOnTouchListener(new View.OnTouchListener() {
           @Override
           public boolean onTouch(View v, MotionEvent event) {
               v.setFocusable(true);
               v.setFocusableInTouchMode(true);
               editText2.removeTextChangedListener(usernamewatcher);
               // The new watcher is assigned to the field inside the call, so the next touch can
               // remove this exact instance.
               editText2.addTextChangedListener(usernamewatcher = new TextWatcher() {
                   @Override
                   public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {



                   }

                   @Override
                   public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                       // This applies the same normalisation as savetodatabase (lowercase, spaces
                       // and the characters a database key can't hold removed), so the lookup
                       // matches the key written under "usernames" at save time.
                       searchname = charSequence.toString().toLowerCase().replaceAll("[ .#$\\[\\]/]","");
                   }

                   @Override
                   public void afterTextChanged(Editable editable) {
                       // One read per keystroke, so the user's own claim written by save is not
                       // reported afterwards.
                       myRef.child("usernames").addListenerForSingleValueEvent(new ValueEventListener() {
                           @Override
                           public void onDataChange(DataSnapshot dataSnapshot) {
                               // A name held by another user disables save; a free name or the
                               // user's own enables it again.
                               if(dataSnapshot.hasChild(searchname) && !searchname.equals(otherusernamew))
                               {
                                   editText2.setError("Username already in use!");
                                   save_profile.setEnabled(false);
                               }
                               else
                               {
                                   editText2.setError(null);
                                   save_profile.setEnabled(true);
                               }
                           }

                           @Override
                           public void onCancelled(DatabaseError databaseError) {

                           }
                       });
                   }

               });
               return false;
           }
       });
    }

    /**
     * Registers five persistent listeners. Each fires once with the current value and again on
     * every later change, so the fields are rewritten whenever the database changes, including by
     * the writes in savetodatabase.
     */
    public void loadprofile()
    {
        myRef.child("users").child(userid).child("Name").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String othername = (String) snapshot.getValue();
                editText.setText(othername);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        myRef.child("users").child(userid).child("username").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                 // Kept in a field because the username watcher and savetodatabase both compare
                 // against it.
                 otherusernamew = (String) snapshot.getValue();
                // If the username watcher is already attached, this setText also triggers its
                // lookup.
                editText2.setText(otherusernamew);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        myRef.child("users").child(userid).child("ProfileImageURL").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String url = (String) snapshot.getValue();
            // Glide.with throws IllegalArgumentException for a destroyed activity, so a callback
            // that fires after the screen is closed is dropped here.
            try {

                    Glide.with(EditProfileAgain.this)
                            .load(url)
                            .crossFade()
                            .into(user);


            }
            catch(IllegalArgumentException e)
            {

            }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        myRef.child("users").child(userid).child("bio").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String bios = (String) snapshot.getValue();
                editText4.setText(bios);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        myRef.child("users").child(userid).child("DOB").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                 d = (String) dataSnapshot.child("day").getValue();
                 m = (String) dataSnapshot.child("month").getValue();
                 ye = (String) dataSnapshot.child("year").getValue();
                // With no DOB node, concatenation shows "null-null-null"; d stays null, and
                // savetodatabase reads that as no birthday.
                editText3.setText(d + '-' + m + '-' + ye);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Click handler checked by view id; only the birthday field opens the picker here.
     */
    public void onButtonClick2(View v) {

        if (v.getId() == R.id.editText3) {
            SelectDate();
        }

    }
/**
 * Opens an image picker for any image type; the result comes back through onActivityResult.
 */
public void selectimage(View v) {

    if (v.getId() == R.id.user) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, RESULT_LOAD_IMG);

    }
}
    private void SelectDate() {


        final Calendar c = Calendar.getInstance();
        // The seed is put back once the dialog exists, so only a date picked in pickerListener
        // reaches savetodatabase; a dismissed dialog keeps the stored or earlier picked birthday.
        int pickedyear = year, pickedmonth = month, pickedday = day;
        // onCreateDialog reads these fields when the dialog is built, so the picker opens on
        // today's date.
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        showDialog(DATE_PICKER_ID);
        year = pickedyear; month = pickedmonth; day = pickedday;

    }



    /**
     * Stores the chosen date in the fields that savetodatabase reads. The text shows month + 1
     * because DatePicker months start at 0: picking the third month gives month 2, and day 5 of
     * year 2000 shows "5-3-2000 " with a trailing space.
     */
    private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear,  int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            editText3.setText(new StringBuilder().append(day).append("-")
                    .append(((month + 1))).append("-").append(year)
                    .append(" "));


        }
    };
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case DATE_PICKER_ID:
                // year, month and day hold today's date here, because SelectDate set them just
                // before showDialog.
                return new DatePickerDialog(this, pickerListener, year, month,day);
        }
        // Any id other than the date picker has no dialog.
        return null;
    }


    /**
     * Click handler for the save button. It works out the birthday to save, checks the fields in
     * order and, only when every check passes, writes the profile.
     */
    public void savetodatabase(View v) {
        if (v.getId() == R.id.save_profile) {

            final String name = editText.getText().toString();
            // Same normalisation as the availability check, so "John.Doe 1" becomes "johndoe1" and
            // can be a database key.
            final String username = editText2.getText().toString().toLowerCase().replaceAll("[ .#$\\[\\]/]","");
            editText3.getText().toString();
            if(day==0)
            {
                newday=d;
            }
            else
            {
                newday = String.valueOf(day);
            }
            // a day of 0 means no date was picked; month 0 is January
            if(day==0)
            {
                newmonth=m;
            }
            else
            {
                newmonth = String.valueOf(month + 1);
            }
            // year is only non-zero together with day, since both are set in the picker callback.
            if(year==0)
            {
                newyear=ye;
            }
            else
            {
                newyear = String.valueOf(year);
            }
            final String bio = editText4.getText().toString();
            // Joda's LocalDate takes a 1-based month, which matches both the stored month and
            // month + 1. Years.toString gives an ISO period such as "P24Y", and stripping "P" and
            // "Y" leaves "24". With no birthday stored or picked there is no age; the check below
            // answers.
            if(newday==null) {
            }
            else if(day==0) {
                // Uses the stored strings because no date was picked; they are parsed with
                // Integer.valueOf. Years.yearsBetween counts whole years, so a birthday not yet
                // reached this year gives one year less.
                LocalDate birthdate = new LocalDate(Integer.valueOf(ye), Integer.valueOf(m), Integer.valueOf(d));
                LocalDate now = new LocalDate();
                Years hisage = Years.yearsBetween(birthdate, now);
                String stage = String.valueOf(hisage).replace("P", "").replace("Y", "");
                age = Integer.valueOf(stage);
            }
            else
            {
                // A date was picked, so the strings built above from the picker fields are used;
                // newmonth already holds the one-based month.
                LocalDate birthdate = new LocalDate(Integer.valueOf(newyear), Integer.valueOf(newmonth), Integer.valueOf(newday));
                LocalDate now = new LocalDate();
                Years hisage = Years.yearsBetween(birthdate, now);
                String stage = String.valueOf(hisage).replace("P", "").replace("Y", "");
                age = Integer.valueOf(stage);
            }
            // The first check that fails shows its message and stops the save, so nothing is
            // written until all five pass.
            if(name.isEmpty())
            {
                Toasty.info(getBaseContext(), "Please enter your Name!", Toast.LENGTH_SHORT, true).show();
            }
            else if(username.isEmpty())
            {
                Toasty.info(getBaseContext(), "Please select a username!", Toast.LENGTH_SHORT, true).show();
            }
            else if(newday==null)
            {
                Toasty.info(getBaseContext(), "Please select a your Birthday!", Toast.LENGTH_SHORT, true).show();
            }
            else if(age<18)
            {
                // An age under 18 marks the birthday field with an error and doesn't save.
                editText3.setError("Sorry ! your age is below 18");
            }
            else if(bio.isEmpty())
            {
                Toasty.info(getBaseContext(), "Please enter a short Bio!", Toast.LENGTH_SHORT, true).show();
            }
            else
            {
                // The progress dialog is only dismissed in the upload success callback, so it is
                // shown only when a compressed image is ready. A compression ending after this
                // click doesn't change how this save ends.
                final int picked = i;
                if(i==1) {
                    mProgressDialog.setMessage("Updating Profile!");
                       mProgressDialog.show();
                }
                // The old username entry is removed first, and only when that succeeds is the new
                // one written as true. Keeping the same name removes it and then writes it again.
                myRef.child("usernames").child(otherusernamew).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        myRef.child("usernames").child(username).setValue(true);
                    }
                });
                // The current device token is written with the profile on every save.
                String devicetoken = FirebaseInstanceId.getInstance().getToken();
                myRef.child("users").child(userid).child("device_token").setValue(devicetoken);
                // Each value is its own setValue, so the writes land one by one and aren't applied
                // as a single update; the live listeners in loadprofile fire again as each one
                // lands.
                myRef.child("users").child(userid).child("username").setValue(username);
                myRef.child("users").child(userid).child("bio").setValue(bio);
                myRef.child("users").child(userid).child("Name").setValue(name);
                // The birthday parts are stored as strings, which matches the String casts in the
                // DOB listener.
                myRef.child("users").child(userid).child("DOB").child("day").setValue(newday);
                myRef.child("users").child(userid).child("DOB").child("year").setValue(newyear);
                myRef.child("users").child(userid).child("DOB").child("month").setValue(newmonth);
                // The "userid" write comes last and its completion drives the text-only success
                // toast and the way on to the tabs. Both are skipped when an image is uploaded,
                // because the upload callback does its own.
                myRef.child("users").child(userid).child("userid").setValue(userid).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // picked is 1 when a compressed image was ready at click time; the
                            // upload callback then shows its toast and navigates.
                            if (picked == 0) {
                                Toasty.success(EditProfileAgain.this, "Profile Details Updated!", Toast.LENGTH_SHORT, true).show();
                                Intent mainIntent = new Intent(EditProfileAgain.this, MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);
                            }
                        }
                    });
                if (compressedImage != null) {
                    Uri myUri = Uri.fromFile(compressedImage);
                    // The doubleToLongBits value of a random double, in hex, names the stored
                    // file, so each upload gets a new name and none is overwritten.
                    String newrandomkey = Long.toHexString(Double.doubleToLongBits(Math.random()));
                    StorageReference filepath = mStorage.child("photos").child(newrandomkey);
                    filepath.putFile(myUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                            // The download URL of the uploaded file becomes the profile image URL,
                            // which the image listener in loadprofile then loads.
                            String downloadUri = taskSnapshot.getDownloadUrl().toString();
                            myRef.child("users").child(userid).child("ProfileImageURL").setValue(downloadUri);
                            // Closes the dialog shown above when i was 1.
                            mProgressDialog.dismiss();
                                Toasty.success(EditProfileAgain.this, "Profile Updated!", Toast.LENGTH_SHORT, true).show();
                                // NEW_TASK together with CLEAR_TASK clears the task's activities,
                                // so Back from MainActivity doesn't come back to this screen.
                                Intent mainIntent = new Intent(EditProfileAgain.this, MainActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);


                        }

                    });
                }


            }
        }
    }

    /**
     * Called from onActivityResult after a pick. It shows a warning when no source file is set;
     * otherwise it compresses in the background and stores the result.
     */
    public void compressImage() {
        if (actualImage == null) {
            Toasty.warning(EditProfileAgain.this, "Please choose an Image", Toast.LENGTH_SHORT,true).show();
        } else {

            // Compress image using RxJava in background thread
            new Compressor(this)

                    .compressToFileAsFlowable(actualImage)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<File>() {
                        @Override
                        public void accept(File file) {
                            compressedImage = file;
                            // i=1 marks that a compressed image is ready to upload. It decides
                            // whether the progress dialog is shown and which success toast appears.
                            i=1;
                            setCompressedImage();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            throwable.printStackTrace();
                            // On failure the compressor's message is shown, and compressedImage
                            // and i stay as they were, so a save uploads nothing new.
                            Toasty.warning(EditProfileAgain.this, throwable.getMessage(), Toast.LENGTH_SHORT,true).show();
                        }
                    });


        }


    }

    /**
     * Previews the compressed file by decoding it into a bitmap on the main thread.
     */
    private void setCompressedImage() {
        user.setImageBitmap(BitmapFactory.decodeFile(compressedImage.getAbsolutePath()));
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Any successful result is treated as an image pick; a cancelled pick only shows a
        // warning.
        if (resultCode == RESULT_OK) {
            try {

                // FileUtil.from makes a File from the picked URI; if it throws IOException,
                // actualImage keeps its earlier value and compression isn't started.
                actualImage = FileUtil.from(this, data.getData());

                compressImage();
            } catch (IOException e) {
                Toasty.warning(EditProfileAgain.this, "Failed to load Image", Toast.LENGTH_SHORT, true).show();
                e.printStackTrace();
            }
        }

        else
        {
            Toasty.warning(EditProfileAgain.this, "You haven't picked Image", Toast.LENGTH_SHORT, true).show();
        }
    }
}
