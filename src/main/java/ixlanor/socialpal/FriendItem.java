/*
 * Plain holder for a user's display name and id, with a getter and setter for each; the empty
 * constructor leaves both null until a setter runs.
 */
package ixlanor.socialpal;

public class FriendItem {
    private String  Nameofuser;
    private String userid;

    public FriendItem(String Nameofuser, String userid) {
        this.Nameofuser = Nameofuser;
        this.userid = userid;
    }

    public FriendItem() {}

    public String getNameofuser() {
        return Nameofuser;
    }

    public void setNameofuser(String nameofuser) {
        this.Nameofuser = nameofuser;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid){ this.userid = userid;}
}
