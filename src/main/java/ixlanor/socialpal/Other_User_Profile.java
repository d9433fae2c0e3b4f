/*
 * Shows another user's profile and manages the friendship between that user and the signed-in
 * user, using a realtime database as the only store. onCreate binds the views, reads both user
 * ids, registers listeners for the signed-in user's name and username, and then calls loaduserinfo
 * and loaduserposts. Those listeners fill the profile text, the age, the counters and the post
 * grid, and they set mCurrent_state from the friend_req and friends nodes. The click handlers
 * decline_request, send_request and sendmessage branch on mCurrent_state. They write mirrored
 * entries under both users' nodes, chaining each write on the success of the one before, and
 * change mCurrent_state and the button icon only at the end of a chain. Shared fields such as
 * myusername, othername and otherName are filled asynchronously by listeners and read later by the
 * handlers.
 */
package ixlanor.socialpal;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appolica.flubber.Flubber;
import com.bumptech.glide.Glide;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.Years;

/**
 * Expects a signed-in user and an intent extra named content that holds the id of the profile's
 * owner.
 */
public class Other_User_Profile extends AppCompatActivity {

    /**
     * Kept in fields so that each anonymous listener can pass itself to removeEventListener when
     * its chain of writes ends: postListener is used when accepting a request, postListener2 when
     * unfriending, and postListener3 and postListener4 clean the two users' feeds.
     */
    public ValueEventListener postListener;
    public ValueEventListener postListener2;
    public ValueEventListener postListener3;
    public ValueEventListener postListener4;


    /**
     * Friendship state that every click handler branches on. It is one of not_friends, req_sent,
     * req_received or friends, and it starts as not_friends. The friend_req and friends listeners
     * change it, and so do the success callbacks of the handlers.
     */
    private String mCurrent_state;
    private FirebaseRecyclerAdapter<CellItem2, ActivityViewHolder> mFirebaseAdapter2;
    private ImageView profileimage;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference myRef,newRef;
    private FirebaseAuth mAuth;
    private Button decline_request;
    private TextView age,username,name,bio;
    private RecyclerView recyclerView2;
    /**
     * userid is the signed-in user and otheruserid is the profile's owner. myName, myusername and
     * othername are kept current by listeners registered in onCreate. times and timestamp hold the
     * moment of the last request click.
     */
    public String userid,otheruserid,myName,otherName,timestamp,myusername,myfriend,times,myimageurl,othername;
    private ImageView sendmessage;
    private FloatingActionButton friend_request;
    public long time;
    /**
     * The point under the friend count that is handed to the friends screen. It is static, so the
     * last values written are shared by every instance of this activity.
     */
    public static int cx ;
    public static int cy;

