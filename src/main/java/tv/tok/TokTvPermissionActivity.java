package tv.tok;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Asks for one runtime permission (extra "toktv.permission") on behalf of an activity that is not
 * a BaseActivity, and hands the answer back as its result: RESULT_OK when granted, with the
 * permission in the same extra.
 */
public class TokTvPermissionActivity extends Activity {

    private String permission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permission = getIntent().getStringExtra("toktv.permission");
        if (permission == null) {
            finish();
        } else if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, new String[] {permission}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        setResult(granted ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("toktv.permission", permission));
        finish();
    }
}
