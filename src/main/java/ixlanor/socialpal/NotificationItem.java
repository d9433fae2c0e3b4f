/*
 * Holds one notification as the database mapper reads it back; its eight fields are the keys
 * Comment_screen.sendcomment writes in its notify map.
 */
package ixlanor.socialpal;

/**
 * One notification (notifications/<uid>/<push>). Field names are the database keys.
 */
public class NotificationItem {

    private String from_user;
    private String notification_data;
    private String notification_type;
    private String postid;
    /**
     * The mixed-case name matches the "postImageURL" key that sendcomment writes.
     */
    private String postImageURL;
    private String time;
    private String to_user;
    private String username;

    /**
     * Needed by the mapper to create the object before filling it.
     */
    public NotificationItem() {

    }

    public String getFrom_user() {
        return from_user;
    }

    public String getNotification_data() {
        return notification_data;
    }

    public String getNotification_type() {
        return notification_type;
    }

    public String getPostid() {
        return postid;
    }

    public String getPostImageURL() {
        return postImageURL;
    }

    public String getTime() {
        return time;
    }

    public String getTo_user() {
        return to_user;
    }

    public String getUsername() {
        return username;
    }
}
