package ixlanor.socialpal;

/**
 * One user found by the search (users/<uid>). Name and ProfileImageURL keep the capitals of their
 * database keys.
 */
public class SearchItem {

    private String Name;
    private String ProfileImageURL;
    private String username;

    public SearchItem() {

    }

    public String getName() {
        return Name;
    }

    public String getProfileImageURL() {
        return ProfileImageURL;
    }

    public String getUsername() {
        return username;
    }
}
