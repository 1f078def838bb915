/*
 * Value holder for one friend's name and id, with a flag that starts false and that callers set
 * once they know the two users are already linked.
 */
package belrivel.android.placesivepooped;

/**
 * A Facebook friend of the current user, as listed by the Graph friends request.
 */
public class FacebookFriend {
    private String name;
    private String id;
    private boolean alreadyFriends = false;

    public FacebookFriend(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     * Built from the id on every call, so it needs no request; the size is always the square
     * variant.
     */
    public String getProfilePicture() {
        return "https://graph.facebook.com/" + id + "/picture?type=square";
    }

    public boolean isAlreadyFriends() {
        return alreadyFriends;
    }

    public void setAlreadyFriends(boolean alreadyFriends) {
        this.alreadyFriends = alreadyFriends;
    }
}
