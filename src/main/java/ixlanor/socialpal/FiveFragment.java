/*
 * Shows the signed-in user's chat list from the Firebase Realtime Database, drawn from
 * mychats/<uid> and ordered by each chat's timestamp, but only when a user id has been saved in
 * the User preferences. Each row shows the other user's name and profile image through live
 * listeners, the last message (decrypted when its type is text), a relative time and a red unseen
 * highlight. A long press puts a row into delete mode, and confirming removes the chat from both
 * mychats and chats. A tap marks the chat seen and opens Chat_Activity. The list is rebuilt in
 * onCreateView and in every onResume, and the old adapter is cleaned up each time.
 */
package ixlanor.socialpal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appolica.flubber.Flubber;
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

import es.dmoral.toasty.Toasty;

import se.simbio.encryption.Encryption;

public class FiveFragment extends Fragment {

    //firebase instances
    private FirebaseAuth mAuth;
    /**
     * Rebuilt on each loadchatlist call; any earlier instance is cleaned up first, and the current
     * one is cleaned up in onDestroyView.
     */
    private FirebaseRecyclerAdapter<ChatListItem,FavActivityViewHolder> mFirebaseAdapter;
    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference myRef;

    //other instances
    private RecyclerView recyclerView;
    /**
     * Saved user id read from the User preferences; only whether it is empty is checked, and that
     * decides whether the list is built at all.
     */
    private String temporary;
    /**
     * Uid of the signed-in Firebase user, set in onCreateView and used as the branch under
     * mychats, chats and chats_marker.
     */
    public String userid;

    //encryption instances
    private String key = "YOUR_ENCRYPTION_KEY";
    private String salt = "YOUR_ENCRYPTION_SALT";
    private byte[] iv = {(byte) 0xA7, (byte) 0xED, (byte) 0x11, (byte) 0xAD, (byte) 0x56, (byte) 0x6A, (byte) 0xE1, (byte) 0x1E, (byte) 0xFB, (byte) 0x91, (byte) 0x3D, (byte) 0xB5, (byte) 0xAC, (byte) 0x5F, (byte) 0x78, (byte) 0xCB};
    /**
     * Built once per fragment from the key, salt and iv above, and used only to decrypt the last
     * message of text chats.
     */
    Encryption encryption = Encryption.getDefault(key, salt, iv);

