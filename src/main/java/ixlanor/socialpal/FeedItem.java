/*
 * Holds one feed post exactly as the database mapper fills it: plain strings read through getters,
 * with no setters, so code reads a post and never changes it.
 */
package ixlanor.socialpal;

/**
 * One post in a user's feed (feeds/<uid>/<timestamp>). Field names are the database keys.
 */
public class FeedItem {

    private String username;
    private String caption;
    private String profileimageurl;
    private String postimageurl;
    private String posttime;
    private String feedtimestamp;
    private String userid;

    /**
     * The public no-argument constructor lets the Firebase mapper create the object before filling
     * it from a snapshot.
     */
    public FeedItem() {

    }

    public String getUsername() {
        return username;
    }

    public String getCaption() {
        return caption;
    }

    public String getProfileimageurl() {
        return profileimageurl;
    }

    public String getPostimageurl() {
        return postimageurl;
    }

    public String getPosttime() {
        return posttime;
    }

    public String getFeedtimestamp() {
        return feedtimestamp;
    }

    public String getUserid() {
        return userid;
    }
}
