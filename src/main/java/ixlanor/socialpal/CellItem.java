/*
 * Holds a single post image URL string, set through the constructor or the setter and read back
 * through the getter; with the no-argument constructor it stays null.
 */
package ixlanor.socialpal;

public class CellItem {

    private String postimageurl;

    public CellItem(String postimageurl) {
        this.postimageurl = postimageurl;
    }

    public CellItem() {

    }

    public String getPostimageurl() {
        return postimageurl;
    }

    public void setPostimageurl(String postimageurl) {
        this.postimageurl = postimageurl;
    }

}
