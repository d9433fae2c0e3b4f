/*
 * Plain holder for one tag name, with a no-argument constructor and a getter and setter.
 */
package ixlanor.socialpal;

public class TagItem {

    public TagItem(String tagname) {

        this.tagname=tagname;
    }

    public TagItem() {

    }
    private String tagname;
    public String getTagname() {
        return tagname;
    }

    public void setTagname(String tagname) {
        this.tagname = tagname;
    }
}
