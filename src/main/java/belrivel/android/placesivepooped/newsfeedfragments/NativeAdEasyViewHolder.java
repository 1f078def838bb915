/*
 * Renders one native advertisement as a feed row: the constructor inflates native_ad_list_item and
 * injects the three views, and bindTo fills them from the ad and hands the row to the ad for click
 * handling.
 */
package belrivel.android.placesivepooped.newsfeedfragments;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.carlosdelachica.easyrecycleradapters.adapter.EasyViewHolder;
import com.facebook.ads.NativeAd;
import com.squareup.picasso.Picasso;

import belrivel.android.placesivepooped.R;

/**
 * An EasyViewHolder for a NativeAd object.
 */
public class NativeAdEasyViewHolder extends EasyViewHolder<NativeAd> {
    /**
     * Image loader; the two-argument constructor uses the instance for the context, while the
     * three-argument one accepts any instance.
     */
    private final Picasso picasso;

    @InjectView(R.id.nativeAdButton)
    Button adButton;

    @InjectView(R.id.nativeAdTitle)
    TextView adTitle;

    @InjectView(R.id.nativeAdCoverImage)
    ImageView coverImage;

    public NativeAdEasyViewHolder(Context context, ViewGroup parent) {
        this(context, parent, Picasso.with(context));
    }

    public NativeAdEasyViewHolder(Context context, ViewGroup parent, Picasso picasso) {
        super(context, parent, R.layout.native_ad_list_item);
        this.picasso = picasso;
        // Injection must come after super, which creates itemView from the layout.
        ButterKnife.inject(this, itemView);
    }

    /**
     * Fills in the cover image, title and button with the contents of the advertisement.
     *
     * @param nativeAd The advertisement that will be displayed on the feed.
     */
    @Override
    public void bindTo(NativeAd nativeAd) {
        // Clearing first stops a reused row from showing the previous ad's cover while the new one
        // loads.
        coverImage.setImageDrawable(null);

        // fit and centerCrop scale the image to the view's bounds and crop what overflows.
        picasso.load(nativeAd.getAdCoverImage().getUrl())
                .fit()
                .centerCrop()
                .into(coverImage);
        adTitle.setText(nativeAd.getAdTitle());
        adButton.setText(nativeAd.getAdCallToAction());


        // Registers the whole row, not just the button, as the ad's interactive area.
        nativeAd.registerViewForInteraction(itemView);
    }
}
