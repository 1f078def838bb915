package belrivel.android.placesivepooped.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.Serializable;

/**
 * <p/>
 * ParseComments class will represent a tuple within our Parse server's database. Each comment will have a String (comment),
 * ParseUser (fromUser) and ParseMarker (toMarker) attributes.
 * <p/>
 * It extends the ParseObject class so that these comments are stored in the database.
 * <p/>
 *
 * @see com.parse.ParseObject
 */
@ParseClassName("Comments")
public class ParseComments extends ParseObject implements Serializable
{
    // Constructor
    public ParseComments(){/* No Need */}

    // Methods

    /**
     * Gets the value of our comment attribute in the Parse server.
     *
     * @return A String of our comment.
     */
    public String getComment()
    {
        return(getString("comment"));
    }

    /**
     * Sets the value of our comment attribute.
     *
     * @param comment- the String that our comment will be set to
     */
    public void setComment(String comment)
    {
        put("comment",comment);
    }

    /**
     * Gets the value of our fromUser attribute in the database
     *
     * @return A ParseUser that represents the user that wrote this comment.
     */
    public ParseUser getFromUser()
    {
        return(getParseUser("fromUser"));
    }

    /**
     * Sets the value of the fromUser attribute.
     *
     * @param parseUser - the ParseUser (user) that wrote this comment.
     */
    public void setFromUser(ParseUser parseUser)
    {
        put("fromUser",parseUser);
    }

    /**
     * Gets the value of our toMarker attribute in the database.
     *
     * @return - A ParseMarker (marker) that this comment is associated with.
     */
    public ParseMarker getToMarker()
    {
        return((ParseMarker) get("toMarker"));
    }

    /**
     * Sets the value to our toMarker attribute in the database
     *
     * @param parseMarker - the ParseMarker (marker) that this comment is associated with.
     */
    public void setToMarker(ParseMarker parseMarker)
    {
        put("toMarker",parseMarker);
    }

    /**
     * Gets the Query used to access this class, ParseComments, through the parse server.
     *
     * @return A ParseQuery that is parameterized as the ParseComments class.
     * @see com.parse.ParseQuery
     */
    public static ParseQuery<ParseComments> getQuery()
    {
        return(ParseQuery.getQuery(ParseComments.class));
    }
}
