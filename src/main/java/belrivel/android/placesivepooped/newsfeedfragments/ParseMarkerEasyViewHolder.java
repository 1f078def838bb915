/*
 * Renders one posted place as a news-feed row: the poster's profile picture, the place's photo, a
 * sentence naming poster and place, and a relative age such as "3 hours ago". The constructor
 * inflates newsfeed_list_item and injects the four views. bindTo resets and refills them for each
 * marker, and calculateTime turns the marker's creation time into the age text.
 */
package belrivel.android.placesivepooped.newsfeedfragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.carlosdelachica.easyrecycleradapters.adapter.EasyViewHolder;
import com.parse.ParseFile;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Years;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.parse.ParseMarker;

/**
 * An EasyViewHolder for a ParseMarker object.
 */
public class ParseMarkerEasyViewHolder extends EasyViewHolder<ParseMarker> {
    /**
     * Image loader; the two-argument constructor uses the instance for the context, the
     * three-argument one accepts any instance.
     */
    private final Picasso picasso;

    @InjectView(R.id.newsFeedProfilePicture)
    CircleImageView profilePicture;

    @InjectView(R.id.newsFeedContent)
    TextView newsFeedContent;

    @InjectView(R.id.newsFeedTime)
    TextView newsFeedTime;

    @InjectView(R.id.newsFeedMarkerPicture)
    ImageView newsFeedMarkerPicture;


    public ParseMarkerEasyViewHolder(Context context, ViewGroup parent) {
        this(context, parent, Picasso.with(context));
    }

    public ParseMarkerEasyViewHolder(Context context, ViewGroup parent, Picasso picasso) {
        super(context, parent, R.layout.newsfeed_list_item);
        this.picasso = picasso;
        // Injection must come after super, which creates itemView from the layout.
        ButterKnife.inject(this, itemView);
    }

    /**
     * Fills in the ImageViews and TextView with the contents of the marker that has been posted by
     * the user.
     * @param parseMarker The ParseMarker object that is currently being displayed on the newsfeed.
     */
    @Override
    public void bindTo(ParseMarker parseMarker) {
        // Both images are cleared and the photo made visible again because rows are reused; a
        // previous marker without a photo would otherwise leave the view GONE.
        profilePicture.setImageDrawable(null);
        newsFeedMarkerPicture.setImageDrawable(null);
        newsFeedMarkerPicture.setVisibility(View.VISIBLE);

        // Falls back to the bundled default picture when the user has no profilePicture file.
        if (parseMarker.getUser().getParseFile("profilePicture") != null) {     //If user has a profile picture
            ParseFile parseFile = parseMarker.getUser().getParseFile("profilePicture");
            picasso.load(parseFile.getUrl()).into(profilePicture);  //uses Picasso to load picture
        } else {
            picasso.load(R.drawable.default_profile_picture).into(profilePicture);
        }

        if (parseMarker.getImage() != null) {                       //If image for the current object isn't null
            ParseFile parseFile = parseMarker.getImage();
            picasso.load(parseFile.getUrl())
                    .fit()
                    .centerCrop()
                    .into(newsFeedMarkerPicture);
        } else {
            // Without a photo the view is removed from the layout rather than left as an empty
            // box.
            newsFeedMarkerPicture.setVisibility(View.GONE);
        }
        // For a user whose name field is N and a place named Park, the text reads "N added a new
        // location: Park".
        newsFeedContent.setText(parseMarker.getUser().get("name") + " added a new location: " + parseMarker.getName());
        newsFeedTime.setText(calculateTime(parseMarker));
    }

    /**
     * Calculates how long ago the marker was posted using JodaTime and returns a String that is
     * used to display on the newsfeed.
     * @param parseMarker The ParseMarker object to calculate.
     */
    private String calculateTime(ParseMarker parseMarker) {
        String timeToReturn;
        // A marker with no creation time shows a single space instead of an age.
        if (parseMarker.getCreatedAt() != null) {
            DateTime markerTime = new DateTime(parseMarker.getCreatedAt());
            DateTime timeNow = new DateTime();

            // All five spans are measured between the same two instants, and each counts only
            // whole units, so 90 minutes is 1 hour.
            Minutes minutes = Minutes.minutesBetween(markerTime, timeNow);
            Hours hours = Hours.hoursBetween(markerTime, timeNow);
            Days days = Days.daysBetween(markerTime, timeNow);
            Months months = Months.monthsBetween(markerTime, timeNow);
            Years years = Years.yearsBetween(markerTime, timeNow);

            // The first unit whose count is under its limit is used: 90 minutes fails this check
            // and gives "1 hour ago", and 45 days fails the day check and gives "1 month ago".
            if (minutes.getMinutes() < 60) {
                // The singular word is used only for exactly 1, so 0 reads "0 minutes ago".
                if (minutes.getMinutes() == 1) {
                    timeToReturn = minutes.getMinutes() + " minute ago";
                } else {
                    timeToReturn = minutes.getMinutes() + " minutes ago";
                }

            } else if (hours.getHours() < 24) {
                if (hours.getHours() == 1) {
                    timeToReturn = hours.getHours() + " hour ago";
                } else {
                    timeToReturn = hours.getHours() + " hours ago";
                }

            } else if (days.getDays() < 30 || months.getMonths() == 0) {
                if (days.getDays() == 1) {
                    timeToReturn = days.getDays() + " day ago";
                } else {
                    timeToReturn = days.getDays() + " days ago";
                }

            } else if (months.getMonths() < 12) {
                if (months.getMonths() == 1) {
                    timeToReturn = months.getMonths() + " month ago";
                } else {
                    timeToReturn = months.getMonths() + " months ago";
                }

            } else {
                // Anything of 12 months or more falls through to years, e.g. 14 months gives "1
                // year ago".
                if (years.getYears() == 1) {
                    timeToReturn = years.getYears() + " year ago";
                } else {
                    timeToReturn = years.getYears() + " years ago";
                }
            }
        } else {
            timeToReturn = " ";
        }
        return timeToReturn;
    }

}
