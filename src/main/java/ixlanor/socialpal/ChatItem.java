/*
 * Holds one chat message as five strings: the message text, a type label, a seen flag, a sender id
 * and a time. Nothing here checks, parses or converts them, so seen and time keep whatever text
 * the caller supplies, and the no-argument constructor leaves all five null.
 */
package ixlanor.socialpal;

public class ChatItem {

    private String currentmessage;
    private String messagetype;
    private String seen;
    private String senderid;
    private String time;

    /**
     * All five parameters are strings in field order, so swapping two arguments still compiles and
     * silently stores values in the wrong fields.
     */
    public ChatItem(String currentmessage, String messagetype, String seen, String senderid, String time) {
        this.currentmessage=currentmessage;
        this.messagetype=messagetype;
        this.seen=seen;
        this.senderid=senderid;
        this.time=time;
    }

    public ChatItem() {

    }

    public String getCurrentmessage() {
        return currentmessage;
    }

    public void setCurrentmessage(String currentmessage) {
        this.currentmessage = currentmessage;
    }

    public String getMessagetype() {
        return messagetype;
    }

    public void setMessagetype(String messagetype) {
        this.messagetype = messagetype;
    }

    public String getSeen() {
        return seen;
    }

    public void setSeen(String seen) {
        this.seen = seen;
    }

    public String getSenderid() {
        return senderid;
    }

    public void setSenderid(String senderid) {
        this.senderid = senderid;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }


}
