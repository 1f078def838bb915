/*
 * Shows a feed of map markers created by the users the current user follows, newest first, with
 * native ads mixed in. onCreateView sets up the list and shows a blocking progress dialog. It then
 * calls getFollowing, whose callback fills followingList and calls fetchList. fetchList loads the
 * markers, dismisses the dialog and starts one ad load per three markers. As each ad arrives, its
 * NativeAdListener slots it into the shared adapter a few rows after the last ad already placed.
 * Tapping a marker opens its map view.
 */
package belrivel.android.placesivepooped.newsfeedfragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.carlosdelachica.easyrecycleradapters.adapter.EasyRecyclerAdapter;
import com.carlosdelachica.easyrecycleradapters.adapter.EasyViewHolder;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import belrivel.android.placesivepooped.R;
import belrivel.android.placesivepooped.activities.MainActivity;
import belrivel.android.placesivepooped.activities.PlaceholderFragmentActivity;
import belrivel.android.placesivepooped.parse.ParseMarker;
import belrivel.android.placesivepooped.parse.UserActivity;

public class PoopFeedFragment extends Fragment implements EasyViewHolder.OnItemClickListener
{

    private List<Object> newsFeedList = new ArrayList<Object>();
    private EasyRecyclerAdapter adapter;
    /**
     * Holds the toUser of every follow row found by getFollowing; fetchList uses it as the set of
     * authors whose markers are fetched, so it must be filled before fetchList runs.
     */
    private List<ParseUser> followingList = new ArrayList<ParseUser>();
    /**
     * Shown in onCreateView and dismissed by whichever query callback ends the load chain, either
     * a failed follow query or any marker query result.
     */
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private ParseUser currentUser;
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * The section number is stored in the arguments so onAttach can report it to the host
     * activity; creating the fragment any other way leaves getArguments without it.
     */
    public static PoopFeedFragment newInstance(int sectionNumber)
    {
        PoopFeedFragment fragment = new PoopFeedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER,sectionNumber);
        fragment.setArguments(args);
        return (fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_news_feed,container,false);
        recyclerView = (RecyclerView) view.findViewById(R.id.newsFeedList);
        currentUser = ParseUser.getCurrentUser();

        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user waits until a query callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading");
        progressDialog.show();

        // The adapter list mixes ParseMarker and NativeAd objects; each bind pairs an item class
        // with the holder the factory builds for it.
        adapter = new EasyRecyclerAdapter(new PoopFeedViewHolderFactory(getActivity()));
        adapter.bind(ParseMarker.class, ParseMarkerEasyViewHolder.class);
        adapter.bind(NativeAd.class,NativeAdEasyViewHolder.class);
        adapter.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // grab the list of people you follow
        getFollowing();

