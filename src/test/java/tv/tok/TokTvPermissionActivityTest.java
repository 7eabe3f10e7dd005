package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tv.tok.permission.PermissionHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TokTvPermissionActivityTest {

    @Test
    public void theAnswerGoesBackToTheWaitingRequestThroughTheOverlaysResult() {
        final boolean[] granted = {false, false};
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper.requestMicrophone(host, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                granted[0] = true;
            }

            @Override
            public void onDenied() {
                granted[1] = true;
            }
        });
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.RECORD_AUDIO, request.getStringExtra("toktv.permission"));

        TokTvPermissionActivity asking = Robolectric.buildActivity(TokTvPermissionActivity.class, request).setup().get();
        asking.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(asking.isFinishing());
        PermissionHelper.handleActivityResult(shadowOf(asking).getResultCode(), shadowOf(asking).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(granted[0] && !granted[1]);
    }
}
