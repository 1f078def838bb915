package belrivel.android.placesivepooped.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

/**
 * <p/>
 * UserActivity records that fromUser follows toUser. The users' names are kept beside them in
 * fromUserName and toUserName, which the follower and following lists sort by.
 */
@ParseClassName("UserActivity")
public class UserActivity extends ParseObject
{
    // Constructor
    public UserActivity(){/* No Need */}

    public ParseUser getFromUser()
    {
        return(getParseUser("fromUser"));
    }

    public void setFromUser(ParseUser parseUser)
    {
        put("fromUser",parseUser);
        put("fromUserName",parseUser.getString("name"));
    }

    public ParseUser getToUser()
    {
        return(getParseUser("toUser"));
    }

    public void setToUser(ParseUser parseUser)
    {
        put("toUser",parseUser);
        put("toUserName",parseUser.getString("name"));
    }

    public static ParseQuery<UserActivity> getQuery()
    {
        return(ParseQuery.getQuery(UserActivity.class));
    }
}
