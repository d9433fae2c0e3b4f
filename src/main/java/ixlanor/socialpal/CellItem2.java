/*
 * Pairs a post image URL with a timestamp, both plain strings that nothing here checks or
 * converts; the no-argument constructor leaves both null until the setters run.
 */
package ixlanor.socialpal;

public class CellItem2 {

    private String postimageurl;

    /**
     * Kept as text, so any ordering or parsing is left to whoever reads it.
     */
    private String timestamp;

    public CellItem2(String postimageurl,String timestamp) {
        this.postimageurl=postimageurl;
        this.timestamp=timestamp;
    }

    public CellItem2() {

    }

    public String getPostimageurl() {
        return postimageurl;
    }

    public void setPostimageurl(String postimageurl) {
        this.postimageurl = postimageurl;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

}
