/*
 * Holds one chat summary exactly as the database mapper fills it: plain strings read through
 * getters, with no setters, so code reads a chat row and never changes it.
 */
package ixlanor.socialpal;

/**
 * One entry of the chats list (mychats/<uid>/<other uid>). Field names are the database keys.
 */
public class ChatListItem {

    private String chat_with;
    private String lastmessage;
    private String timestamp;
    private String type;
    private String msgtype;
    private String status;
    private String time;

    /**
     * The public no-argument constructor lets the Firebase mapper create the object before filling
     * it from a snapshot.
     */
    public ChatListItem() {

    }

    public String getChat_with() {
        return chat_with;
    }

    public String getLastmessage() {
        return lastmessage;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getMsgtype() {
        return msgtype;
    }

    public String getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }
}
