/*
 * Runs a one-to-one chat screen between the signed-in user and the user whose id arrives in the
 * launch intent, backed by Firebase Realtime Database and Storage. onCreate binds the views,
 * resolves the other user's id and attaches listeners for typing status, chat theme, the sender's
 * username and the encryption parameters, then checks the database root and calls loadchats.
 * loadchats binds a FirebaseRecyclerAdapter to the last current_page * 40 messages and decrypts
 * text rows with the Encryption object built from database values, so that object has to exist
 * before text rows are bound. sendmessage, uploadImage and uploadchattheme each write the item
 * under both users' chat paths and write a summary for each side under mychats. Each of them then
 * sets the chats_marker flag and arms a listener that posts one notification if the other user is
 * seen offline. The shared fields i, m, n, refreshed and the static user ids link these callbacks,
 * and each send or crop step reads or resets them.
 */
package ixlanor.socialpal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.simbio.encryption.Encryption;

/**
 * Registers itself with SocialPal in onResume as the connectivity listener, so network changes
 * reach onNetworkConnectionChanged and show the offline snackbar.
 */
public class Chat_Activity extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener{

    ConnectionDetector _cd;
    /**
     * Filled once in onCreate from ConnectionDetector; the snackbar logic reads
     * ConnectivityReceiver instead of this value.
     */
    Boolean _isInternetPresent = false;

