/*
 * Builds the matching view holder for each feed item class, ParseMarker or NativeAd.
 */
package belrivel.android.placesivepooped.newsfeedfragments;

import android.content.Context;
import android.view.ViewGroup;

import com.carlosdelachica.easyrecycleradapters.adapter.BaseEasyViewHolderFactory;
import com.carlosdelachica.easyrecycleradapters.adapter.EasyViewHolder;
import com.facebook.ads.NativeAd;

import belrivel.android.placesivepooped.parse.ParseMarker;

public class PoopFeedViewHolderFactory extends BaseEasyViewHolderFactory
{

    public PoopFeedViewHolderFactory(Context context)
    {
        super(context);
    }

    @Override
    public EasyViewHolder create(Class valueClass, ViewGroup parent)
    {
        if(valueClass == ParseMarker.class)
        {
            return new ParseMarkerEasyViewHolder(context, parent);
        }
        if(valueClass == NativeAd.class)
        {
            return new NativeAdEasyViewHolder(context, parent);
        }
        return(null);
    }
}
