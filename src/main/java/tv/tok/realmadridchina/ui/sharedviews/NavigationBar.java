/*
 * Bottom bar of up to four sections, each an icon and a title, configured by attribute pairs
 * (label at the even index, icon at the next odd one) and drawn in the selected or unselected
 * colour. init reads the colours, inflates a layout holding all four slots, builds a holder for
 * each configured slot and wires its handlers. A tap goes through onSectionClicked, where the
 * optional listener can accept or refuse the change before setSelectedIndex recolours the old and
 * new sections. Calling setSelectedIndex directly skips the listener.
 */
package tv.tok.realmadridchina.ui.sharedviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.Styleables;
import tv.tok.realmadridchina.util.ResourceHelper;

public class NavigationBar extends FrameLayout {

    /**
     * A slot is null when its label or icon attribute is missing; handlers and colours are set up
     * only for non-null slots.
     */
    private final SectionHolder[] sections = new SectionHolder[4];

    /**
     * Index of the highlighted section, or -1 for none; it starts at 0, so init highlights the
     * first section.
     */
    private int selectedIndex = 0;
    private int backgroundColor;
    private int touchColor;
    private int selectedColor;
    private int unselectedColor;
    private SelectionListener listener;

    public NavigationBar(Context context) {
        super(context);
        init(context, null);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        backgroundColor = ResourceHelper.getColor(context, R.color.navigationbar_bg);
        touchColor = ResourceHelper.getColor(context, R.color.navigationbar_action_bg_ontouch);
        selectedColor = ResourceHelper.getColor(context, R.color.navigationbar_action_fg_selected);
        unselectedColor = ResourceHelper.getColor(context, R.color.navigationbar_action_fg_unselected);

        // Attached to this view, so the findViewById calls in createSection search the inflated
        // slots.
        LayoutInflater.from(context).inflate(R.layout.view_navigationbar, this, true);

        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, Styleables.Styleable.NavigationBar);

        sections[0] = createSection(styledAttributes, 0, 1, R.id.navigationbar_section_0, R.id.navigationbar_section_0_title, R.id.navigationbar_section_0_icon);
        sections[1] = createSection(styledAttributes, 2, 3, R.id.navigationbar_section_1, R.id.navigationbar_section_1_title, R.id.navigationbar_section_1_icon);
        sections[2] = createSection(styledAttributes, 4, 5, R.id.navigationbar_section_2, R.id.navigationbar_section_2_title, R.id.navigationbar_section_2_icon);
        sections[3] = createSection(styledAttributes, 6, 7, R.id.navigationbar_section_3, R.id.navigationbar_section_3_title, R.id.navigationbar_section_3_icon);

        for (int i = 0; i < sections.length; i++) {
            final SectionHolder section = sections[i];

            // Missing slots get no handlers and keep whatever the layout gives them.
            if (section != null) {
                final int sectionIndex = i;
                // Returning true for down, up and cancel means the container's own click detection
                // never sees those touches. A tap is therefore not also reported through the click
                // listener, which fires only through performClick.
                section.container.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return onSectionTouch(sectionIndex, event);
                    }
                });

                section.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSectionClicked(sectionIndex);
                    }
                });

                section.container.setBackgroundColor(backgroundColor);

                if (i == selectedIndex) {
                    section.title.setTextColor(selectedColor);
                    section.icon.setAppColorFilter(selectedColor);
                }
                else {
                    section.title.setTextColor(unselectedColor);
                    section.icon.setAppColorFilter(unselectedColor);
                }
            }
        }

        styledAttributes.recycle();
    }

    /**
     * labelAttr and iconAttr index the NavigationBar styleable. Both must be present or the slot
     * is treated as absent; the id arguments pick the slot's views from the inflated layout.
     */
    private SectionHolder createSection(TypedArray styledAttributes, int labelAttr, int iconAttr, @IdRes int containerId,  @IdRes int titleId, @IdRes int iconId) {
        SectionHolder result = null;
        if (styledAttributes.hasValue(labelAttr) && styledAttributes.hasValue(iconAttr)) {
            result = new SectionHolder();
            result.container = findViewById(containerId);
            result.title = (TextView) findViewById(titleId);
            result.title.setText(styledAttributes.getString(labelAttr));
            result.icon = (ImageView)  findViewById(iconId);
            result.icon.setImageResource(styledAttributes.getResourceId(iconAttr, 0));
        }
        return result;
    }

    private boolean onSectionTouch(int sectionIndex, MotionEvent event) {
        switch (event.getAction()) {
            // Down or hover entry paints the touch colour. Up restores it and counts as a
            // selection, while cancel, outside and hover exit only restore it.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_HOVER_ENTER:
                sections[sectionIndex].container.setBackgroundColor(touchColor);
                return true;

            case MotionEvent.ACTION_UP:
                sections[sectionIndex].container.setBackgroundColor(backgroundColor);
                onSectionClicked(sectionIndex);
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_HOVER_EXIT:
                sections[sectionIndex].container.setBackgroundColor(backgroundColor);
                return true;

            default:
                return false;
        }
    }

    private void onSectionClicked(int sectionIndex) {
        // Tapping the current section again does nothing. Without a listener every change is
        // accepted; otherwise onSelectionRequested returning false keeps the current section.
        if (selectedIndex != sectionIndex) {
            if (listener == null || listener.onSelectionRequested(sectionIndex))
                setSelectedIndex(sectionIndex);
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the provided section without any other notification
     * @param sectionIndex The section to select
     */
    public void setSelectedIndex(int sectionIndex) {
        // sectionIndex must be -1 or the index of a configured slot; -1 greys out the old section
        // and leaves none highlighted.
        if (selectedIndex != sectionIndex) {
            if (selectedIndex != -1 && sections[selectedIndex] != null) {
                sections[selectedIndex].title.setTextColor(unselectedColor);
                sections[selectedIndex].icon.setAppColorFilter(unselectedColor);
            }
            selectedIndex = sectionIndex;
            if (selectedIndex != -1) {
                sections[selectedIndex].title.setTextColor(selectedColor);
                sections[selectedIndex].icon.setAppColorFilter(selectedColor);
            }
        }
    }

    private static class SectionHolder {
        private View container;
        private TextView title;
        private ImageView icon;
    }

    /**
     * Asked before a user-driven change; returning true lets the bar select the section.
     */
    public interface SelectionListener {
        boolean onSelectionRequested(int sectionIndex);
    }
}