    private EditText message_text;
    private ImageView imageView,imageViewsmall,setback,picback,attach,send_message,online_stat;
    private TextView typestatus,username,seenor;
    /**
     * Root database reference from which every path in this class is built; it is static, so all
     * instances of the activity share it.
     */
    private static DatabaseReference myRef;
    private FirebaseAuth mAuth;
    /**
     * theme holds the last chattheme/themeurl read by the live listener. myusername comes from a
     * one-time read and is copied into every notification, so a notification built before that
     * read returns carries a null username.
     */
    public String theme,othername,myfriend,timestamp,myusername,myimageurl,times;
    /**
     * Set at each send or upload to System.currentTimeMillis(); times is its decimal string and
     * timestamp its reversed form.
     */
    public long time;
    /**
     * Static id of the chat partner, taken from the "content" extra or, failing that, from
     * "from_user_id"; every chat, typing and notification path includes it.
     */
    public static String otheruserid;
    private RecyclerView mMessagesList;
    /**
     * Encrypted form of the last typed text; it goes into the message and both mychats summaries,
     * and it is cleared to null once a notification write completes.
     */
    private String message = null;
    private MessageAdapter mAdapter;
    /**
     * Static uid of the signed-in user, set in onCreate from FirebaseAuth; the code assumes a user
     * is signed in when this screen opens.
     */
    public static String userid;
    /**
     * Download URL of the last uploaded image, stored as the message body or the theme URL.
     */
    public String downloadUri;
    // set to 1 when an offline notification is still to be sent for the last message
    public int i = 0;
    private FirebaseDatabase mFirebaseDatabase;
    private String searchtext;
    public Encryption encryption;
    /**
     * Fixed 16-byte initialization vector passed together with the database-supplied key and salt
     * to Encryption.getDefault.
     */
    private byte[] iv = {(byte) 0xA7, (byte) 0xED, (byte) 0x11, (byte) 0xAD, (byte) 0x56, (byte) 0x6A, (byte) 0xE1, (byte) 0x1E,
            (byte) 0xFB, (byte) 0x91, (byte) 0x3D, (byte) 0xB5, (byte) 0xAC, (byte) 0x5F, (byte) 0x78, (byte) 0xCB};
    /**
     * key and salt stay null until the one-time read of the "people" node sets them from its
     * "parent" and "child" children.
     */
    private String key = null;
    private String salt = null;
    /**
     * Empty list that backs the placeholder MessageAdapter until loadchats puts the Firebase
     * adapter on the RecyclerView.
     */
    private final List<ChatItem> messagesList = new ArrayList<>();
    /**
     * Page size for the message query: the limit is current_page * 40, so after two swipe
     * refreshes (page 3) the last 120 messages are requested.
     */
    private static final int MESSAGES_TO_LOAD = 40;
    /**
     * Starts at 1 and only grows; each swipe refresh increments it before reloading.
     */
    private int current_page = 1;
    private SwipeRefreshLayout mSwipeRefresh;
    private SmoothProgressBar mProgressBar;
    private StorageReference mStorage;
    public Uri resultUri;
    /**
     * Rebuilt by every loadchats call; the click handler, the layout listener and the data
     * observer all read this field, so they see the newest adapter.
     */
    private FirebaseRecyclerAdapter<ChatItem, mViewHolder> firebaseRecyclerAdapter;
    private LinearLayoutManager layoutManager;
    private DatabaseReference mrefnew;
    public byte[] image_data;
    private DatabaseReference mChatref;
    private static DatabaseReference mUserDatabase;
    /**
     * Static point worked out from the attach button just before a crop request: x is the button's
     * horizontal centre, y is its top plus its height plus 56 pixels.
     */
    public static int cx,cy;
    public Context ctx;
    /**
     * 1 after a swipe refresh and 0 after a send; the adapter data observer reads it to choose
     * where to scroll.
     */
    private int refreshed = 0;
    // m: cropped image is a message attachment, n: cropped image is the chat theme
    public int m = 0, n = 0;
    private DatabaseReference mMSGRef, oMSGRef;
    // the other user's node, followed until the offline notification for the last message is sent
    private DatabaseReference noticeRef;
    /**
     * Kept so the previous notification listener can be detached before a new one is armed and
     * again in onDestroy, which leaves at most one attached at a time.
     */
    private ValueEventListener noticeListener;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_layout);
        // getExtras() is assumed non-null here; a missing "content" extra leaves the id null, and
        // the check below then falls back to "from_user_id".
        otheruserid = (getIntent().getExtras()).getString("content");

        send_message = findViewById(R.id.send_message);
        attach = findViewById(R.id.attach);
        picback = findViewById(R.id.picback);
        message_text = findViewById(R.id.message_text);
        imageView = findViewById(R.id.imageView);
        setback = findViewById(R.id.setback);
        online_stat = findViewById(R.id.online_stat);
        username = findViewById(R.id.username);
        typestatus =  findViewById(R.id.online_green);
        seenor = findViewById(R.id.seenor);
        mStorage = FirebaseStorage.getInstance().getReference();
        mAdapter = new MessageAdapter(messagesList);
        mProgressBar = findViewById(R.id.progressbar);

        // The RecyclerView first gets a MessageAdapter over the empty messagesList; loadchats
        // later swaps in the Firebase-backed adapter.
        mMessagesList = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        mMessagesList.setHasFixedSize(true);
        mMessagesList.setLayoutManager(layoutManager);
        mMessagesList.setAdapter(mAdapter);

        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_layout_chat);

        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();
        FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // getCurrentUser() is used without a null check, so this screen depends on an
        // authenticated session.
        userid = currentFirebaseUser.getUid();

        _cd = new ConnectionDetector(this);
        _isInternetPresent = _cd.isConnectingToInternet();

        // With no "content" extra, the id is read from "from_user_id" before any path that
        // includes otheruserid is built.
        if (otheruserid == null) {
            processExtrasData();
        }

        checkConnection();

        // A NullPointerException raised while building this path is swallowed, and mUserDatabase
        // keeps whatever value it held before.
        try {
        mUserDatabase = myRef.child("users").child(otheruserid);
        } catch (NullPointerException e) {
        }


        try {
            // Live listener on the partner's node: their types/typing text is shown only when
            // their types/with equals this user's uid. A missing "with" value throws inside the
            // try and is ignored, so the label keeps its old text.
            mUserDatabase.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    String typingstatus = (String) dataSnapshot.child("types").child("typing").getValue();
                    String with = (String) dataSnapshot.child("types").child("with").getValue();

                    try {
                        if (with.equals(userid)) {
                            typestatus.setText(typingstatus);
                        }
                    } catch (NullPointerException e) {
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        } catch (NullPointerException e) {
        }

        // Each pull widens the window by one page, from 40 to 80 to 120 messages, and sets
        // refreshed so the data observer scrolls to the end of the reloaded range.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                current_page++;
                refreshed = 1;
                loadchats();
            }
        });

        // One-time read of the encryption parameters. Until it returns, encryption is null:
        // sendmessage catches the resulting exception, but populateViewHolder calls decryptOrNull
        // without a check.
        myRef.child("people").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                key = (String) dataSnapshot.child("parent").getValue();
                salt = (String) dataSnapshot.child("child").getValue();
                encryption = Encryption.getDefault(key, salt, iv);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Live listener, so a theme written by either user through uploadchattheme reaches both
        // screens; a null themeurl leaves the current background in place.
        myRef.child("chats").child(userid).child(otheruserid).child("chattheme").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                theme = (String) dataSnapshot.child("themeurl").getValue();

                if (theme != null) {
                    setchattheme();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });



        // One-time read of this user's own name; the notification maps use it as the sender's
        // display name.
        myRef.child("users").child(userid).child("username").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                myusername = (String) dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Reads the root once to see whether a "chats" node exists. If it does not, "chats" is set
        // to true first, and loadchats runs only after that write succeeds.
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChild("chats")) {

                    loadchats();
                } else {
                    myRef.child("chats").setValue(true).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            loadchats();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        loadinfo();

        // Each touch makes the field focusable and adds a TextWatcher that publishes this user's
        // typing state under users/<uid>/types. Returning false lets the EditText still handle the
        // touch itself.
        message_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                message_text.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        // searchtext still holds the text from the previous change here, so this
                        // branch reflects the text as it was before the current edit.
                        if (TextUtils.isEmpty(searchtext)) {
                            send_message.setImageResource(R.drawable.send);
                            myRef.child("users").child(userid).child("types").child("typing").setValue(" ");

                        } else {
                            send_message.setImageResource(R.drawable.sendmessage);
                            myRef.child("users").child(userid).child("types").child("typing").setValue("typing...");
                            myRef.child("users").child(userid).child("types").child("with").setValue(otheruserid);
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // When user changed the Text
                        searchtext = s.toString();
                        // Empty text writes a single space as the typing status and shows the idle
                        // send icon. Non-empty text writes "typing..." and sets "with" to the
                        // partner, whose own typing listener compares that value with its uid.
                        if (TextUtils.isEmpty(searchtext)) {
                            send_message.setImageResource(R.drawable.send);
                            myRef.child("users").child(userid).child("types").child("typing").setValue(" ");

                        } else {
                            // An OutOfMemoryError while setting the drawable is swallowed, so the
                            // typing status below is still written.
                            try {
                            send_message.setImageResource(R.drawable.sendmessage);
                            } catch (OutOfMemoryError e) {
                            }
                            myRef.child("users").child(userid).child("types").child("typing").setValue("typing...");
                            myRef.child("users").child(userid).child("types").child("with").setValue(otheruserid);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {


                        // Same state is written a third time after the edit, using the text
                        // captured in onTextChanged.
                        if (TextUtils.isEmpty(searchtext)) {
                            send_message.setImageResource(R.drawable.send);
                            myRef.child("users").child(userid).child("types").child("typing").setValue(" ");

                        } else {
                            send_message.setImageResource(R.drawable.sendmessage);
                            myRef.child("users").child(userid).child("types").child("typing").setValue("typing...");
                            myRef.child("users").child(userid).child("types").child("with").setValue(otheruserid);
                        }
                    }
                });

                return false;
            }
        });
    }

    /**
     * setIntent comes first so processExtrasData reads the extras of the new intent and not those
     * of the one that created the activity.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        String before = otheruserid;
        processExtrasData();
        // The views, listeners and loaded chat are the old user's: another user's chat is made afresh.
        if (!TextUtils.equals(before, otheruserid)) {
            recreate();
        }
    }

    /**
     * If extras exist, otheruserid is replaced by "from_user_id" even when that key is absent,
     * which makes the id null; with no extras at all, the id stays unchanged.
     */
    private void processExtrasData()
    {

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            String myInfo = extras.getString("from_user_id");
            otheruserid = myInfo;
        }
    }

    private void checkConnection() {
        // Reads the state kept by ConnectivityReceiver; showSnack shows nothing while connected.
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        String message;
        int color;
        if (!isConnected) {
            message = "Sorry! Not connected to internet";
            color = Color.WHITE;

            // The snackbar is anchored to the footer view and tinted with the accent colour, and
            // its message text is set to white.
            Snackbar snackbar = Snackbar
                    .make(findViewById(R.id.footer), message, Snackbar.LENGTH_LONG);

            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(color);
            snackbar.show();

        }
    }

    /**
     * Loads the theme URL into the background image. The listener returns false in both callbacks,
     * so Glide still handles the failure or the result in its default way.
     */
    public void setchattheme(){

        try {
            Glide.with(this).load(theme).crossFade().listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                    return false;
                }
            }).into(picback);
        } catch (IllegalArgumentException e) {

        }

    }

    /**
     * Attaches three live listeners to the partner's node: display name, profile picture and
     * online flag.
     */
    public void loadinfo(){

        mrefnew = myRef.child("users").child(otheruserid).child("username");
        // keepSynced keeps the partner's username cached locally, so the header name can show
        // while the device is offline.
        mrefnew.keepSynced(true);

        mrefnew.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String name = (String) snapshot.getValue();

                username.setText(name);
                username.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        myRef.child("users").child(otheruserid).child("ProfileImageURL").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String url = (String) snapshot.getValue();

                try {
                    Glide.with(Chat_Activity.this).load(url).crossFade().into(imageView);
                } catch (IllegalArgumentException e) {

                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        myRef.child("users").child(otheruserid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String stat = (String) dataSnapshot.child("online").getValue();

                // Only the exact values "online" and "offline" change the dot; null or any other
                // value leaves its visibility as it was.
                if (stat != null) {
                    if (stat.equals("online")) {

                        online_stat.setVisibility(View.VISIBLE);

                    } else if (stat.equals("offline")) {
                        online_stat.setVisibility(View .INVISIBLE);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }


    public void loadchats(){

        // Only an existing chat entry is marked seen; opening a chat creates none.
        myRef.child("mychats").child(userid).child(otheruserid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    myRef.child("mychats").child(userid).child(otheruserid).child("status").setValue("seen");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        final Class<ChatItem> itemClass = ChatItem.class;
        final Class<mViewHolder> viewHolderClass = mViewHolder.class;

        // The query asks for the last current_page * MESSAGES_TO_LOAD messages in key order, so
        // push keys give chronological order and older pages appear above.
        Query mref = myRef.child("chats").child(userid).child(otheruserid).child("messages").limitToLast(current_page * MESSAGES_TO_LOAD);
        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<ChatItem, mViewHolder>

                (itemClass, R.layout.message_item, viewHolderClass, mref) {
            @Override
            protected void populateViewHolder(mViewHolder viewHolder, ChatItem model, final int position) {

                // The view lookups have to run before the setters below, because they dereference
                // the fields that initialize fills.
                viewHolder.initialize();

                String message = model.getCurrentmessage();
                String type = model.getMessagetype();
                String time = model.getTime();

                // Decryption runs for every row, but only text rows use it: image rows store the
                // plain download URL. decryptOrNull gives null when the text cannot be decrypted.
                String decrypttxt = encryption.decryptOrNull(message);

                if (type.equals("text")) {

                    viewHolder.setCurrentmessage(decrypttxt, type, getApplicationContext());

                } else {

                    viewHolder.setCurrentmessage(message, type, getApplicationContext());
                }
                // setPosition compares the sender id with this user's uid to choose the alignment
                // and colours of the bubble.
                viewHolder.setPosition(userid, model.getSenderid());
                viewHolder.setMessagetype(model.getMessagetype());
                viewHolder.setTime(time, model.getMessagetype());

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The adapter position is read at click time, not taken from the bound
                        // position, so the database reference matches the row after insertions.
                        int selectedItems = viewHolder.getAdapterPosition();

                        // Two one-time reads follow: the message type, and for "image" rows the
                        // stored URL, which opens ShowPic with content set to that URL and id set
                        // to "msg". Text rows do nothing.
                        firebaseRecyclerAdapter.getRef(selectedItems).child("messagetype").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                String type = (String) snapshot.getValue();

                                if (type.equals("image")) {
                                    firebaseRecyclerAdapter.getRef(selectedItems).child("currentmessage").addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            String newurl = (String) dataSnapshot.getValue();

                                            Bundle postInfo = new Bundle();
                                            postInfo.putString("content", newurl);
                                            postInfo.putString("id", "msg");

                                            Intent intent = new Intent(Chat_Activity.this, ShowPic.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtras(postInfo);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                            }
                        });
                    }
                });

            }

        };
        // Replaces whatever adapter the list had before; each call to loadchats also adds one more
        // layout listener and one more data observer below.
        mMessagesList.setAdapter(firebaseRecyclerAdapter);

        mMessagesList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom edge, as when the soft keyboard opens, schedules a scroll to
                // the end 100 ms later so that the layout settles first.
                if (bottom < oldBottom) {
                    mMessagesList.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mMessagesList.scrollToPosition(firebaseRecyclerAdapter.getItemCount());
                        }
                    }, 100);
                }
            }
        });

        firebaseRecyclerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                // New items bring the list to the first inserted position; after a swipe refresh
                // it then scrolls to itemCount - 1.
                mMessagesList.scrollToPosition(positionStart);
                if (refreshed == 1) {
                    mMessagesList.scrollToPosition(itemCount - 1);
                }
                layoutManager.setReverseLayout(false);
                // stackFromEnd fills the list from the bottom, so a short chat sits just above the
                // input bar.
                layoutManager.setStackFromEnd(true);
            }
        });

        // Stops the swipe spinner as soon as the adapter is built, before any data has arrived.
        mSwipeRefresh.setRefreshing(false);
    }

    /**
     * Bound to the send button. Encryption and the timestamps are computed before the empty check,
     * so blank input changes those fields but writes nothing.
     */
    public void sendmessage(View view){

        if (view.getId() == R.id.send_message) {
            refreshed = 0;
            final String messaged = message_text.getText().toString();

            try {
                // If encryption is still null, the exception is caught and message keeps its
                // previous value.
                message = encryption.encryptOrNull(messaged);
            } catch (NullPointerException e) {

            }
            time = System.currentTimeMillis();
            times = String.valueOf(time);
            // Reverse time key: at time = 1,700,000,000,000 it is 9,999,999,999,999 -
            // 1,700,000,000,000 = 8,299,999,999,999. Later sends get smaller values, so while both
            // values have 13 digits an ascending sort lists the newest chat first.
            timestamp = String.valueOf(9999999999999L + (-1 * time));
            // Display time in the device's local format, such as "3:07 PM"; it is what the message
            // rows show.
            final String currenttime = new SimpleDateFormat("h:mm a").format(new Date());

            if (!TextUtils.isEmpty(messaged)) {

                // Arms the offline notification for this message; the notice listener below clears
                // the flag after one notification.
                i = 1;
                checkConnection();

                String current_user_ref = "chats/" + userid + "/" + otheruserid + "/messages/";
                String chat_user_ref = "chats/" + otheruserid + "/" + userid + "/messages/";

                // push() only generates a key on the client; the same key is used for both copies,
                // so the message has the same id in both chats.
                DatabaseReference newpush = myRef.child("chats").child(userid).child(otheruserid).child("messages").push();

                String push_id = newpush.getKey();

                Map messageMap = new HashMap();
                messageMap.put("currentmessage", message);
                messageMap.put("messagetype", "text");
                messageMap.put("seen", "unseen");
                messageMap.put("senderid", userid);
                messageMap.put("time", currenttime);

                Map messagUserMap = new HashMap();
                // Both copies go into one multi-path updateChildren call, which Firebase applies
                // atomically, so neither side gets the message without the other.
                messagUserMap.put(current_user_ref + "/" + push_id, messageMap);
                messagUserMap.put(chat_user_ref + "/" + push_id, messageMap);

                myRef.updateChildren(messagUserMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    }
                });

                // The previous notification listener is detached first, so only the listener for
                // the latest send stays active.
                if (noticeListener != null) noticeRef.removeEventListener(noticeListener);
                noticeRef = myRef.child("users").child(otheruserid);
                // A value listener fires at once with the current data and again on every change.
                // The first "offline" it sees while i is 1 posts a single notification carrying
                // the typed text as entered, not the encrypted message.
                noticeListener = noticeRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String stat = (String) dataSnapshot.child("online").getValue();

                        if (stat.equals("offline")) {

                            if (i == 1) {

                                // Clearing the flag before writing stops later updates to the
                                // partner's node from posting the same notification again.
                                i = 0;

                                String current_user_ref = "notifications_chat/" + otheruserid;

                                DatabaseReference newpush = myRef.child("notifications_chat").child(otheruserid).push();

                                String push_id = newpush.getKey();

                                Map notifyMap = new HashMap();
                                notifyMap.put("from_user", userid);
                                notifyMap.put("currentmessage", messaged);
                                notifyMap.put("notification_type", "message");
                                notifyMap.put("time", times);
                                notifyMap.put("username", myusername);

                                Map notifyUserMap = new HashMap();
                                notifyUserMap.put(current_user_ref + "/" + push_id, notifyMap);

                                myRef.updateChildren(notifyUserMap, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                        message = null;
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

                // Each side gets its own summary: "sent" for this user and "received" for the
                // partner, both "unseen"; loadchats on either side turns that side's status into
                // "seen".
                String chat_ref = "mychats/" + userid + "/" + otheruserid;
                String chat_other_ref = "mychats/" + otheruserid + "/" + userid;

                Map chatMap = new HashMap();
                chatMap.put("chat_with", otheruserid);
                chatMap.put("lastmessage", message);
                chatMap.put("timestamp", timestamp);
                chatMap.put("type", "sent");
                chatMap.put("msgtype", "text");
                chatMap.put("status", "unseen");
                chatMap.put("time", times);

                Map chatUserMap = new HashMap();
                chatUserMap.put(chat_ref, chatMap);

                // The two summaries are written by separate update calls, so either one can land
                // without the other.
                myRef.updateChildren(chatUserMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    }
                });

                Map chatmMap = new HashMap();
                chatmMap.put("chat_with", userid);
                chatmMap.put("lastmessage", message);
                chatmMap.put("timestamp", timestamp);
                chatmMap.put("type","received");
                chatmMap.put("msgtype","text");
                chatmMap.put("status", "unseen");
                chatmMap.put("time", times);

                Map chatmUserMap = new HashMap();
                chatmUserMap.put(chat_other_ref, chatmMap);

                myRef.updateChildren(chatmUserMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                        // After the partner's summary is written, chats_marker/<partner>/marker is
                        // set to "on", and the progress bar is hidden only when that write
                        // succeeds.
                        myRef.child("chats_marker").child(otheruserid).child("marker").setValue("on").addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                mProgressBar.setVisibility(View.INVISIBLE);

                            }
                        });


                    }
                });

                // Clearing the field fires the text watchers, which reset the typing status to a
                // single space.
                message_text.setText("");

            }
        }
    }

    /**
     * Marks the next crop result as a chat theme before starting the crop screen with its default
     * options.
     */
    public void setback(View v){

        if (v.getId() == R.id.setback) {

            n = 1;
            cx = (int) (attach.getX() + (attach.getWidth() / 2));
            cy = (int) attach.getY() + (attach.getHeight() + 56);

            CropImage.activity()
                    .start(this);
        }
    }

    /**
     * Marks the next crop result as a message attachment; onActivityResult decides which upload to
     * run from these flags.
     */
    public void attach(View view){

        if (view.getId() == R.id.attach) {
            m = 1;
            cx = (int) (attach.getX() + (attach.getWidth() / 2));
            cy = (int) attach.getY() + (attach.getHeight() + 56);

            CropImage.activity()
                    .start(this);

        }
    }

    protected void onActivityResult(int reqCode, int resultCode, Intent data) {

        super.onActivityResult(reqCode, resultCode, data);
        // Only crop results are handled. Both flags are reset after any crop result, including a
        // cancelled one, and an attachment is checked before a theme if both are set.
        if (reqCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                resultUri = result.getUri();

                if (m == 1) {
                    uploadImage();
                } else if (n == 1) {
                    uploadchattheme();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // The crop error is fetched but not shown or logged.
                result.getError();
            }
            m = 0;
            n = 0;

        }
    }

    /**
     * Compresses the cropped file to at most 400x400 at quality 75, then re-encodes it as JPEG at
     * quality 100 into image_data. An IOException leaves image_data as it was from the last
     * upload.
     */
    public void uploadchattheme() {

        try {

            File image_file = new File(resultUri.getPath());

            Bitmap compressedImageBitmap = new Compressor(this)
                    .setMaxHeight(400)
                    .setMaxWidth(400)
                    .setQuality(75)
                    .compressToBitmap(image_file);


            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            compressedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            image_data = baos.toByteArray();

        } catch (IOException e) {
        }

        n = 0;

        time = System.currentTimeMillis();
        times = String.valueOf(time);
        timestamp = String.valueOf(9999999999999L + (-1 * time));

        mProgressBar.setVisibility(View.VISIBLE);
        // findViewById returns the same progress bar; progressiveStart then starts its animation.
        mProgressBar = findViewById(R.id.progressbar);
        mProgressBar.progressiveStart();

        // Storage name made from the bits of a random double written in hex, at most 16
        // characters; a new name each time keeps uploads from overwriting one another.
        String randomkey = Long.toHexString(Double.doubleToLongBits(Math.random()));

        StorageReference filepath = mStorage.child("messagephotos").child(randomkey);

        filepath.putBytes(image_data).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // The download URL is taken from the upload snapshot, and all database writes
                // below wait for the upload to succeed.
                downloadUri = taskSnapshot.getDownloadUrl().toString();
                final String currenttime = new SimpleDateFormat("h:mm a").format(new Date());

                // The theme is written under chattheme on both sides, which fires the chattheme
                // listener on both screens and sets the new background.
                String current_user_ref = "chats/" + userid + "/" + otheruserid + "/chattheme/";
                String chat_user_ref = "chats/" + otheruserid + "/" + userid + "/chattheme/";

                Map messageMap = new HashMap();
                messageMap.put("themeurl", downloadUri);
                messageMap.put("messagetype", "image");
                messageMap.put("seen", "unseen");
                messageMap.put("senderid", userid);
                messageMap.put("time", currenttime);

                Map messagUserMap = new HashMap();
                messagUserMap.put(current_user_ref + "/", messageMap);
                messagUserMap.put(chat_user_ref + "/", messageMap);

                myRef.updateChildren(messagUserMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    }
                });


                String chat_ref =  "mychats/" + userid + "/" + otheruserid;
                String chat_other_ref = "mychats/" + otheruserid + "/" + userid;

                Map chatMap = new HashMap();
                chatMap.put("chat_with", otheruserid);
                // The summary and the notification show the fixed text "Changed chat theme"
                // instead of the image URL.
                chatMap.put("lastmessage","Changed chat theme");
                chatMap.put("timestamp", timestamp);
                chatMap.put("type","sent");
                chatMap.put("msgtype","image");
                chatMap.put("status", "unseen");
                chatMap.put("time", times);

                Map chatUserMap = new HashMap();
                chatUserMap.put(chat_ref, chatMap);

                myRef.updateChildren(chatUserMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    }
                });

                Map chatmMap = new HashMap();
                chatmMap.put("chat_with", userid);
                chatmMap.put("lastmessage", "Changed chat theme");
                chatmMap.put("timestamp", timestamp);
                chatmMap.put("type","received");
                chatmMap.put("msgtype","image");
                chatmMap.put("status", "unseen");
                chatmMap.put("time", times);

                Map chatmUserMap = new HashMap();
                chatmUserMap.put(chat_other_ref, chatmMap);

                myRef.updateChildren(chatmUserMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                        myRef.child("chats_marker").child(otheruserid).child("marker").setValue("on").addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                mProgressBar.setVisibility(View.INVISIBLE);

                            }
                        });

                    }
                });

                // Armed only after the upload succeeds, so a failed upload never triggers a
                // notification.
                i = 1;

                if (noticeListener != null) noticeRef.removeEventListener(noticeListener);
                noticeRef = myRef.child("users").child(otheruserid);
                noticeListener = noticeRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String stat = (String) dataSnapshot.child("online").getValue();

                        if (stat.equals("offline")) {

                            if (i == 1) {

                                i = 0;

                                String current_user_ref = "notifications_chat/" + otheruserid;

                                DatabaseReference newpush = myRef.child("notifications_chat").child(otheruserid).push();

                                String push_id = newpush.getKey();

                                Map notifyMap = new HashMap();
                                notifyMap.put("from_user", userid);
                                notifyMap.put("currentmessage", "Changed chat theme");
                                notifyMap.put("notification_type", "message");
                                notifyMap.put("time", times);
                                notifyMap.put("username", myusername);

                                Map notifyUserMap = new HashMap();
                                notifyUserMap.put(current_user_ref + "/" + push_id, notifyMap);

                                myRef.updateChildren(notifyUserMap, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                        message = null;
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        });
    }

    /**
     * Same compress and upload flow as the theme upload, but the download URL is stored
     * unencrypted as a new message of type "image", and the summaries and the notification show
     * "Image".
     */
    public void uploadImage() {

        try {

            File image_file = new File(resultUri.getPath());

            Bitmap compressedImageBitmap = new Compressor(this)
                    .setMaxHeight(400)
                    .setMaxWidth(400)
                    .setQuality(75)
                    .compressToBitmap(image_file);


            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            compressedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            image_data = baos.toByteArray();

        } catch (IOException e) {
        }

        m = 0;

        time = System.currentTimeMillis();
        times = String.valueOf(time);
        timestamp = String.valueOf(9999999999999L + (-1 * time));

        checkConnection();

        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar = findViewById(R.id.progressbar);
        mProgressBar.progressiveStart();

        String randomkey = Long.toHexString(Double.doubleToLongBits(Math.random()));

        StorageReference filepath = mStorage.child("messagephotos").child(randomkey);

        filepath.putBytes(image_data).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                downloadUri = taskSnapshot.getDownloadUrl().toString();
                final String currenttime = new SimpleDateFormat("h:mm a").format(new Date());

                String current_user_ref = "chats/" + userid + "/" + otheruserid + "/messages/";
                String chat_user_ref = "chats/" + otheruserid + "/" + userid + "/messages/";

                // The push key is generated only after the upload finishes, so the message sorts
                // by when it was written, not by when the user picked the image.
                DatabaseReference newpush = myRef.child("chats").child(userid).child(otheruserid).child("messages").push();

                String push_id = newpush.getKey();

                Map messageMap = new HashMap();
                messageMap.put("currentmessage", downloadUri);
                messageMap.put("messagetype", "image");
                messageMap.put("seen", "unseen");
                messageMap.put("senderid", userid);
                messageMap.put("time", currenttime);

                Map messagUserMap = new HashMap();
                messagUserMap.put(current_user_ref + "/" + push_id, messageMap);
                messagUserMap.put(chat_user_ref + "/" + push_id, messageMap);

                myRef.updateChildren(messagUserMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {


                    }
                });


                String chat_ref =  "mychats/" + userid + "/" + otheruserid;
                String chat_other_ref = "mychats/" + otheruserid + "/" + userid;

                Map chatMap = new HashMap();
                chatMap.put("chat_with", otheruserid);
                chatMap.put("lastmessage","Image");
                chatMap.put("timestamp", timestamp);
                chatMap.put("type","sent");
                chatMap.put("msgtype","image");
                chatMap.put("status", "unseen");
                chatMap.put("time", times);

                Map chatUserMap = new HashMap();
                chatUserMap.put(chat_ref, chatMap);

                myRef.updateChildren(chatUserMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    }
                });

                Map chatmMap = new HashMap();
                chatmMap.put("chat_with", userid);
                chatmMap.put("lastmessage", "Image");
                chatmMap.put("timestamp", timestamp);
                chatmMap.put("type","received");
                chatmMap.put("msgtype","image");
                chatmMap.put("status", "unseen");
                chatmMap.put("time", times);

                Map chatmUserMap = new HashMap();
                chatmUserMap.put(chat_other_ref, chatmMap);

                myRef.updateChildren(chatmUserMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                        myRef.child("chats_marker").child(otheruserid).child("marker").setValue("on").addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                mProgressBar.setVisibility(View.INVISIBLE);

                            }
                        });

                    }
                });

                i = 1;

                // The listener is re-armed for the partner, replacing the one from any earlier
                // send.
                if (noticeListener != null) noticeRef.removeEventListener(noticeListener);
                noticeRef = myRef.child("users").child(otheruserid);
                noticeListener = noticeRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String stat = (String) dataSnapshot.child("online").getValue();

                        if (stat.equals("offline")) {

                            if (i == 1) {

                                i = 0;

                                String current_user_ref = "notifications_chat/" + otheruserid;

                                DatabaseReference newpush = myRef.child("notifications_chat").child(otheruserid).push();

                                String push_id = newpush.getKey();

                                Map notifyMap = new HashMap();
                                notifyMap.put("from_user", userid);
                                notifyMap.put("currentmessage", "Image");
                                notifyMap.put("notification_type", "message");
                                notifyMap.put("time", times);
                                notifyMap.put("username", myusername);

                                Map notifyUserMap = new HashMap();
                                notifyUserMap.put(current_user_ref + "/" + push_id, notifyMap);

                                myRef.updateChildren(notifyUserMap, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                        message = null;
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clearing i stops a pending notification from being sent after the screen is no longer
        // visible; this user is then marked offline.
        i = 0;

        if (i == 0) {
            myRef.child("users").child(userid).child("online").setValue("offline");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks this user online; this is the flag the partner's online dot and notice listener
        // read.
        myRef.child("users").child(userid).child("online").setValue("online");
    }

    @Override
    protected void onResume() {
        super.onResume();
        SocialPal.getInstance().setConnectivityListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the notification listener so it stops firing after the activity is gone.
        if (noticeListener != null) noticeRef.removeEventListener(noticeListener);
    }

    /**
     * One row layout holds both a text bubble and an image bubble; the setters show the one that
     * fits the message type and hide or collapse the other.
     */
    public static class mViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout.LayoutParams params;
        TextView text_tv,mtime_tv,itime_tv;
        View mView;
        ImageView imageview;
        LinearLayout lview,lmessage, limage;

        public mViewHolder(View itemView) {

            super(itemView);
            mView = itemView;
            // The holder owns one LayoutParams object that setMessagetype reuses for the image
            // layout, changing only its height.
            params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        }

        /**
         * Runs on every bind from populateViewHolder and looks up the views again each time.
         */
        public void initialize(){
            mtime_tv = (TextView) mView.findViewById(R.id.message_item_time);
            itime_tv = (TextView) mView.findViewById(R.id.image_item_time);
            text_tv = (TextView)mView.findViewById(R.id.message_item_text);
            imageview = (ImageView) mView.findViewById(R.id.chat_image);
            lview = (LinearLayout) mView.findViewById(R.id.message_item_view);
            lmessage = (LinearLayout) mView.findViewById(R.id.message_item_layout);
            limage = (LinearLayout) mView.findViewById(R.id.image_item_layout);
        }

        /**
         * A text row collapses the image layout to height 0 and shows the text layout; an image
         * row lets the image layout wrap its content and hides the text layout. Any other type
         * applies the params as last set.
         */
        public void setMessagetype(String type) {

            if (type.equals("text")) {

                params.height = 0;
                lmessage.setVisibility(View.VISIBLE);

            } else if (type.equals("image")) {

                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                lmessage.setVisibility(View.GONE);


            }
            limage.setLayoutParams(params);
        }
        /**
         * The time goes into the bubble that matches the message type; the other time view is made
         * INVISIBLE, so it keeps its space.
         */
        public void setTime(String time, String type) {

            if (type.equals("text")) {

                mtime_tv.setText(time);
                itime_tv.setVisibility(View.INVISIBLE);
                mtime_tv.setVisibility(View.VISIBLE);

            } else if (type.equals("image")) {
                itime_tv.setText(time);
                itime_tv.setVisibility(View.VISIBLE);
                mtime_tv.setVisibility(View.INVISIBLE);

            }

        }
        /**
         * Image rows load their URL with the application context, so the load is not tied to the
         * activity's lifecycle; types other than "text" and "image" show nothing.
         */
        public void setCurrentmessage(String text, String type, Context ctx) {

            if (type.equals("text")) {

                text_tv.setText(text);

            } else if (type.equals("image")) {

                Glide.with(ctx).load(text).crossFade().into(imageview);
            }
        }
        public void setPosition (String uid, String from) {

            // Rows sent by this user align to END with the rounded_corner_pic2 background and dark
            // gray text; rows from the partner align to START with rounded_corner_pic and white
            // text.
            if (uid.equals(from)) {
                lview.setGravity(Gravity.END);
                lmessage.setBackgroundResource(R.drawable.rounded_corner_pic2);
                limage.setBackgroundResource(R.drawable.rounded_corner_pic2);
                text_tv.setTextColor(Color.DKGRAY);
                itime_tv.setTextColor(Color.DKGRAY);
                mtime_tv.setTextColor(Color.DKGRAY);
            } else {
                lview.setGravity(Gravity.START);
                itime_tv.setTextColor(Color.WHITE);
                mtime_tv.setTextColor(Color.WHITE);
                lmessage.setBackgroundResource(R.drawable.rounded_corner_pic);
                limage.setBackgroundResource(R.drawable.rounded_corner_pic);
                text_tv.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Called by the connectivity receiver; a snackbar appears only when the connection is lost.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }
}