    private TextView postsno,friendsno;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_user_profile_new);
        Toolbar toolbar2 = (Toolbar)findViewById(R.id.toolbar);
        toolbar2.setTitle("Opal");
        toolbar2.setTitleTextColor(getResources().getColor(R.color.titletextcolor));
       setSupportActionBar(toolbar2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        // Shows a collapsed title only when the app bar is fully collapsed. verticalOffset runs
        // from 0 when expanded down to minus the total scroll range, so with a range of 300 the
        // sum scrollRange + verticalOffset reaches 0 only at offset -300.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                // -1 marks the range as unknown, so it is read once, on the first callback, and
                // kept for every later one.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset == 0)
                {
                    collapsingToolbar.setTitle("Title");
                    isShow = true;
                }
                else if(isShow)
                {
                    collapsingToolbar.setTitle(" ");
                    isShow = false;
                }
            }
        });

        // The same style is used for both states, so the title keeps one appearance whether the
        // bar is expanded or collapsed.
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.collapsingToolbarLayoutTitleColor);
        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.collapsingToolbarLayoutTitleColor);


        age =(TextView)findViewById(R.id.age);
        name = (TextView)findViewById(R.id.name);
        bio = (TextView)findViewById(R.id.bio);
        username = (TextView)findViewById(R.id.username);
        sendmessage =(ImageView)findViewById(R.id.sendmessage);
        profileimage =(ImageView)findViewById(R.id.profileimage);
        friend_request = (FloatingActionButton)findViewById(R.id.friend_request);
        decline_request =(Button)findViewById(R.id.decline_request);
        recyclerView2 = (RecyclerView)findViewById(R.id.recyclerView2);

        postsno = (TextView)findViewById(R.id.postsno);
        friendsno = (TextView)findViewById(R.id.friendsno);

        int numberOfColumns = 3;
        // Post thumbnails are laid out three per row.
        recyclerView2.setLayoutManager(new GridLayoutManager(this,numberOfColumns));

        // This is the default until the friend_req or friends listener in loaduserinfo reports
        // otherwise, so before they fire the button acts as a send-request button.
        mCurrent_state = "not_friends";

        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();

        // A signed-in user is required; with none, getCurrentUser returns null and getUid throws.
        FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        userid= currentFirebaseUser.getUid();


        // Keeps myName current for as long as the activity lives. postListener later lowercases it
        // to store the signed-in user's name in the other user's feedfriends entry.
        myRef.child("users").child(userid).addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                myName= (String)dataSnapshot.child("Name").getValue();

            }

            @Override
            public void onCancelled( DatabaseError databaseError) {
            }
        });

        // The profile owner's id comes from the content extra. loaduserinfo reads the same extra
        // again as postContent.
        otheruserid = getIntent().getExtras().getString("content");
        // On one's own profile, the friend button is hidden and messaging is disabled, so no
        // request can target oneself through the UI.
        if (otheruserid.equals(userid))
        {
            friend_request.setVisibility(View.INVISIBLE);
            sendmessage.setEnabled(false);
        }





        // The friend count opens the owner's friend list only in the friends state. In every other
        // state the click does nothing.
        friendsno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mCurrent_state.equals("friends"))
                {


                     // The values are taken from the view's position in its parent, for example x
                     // 100 and width 80 give cx 140, and y 200 and height 40 give cy 200 + 40 + 56
                     // = 296. Both are passed on as strings together with the owner's id.
                     cx = (int) (friendsno.getX()+(friendsno.getWidth()/2));
                     cy = (int) (friendsno.getY())+(friendsno.getHeight())+56;

                    Bundle postInfo = new Bundle();
                    postInfo.putString("cx", String.valueOf(cx));
                    postInfo.putString("cy", String.valueOf(cy));
                    postInfo.putString("id",otheruserid);
                    Intent y = new Intent(Other_User_Profile.this, MfriendsProfile.class);
                    y.putExtras(postInfo);
                    startActivity(y);



                }



            }
        });





        // myusername is used as the key of the signed-in user's entry in the other user's
        // feedfriends node. It is also the value compared against feed entries when unfriending,
        // and it goes into notification maps.
        myRef.child("users").child(userid).child("username").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                myusername = (String) snapshot.getValue();


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // othername is the owner's username. postListener3 compares it against each entry of the
        // signed-in user's feed to find the owner's posts.
        myRef.child("users").child(otheruserid).child("username").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                othername = (String) snapshot.getValue();


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

       // Both methods rely on otheruserid and myRef being set above. loaduserinfo registers the
       // live profile listeners, and loaduserposts attaches the post grid adapter.
       loaduserinfo();
       loaduserposts();


    }

    /**
     * Registers persistent value listeners on the profile owner's nodes and on the friendship
     * nodes. Each one updates its view whenever the stored value changes, so the screen stays live
     * without any polling.
     */
    private void loaduserinfo()
    {
        // Holds the same id as otheruserid, because both are read from the content extra. It is
        // used for the name, username and image lookups below.
        String postContent = getIntent().getExtras().getString("content");

        myRef.child("users").child(otheruserid).child("posts").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The post count is the number of children under posts. It is 0 when the node does
                // not exist, so a user with no posts shows 0.
                Long postcount = dataSnapshot.getChildrenCount();
                String posts = String.valueOf(postcount);
                postsno.setText(posts);

            }

            @Override
            public void onCancelled( DatabaseError databaseError) {
            }
        });


        // The birth date is stored as three string children, day, month and year, and each is
        // parsed with Integer.valueOf before building a LocalDate.
        myRef.child("users").child(otheruserid).child("DOB").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String date_str,month_str,year_str;
                date_str  = (String)dataSnapshot.child("day").getValue();
                month_str  = (String)dataSnapshot.child("month").getValue();
                year_str  = (String)dataSnapshot.child("year").getValue();


                LocalDate birthdate = new LocalDate(Integer.valueOf(year_str),Integer.valueOf(month_str),Integer.valueOf(date_str));
                LocalDate now = new LocalDate();
                // yearsBetween counts only whole years, so a birthday one day short of 24 full
                // years gives 23.
                Years hisage = Years.yearsBetween(birthdate,now);
                String stage = String.valueOf(hisage);
                // Years.toString yields an ISO-8601 period such as P23Y; removing P and Y leaves
                // the bare number 23 for display.
                stage = stage.replace("P","").replace("Y","");
                age.setText(stage);
            }

            @Override
            public void onCancelled( DatabaseError databaseError) {
            }
        });

        // The friend count is the number of children under the owner's myfriends node, one child
        // per friend id.
        myRef.child("friends").child(otheruserid).child("myfriends").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Long friendcount = dataSnapshot.getChildrenCount();
                String friends = String.valueOf(friendcount);
                friendsno.setText(friends);

            }

            @Override
            public void onCancelled( DatabaseError databaseError) {
            }
        });


        // friend_req under the signed-in user holds one child per user with a pending request,
        // each with a request_type of sent or received. This listener maps that to mCurrent_state
        // and the button icon.
        myRef.child("friend_req").child(userid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.hasChild(otheruserid))
                {
                    String req_type = dataSnapshot.child(otheruserid).child("request_type").getValue().toString();

                    // received means the owner asked the signed-in user. The button turns into
                    // accept, and the separate decline button appears.
                    if (req_type.equals("received"))
                    {
                        mCurrent_state ="req_received";
                        decline_request.setVisibility(View.VISIBLE);
                        friend_request.setImageResource(R.drawable.accept);

                    }
                    else if (req_type.equals("sent"))
                    {
                        // sent means the signed-in user asked the owner, so the button becomes a
                        // cancel action.
                        mCurrent_state ="req_sent";

                        friend_request.setImageResource(R.drawable.cancel);
                    }
                }
                else {
                    // The friends list is consulted only when no request is pending. A match moves
                    // the state to friends. Nothing in this listener sets not_friends; the click
                    // handlers do that.
                    myRef.child("friends").child(userid).child("myfriends").addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.hasChild(otheruserid))
                            {
                                mCurrent_state = "friends";
                                decline_request.setVisibility(View.GONE);
                                friend_request.setImageResource(R.drawable.unfriend);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });




        //  Other user referece
        myRef.child("users").child(postContent).child("Name").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // otherName is also read by postListener, which stores it in lowercase in the
                // signed-in user's feedfriends entry.
                otherName= (String)snapshot.getValue();
                name.setText(otherName);
                name.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        myRef.child("users").child(otheruserid).child("bio").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // The bio is shown as stored; a missing node yields null, which setText takes as
                // empty text.
                String bios = (String)snapshot.getValue();
                bio.setText(bios);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });



        myRef.child("users").child(postContent).child("username").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // The displayed username is read from the same node as othername, but by a
                // separate listener.
                String otherusername = (String)snapshot.getValue();
                username.setText(otherusername);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        myRef.child("users").child(postContent).child("ProfileImageURL").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                String url =(String)snapshot.getValue();
                // Glide.with throws IllegalArgumentException for a destroyed activity. Catching it
                // lets an update that arrives after the screen is closed pass without effect.
                try {
                    Glide.with(Other_User_Profile.this).load(url).crossFade().into(profileimage);

                }catch (IllegalArgumentException e){

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });







    }

    /**
     * Click handler for the decline button. It acts only in req_received and deletes both mirrored
     * request entries, the signed-in user's first and then the owner's. It resets the state to
     * not_friends and restores the add icon only after both removals succeed.
     */
    public void decline_request(View s)
    {
        if (s.getId() == R.id.decline_request)
        {

            // Disabled at once so a second tap cannot start another pair of removals while the
            // first is still running.
            decline_request.setEnabled(false);

            if (mCurrent_state.equals("req_received"))
            {

                myRef.child("friend_req").child(userid).child(otheruserid).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        myRef.child("friend_req").child(otheruserid).child(userid).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                friend_request.setEnabled(true);
                                mCurrent_state = "not_friends";
                                decline_request.setVisibility(View.GONE);
                                friend_request.setImageResource(R.drawable.add);



                            }
                        });
                    }
                });

            }

        }
    }


    /**
     * Click handler for the floating friend button. A single tap moves the friendship one step
     * according to mCurrent_state: send a request, cancel it, accept it, or unfriend. Each step is
     * a chain of mirrored writes under both users, and the state and icon change in its last
     * callback.
     */
    public void send_request(View s)
    {
        if (s.getId() == R.id.friend_request)
        {


        // The button stays disabled while a chain runs, and each branch enables it again in its
        // final success callback.
        friend_request.setEnabled(false);


        // Sending writes request_type sent under the signed-in user's friend_req entry first. Only
        // if that completes successfully is received written under the owner's entry, so the two
        // sides are written in that order.
        if (mCurrent_state.equals("not_friends"))
        {

            myRef.child("friend_req").child(userid).child(otheruserid)
                    .child("request_type").setValue("sent").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                    if (task.isSuccessful())
                    {

                        myRef.child("friend_req").child(otheruserid)
                                .child(userid).child("request_type").setValue("received").addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                friend_request.setEnabled(true);
                                mCurrent_state = "req_sent";
                                friend_request.setImageResource(R.drawable.cancel);

                                Toasty.success(Other_User_Profile.this, "Request sent", Toast.LENGTH_SHORT, true).show();
                            }
                        });
                    }

                    else
                    {
                        Toasty.error(Other_User_Profile.this, "Failed sending request", Toast.LENGTH_SHORT, true).show();
                    }

                }
            });

            // These listeners refresh myusername and myimageurl asynchronously. The notification
            // map built below in the same call therefore uses the value myusername already held
            // from the listener registered in onCreate.
            myRef.child("users").child(userid).child("username").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    myusername = (String) snapshot.getValue();


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            myRef.child("users").child(userid).child("ProfileImageURL").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    myimageurl = (String) snapshot.getValue();


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });



            // times keeps the click time in epoch milliseconds as text for the notification.
            time = System.currentTimeMillis();
            times=String.valueOf(time);
            // Reversed timestamp so that newer entries sort first
            Long temptimestamp = 10000000000000L - 1;
            // For example, a time of 1,700,000,000,000 gives 9,999,999,999,999 - 1,700,000,000,000
            // = 8,299,999,999,999, so a later click produces a smaller value.
            temptimestamp = temptimestamp - time;
            timestamp = String.valueOf(temptimestamp);


            String current_user_ref = "notifications/" + otheruserid;

            // push only generates a new unique, time-ordered key on the client. Nothing is written
            // until updateChildren stores the map under notifications, the owner's id and that
            // key, in one operation.
            DatabaseReference newpush = myRef.child("notifications").child(otheruserid).push();
            String push_id = newpush.getKey();

            Map notifyMap = new HashMap();
            notifyMap.put("from_user", userid);
            notifyMap.put("notification_data","sent you a friend request");
            notifyMap.put("notification_type", "friend_req");
            notifyMap.put("time", times);
            notifyMap.put("username", myusername);

            Map notifyUserMap = new HashMap();
            notifyUserMap.put(current_user_ref +"/" + push_id,notifyMap);

            // The completion callback sets the owner's notification marker to on without looking
            // at databaseError, so the marker is written whether or not the notification itself
            // was stored.
            myRef.updateChildren(notifyUserMap, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    myRef.child("notifications_marker").child(otheruserid).child("marker").setValue("on");


                }
            });

        }


        // The four checks are separate ifs rather than else-ifs. mCurrent_state changes only
        // inside asynchronous database callbacks, which cannot run during this method, so one tap
        // enters only the branch matching the state at tap time.
        if (mCurrent_state.equals("req_sent"))
        {



            // Cancelling removes the signed-in user's request entry first and the owner's second.
            // Only after both succeed does the button go back to add.
            myRef.child("friend_req").child(userid).child(otheruserid).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                    myRef.child("friend_req").child(otheruserid).child(userid).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            friend_request.setEnabled(true);
                            mCurrent_state = "not_friends";
                            friend_request.setImageResource(R.drawable.add);



                        }
                    });
                }
            });


        }

        // Accepting runs a chain of four writes. Both users get a friends entry with today's date,
        // then both request entries are deleted. Only after the last deletion is the accepted
        // notification sent and the state set to friends.
        if (mCurrent_state.equals("req_received"))
        {
            decline_request.setVisibility(View.VISIBLE);

            // The friendship value is the accept date in yyyy-MM-dd form, formatted with the
            // device's default time zone.
            final String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            times = String.valueOf(System.currentTimeMillis());

            myRef.child("friends").child(userid).child("myfriends").child(otheruserid).setValue(currentDate)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            myRef.child("friends").child(otheruserid).child("myfriends").child(userid).setValue(currentDate)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {

                                            myRef.child("friend_req").child(userid).child(otheruserid).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {

                                                    myRef.child("friend_req").child(otheruserid).child(userid).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                        @Override
                                                        public void onSuccess(Void aVoid) {

                                                            // The notification is built the same way as for a
                                                            // sent request, but with accepted text and a fresh
                                                            // times value taken at this tap.
                                                            String current_user_ref = "notifications/" + otheruserid;

                                                            DatabaseReference newpush = myRef.child("notifications").child(otheruserid).push();
                                                            String push_id = newpush.getKey();

                                                            Map notifyMap = new HashMap();
                                                            notifyMap.put("from_user", userid);
                                                            notifyMap.put("notification_data","accepted your friend request");
                                                            notifyMap.put("notification_type", "friend_req");
                                                            notifyMap.put("time", times);
                                                            notifyMap.put("username", myusername);

                                                            Map notifyUserMap = new HashMap();
                                                            notifyUserMap.put(current_user_ref +"/" + push_id,notifyMap);

                                                            myRef.updateChildren(notifyUserMap, new DatabaseReference.CompletionListener() {
                                                                @Override
                                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                                    myRef.child("notifications_marker").child(otheruserid).child("marker").setValue("on");


                                                                }
                                                            });


                                                            friend_request.setEnabled(true);
                                                            // The state becomes friends only after all four
                                                            // writes have succeeded. A failure anywhere in the
                                                            // chain leaves the state and the disabled button as
                                                            // they were.
                                                            mCurrent_state = "friends";
                                                            friend_request.setImageResource(R.drawable.unfriend);
                                                            decline_request.setVisibility(View.GONE);


                                                        }
                                                    });
                                                }
                                            });


                                        }
                                    });


                        }
                    });

            // Runs in parallel with the chain above. It reads the owner's username from the whole
            // user node and then writes the feedfriends entries for both users, each keyed by the
            // other's username, with the id and the name lowercased and stripped of spaces. For
            // example, Some Name becomes somename.
            postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot)
                {
                    String otherusername = (String)dataSnapshot.child("username").getValue();
                    String mysmallname = myName.toLowerCase().replace(" ","");
                    String hissmallname = otherName.toLowerCase().replace(" ","");

                    myRef.child("feedfriends").child(userid).child("myfriends").child(otherusername).child("userid")
                            .setValue(otheruserid)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    myRef.child("feedfriends").child(otheruserid).child("myfriends").child(myusername).child("userid")
                                            .setValue(userid)
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {

                                                    myRef.child("feedfriends").child(userid).child("myfriends").child(otherusername).child("Nameofuser").setValue(hissmallname)
                                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                @Override
                                                                public void onSuccess(Void aVoid) {
                                                                    myRef.child("feedfriends").child(otheruserid).child("myfriends").child(myusername).child("Nameofuser").setValue(mysmallname);
                                                                    Toasty.success(Other_User_Profile.this, "Friends now!", Toast.LENGTH_SHORT, true).show();
                                                                    // The listener removes itself after the third write
                                                                    // succeeds. Until then, any change under the owner's
                                                                    // user node runs the whole set of writes again.
                                                                    myRef.child("users").child(otheruserid).removeEventListener(postListener);
                                                                }
                                                            });

                                                }
                                            });
                                }
                            });


                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };

            myRef.child("users").child(otheruserid).addValueEventListener(postListener);

        }

        // Unfriending removes both friends entries, the signed-in user's first, then reverts the
        // state to not_friends. In parallel it also clears the feedfriends entries and both users'
        // feeds.
        if (mCurrent_state.equals("friends"))
        {

            //Change the friends node onward to unfriends

            myRef.child("friends").child(userid).child("myfriends").child(otheruserid).removeValue()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            myRef.child("friends").child(otheruserid).child("myfriends").child(userid).removeValue()
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {

                                            friend_request.setEnabled(true);
                                            mCurrent_state = "not_friends";
                                            friend_request.setImageResource(R.drawable.add);


                                        }
                                    });

                        }
                    });
            postListener2 = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // The owner's username, read fresh from the user node, is the key under which
                    // the owner appears in the signed-in user's feedfriends. That is why the entry
                    // can only be removed after this read.
                    String otherusername = (String)dataSnapshot.child("username").getValue();

                    myRef.child("feedfriends").child(userid).child("myfriends").child(otherusername).removeValue()
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    myRef.child("feedfriends").child(otheruserid).child("myfriends").child(myusername).removeValue()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid)
                                                {

                                                    // The listener removes itself only after both
                                                    // feedfriends removals succeed, so a change to the
                                                    // owner's node before then repeats the removals.
                                                    myRef.child("users").child(otheruserid).removeEventListener(postListener2);
                                                    Toasty.success(Other_User_Profile.this, "Unfriend now!", Toast.LENGTH_SHORT, true).show();

                                                }
                                            });


                                }
                            });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            myRef.child("users").child(otheruserid).addValueEventListener(postListener2);
            //Removing the post of the user from the feed
            postListener3 = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Scans every entry of the signed-in user's feed and deletes each one whose
                    // username equals othername. Entries by other users are left alone.
                    for(DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                        myfriend = postSnapshot.child("username").getValue().toString();
                        if (myfriend.equals(othername)) {
                            String newkey = postSnapshot.getKey();
                            myRef.child("feeds").child(userid).child(newkey).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    myRef.child("feeds").child(userid).removeEventListener(postListener3);

                                }
                            });


                        }

                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            // addListenerForSingleValueEvent delivers the feed snapshot once, so the scan runs a
            // single time per unfriend tap.
            myRef.child("feeds").child(userid).addListenerForSingleValueEvent(postListener3);
            //Removing my posts from the other user's feed

            postListener4 = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The mirror of the scan above: it deletes from the owner's feed every entry
                    // whose username equals myusername.
                    for(DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                        myfriend = postSnapshot.child("username").getValue().toString();
                        if (myfriend.equals(myusername)) {
                            String newkey = postSnapshot.getKey();
                            myRef.child("feeds").child(otheruserid).child(newkey).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    myRef.child("feeds").child(otheruserid).removeEventListener(postListener4);

                                }
                            });


                        }

                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On a cancelled read, only a toast is shown, and the owner's feed is left
                    // unchanged.
                    Toasty.info(Other_User_Profile.this, " oops sorry ", Toast.LENGTH_SHORT, true).show();

                }
            };
            myRef.child("feeds").child(otheruserid).addListenerForSingleValueEvent(postListener4);

        }

    }}


    /**
     * Opens the chat screen only in the friends state, passing the owner's id under the content
     * key. In any other state the tap does nothing.
     */
    public void sendmessage(View s)
    {
        if (s.getId() == R.id.sendmessage)
        {

            if (mCurrent_state.equals("friends"))
            {
                String dum = otheruserid;

                Bundle postInfo = new Bundle();
                postInfo.putString("content", dum);
                Intent intent = new Intent(Other_User_Profile.this, Chat_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(postInfo);
                startActivity(intent);

            }
        }

    }

    /**
     * Binds the grid to the owner's posts node through FirebaseRecyclerAdapter. Each child is
     * mapped into a CellItem2 and shown by populateViewHolder, and the adapter keeps the grid in
     * step as posts are added or removed.
     */
    public void loaduserposts()
    {



        Query feedfirebaseQuery = myRef.child("users").child(otheruserid).child("posts");
        mFirebaseAdapter2 = new FirebaseRecyclerAdapter<CellItem2, ActivityViewHolder>(CellItem2.class,
                R.layout.list_item_cell,
                ActivityViewHolder.class,
                feedfirebaseQuery) {
            @Override
            public void populateViewHolder(final ActivityViewHolder viewHolder, CellItem2 model, final int position)
            {
                // Only the image URL is shown; the timestamp is passed to a holder method whose
                // body is empty.
                viewHolder.postimageurl(model.getPostimageurl());
                viewHolder.timestamp(model.getTimestamp());

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {

                        // Spins the tapped thumbnail once for 800 ms while the post screen starts,
                        // so the animation and the navigation run at the same time.
                        Flubber.with()
                                .animation(Flubber.AnimationPreset.ROTATION) // Rotation animation
                                .repeatCount(0)
                                .duration(800)                               // Last for 800 milliseconds
                                .createFor(viewHolder.postimage)                             // Apply it to the view
                                .start();

                        // The post's timestamp acts as its key, and together with the owner's id
                        // it identifies the post on the next screen.
                        String key = model.getTimestamp();
                        String userkey = otheruserid;

                        Bundle bundle = new Bundle();
                        bundle.putString("keycontent",key);
                        bundle.putString("uid",userkey);

                        Intent intent = new Intent(Other_User_Profile.this, PostViewUser.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    }
                });



            }
        };
        recyclerView2.setAdapter(mFirebaseAdapter2);

    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }




    /**
     * Holds one grid cell. The cell's only view is the post image, looked up once when the holder
     * is created.
     */
    public static class ActivityViewHolder extends RecyclerView.ViewHolder {

        public ImageView postimage;

        public ActivityViewHolder(View itemView) {
            super(itemView);
            postimage = (ImageView) itemView.findViewById(R.id.postimage);

        }

        /**
         * Loads the given URL into the cell's image with a cross-fade, using the cell view's
         * context.
         */
        private void postimageurl(String title) {
            Glide.with(itemView.getContext()).load(title).crossFade().into(postimage);

        }

        private void timestamp(String time) {
        }




    }


}
