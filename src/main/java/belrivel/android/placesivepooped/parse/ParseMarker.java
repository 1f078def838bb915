package belrivel.android.placesivepooped.parse;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

/**
 * <p/>
 * ParseMarker represents one place a user has recorded: its name (stored under "text"), date
 * ("yyyy-MM-dd"), rating, the user who added it, its location and an optional photo.
 */
@ParseClassName("ParseMarker")
public class ParseMarker extends ParseObject
{
    // Constructor
    public ParseMarker(){/* No Need */}

    public String getName()
    {
        return(getString("text"));
    }

    public void setName(String name)
    {
        put("text",name);
    }

    public String getDate()
    {
        return(getString("date"));
    }

    public void setDate(String date)
    {
        put("date",date);
    }

    public float getRating()
    {
        return((float) getDouble("rating"));
    }

    public void setRating(float rating)
    {
        put("rating",rating);
    }

    public ParseUser getUser()
    {
        return(getParseUser("user"));
    }

    public void setUser(ParseUser parseUser)
    {
        put("user",parseUser);
    }

    public ParseGeoPoint getLocation()
    {
        return(getParseGeoPoint("location"));
    }

    public void setLocation(ParseGeoPoint location)
    {
        put("location",location);
    }

    public ParseFile getImage()
    {
        return(getParseFile("image"));
    }

    public void setImage(ParseFile image)
    {
        put("image",image);
    }

    public static ParseQuery<ParseMarker> getQuery()
    {
        return(ParseQuery.getQuery(ParseMarker.class));
    }
}
