/*
 * Holds one like's userid; the empty constructor and the getter and setter let Firebase map a like
 * node onto it.
 */
package ixlanor.socialpal;

public class LikesItem {
    private String userid;

    public LikesItem(String userid) {
        this.userid=userid;

    }

    public LikesItem()
    {}

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