        return (view);
    }

    /**
     * Finds the UserActivity rows whose fromUser is the current user, with toUser included so the
     * followed users come back in the same response.
     */
    private void getFollowing()
    {
        ParseQuery<UserActivity> followingQuery = ParseQuery.getQuery("UserActivity");
        followingQuery.whereEqualTo("fromUser", currentUser);
        followingQuery.include("toUser");

        followingQuery.findInBackground(new FindCallback<UserActivity>()
        {
            @Override
            public void done(List<UserActivity> userActivities, ParseException e)
            {
                if (e == null)
                {
                    for (int i = 0; i < userActivities.size(); i++)
                    {
                        followingList.add(userActivities.get(i).getToUser());
                    }
                    // Runs only after followingList is complete, because fetchList filters markers
                    // by it.
                    fetchList();
                }
                else
                {
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                    // The callback can fire after the fragment has left its activity, so the toast
                    // is skipped when there is no activity.
                    if (getActivity() != null)
                    {
                        Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }// done
        });// followingQuery
    }

    /**
     * Loads markers whose user is in followingList, including each marker's user, ordered by
     * createdAt descending.
     */
    private void fetchList()
    {
        ParseQuery<ParseMarker> markerQuery = ParseMarker.getQuery();
        markerQuery.whereContainedIn("user", followingList);
        markerQuery.include("user");
        markerQuery.orderByDescending("createdAt");

        markerQuery.findInBackground(new FindCallback<ParseMarker>()
        {
            @Override
            public void done(List<ParseMarker> parseObjects, ParseException e)
            {
                // Dismissed before any branch so that an error, an empty result or a full result
                // all release the blocking dialog.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

                if (e != null)
                {
                    if (getActivity() != null)
                    {
                        Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                else if (parseObjects.size() == 0)
                {
                    if (getActivity() != null)
                    {
                        Toast.makeText(getActivity(), "You haven't followed anyone!", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // One ad per three markers, rounded down: 10 markers give 3 ads, 2 markers
                    // give none.
                    int numOfAds = parseObjects.size()/3;
                    for(int i = 1; i <= numOfAds; i++)
                    {
                        NativeAd ad = new NativeAd(getActivity(), "YOUR_PLACEMENT_ID");
                        // Each ad gets its own listener holding that ad, so onAdLoaded can tell
                        // which ad it was created for; placement happens there, once loading
                        // finishes.
                        NativeAdListener adListener = new NativeAdListener(ad);
                        ad.setAdListener(adListener);
                        ad.loadAd();
                    }
                    // Markers are appended in the query's newest-first order; ads land between
                    // them later as they load.
                    adapter.addAll(parseObjects);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onItemClick(int i, View view)
    {
        // Only marker rows open a screen; tapping an ad row does nothing here.
        if(adapter.get(i) instanceof ParseMarker)
        {
            ParseMarker markerClicked = (ParseMarker) adapter.get(i);
            String objectId = markerClicked.getObjectId();
            Intent intent = new Intent(getActivity(), PlaceholderFragmentActivity.class);
            intent.putExtra("fragmentToPlace", "markerMap");
            intent.putExtra("objectId", objectId);
            startActivity(intent);
        }
    }

    /**
     * Places one loaded native ad into the feed adapter.
     */
    class NativeAdListener implements AdListener
    {
        private NativeAd nativeAd;

        NativeAdListener(NativeAd nativeAd){
            this.nativeAd = nativeAd;
        }

        @Override
        public void onError(Ad ad, AdError error){}

        @Override
        public void onAdLoaded(Ad ad){
            // only place the ad this listener was created for
            if(ad == nativeAd)
            {
                // Index of the last NativeAd in the adapter, or 0 when none has been placed yet.
                int lastAd = 0;
                for(int i = 0; i < adapter.getItemCount(); i++)
                {
                    if(adapter.get(i) instanceof NativeAd)
                    {
                        lastAd = i;
                    }
                }
                // Tries to put the ad 4 rows after the last ad, then 3, 2 or 1, appending when
                // that slot is exactly the end. For example, with 9 markers and no ads the first
                // ad goes to index 4. With 10 items the next goes to 8. With 11 items the third
                // fits neither 12 nor a later slot until 11, so it is appended. With an empty
                // adapter no branch matches and the ad is not added.
                if(lastAd + 4 <= adapter.getItemCount())
                {
                    if(lastAd + 4 == adapter.getItemCount())
                    {
                        adapter.add(ad);
                    }
                    else
                    {
                        adapter.add(ad, lastAd+4);
                    }
                }
                else if(lastAd + 3 <= adapter.getItemCount())
                {
                    if(lastAd + 3 == adapter.getItemCount())
                    {
                        adapter.add(ad);
                    }
                    else
                    {
                        adapter.add(ad, lastAd+3);
                    }
                }
                else if(lastAd + 2 <= adapter.getItemCount())
                {
                    if(lastAd + 2 == adapter.getItemCount())
                    {
                        adapter.add(ad);
                    }
                    else
                    {
                        adapter.add(ad, lastAd+2);
                    }
                }
                else if(lastAd + 1 <= adapter.getItemCount())
                {
                    if(lastAd + 1 == adapter.getItemCount())
                    {
                        adapter.add(ad);
                    }
                    else
                    {
                        adapter.add(ad, lastAd+1);
                    }
                }
            }
        }

        @Override
        public void onAdClicked(Ad ad) {}
    }
}
