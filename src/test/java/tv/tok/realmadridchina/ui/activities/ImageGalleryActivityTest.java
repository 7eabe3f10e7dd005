package tv.tok.realmadridchina.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tv.tok.realmadridchina.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageGalleryActivityTest {

    private static ActivityController<ImageGalleryActivity> open(int index) {
        Intent intent = new Intent()
                .putExtra("image_urls", new String[]{"http://127.0.0.1:8090/files/0", "http://127.0.0.1:8090/files/1"})
                .putExtra("selected_index", index);
        return Robolectric.buildActivity(ImageGalleryActivity.class, intent);
    }

    @Test
    public void opensOnTheSelectedImage() {
        ViewPager pager = (ViewPager) open(1).setup().get().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void closesOnAnIndexOutOfTheList() {
        // an activity that finishes in onCreate is destroyed without being resumed
        assertTrue(open(2).create().get().isFinishing());
    }
}
