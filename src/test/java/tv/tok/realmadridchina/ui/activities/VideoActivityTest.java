package tv.tok.realmadridchina.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.tok.realmadridchina.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoActivityTest {

    @Test
    public void playsTheVideoOfItsUrlAndFinishesWithoutOne() {
        String url = "http://127.0.0.1:8090/video/n1.mp4";
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("video_url", url)).setup().get();
        assertEquals(url, shadowOf((VideoView) activity.findViewById(R.id.video)).getVideoURIString());

        assertTrue(Robolectric.buildActivity(VideoActivity.class, new Intent()).setup().get().isFinishing());
    }
}
