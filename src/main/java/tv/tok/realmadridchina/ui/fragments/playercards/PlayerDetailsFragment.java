/*
 * Pages through an array of player cards in a ViewPager, starting at a given index, with previous
 * and next buttons. onCreateView reads "playerCards" and "currentCardIndex" only while cards is
 * still null and index is -1, so a recreated view keeps the page reached so far. CardPagerAdapter
 * builds each page from cards[position], hiding blocks whose values are empty, and its bio button
 * passes the card to the PlayerCardListener given to setListener. index is the shared state: the
 * page listener writes it, the buttons read it to step, and updateButtons uses it for button
 * visibility and a "Player card" analytics event.
 */
package tv.tok.realmadridchina.ui.fragments.playercards;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.tok.Analytics;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.PlayerCard;
import tv.tok.realmadridchina.ui.fragments.BaseContentFragment;
import tv.tok.realmadridchina.ui.sharedviews.WebImageView;

public class PlayerDetailsFragment extends BaseContentFragment {

    public interface PlayerCardListener {

        void onCardClick(PlayerCard card);
    }

    private Context context;

    /**
     * Stays null until arguments have been read; both the adapter count and the buttons treat null
     * as no cards.
     */
    private PlayerCard[] cards = null;

    /**
     * -1 means no arguments have been read yet; afterwards it follows the selected page.
     */
    private int index = -1;

    /**
     * Checked at click time, so a listener set after the pages are built still receives clicks.
     */
    private PlayerCardListener listener;

    // Views
    private ViewPager pager;
    private View previousButton;
    private View nextButton;

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.playercards_details_title);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the adapter can inflate pages with it later.
        context = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playercards_details, container, false);

        // Find views
        pager = (ViewPager) view.findViewById(R.id.playercards_pages);
        previousButton = view.findViewById(R.id.playercards_details_page_previous);
        nextButton = view.findViewById(R.id.playercards_details_page_next);

        // Read arguments
        if (cards == null && index == -1) {
            Bundle args = getArguments();
            if (args != null) {
                List<PlayerCard> cardList = new ArrayList<>();
                // Entries that are not PlayerCard instances are dropped, so cards may be shorter
                // than the argument array.
                Parcelable[] parcelables = args.getParcelableArray("playerCards");
                if (parcelables != null) {
                    for (Parcelable parcelable : parcelables) {
                        if (parcelable instanceof PlayerCard) {
                            cardList.add((PlayerCard) parcelable);
                        }
                    }
                }
                cards = cardList.toArray(new PlayerCard[cardList.size()]);

                // Bundle.getInt gives 0 when the key is absent, so the first card is used by
                // default.
                index = args.getInt("currentCardIndex");
            }
        }

        // Init view pager
        pager.setAdapter(new CardPagerAdapter());
        // An out-of-range index leaves the pager on its default first page. An index at or past the
        // end is moved to that page too.
        if (cards != null && index >= 0 && index < cards.length) {
            pager.setCurrentItem(index);
        } else if (cards != null && index >= cards.length) {
            // Matches index to the first page the pager already shows; with 5 cards and an index
            // of 7, index becomes 0.
            index = 0;
        }
        // Attached after setCurrentItem above, so the initial page is handled by the updateButtons
        // call below rather than by this listener.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The buttons step from this value, so it must be updated before updateButtons
                // reads it.
                index = position;
                updateButtons();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only moves when a previous page exists; the smooth scroll then fires
                // onPageSelected, which updates index and the buttons.
                if (cards != null && cards.length > 0 && index > 0) {
                    pager.setCurrentItem(index - 1, true);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 cards and index 2, index < 2 fails and nothing happens.
                if (cards != null && cards.length > 0 && index < cards.length - 1) {
                    pager.setCurrentItem(index + 1, true);
                }
            }
        });

        updateButtons();

        return view;
    }

    public void setListener(PlayerCardListener listener) {
        this.listener = listener;
    }

    private class CardPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Null cards give zero pages, so instantiateItem is never asked for an index.
            if (cards == null) {
                return 0;
            }
            return cards.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Uses the context saved in onCreate.
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.fragment_playercards_details_page, container,
                    false);

            // The image view is only given a URL when one is present; otherwise it is removed from
            // the layout.
            if (!TextUtils.isEmpty(cards[position].imageUrl)) {
                ((WebImageView) view.findViewById(R.id.playercards_details_page_image))
                        .setImageUrl(cards[position].imageUrl);
            } else {
                view.findViewById(R.id.playercards_details_page_image).setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.playercards_details_page_jersey))
                    .setText(cards[position].jersey != null ?
                            cards[position].jersey : "");
            ((TextView) view.findViewById(R.id.playercards_details_page_name))
                    .setText(cards[position].name != null ?
                            cards[position].name : "");
            ((TextView) view.findViewById(R.id.playercards_details_page_role))
                    .setText(cards[position].role != null ?
                            cards[position].role : "");

            if (!TextUtils.isEmpty(cards[position].age)) {
                ((TextView) view.findViewById(R.id.playercards_details_page_age))
                        .setText(cards[position].age);
            } else {
                // Hides the enclosing "_c" view instead of the value view, so the whole age block
                // goes away; height, weight, season and goals below follow the same pattern.
                view.findViewById(R.id.playercards_details_page_age_c).setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(cards[position].height)) {
                ((TextView) view.findViewById(R.id.playercards_details_page_height))
                        .setText(cards[position].height);
            } else {
                view.findViewById(R.id.playercards_details_page_height_c).setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(cards[position].weight)) {
                ((TextView) view.findViewById(R.id.playercards_details_page_weight))
                        .setText(cards[position].weight);
            } else {
                view.findViewById(R.id.playercards_details_page_weight_c).setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(cards[position].playedInSeason)) {
                ((TextView) view.findViewById(R.id.playercards_details_page_played_in_season))
                        .setText(cards[position].playedInSeason);
            } else {
                view.findViewById(R.id.playercards_details_page_played_in_season_c)
                        .setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(cards[position].goalsScored)) {
                ((TextView) view.findViewById(R.id.playercards_details_page_goals_scored))
                        .setText(cards[position].goalsScored);
            } else {
                view.findViewById(R.id.playercards_details_page_goals_scored_c)
                        .setVisibility(View.GONE);
            }

            // The bio button is only wired when there is a description to show; otherwise its
            // whole block is hidden.
            if (!TextUtils.isEmpty(cards[position].description)) {
                ((Button) view.findViewById(R.id.playercards_details_page_goals_bio))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    // position is final and captured, so the click reports the
                                    // card this page was built for.
                                    listener.onCardClick(cards[position]);
                                }
                            }
                        });
            } else {
                view.findViewById(R.id.playercards_details_page_goals_bio_c).setVisibility(View
                        .GONE);
            }

            // The view added here is also the key object returned, which isViewFromObject compares
            // by identity.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view added in instantiateItem, since that view was the key object.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }
    }

    /**
     * INVISIBLE keeps the buttons' space in the layout. Runs on view creation and on every page
     * selection, so each of those logs one analytics event.
     */
    private void updateButtons() {
        if (index < 0 || cards == null || cards.length == 0) {
            previousButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            previousButton.setVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);
            nextButton.setVisibility(index < cards.length - 1 ? View.VISIBLE : View.INVISIBLE);
            // index is in range here: it is at least 0 by the check above, and values past the end
            // were reset to 0 in onCreateView.
            Analytics.track(getContext(),
                    "App",
                    "Player card",
                    cards[index].fullName != null ? cards[index].fullName : "");
        }
    }
}
