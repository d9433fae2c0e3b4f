/*
 * Shows a list of ChatItem messages, drawing each row as either the signed-in user's bubble
 * (chat_me) or the other party's bubble (chat_other). onBindViewHolder picks the bubble by
 * comparing the message's sender id with the current Firebase uid and with
 * Chat_Activity.otheruserid. It makes exactly one bubble visible for a match and hides both for
 * any other sender.
 */
package ixlanor.socialpal;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    /**
     * Only the reference is stored, not a copy, so the caller changes this list and must tell the
     * adapter about the change.
     */
    private List<ChatItem> mMessageList;
    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mAuth;
    private static DatabaseReference myRef;
    public static String userid;
    private static String hisuserid;

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView chat_other, chat_me;

        public MessageViewHolder(View view) {
            super(view);
            chat_other = (TextView) view.findViewById(R.id.chat_other);
            chat_me = (TextView) view.findViewById(R.id.chat_me);
        }
    }

    public MessageAdapter(List<ChatItem> mMessageList) {
        this.mMessageList = mMessageList;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_item, parent, false);
        return new MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder viewHolder, int position) {
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser user2 = mAuth.getCurrentUser();
        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();
        userid = user2.getUid();
        // The other party's id is read from Chat_Activity's static field on every bind, so it
        // follows whatever chat last set that field.
        hisuserid= Chat_Activity.otheruserid;

        ChatItem c = mMessageList.get(position);
        String sender=c.getSenderid();
        // Each ChatItem needs a non-null sender id, because equals is called on it and a null
        // sender would throw.
        if(sender.equals(userid)){
            viewHolder.chat_me.setText(c.getCurrentmessage());
            viewHolder.chat_me.setVisibility(View.VISIBLE);
            // recycled holders may still show the other bubble
            viewHolder.chat_other.setVisibility(View.GONE);
        }
        else  if(sender.equals(hisuserid)) {
            viewHolder.chat_other.setText(c.getCurrentmessage());
            viewHolder.chat_other.setVisibility(View.VISIBLE);
            viewHolder.chat_me.setVisibility(View.GONE);
        }
        else {
            // neither party's: no bubble, so a recycled holder shows no earlier row's text
            viewHolder.chat_me.setVisibility(View.GONE);
            viewHolder.chat_other.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The row count tracks the shared list's current size.
        return mMessageList.size();
    }
}
