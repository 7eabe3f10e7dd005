package tv.tok.realmadridchina.ui.sharedviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import tv.tok.realmadridchina.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NavigationBarTest {

    @Test
    public void sectionsTakeTheirCaptionsInOrderAndReportTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme_App);
        View main = LayoutInflater.from(activity).inflate(R.layout.activity_main, null);
        NavigationBar bar = (NavigationBar) main.findViewById(R.id.navigationbar);
        int[] titles = {R.id.navigationbar_section_0_title, R.id.navigationbar_section_1_title,
                R.id.navigationbar_section_2_title, R.id.navigationbar_section_3_title};
        int[] captions = {R.string.navigation_home, R.string.navigation_match,
                R.string.navigation_competitions, R.string.navigation_playercards};
        for (int i = 0; i < 4; i++)
            assertEquals(activity.getString(captions[i]), ((TextView) bar.findViewById(titles[i])).getText().toString());

        final List<Integer> requested = new ArrayList<>();
        bar.setListener(new NavigationBar.SelectionListener() {
            @Override
            public boolean onSelectionRequested(int sectionIndex) {
                requested.add(sectionIndex);
                return sectionIndex != 3;
            }
        });
        bar.findViewById(R.id.navigationbar_section_2).performClick();
        bar.findViewById(R.id.navigationbar_section_3).performClick();
        assertEquals("[2, 3]", requested.toString());
        // the refused tap leaves section 2 selected
        int selected = activity.getResources().getColor(R.color.navigationbar_action_fg_selected);
        assertEquals(selected, ((TextView) bar.findViewById(titles[2])).getCurrentTextColor());
        assertFalse(selected == ((TextView) bar.findViewById(titles[3])).getCurrentTextColor());
    }

    @Test
    public void aBarWithoutItsFirstSectionSelectsTheSectionTapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme_App);
        // section 1 only: section 0, the one selected at start, has no caption nor icon
        NavigationBar bar = new NavigationBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.navigationSection1Caption, "@string/navigation_match")
                .addAttribute(R.attr.navigationSection1Icon, "@drawable/ic_navigation_match").build());
        bar.findViewById(R.id.navigationbar_section_1).performClick();
        int selected = activity.getResources().getColor(R.color.navigationbar_action_fg_selected);
        assertEquals(selected, ((TextView) bar.findViewById(R.id.navigationbar_section_1_title)).getCurrentTextColor());
    }
}
