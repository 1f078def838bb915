/*
 * Binds the four view fields of a ParseMarkerEasyViewHolder from its row: inject finds each id in
 * the source view and casts it to the field's type, so the profile picture view must be a
 * CircleImageView, and reset sets all four fields back to null.
 */
package belrivel.android.placesivepooped.newsfeedfragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import de.hdodenhof.circleimageview.CircleImageView;

import belrivel.android.placesivepooped.R;

public class ParseMarkerEasyViewHolder$$ViewInjector<T extends ParseMarkerEasyViewHolder> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Every lookup is required: an absent id fails with the quoted field name instead of
        // leaving the field null.
        view = finder.findRequiredView(source, R.id.newsFeedProfilePicture, "field 'profilePicture'");
        target.profilePicture = finder.castView(view, R.id.newsFeedProfilePicture, "field 'profilePicture'");
        view = finder.findRequiredView(source, R.id.newsFeedContent, "field 'newsFeedContent'");
        target.newsFeedContent = finder.castView(view, R.id.newsFeedContent, "field 'newsFeedContent'");
        view = finder.findRequiredView(source, R.id.newsFeedTime, "field 'newsFeedTime'");
        target.newsFeedTime = finder.castView(view, R.id.newsFeedTime, "field 'newsFeedTime'");
        view = finder.findRequiredView(source, R.id.newsFeedMarkerPicture, "field 'newsFeedMarkerPicture'");
        target.newsFeedMarkerPicture = finder.castView(view, R.id.newsFeedMarkerPicture, "field 'newsFeedMarkerPicture'");
    }

    @Override
    public void reset(T target) {
        // After reset, bindTo would dereference null fields until inject runs again.
        target.profilePicture = null;
        target.newsFeedContent = null;
        target.newsFeedTime = null;
        target.newsFeedMarkerPicture = null;
    }
}
