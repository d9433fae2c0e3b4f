/*
 * Pairs a post image URL string with a user id string, set through the two-argument constructor or
 * the setters; the no-argument constructor leaves both null.
 */
package ixlanor.socialpal;

public class CellItem3 {

    private String postimageurl;
    private String userid;

    /**
     * Arguments go in field order, image URL first, then user id.
     */
    public CellItem3(String postimageurl, String userid) {
        this.postimageurl=postimageurl;
        this.userid=userid;
    }

    public CellItem3() {

    }

    public String getPostimageurl() {
        return postimageurl;
    }

    public void setPostimageurl(String postimageurl) {
        this.postimageurl = postimageurl;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

}
