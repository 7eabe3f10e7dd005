/*
 * Shows one title from a list of section names, with previous and next arrows, and slides the
 * titles when the selection moves. applySections and setSections set the list and the selection at
 * once without animation. setSelectedSection and the two arrow handlers move the selection through
 * animateSectionChange, and only the arrows notify the listener. selectedIndex is -1 exactly when
 * the list is missing or empty, and each arrow is hidden at its end of the list.
 */
package tv.tok.realmadridchina.ui.sharedviews;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.ui.animation.FadeInAnimation;
import tv.tok.realmadridchina.ui.animation.FadeOutAnimation;

public class SectionSelector extends FrameLayout {

    public interface OnSectionChangeListener {

        void onSectionChanged(int sectionIndex);
    }

    private View previousButton;
    private View nextButton;
    private android.widget.TextView titleView;
    /**
     * Second title view, used only during a change: it takes the old text and plays the exit
     * animation while titleView shows the new text.
     */
    private android.widget.TextView animationTitleView;
    private String[] sections;
    private int selectedIndex = -1;
    private OnSectionChangeListener listener;

    public SectionSelector(Context context) {
        super(context);
        init(context);
    }

    public SectionSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SectionSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SectionSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_section_selector, this);

        previousButton = findViewById(R.id.section_selector_previous);
        nextButton = findViewById(R.id.section_selector_next);
        titleView = (android.widget.TextView) findViewById(R.id.section_selector_title);
        animationTitleView = (android.widget.TextView) findViewById(R.id.section_selector_animation_title);

        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPrevious();
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNext();
            }
        });
    }

    /**
     * @see #applySections(String[], int)
     */
    public void setSections(String[] sections) {
        applySections(sections, 0);
    }

    /**
     * Sets the sections and the selected section at once, without playing any animation.
     * @param sections The new sections
     * @param currentIndex The index of the selected section. If out of range it's 0; if sections is null or empty, nothing is selected.
     */
    public void applySections(String[] sections, int currentIndex) {
        // Example: three sections with currentIndex 5 select index 0, so the previous arrow is
        // hidden and the next arrow is shown.
        if (sections == null || sections.length <= 0)
            selectedIndex = -1;
        else if (currentIndex < 0 || currentIndex >= sections.length)
            selectedIndex = 0;
        else
            selectedIndex = currentIndex;

        this.sections = sections;

        if (selectedIndex == -1) {
            titleView.setText("");
            previousButton.setVisibility(INVISIBLE);
            nextButton.setVisibility(INVISIBLE);
        }
        else {
            titleView.setText(this.sections[selectedIndex]);
            previousButton.setVisibility(selectedIndex > 0 ? VISIBLE : INVISIBLE);
            nextButton.setVisibility(selectedIndex >= this.sections.length - 1 ? INVISIBLE : VISIBLE);
        }
    }

    public void setSelectedSection(int sectionSelector) {
        // selectedIndex is tested before sections.length, so a null list is never read, because
        // the index is -1 whenever there is no list. Unchanged or out-of-range indexes are
        // ignored, and the listener is not called.
        if (sectionSelector != selectedIndex && selectedIndex != -1 && sectionSelector >= 0 && sectionSelector < sections.length) {
            int original = selectedIndex;
            selectedIndex = sectionSelector;
            animateSectionChange(original, selectedIndex);
        }
    }

    public void setListener(OnSectionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Each arrow click moves one step and notifies the listener after the animation has started.
     */
    private void goToPrevious() {
        if (sections != null && selectedIndex >= 1) {
            int original = selectedIndex;
            selectedIndex--;
            animateSectionChange(original, selectedIndex);
            if (listener != null)
                listener.onSectionChanged(selectedIndex);
        }
    }

    private void goToNext() {
        // The -1 test covers a missing or empty list; the last test stops the step at the final
        // section.
        if (sections != null && selectedIndex != -1 && selectedIndex != sections.length - 1) {
            int original = selectedIndex;
            selectedIndex++;
            animateSectionChange(original, selectedIndex);
            if (listener != null)
                listener.onSectionChanged(selectedIndex);
        }
    }

    private void animateSectionChange(int previous, int next) {

        // Slide direction depends on whether moving forward or backward
        int animOut;
        int animIn;

        // A higher index plays the rtl slide animations, a lower one the ltr ones.
        if (previous < next) {
            animOut = R.anim.view_slide_and_fade_out_rtl;
            animIn = R.anim.view_slide_and_fade_in_rtl;
        }
        else {
            animOut = R.anim.view_slide_and_fade_out_ltr;
            animIn = R.anim.view_slide_and_fade_in_ltr;
        }

        // Example: five sections moving from 1 to 0 make isFirst true, so the visible previous
        // arrow fades out. isLast is false and the next arrow is already visible, so it is left
        // alone.
        boolean isFirst = next <= 0;
        boolean isLast = next >= sections.length - 1;

        if (isFirst && previousButton.getVisibility() == VISIBLE)
            new FadeOutAnimation(previousButton, R.anim.view_fade_out).start();
        else if (!isFirst && previousButton.getVisibility() != VISIBLE)
            new FadeInAnimation(previousButton, R.anim.view_fade_in).start();

        if (isLast && nextButton.getVisibility() == VISIBLE)
            new FadeOutAnimation(nextButton, R.anim.view_fade_out).start();
        else if (!isLast && nextButton.getVisibility() != VISIBLE)
            new FadeInAnimation(nextButton, R.anim.view_fade_in).start();

        // The old title moves to the overlay view before titleView changes, so both texts are on
        // screen while the two animations run.
        animationTitleView.setText(sections[previous]);
        titleView.setText(sections[next]);
        new FadeOutAnimation(animationTitleView, animOut).start();
        new FadeInAnimation(titleView, animIn).start();
    }
}
