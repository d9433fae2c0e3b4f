package ixlanor.socialpal;

/**
 * One friend (feedfriends/<uid>/myfriends/<name>): the friend's id and lowercased name.
 */
public class Sendto_Item {

    private String Nameofuser;
    private String userid;

    public Sendto_Item() {

    }

    public String getNameofuser() {
        return Nameofuser;
    }

    public String getUserid() {
        return userid;
    }
}
