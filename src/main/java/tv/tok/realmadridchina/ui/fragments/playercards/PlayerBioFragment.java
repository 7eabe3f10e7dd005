/*
 * Shows one player's biography from the PlayerCard stored under the "playerCard" argument.
 * getTitle uses the card's name, and onCreateView fills the title, description and thumbnail
 * views, hiding the title and image when their fields are empty. It then logs a "Player bio"
 * analytics event with the full name. With no arguments or no card, the title is "" and the
 * inflated layout is returned unfilled.
 */
package tv.tok.realmadridchina.ui.fragments.playercards;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.tok.Analytics;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.PlayerCard;
import tv.tok.realmadridchina.ui.fragments.BaseContentFragment;
import tv.tok.realmadridchina.ui.sharedviews.WebImageView;

/**
 * Reads all its data from the arguments and keeps no fields, so it depends on the caller putting a
 * PlayerCard under "playerCard".
 */
public class PlayerBioFragment extends BaseContentFragment {

    @Override
    public String getTitle(Context context) {
        Bundle args = getArguments();
        if (args != null) {
            PlayerCard playerCard = args.getParcelable("playerCard");
            // An empty name counts the same as a missing one, so the title falls back to "".
            if (playerCard != null && !TextUtils.isEmpty(playerCard.name)) {
                return playerCard.name;
            }
        }
        return "";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playercards_bio, container, false);

        Bundle args = getArguments();
        if (args != null) {
            PlayerCard playerCard = args.getParcelable("playerCard");
            if (playerCard != null) {
                // An empty title removes its view with GONE, so it leaves no gap above the
                // description.
                if (TextUtils.isEmpty(playerCard.title)) {
                    view.findViewById(R.id.playercards_bio_title).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.playercards_bio_title))
                            .setText(playerCard.title);
                }
                ((TextView) view.findViewById(R.id.playercards_bio_description))
                        .setText(playerCard.description != null ? playerCard.description : "");

                if (TextUtils.isEmpty(playerCard.thumbUrl)) {
                    view.findViewById(R.id.playercards_bio_image).setVisibility(View.GONE);
                } else {
                    ((WebImageView) view.findViewById(R.id.playercards_bio_image))
                            .setImageUrl(playerCard.thumbUrl);
                }

                // The event is only logged when a card exists; a null fullName is logged as "".
                Analytics.track(getContext(),
                        "App",
                        "Player bio",
                        playerCard.fullName != null ? playerCard.fullName : "");
            }
        }


        return view;
    }
}
