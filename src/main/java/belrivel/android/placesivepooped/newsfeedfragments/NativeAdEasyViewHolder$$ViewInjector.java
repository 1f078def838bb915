/*
 * Binds the three view fields of a NativeAdEasyViewHolder: inject looks up each id in the source
 * view and casts it to the field's type, and reset sets them back to null.
 */
package belrivel.android.placesivepooped.newsfeedfragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import belrivel.android.placesivepooped.R;

public class NativeAdEasyViewHolder$$ViewInjector<T extends NativeAdEasyViewHolder> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails, naming the quoted field, when the id is absent, so all three ids
        // must exist in the row the holder inflates.
        view = finder.findRequiredView(source, R.id.nativeAdCoverImage, "field 'coverImage'");
        target.coverImage = finder.castView(view, R.id.nativeAdCoverImage, "field 'coverImage'");
        view = finder.findRequiredView(source, R.id.nativeAdTitle, "field 'adTitle'");
        target.adTitle = finder.castView(view, R.id.nativeAdTitle, "field 'adTitle'");
        view = finder.findRequiredView(source, R.id.nativeAdButton, "field 'adButton'");
        target.adButton = finder.castView(view, R.id.nativeAdButton, "field 'adButton'");
    }

    @Override
    public void reset(T target) {
        // After reset, bindTo would dereference null fields until inject runs again.
        target.coverImage = null;
        target.adTitle = null;
        target.adButton = null;
    }
}
