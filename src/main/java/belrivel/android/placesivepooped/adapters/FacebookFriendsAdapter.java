/*
 * Binds one FacebookFriend to a list row. EasyAdapter injects the three annotated views from the
 * row layout, and onSetValues fills in the picture, name and follow-button state. onSetListeners
 * forwards follow clicks to a FacebookFriendsListListener, if one was supplied to the adapter.
 */
package belrivel.android.placesivepooped.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

import belrivel.android.placesivepooped.FacebookFriend;
import belrivel.android.placesivepooped.R;

@LayoutId(R.layout.facebook_friends_list_adapter_item)
public class FacebookFriendsAdapter extends ItemViewHolder<FacebookFriend> {

    @ViewId(R.id.facebookNameTextView)
    TextView facebookNameTextView;

    @ViewId(R.id.facebookProfilePicture)
    ImageView facebookProfilePicture;

    @ViewId(R.id.followFacebookUserButton)
    Button followFacebookUserButton;

    public FacebookFriendsAdapter(View view) {
        super(view);
    }

    @Override
    public void onSetValues(FacebookFriend item, PositionInfo positionInfo) {
        Picasso.with(getContext()).load(item.getProfilePicture()).into(facebookProfilePicture);
        facebookNameTextView.setText(item.getName());
        // A friend already followed gets a disabled "Following" button so it cannot be tapped
        // again; any other friend gets an enabled "Follow" button.
        if(item.isAlreadyFriends()) {
            followFacebookUserButton.setEnabled(false);
            followFacebookUserButton.setText("Following");
        } else {
            followFacebookUserButton.setEnabled(true);
            followFacebookUserButton.setText("Follow");
        }
    }

    @Override
    public void onSetListeners() {
        followFacebookUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getListener looks up a listener of this type; the null check turns the click
                // into a no-op when none was supplied.
                FacebookFriendsListListener listener = getListener(FacebookFriendsListListener.class);
                if (listener != null) {
                    // getItem is read when the click happens, so the listener receives the friend
                    // bound to this row at that moment.
                    listener.followButtonClicked(getItem());
                }
            }
        });
    }

    public interface FacebookFriendsListListener {
        void followButtonClicked(FacebookFriend item);
    }
}
