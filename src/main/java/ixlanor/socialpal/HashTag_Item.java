package ixlanor.socialpal;

/**
 * One post under a hashtag (hashtags/<tag>/posts/<timestamp>): the post id and its author.
 */
public class HashTag_Item {

    private String postid;
    private String userid;

    public HashTag_Item() {

    }

    public String getPostid() {
        return postid;
    }

    public String getUserid() {
        return userid;
    }
}
