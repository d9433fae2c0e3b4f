/*
 * Holds one comment as read back from the database; its fields match the keys comment, userid and
 * time that Comment_screen.sendcomment writes.
 */
package ixlanor.socialpal;

/**
 * One comment on a post (users/<owner>/posts/<timestamp>/comments/<push>).
 */
public class CommentItem {

    private String comment;
    private String userid;
    private String time;

    public CommentItem() {

    }

    public String getComment() {
        return comment;
    }

    public String getUserid() {
        return userid;
    }

    public String getTime() {
        return time;
    }
}
