/*
 * Lets the signed-in user pick friends from their Realtime Database friend list and share a post
 * with them as an image chat message. onCreate reads the post content and a reveal center from the
 * intent extras, plays a circular reveal and fills the full friend list; the search icon and the
 * search box swap in a second list filled by name queries. Row clicks in either list flip a row's
 * toggle and keep the shared counter i and the id list in step, and these also set the footer's
 * color and label. Tapping the footer runs send_post, which writes one message per id in the list
 * and counts recipients down in j; when j reaches zero the screen closes with a reverse reveal.
 */
package ixlanor.socialpal;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.appolica.flubber.Flubber;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class sendto_screen extends AppCompatActivity {
    /**
     * Shows the whole friend list through mFirebaseAdapter, while recyclerView2 shows search
     * results through mFirebaseAdapter2; the click handlers show one and hide the other.
     */
    private RecyclerView recyclerView;
    private RecyclerView recyclerView2;
    /**
     * Post content from the intent's "content" extra; send_post stores it as the currentmessage of
     * every message it writes.
     */
    private String posturl;
    public String userid;
    private String otheruserid;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference myRef;
    private TextView send_button;
    private String state;
    public RelativeLayout dialog;
    public String dum;
    private RelativeLayout footer;
    /**
     * cx and cy are the reveal center within dialog, parsed from the "cx" and "cy" extras; j
     * counts the recipients of the current send that are not yet done.
     */
    public int cx, j;
    public int cy;
    private ImageView search;
    private ImageView cut;
    private RelativeLayout searchbar;
    private EditText searchquery;
    public String searchtext,userquery;
    public long time;
    public String timestamp,times;
    /**
     * gref and listener hold only the last recipient's users node and listener from send_post;
     * closewindowswithanimation removes that one on exit.
     */
    private DatabaseReference gref;
    private ValueEventListener listener;
    private SmoothProgressBar mProgressBar;
    /**
     * Current user's username, filled asynchronously by the listener in onCreate and copied into
     * offline notifications; it is null until that listener's first answer.
     */
    private String myusername;

    private FirebaseRecyclerAdapter<FriendItem,mActivityViewHolder> mFirebaseAdapter2;
    private FirebaseRecyclerAdapter<Sendto_Item,FavActivityViewHolder> mFirebaseAdapter;

    /**
     * Ids of the friends ticked in either list, in click order; a tick appends, and an untick
     * removes the first equal entry through List.remove(Object).
     */
    private List<String> list = new ArrayList<String>();

    /**
     * Count of ticked rows; the row click handlers change it by one and read it to pick the footer
     * look: zero gives the dark footer with grey text, anything else the accent footer with white
     * "Send".
     */
    private  int i = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default window transition with R.anim.do_not_move for both the entering and
        // the leaving window; the reveal below then animates the dialog.
        overridePendingTransition(R.anim.do_not_move,R.anim.do_not_move);
        setContentView(R.layout.sendto_screen);


        dialog = (RelativeLayout) findViewById(R.id.dialog);
        // The reveal runs only on a fresh start; on recreation from saved state the dialog keeps
        // its layout visibility and no animation plays. It is hidden first so it does not show at
        // full size before the reveal begins.
        if (savedInstanceState == null) {
            dialog.setVisibility(View.INVISIBLE);
            final ViewTreeObserver viewTreeObserver = dialog.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // Waits for a layout pass because the reveal radius uses dialog's width and
                // height, which are zero before layout.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        circularRevealActivity();
                        // onGlobalLayout fires on every layout pass, so the listener removes
                        // itself after the first to keep the reveal from replaying;
                        // removeOnGlobalLayoutListener exists only from API 16, hence the older
                        // call below that level.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            dialog.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        else
                            dialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }

        footer = (RelativeLayout)findViewById(R.id.footer);
         send_button = (TextView)findViewById(R.id.send_button);
        mProgressBar = (SmoothProgressBar) findViewById(R.id.progressbar);



        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();
        // The screen needs a signed-in user: getCurrentUser returns null otherwise and getUid
        // would throw.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String user_id = user.getUid();
        userid = user_id;

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        state = "not_pressed";

        // The extras must carry "content", "cx" and "cy" as strings; Integer.valueOf throws
        // NumberFormatException on a missing key or a non-integer such as "12.5", and missing
        // extras end in a NullPointerException.
        Bundle bundle = getIntent().getExtras();
        posturl = bundle.getString("content");
        String ox = bundle.getString("cx");
        cx = Integer.valueOf(ox);
        String oy = bundle.getString("cy");
        cy = Integer.valueOf(oy);

        search  = (ImageView)findViewById(R.id.search);
        cut  = (ImageView)findViewById(R.id.cut);
        searchquery = (EditText)findViewById(R.id.searchquery);
        searchbar = (RelativeLayout)findViewById(R.id.searchbar);


        // Switches to the search list and runs the exact-name query in loaduserinfo. recyclerView2
        // is assigned further down, which works because a click can only arrive after onCreate has
        // returned.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.setVisibility(View.GONE);
                recyclerView2.setVisibility(View.VISIBLE);
                search.setVisibility(View.INVISIBLE);
                cut.setVisibility(View.VISIBLE);
               loaduserinfo();
            }
        });

        recyclerView2 = (RecyclerView)findViewById(R.id.recyclerView2);
        recyclerView2.setLayoutManager(new LinearLayoutManager(this));


        // Returns to the full list; ticks made in either list stay counted in i and kept in list.
        cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView2.setVisibility(View.GONE);
            }
        });

        // The text watcher is attached from the touch handler, so search results start following
        // the typed text only after the box has been touched.
        searchquery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);


                searchquery.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Normalizes the typed text for the query: "Ann Lee" becomes "annlee".
                        // Only space characters are removed, not other whitespace.
                        searchtext = charSequence.toString().toLowerCase().replace(" ","");
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Typing also switches to the search list, as the search icon does.
                        recyclerView.setVisibility(View.GONE);
                        recyclerView2.setVisibility(View.VISIBLE);
                        search.setVisibility(View.INVISIBLE);
                        cut.setVisibility(View.VISIBLE);

                        Query q = myRef.child("feedfriends").child(userid).child("myfriends").orderByChild("Nameofuser").startAt(searchtext).endAt(searchtext+ "\uf8ff").limitToFirst(2);
                        // Each edit builds a fresh adapter for the new query and swaps it into
                        // recyclerView2 below.
                        mFirebaseAdapter2 = new FirebaseRecyclerAdapter<FriendItem,mActivityViewHolder>(FriendItem.class, R.layout.list_item_sendto,
                                mActivityViewHolder.class, q) {
                            @Override
                            public void populateViewHolder (final mActivityViewHolder viewHolder, final FriendItem model, final int position){

                                viewHolder.Nameofuser(model.getNameofuser());
                                viewHolder.userid(model.getUserid());

                                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // dum is shared by all rows and holds only the id of the
                                        // most recently clicked row.
                                        dum = model.getUserid();
                                        // The row's toggle is read as the current choice: a
                                        // checked row is unticked, an unchecked one ticked.
                                        // Example: ticking two rows gives i = 2; unticking one
                                        // gives i = 1, so the footer stays accent with "Send";
                                        // unticking the other gives i = 0 and the dark footer with
                                        // grey "Cancel".
                                        if (viewHolder.toggle_send.isChecked()){
                                            viewHolder.toggle_send.setChecked(false);
                                            i=i-1;
                                            list.remove(dum);
                                            if (i==0){
                                                footer.setBackgroundResource(R.color.colorPrimaryDark);
                                                send_button.setTextColor(Color.parseColor("#bcbcbc"));
                                                send_button.setText("Cancel");
                                                Flubber.with().animation(Flubber.AnimationPreset.ROTATION).repeatCount(0).duration(400).createFor(viewHolder.profileimage).start();
                                            }
                                            else {
                                                footer.setBackgroundResource(R.color.colorAccent);
                                                Flubber.with().animation(Flubber.AnimationPreset.ROTATION).repeatCount(0).duration(400).createFor(viewHolder.profileimage).start();
                                                send_button.setTextColor(Color.parseColor("#ffffff"));
                                                send_button.setText("Send");
                                            }
                                        }else {
                                            // Ticking always sets the accent footer and white
                                            // "Send", whatever i was before.
                                            viewHolder.toggle_send.setChecked(true);
                                            i=i+1;
                                            Flubber.with().animation(Flubber.AnimationPreset.SQUEEZE).repeatCount(0).duration(400).createFor(viewHolder.profileimage).start();
                                            footer.setBackgroundResource(R.color.colorAccent);
                                            send_button.setTextColor(Color.parseColor("#ffffff"));
                                            send_button.setText("Send");

                                            list.add(dum);

                                        }
                                    }
                                });

                            }
                        };

                        recyclerView2.setAdapter(mFirebaseAdapter2);

                    }
                });
                // Returning false leaves the touch unconsumed, so the EditText's own touch
                // handling still runs.
                return false;
            }
        });



        // Stays attached for the screen's lifetime, so myusername follows later changes of the
        // username.
        myRef.child("users").child(userid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String usrname = (String) dataSnapshot.child("username").getValue();
                myusername = usrname;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        // Fills the full list at start; the search list gets an adapter only once the search icon
        // or the search box is used.
        load_friendlist();

    }

    /**
     * Shows in the search list the friends whose Nameofuser equals the box's text after
     * lowercasing and removing spaces; unlike the watcher's prefix query it needs an exact match
     * and has no limit. Its row clicks share i and list with the other adapters.
     */
    public void loaduserinfo(){

        // With nothing ticked, the footer is set to its dark look with grey text.
        if(i==0) {
            footer.setBackgroundResource(R.color.colorPrimaryDark);
            send_button.setTextColor(Color.parseColor("#bcbcbc"));
            send_button.setText("Send");
        }
        userquery = searchquery.getText().toString().toLowerCase().replace(" ","");
        Class itemClass = FriendItem.class;
        Class holderClass = mActivityViewHolder.class;

        Query q = myRef.child("feedfriends").child(userid).child("myfriends").orderByChild("Nameofuser").equalTo(userquery);
        mFirebaseAdapter2 = new FirebaseRecyclerAdapter<FriendItem,mActivityViewHolder>(itemClass, R.layout.list_item_sendto,
                holderClass, q) {
            @Override
            public void populateViewHolder (final mActivityViewHolder viewHolder, final FriendItem model, final int position){

                viewHolder.Nameofuser(model.getNameofuser());
                viewHolder.userid(model.getUserid());

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            dum = model.getUserid();
                        if (viewHolder.toggle_send.isChecked()){
                            viewHolder.toggle_send.setChecked(false);
                            i=i-1;
                            list.remove(dum);
                            if (i==0){
                                footer.setBackgroundResource(R.color.colorPrimaryDark);
                                send_button.setTextColor(Color.parseColor("#bcbcbc"));
                                send_button.setText("Cancel");
                                Flubber.with().animation(Flubber.AnimationPreset.ROTATION).repeatCount(0).duration(400).createFor(viewHolder.profileimage).start();
                            }
                            else {
                                footer.setBackgroundResource(R.color.colorAccent);
                                Flubber.with().animation(Flubber.AnimationPreset.ROTATION).repeatCount(0).duration(400).createFor(viewHolder.profileimage).start();
                                send_button.setTextColor(Color.parseColor("#ffffff"));
                                send_button.setText("Send");
                            }
                        }else {
                            viewHolder.toggle_send.setChecked(true);
                            i=i+1;
                            Flubber.with().animation(Flubber.AnimationPreset.SQUEEZE).repeatCount(0).duration(400).createFor(viewHolder.profileimage).start();
                            footer.setBackgroundResource(R.color.colorAccent);
                            send_button.setTextColor(Color.parseColor("#ffffff"));
                            send_button.setText("Send");

                            list.add(dum);

                        }
                    }
                });

            }
        };

        recyclerView2.setAdapter(mFirebaseAdapter2);


    }


    /**
     * Builds the adapter over every entry under feedfriends/<uid>/myfriends and puts it in
     * recyclerView. Unlike the search adapters, a click here reads the friend id from the database
     * rather than from the model, so the tick happens only when the value listener answers.
     */
    public void load_friendlist(){

        if(i==0) {
            footer.setBackgroundResource(R.color.colorPrimaryDark);
            send_button.setTextColor(Color.parseColor("#bcbcbc"));
            send_button.setText("Send");
        }
        Class itemClass = Sendto_Item.class;
        Class holderClass = FavActivityViewHolder.class;

        Query q = myRef.child("feedfriends").child(userid).child("myfriends");
        mFirebaseAdapter = new FirebaseRecyclerAdapter<Sendto_Item,FavActivityViewHolder>(itemClass, R.layout.list_item_sendto,
                holderClass, q) {
            @Override
            public void populateViewHolder (final FavActivityViewHolder viewHolder, final Sendto_Item model, final int position){

                // The row shows the friend's details by listening on users/<friend id>; see
                // FavActivityViewHolder.userid.
                viewHolder.userid(model.getUserid());

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition gives the row's position at click time, which can
                        // differ from the position passed to populateViewHolder after the list has
                        // changed.
                        final int selectedItems = viewHolder.getAdapterPosition();
                        // Reads the id through getRef for the row's current position rather than
                        // from the model. The value listener fires once straight away with the current
                        // value and again on each later change.
                        mFirebaseAdapter.getRef(selectedItems).child("userid").addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // A missing userid child gives null here, and that null is then
                                // added to or removed from list.
                                dum = (String) snapshot.getValue();

                                // Same tick and untick rules as in the search adapters, but run
                                // from the value listener, so each later change to this friend's
                                // userid flips the toggle again.
                                if (viewHolder.toggle_send.isChecked()){
                                    viewHolder.toggle_send.setChecked(false);
                                    i=i-1;
                                    list.remove(dum);
                                    if (i==0){
                                        footer.setBackgroundResource(R.color.colorPrimaryDark);
                                        send_button.setTextColor(Color.parseColor("#bcbcbc"));
                                        send_button.setText("Cancel");
                                        Flubber.with().animation(Flubber.AnimationPreset.ROTATION).repeatCount(0).duration(400).createFor(viewHolder.profileimage).start();
                                    }
                                    else {
                                        footer.setBackgroundResource(R.color.colorAccent);
                                        Flubber.with().animation(Flubber.AnimationPreset.ROTATION).repeatCount(0).duration(400).createFor(viewHolder.profileimage).start();
                                        send_button.setTextColor(Color.parseColor("#ffffff"));
                                        send_button.setText("Send");
                                    }
                                }else {
                                    viewHolder.toggle_send.setChecked(true);
                                    i=i+1;
                                    Flubber.with().animation(Flubber.AnimationPreset.SQUEEZE).repeatCount(0).duration(400).createFor(viewHolder.profileimage).start();
                                    footer.setBackgroundResource(R.color.colorAccent);
                                    send_button.setTextColor(Color.parseColor("#ffffff"));
                                    send_button.setText("Send");

                                    list.add(dum);

                                }



                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });

                    }
                });

            }
        };

        recyclerView.setAdapter(mFirebaseAdapter);
    }


    /**
     * Handles the footer tap and acts only when the clicked view is the footer. For each id in
     * list it writes the message at once, then reads the recipient's online field once and, for an
     * offline recipient, adds a notification and both mychats entries. With an empty list the loop
     * never runs and the screen stays open.
     */
    public void send_post(View s){

        if (s.getId() == R.id.footer){

            // j starts at the number of recipients and each recipient's listener path lowers it
            // once; the path that brings it to zero closes the screen. Example: three recipients,
            // two online and one offline, close after both online checks and the offline one's
            // last mychats write.
            j = list.size();

           for(String member : list){
               otheruserid = member;
               // the listener below runs later, so it keeps its own recipient
               final String recipientid = member;
                // time is wall-clock milliseconds; times keeps it as a string for the notification
                // and mychats entries.
                time = System.currentTimeMillis();
                times = String.valueOf(time);
                // Reverse timestamp: subtracting from 9999999999999 makes later sends give smaller
                // numbers, so ascending order lists newest first. Example: time 1000 gives
                // 9999999998999 and time 2000 gives 9999999997999; while the results keep the same
                // digit count the strings sort the same way.
                long somenum = 9999999999999L + (-1*time);
                timestamp = String.valueOf(somenum);

                // The progress bar is started on each pass; it is hidden only when j reaches zero.
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.progressiveStart();

                // Local clock time for display in the message, such as "3:05 PM".
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
                String currenttime = sdf.format(new Date());

                final String current_user_ref = "chats"+ "/" + userid + "/" + otheruserid + "/" + "messages" + "/";
                final String chat_user_ref = "chats"+ "/" + otheruserid + "/" + userid + "/" + "messages" +"/";

                // push() only generates a unique key here; the message is written under that key
                // at both paths by the update below, so both chat copies share one id.
                final DatabaseReference newpush = myRef.child("chats").child(userid).child(otheruserid).child("messages").push();
                final String push_id = newpush.getKey();

                Map messageMap = new HashMap();
                messageMap.put("currentmessage", posturl);
                messageMap.put("messagetype", "image");
                messageMap.put("seen", "unseen");
                messageMap.put("senderid", userid);
                messageMap.put("time", currenttime);


                // Two paths in one updateChildren call: the sender's and the recipient's copy of
                // the conversation, written together as one multi-path update.
                final Map messagUserMap = new HashMap();
                messagUserMap.put(current_user_ref + "/" + push_id, messageMap);
                messagUserMap.put(chat_user_ref  + "/" + push_id, messageMap);



                // The completion result is ignored; j does not wait for this write.
                myRef.updateChildren(messagUserMap, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    }
                });


                gref = myRef.child("users").child(otheruserid);
                // gref and listener are fields overwritten on each loop pass, so each listener
                // removes itself after its first answer.
                listener = gref.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Removing through the snapshot's own ref reaches this recipient's node
                        // even after gref has moved on to a later recipient.
                        dataSnapshot.getRef().removeEventListener(this);
                        String inchat_or_not = (String) dataSnapshot.child("online").getValue();
                        // Only the exact string "offline" takes the notify path; any other
                        // non-null value of online counts as online.
                        if (inchat_or_not!=null){
                        if (inchat_or_not.equals("offline")){

                            // recipientid is used inside the listener instead of otheruserid,
                            // which by then may hold a later recipient.
                            final String current_user_ref = "notifications" + "_" + "chat" + "/" + recipientid;

                            final DatabaseReference newpush = myRef.child("notifications" + "_" + "chat").child(recipientid).push();
                            final String push_id = newpush.getKey();

                            // Notification record for the recipient; username is whatever
                            // myusername holds when this runs, possibly null.
                            Map notifyMap = new HashMap();
                            notifyMap.put("from_user", userid);
                            notifyMap.put("currentmessage", "shared a post with you");
                            notifyMap.put("notification_type", "message");
                            notifyMap.put("time",times);
                            notifyMap.put("username",myusername);


                            Map notifyUserMap = new HashMap();
                            notifyUserMap.put(current_user_ref + "/" + push_id, notifyMap);

                            myRef.updateChildren(notifyUserMap, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                }
                            });


                            // Conversation summaries for both sides: the sender's entry under
                            // mychats/<uid>/<recipient> is marked sent, the recipient's under
                            // mychats/<recipient>/<uid> is marked received, and each goes out in
                            // its own update.
                            final String chat_ref = "mychats" + "/" + userid + "/" + recipientid;
                            final String chat_other_ref = "mychats" + "/" + recipientid + "/" + userid;

                            Map chatMap = new HashMap();
                            chatMap.put("chat_with", recipientid);
                            chatMap.put("lastmessage", "shared a post");
                            chatMap.put("timestamp", timestamp);
                            chatMap.put("type", "sent");
                            chatMap.put("status", "unseen");
                            chatMap.put("time", times);
                            chatMap.put("msgtype", "image");

                            Map<String, Object> chatUserMap = new HashMap<String, Object>();
                            chatUserMap.put(chat_ref, chatMap);

                            myRef.updateChildren(chatUserMap, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                }
                            });


                            Map chatmMap = new HashMap();
                            chatmMap.put("chat_with", userid);
                            chatmMap.put("lastmessage", "shared a post with you");
                            chatmMap.put("timestamp", timestamp);
                            chatmMap.put("type", "received");
                            chatmMap.put("status", "unseen");
                            chatmMap.put("time", times);
                            chatmMap.put("msgtype", "image");

                            Map<String, Object> chatmUserMap = new HashMap<String, Object>();
                            chatmUserMap.put(chat_other_ref, chatmMap);

                            // Only this last of the three writes lowers j; onComplete runs whether
                            // the write succeeded or failed, so a failed write still counts as
                            // done.
                            myRef.updateChildren(chatmUserMap, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    j=j-1;
                                    if (j==0) {
                                        mProgressBar.setVisibility(View.INVISIBLE);
                                        Toasty.success(sendto_screen.this, "Post shared!", Toast.LENGTH_SHORT, true).show();
                                        closewindowswithanimation();
                                    }
                                }
                            });

                        } else {
                            // An online recipient gets the message only, and is done.
                            j=j-1;
                            if (j==0) {
                                mProgressBar.setVisibility(View.INVISIBLE);
                                Toasty.success(sendto_screen.this, "Post shared!", Toast.LENGTH_SHORT, true).show();
                                closewindowswithanimation();
                            }
                        }}
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


            }

        }

    }

    /**
     * Grows dialog from radius 0 to the larger of its width and height over 500 ms, centered at
     * cx, cy, which createCircularReveal takes as coordinates within dialog. It runs from the
     * first layout pass so the size is known.
     */
    private void circularRevealActivity() {

        int cxx = cx;
        int cyy = cy;

        float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());

        Animator circularReveal = ViewAnimationUtils.createCircularReveal(dialog, cxx, cyy, 0, finalRadius);
        circularReveal.setDuration(500);

        // make the view visible and start the animation
        dialog.setVisibility(View.VISIBLE);
        circularReveal.start();
    }

    /**
     * Closes the screen: from API 21 it shrinks dialog back to radius 0 around the same center in
     * 300 ms and finishes when that ends; below API 21 it finishes through the default back
     * behavior.
     */
    public void closewindowswithanimation(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            int cxx = cx;
            int cyy = cy;

            float finalRadius = Math.max(dialog.getWidth(), dialog.getHeight());


            // create the animator for this view (the end radius is zero)
            Animator circularReveal = ViewAnimationUtils.createCircularReveal(dialog, cxx, cyy,  finalRadius, 0);


            // Work that must follow the animation goes in onAnimationEnd; finishing earlier would
            // cut the shrink short.
            circularReveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // make the view invisible
                    dialog.setVisibility(View.INVISIBLE);

                    // gref is set only by send_post, so it is null if nothing was sent and the
                    // catch absorbs the NullPointerException of that case. Only the last
                    // recipient's listener is reachable here.
                    if (i>0){
                        try {
                            gref.removeEventListener(listener);
                        }catch (NullPointerException e){

                        }
                    }
                    finish();

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // provide a custom duration to play with
            circularReveal.setDuration(300);

            // start the animation
            circularReveal.start();
        }
        else {

            // super.onBackPressed is called directly, since this class's onBackPressed calls back
            // into this method and would loop.
            super.onBackPressed();
        }
    }

    /**
     * Back always goes through the closing animation instead of finishing at once.
     */
    @Override
    public void onBackPressed() {
            closewindowswithanimation();
    }


    /**
     * Row holder of the full friend list; each row shows one friend's name, username and picture,
     * plus a toggle that the adapter's click handler flips.
     */
    public static class FavActivityViewHolder extends RecyclerView.ViewHolder {
        public TextView textresult;
        public TextView usernameuser;
        public ImageView profileimage;
        /**
         * Set in userid to the signed-in user's uid, not the shown friend's.
         */
        public String  userid;
        public ProgressBar progressBar;
        ToggleButton toggle_send;

        private FirebaseAuth mAuth;
        private FirebaseDatabase mFirebaseDatabase;
        private DatabaseReference myRef;
        // the shown friend's node and its listener, removed when the row shows another friend
        private DatabaseReference userRef;
        private ValueEventListener userListener;


        public FavActivityViewHolder(View itemView) {
            super(itemView);
            textresult = (TextView) itemView.findViewById(R.id.textresult);
            usernameuser = (TextView) itemView.findViewById(R.id.usernameuser);
            profileimage = (ImageView) itemView.findViewById(R.id.profileimage);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            toggle_send = (ToggleButton) itemView.findViewById(R.id.toggle_send);
        }


        /**
         * Binds the row to the friend whose id is title by listening on users/<title>; while
         * attached, the listener keeps the name, username and picture current. On the first bind
         * userListener is null and nothing is removed.
         */
        private void userid(String title) {


            mAuth = FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            myRef = mFirebaseDatabase.getReference();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String user_id = user.getUid();
            userid = user_id;

            if (userListener != null) userRef.removeEventListener(userListener);
            userRef = myRef.child("users").child(title);
            userListener = userRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String tit = (String) dataSnapshot.child("Name").getValue();
                    textresult.setText(tit);

                    String userr = (String) dataSnapshot.child("username").getValue();
                    usernameuser.setText(userr);

                    String url = (String) dataSnapshot.child("ProfileImageURL").getValue();

                    try {
                        // Glide.with throws IllegalArgumentException when the context's activity
                        // is already destroyed, as when an update arrives after the screen has
                        // closed; the catch then skips the image.
                        Glide.with(itemView.getContext()).load(url).crossFade().listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // Hides the row's spinner once the image is ready; returning false
                                // lets Glide put the image into profileimage itself. After a
                                // failed load the spinner stays.
                                progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                                .into(profileimage);
                    } catch (IllegalArgumentException ex) {
                    }


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }


            });

        }



    }

    /**
     * Row holder for the search list, built like FavActivityViewHolder: userid binds the row to
     * users/<friend id> and replaces the listener of any earlier bind.
     */
    public static class mActivityViewHolder extends RecyclerView.ViewHolder {
        public TextView textresult;
        public TextView usernameuser;
        public ImageView profileimage;
        public String  userid;
        public ProgressBar progressBar;
        ToggleButton toggle_send;

        private FirebaseAuth mAuth;
        private FirebaseDatabase mFirebaseDatabase;
        private DatabaseReference myRef;
        // the shown friend's node and its listener, removed when the row shows another friend
        private DatabaseReference userRef;
        private ValueEventListener userListener;


        public mActivityViewHolder(View itemView) {
            super(itemView);
            textresult = (TextView) itemView.findViewById(R.id.textresult);
            usernameuser = (TextView) itemView.findViewById(R.id.usernameuser);
            profileimage = (ImageView) itemView.findViewById(R.id.profileimage);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            toggle_send = (ToggleButton) itemView.findViewById(R.id.toggle_send);
        }


        private void Nameofuser(String title) {

        }

        /**
         * Same binding as FavActivityViewHolder.userid: title is the friend's id, while the userid
         * field gets the signed-in user's uid.
         */
        private void userid(String title) {


            mAuth = FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            myRef = mFirebaseDatabase.getReference();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String user_id = user.getUid();
            userid = user_id;

            if (userListener != null) userRef.removeEventListener(userListener);
            userRef = myRef.child("users").child(title);
            userListener = userRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Name, username and picture are read again from the friend's users node on
                    // each change.
                    String tit = (String) dataSnapshot.child("Name").getValue();
                    textresult.setText(tit);

                    String userr = (String) dataSnapshot.child("username").getValue();
                    usernameuser.setText(userr);

                    String url = (String) dataSnapshot.child("ProfileImageURL").getValue();

                    try {
                        Glide.with(itemView.getContext()).load(url).crossFade().listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                                .into(profileimage);
                    } catch (IllegalArgumentException ex) {
                    }


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }


            });

        }



    }

}