    ConnectionDetector connectionDetector;
    /**
     * Row background while a row is in delete mode; white restores the normal look.
     */
    int back=Color.parseColor("#40ff5252");
    int white=Color.parseColor("#ffffff");
    /**
     * Measured once in onCreateView, so a later tap writes the seen status only if a connection
     * existed at that moment.
     */
    Boolean isInternetPresent = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_five, container, false);
        // The default is empty, so a missing saved id skips all setup and returns the bare layout,
        // with myRef and recyclerView left null.
        temporary = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE).getString("saveuserid", "");
        if(temporary==null||temporary.isEmpty()){

        }else{
        mAuth = FirebaseAuth.getInstance();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();
        FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Requires a signed-in Firebase user whenever a saved id exists, since getUid is called
        // without a check.
        userid = currentFirebaseUser.getUid();

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        connectionDetector=new ConnectionDetector(getActivity());
        isInternetPresent=connectionDetector.isConnectingToInternet();
        loadchatlist();
        }
        return view;
    }
    /**
     * Attaches a live adapter over mychats/<userid> ordered by each child's timestamp; every
     * matching child becomes one row bound through populateViewHolder. Must run after onCreateView
     * has set myRef, userid and recyclerView.
     */
    public void loadchatlist(){
        // Each load writes off to this user's chats_marker/marker node.
        myRef.child("chats_marker").child(userid).child("marker").setValue("off");
        final Class itemClass = ChatListItem.class;
        final Class viewHolderClass = FavActivityViewHolder.class;
        Query query = myRef.child("mychats").child(userid).orderByChild("timestamp");
        // Stops the previous adapter's database listener, so repeated calls such as those from
        // onResume do not leave stale listeners feeding rows.
        if (mFirebaseAdapter != null) mFirebaseAdapter.cleanup();
        // FirebaseUI creates the view holder class reflectively, so FavActivityViewHolder must
        // stay a public static class with a single View constructor.
        mFirebaseAdapter = new FirebaseRecyclerAdapter<ChatListItem, FavActivityViewHolder>(itemClass, R.layout.chats_listitem, viewHolderClass, query) {
        @Override
        public void populateViewHolder(final FavActivityViewHolder viewHolder, ChatListItem model, final int position) {
            // Order matters: chat_with sets myRef, userid and otherid on the holder, and type,
            // called last, needs all three to build its status path.
            viewHolder.chat_with(model.getChat_with());
            viewHolder.lastmessage(model.getLastmessage());
            viewHolder.msgtype(model.getMsgtype());
            viewHolder.time(model.getTime());
            viewHolder.type(model.getType());
            String lstmsg=model.getLastmessage();
            String textorimg=model.getMsgtype();
            // decryptOrNull returns null when the text cannot be decrypted; showlastmsg ignores
            // null, so the row then keeps whatever text it had.
            final  String decrypttxt = encryption.decryptOrNull(lstmsg);
            // A null msgtype throws here and is swallowed, leaving the message line untouched;
            // messages that are not text show the stored value as it is.
            try{
                if(textorimg.equals("text")){
                    viewHolder.showlastmsg(decrypttxt);
                }else{
                    viewHolder.showlastmsg(lstmsg);
                }}catch (NullPointerException ignored){

            }
            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than taken from the bind, because
                    // rows can shift after binding as the query updates.
                    int selectedItems = viewHolder.getAdapterPosition();
                    final DatabaseReference mref = mFirebaseAdapter.getRef(selectedItems);
                    // This row's child key under mychats/<userid>; the same key is removed under
                    // chats/<userid>.
                    final String key = mref.getKey();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Do you really want to Delete Chat ?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The fall animation plays while the removals run; once
                                    // mychats loses the child, the adapter drops the row on its
                                    // own.
                                    Flubber.with()
                                            .animation(Flubber.AnimationPreset.FALL)
                                            .repeatCount(0)
                                            .duration(600)
                                            .createFor(viewHolder.itemView)
                                            .start();
                                    // Neither removal waits for the other, and the toast depends
                                    // only on the chats removal succeeding.
                                    myRef.child("mychats").child(userid).child(key).removeValue();
                                    myRef.child("chats").child(userid).child(key).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    // the user may have left the screen meanwhile
                                                    if (getActivity() != null) {
                                                        Toasty.success(getActivity(), "Chat Deleted!", Toast.LENGTH_SHORT, true).show();
                                                    }
                                                }
                                            });;

                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Undoes the delete-mode look that the long press set.
                                    viewHolder.linearLayout.setBackgroundColor(white);
                                    viewHolder.time.setVisibility(View.VISIBLE);
                                    viewHolder.delete.setVisibility(View.INVISIBLE);
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle("Confirm");
                    alert.show();
                }
            });
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press puts the row into delete mode, hiding the time and showing the
                    // delete icon; returning true consumes the event so the click listener does
                    // not also fire.
                    viewHolder.linearLayout.setBackgroundColor(back);
                    viewHolder.time.setVisibility(View.INVISIBLE);
                    viewHolder.delete.setVisibility(View.VISIBLE);
                    return true;
                }
            });
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedItems = viewHolder.getAdapterPosition();
                    Flubber.with()
                            .animation(Flubber.AnimationPreset.SQUEEZE)
                            .repeatCount(0)
                            .duration(400)
                            .createFor(viewHolder.imageView)
                            .start();
                    // Marks this chat seen on its mychats node. The write is skipped when
                    // isInternetPresent was false at creation, but the chat still opens.
                    if(isInternetPresent){
                    mFirebaseAdapter.getRef(selectedItems).child("status").setValue("seen").addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                        }
                    });;}
                    // userref holds the other user's id, which chat_with set, and it is passed on
                    // as content.
                    String mkey = viewHolder.userref.getText().toString();
                    Bundle postInfo = new Bundle();
                    postInfo.putString("content", mkey);
                    Intent intent = new Intent(getActivity(), Chat_Activity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtras(postInfo);
                    startActivity(intent);
                }
            });
        }
    };
        recyclerView.setAdapter(mFirebaseAdapter);

    }
    /**
     * Holds one chat row's views and the database listeners that fill it; because holders are
     * recycled, chat_with and type first detach what the previous chat attached.
     */
    public static class FavActivityViewHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public TextView userref;
        public TextView chat_message;
        public TextView time;
        /**
         * The other user's id for the bound row, also used by type as the child key in the status
         * path.
         */
        public String otherid;

        private FirebaseAuth mAuth;
        private FirebaseDatabase mFirebaseDatabase;
        private DatabaseReference myRef;
        public String userid;
        public String prourl;
        ImageView delete;
        LinearLayout linearLayout;
        public ImageView imageView;
        // this row's listeners, removed when the row is bound to another chat
        DatabaseReference userRef, statusRef;
        ValueEventListener imageListener, nameListener, statusListener;
        public FavActivityViewHolder(View itemView) {
            super(itemView);
            username=(TextView)itemView.findViewById(R.id.username);
            userref=(TextView)itemView.findViewById(R.id.userref);
            chat_message=(TextView)itemView.findViewById(R.id.chat_message);
            delete=(ImageView)itemView.findViewById(R.id.delete);
            linearLayout=(LinearLayout) itemView.findViewById(R.id.linearLayout);
            time=(TextView)itemView.findViewById(R.id.time);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);

        }
        /**
         * Binds the other user's id: shows it in userref, then attaches two live listeners on
         * users/<title>, one loading ProfileImageURL into imageView and one writing Name into
         * username. Also fills myRef and userid, which type needs.
         */
        private void chat_with(String title) {
            otherid=title;
            mAuth = FirebaseAuth.getInstance();
            mFirebaseDatabase = FirebaseDatabase.getInstance();
            myRef = mFirebaseDatabase.getReference();
            FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            userid = currentFirebaseUser.getUid();
            userref.setText(otherid);
            // Detaches from the old users node before reattaching; clearing userRef means that if
            // the lookup below fails, nothing is left to detach on the next bind.
            if (userRef != null) {
                userRef.removeEventListener(imageListener);
                userRef.removeEventListener(nameListener);
                userRef = null;
            }
                // A NullPointerException while creating the reference or the listener is
                // swallowed, and the row then gets no image updates.
                try{userRef = myRef.child("users").child(title);
                imageListener = userRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        prourl=(String)dataSnapshot.child("ProfileImageURL").getValue();
                        try {
                            // Glide throws IllegalArgumentException when the view's context is a
                            // destroyed activity, and that update is then dropped. Both callbacks
                            // return false, so Glide handles errors and display as usual.
                            Glide.with(itemView.getContext()).load(prourl).crossFade().listener(new RequestListener< String, GlideDrawable >() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean b) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b1) {


                                    return false;
                                }
                            }).into(imageView);
                        }catch(java.lang.IllegalArgumentException ignored){

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });}catch (NullPointerException ignored){

            }
            // If the lookup above failed and userRef is null, this call throws and is swallowed,
            // so no name listener is attached.
            try{nameListener = userRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String name=(String)dataSnapshot.child("Name").getValue();
                    username.setText(name);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });}catch (NullPointerException ignored){

            }
        }
        private void lastmessage(String text) {
        }
        /**
         * A null argument leaves the previous text, which on a recycled row is the prior chat's
         * message.
         */
        private void showlastmsg(String text) {
            if (text!=null) {
                chat_message.setText(text);
            }

        }
        private void msgtype(String text) {
        }
        /**
         * Turns a timestamp in epoch milliseconds, given as a decimal string, into a short
         * relative label. Each unit is the elapsed seconds divided and truncated, and the first
         * unit whose count fits its limit wins. Example: 5400 s ago gives minutes 90, which is
         * over 60, then hours 1, so the label is an hr; 864000 s ago gives days 10, which is over
         * 7, then weeks 1, so a wk.
         */
        private void time(String text) {
            if (text!=null){
            // Both sides are cut to whole seconds; a string that is not numeric makes parseLong
            // throw.
            long time_ago = Long.parseLong(text) / 1000;
            long cur_time = (System.currentTimeMillis()) / 1000;
            long time_elapsed = cur_time - time_ago;
            long seconds = time_elapsed;
            int minutes = Math.round(time_elapsed / (60));
            int hours = Math.round(time_elapsed / (60 * 60));
            int days = Math.round(time_elapsed / (60 * 60 * 24));
            int weeks = Math.round(time_elapsed / (60 * 60 * 24 * 7));
            int months = Math.round(time_elapsed / 2600640L); //seconds in 30.1 days
            int years = Math.round(time_elapsed / 31207680L); //seconds in 361.2 days
            // This branch also covers timestamps in the future, where the elapsed time is
            // negative.
            if (seconds <= 60) {
                time.setText("now");
            } else if (minutes <= 60) {
                if (minutes == 1) {
                    time.setText("a min");
                } else {
                    time.setText(minutes + " min");
                }
            } else if (hours <= 24) {
                if (hours == 1) {
                    time.setText("an hr");
                } else {
                    time.setText(hours + " hrs");
                }
            } else if (days <= 7) {
                if (days == 1) {
                    time.setText("yest..");
                } else {
                    time.setText(days + " days");
                }
            } else if (weeks <= 4.3) //4.3==52/12
            {
                if (weeks == 1) {
                    time.setText("a wk");
                } else {
                    time.setText(weeks + " wks");
                }
            } else if (months <= 12) {
                if (months == 1) {
                    time.setText("a mon");
                } else {
                    time.setText(months + " mon");
                }
            } else {
                if (years == 1) {
                    time.setText("one yr");
                } else {
                    time.setText(years + " yrs");
                }
            }
            }
        }
        /**
         * When the last message was received, listens to this chat's status and paints the message
         * and time red while it is unseen. Relies on chat_with having already set myRef, userid
         * and otherid for this row.
         */
        private void type(String text){
            // Drops the previous bind's status listener, so a recycled row stops following another
            // chat.
            if (statusListener != null) statusRef.removeEventListener(statusListener);
            if(text!=null){
            if(text.equals("received")){
                statusRef = myRef.child("mychats").child(userid).child(otherid);
                statusListener = statusRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String value=(String) dataSnapshot.child("status").getValue();
                        try{
                            // A missing status makes value null, and the exception is swallowed
                            // with the colours left as they are; only unseen changes the colours
                            // here.
                            if(value.equals("unseen")){
                                chat_message.setTextColor(Color.parseColor("#ff5252"));
                                time.setTextColor(Color.parseColor("#ff5252"));
                            }
                        }catch (NullPointerException ignored){

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        }}
    }
    /**
     * Rebuilds the list each time the fragment resumes. On first show, onCreateView has already
     * built it, and loadchatlist cleans up that adapter first.
     */
    @Override
    public void onResume() {
        super.onResume();
        temporary = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE).getString("saveuserid", "");
        // The same saved-id check as in onCreateView, which keeps loadchatlist from running while
        // myRef is still null.
        if(temporary==null||temporary.isEmpty()){

        }else{
        loadchatlist();}
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the adapter's listening when the view is destroyed; the adapter is null if setup
        // was skipped.
        if (mFirebaseAdapter != null) mFirebaseAdapter.cleanup();
    }

}
