/*
 * Shows a finished group photo with share buttons and optionally saves it to the gallery. onCreate
 * restores the URLs and per-network share texts from saved state or the intent. It then builds a
 * grid with a button for each supported app that is installed, plus a generic share button, shows
 * a loader, and downloads the image to a temporary file on a background thread. Back on the UI
 * thread it shows the photo and share bar, then either saves to the gallery right away or asks the
 * user once. onDestroy, when not recreating, frees the bitmap, deletes the file and opens the
 * follow-up message URL.
 */
package tv.tok.ui.groupphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.LoaderDialog;
import tv.tok.TokTvConfig;
import tv.tok.TokTvMessageActivity;
import tv.tok.conference.ConferenceManager;
import tv.tok.net.HttpClient;
import tv.tok.onboarding.ActionLogger;
import tv.tok.permission.PermissionHelper;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.AndroidSharer;
import tv.tok.util.FacebookSharer;
import tv.tok.util.InstagramSharer;
import tv.tok.util.IoUtils;
import tv.tok.util.PermissionPrefs;
import tv.tok.util.StringUtils;
import tv.tok.util.TwitterUtils;
import tv.tok.util.WeChatUtils;

public class SummaryActivity extends BaseActivity {

    private static final String logTag = TokTvConfig.logTagPrefix + ".SummaryActivity";

    /**
     * When non-empty, this URL is opened in the message screen once this activity is finally
     * destroyed.
     */
    private String messageUrl;
    private String imageUrl;
    private String title;
    /**
     * Per-network share texts. Each button appends a space to its non-empty text before handing it
     * to the sharer.
     */
    private String defaultShareText, facebookShareText, twitterShareText, instagramShareText, wechatShareText;

    /**
     * Temporary download target. Every share button and the gallery copy read from this file, and
     * onDestroy deletes it.
     */
    private File photoFile;

    private Bitmap photo;
    private ImageView photoView;

    private View shareBar;
    /**
     * App-level preference for saving group photos. Auto-save also requires the OS storage
     * permission, which is checked separately.
     */
    private boolean hasStoragePermission;

    private ProgressDialog loaderDialog;

    public SummaryActivity() {
        super(R.layout.toktv_activity_group_photo_summary);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restore saved state or read intent extras
        if (savedInstanceState != null) {
            messageUrl = savedInstanceState.getString("message_url");
            imageUrl = savedInstanceState.getString("image_url");
            title = savedInstanceState.getString("title");
            defaultShareText = savedInstanceState.getString("shareText_default");
            facebookShareText = savedInstanceState.getString("shareText_facebook");
            twitterShareText = savedInstanceState.getString("shareText_twitter");
            instagramShareText = savedInstanceState.getString("shareText_instagram");
            wechatShareText = savedInstanceState.getString("shareText_wechat");
        } else {
            messageUrl = getIntent().getStringExtra("message_url");
            imageUrl = getIntent().getStringExtra("image_url");
            title = getIntent().getStringExtra("title");
            defaultShareText = getIntent().getStringExtra("shareText_default");
            facebookShareText = getIntent().getStringExtra("shareText_facebook");
            twitterShareText = getIntent().getStringExtra("shareText_twitter");
            instagramShareText = getIntent().getStringExtra("shareText_instagram");
            wechatShareText = getIntent().getStringExtra("shareText_wechat");
        }

        // When isRecreating() is true, onCreate stops after restoring fields: no grid, no loader
        // and no download. onDestroy likewise skips its cleanup in that case.
        if (isRecreating()) {
            return;
        }

        hasStoragePermission = PermissionPrefs.isGroupPhotoSaveEnabled(this);

        photoView = (ImageView)findViewById(R.id.toktv_groupphoto);
        shareBar = findViewById(R.id.toktv_sharebar);
        LinearLayout shareGrid = (LinearLayout)findViewById(R.id.toktv_sharegrid);

        Configuration cfg = getResources().getConfiguration();
        boolean isLandscape = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Masks out the size bits of screenLayout; large and xlarge sizes both count as big.
        boolean isBigScreen = (cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // Columns: 6 in landscape on a big screen, 4 in landscape on a small screen or portrait on
        // a big one, and 2 in portrait on a small screen.
        int numCols = 4;
        if (isLandscape) {
            if (isBigScreen) {
                numCols = 6;
            }
        } else {
            if (!isBigScreen) {
                numCols = 2;
            }
        }
        List<Button> buttons = new ArrayList<>();
        // Buttons are added in a fixed order: Facebook, Twitter, Instagram and WeChat when
        // installed, then the generic share button last. The list therefore always holds at least
        // one button.
        if (FacebookSharer.isFacebookInstalled(this)) {
            buttons.add(createFacebookButton());
        }
        if (TwitterUtils.isTwitterInstalled(this)) {
            buttons.add(createTwitterButton());
        }
        if (InstagramSharer.isInstagramInstalled(this)) {
            buttons.add(createInstagramButton());
        }
        if (WeChatUtils.isWeChatInstalled(this)) {
            buttons.add(createWeChatButton());
        }
        buttons.add(createAndroidButton());

        // Ceiling division. For example, 5 buttons in 2 columns gives 2 + 1 = 3 rows, and 4
        // buttons in 4 columns gives 1 row.
        int numRows = buttons.size() / numCols + (buttons.size() % numCols > 0 ? 1 : 0);
        int margin = Math.round(getResources().getDimension(R.dimen.toktv_sharebutton_margin));

        for (int i = 0; i < numRows; i++) {
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER);
            // Each row takes up to numCols buttons from the front of the list. With width 0 and
            // weight 1, the buttons split the row evenly, so buttons in a shorter last row widen
            // to fill it.
            for (int j = 0; j < numCols && buttons.size() > 0; j++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.weight = 1;
                lp.setMargins(margin, margin, margin, margin);
                ll.addView(buttons.remove(0), lp);
            }
            shareGrid.addView(ll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        setActionBarTitle(R.string.toktv_group_photo_title);
        setHomeAsUp(true);

        // Stays up until the download finishes, whether it succeeds or fails.
        loaderDialog = new LoaderDialog(this);
        loaderDialog.show();

        // download photo
        photo = null;
        // The current time in the name keeps successive downloads from overwriting each other's
        // files.
        photoFile = new File(TokTvConfig.getTempDir(this, true), ".toktvgptmp-" + System.currentTimeMillis() + ".jpg");
        // Network and file work run off the main thread. The photo field is written here and read
        // afterwards on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream ins = null;
                FileOutputStream os = null;
                try {
                    ins = HttpClient.fetch(SummaryActivity.this, imageUrl).getStream();
                    os = new FileOutputStream(photoFile);
                    IoUtils.copy(ins, os);
                    // decodeFile yields null for an undecodable file, which leads to the same
                    // error path as a thrown exception.
                    photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath());

                } catch (Throwable err) {
                    Log.e(logTag, "unable to download social photo", err);
                } finally {
                    IoUtils.closeQuietly(ins);
                    IoUtils.closeQuietly(os);
                }

                // Runs whether the download worked or not; a null photo selects the error toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is touched if the activity is already finishing.
                        if (!isFinishing()) {
                            if (photo != null) {
                                photoView.setImageBitmap(photo);
                                // Any exception from dismiss is swallowed so it cannot abort
                                // showing the photo.
                                if (loaderDialog != null && loaderDialog.isShowing()) {
                                    try {
                                        loaderDialog.dismiss();
                                    } catch (Throwable ignore) {

                                    }
                                }
                                shareBar.setVisibility(View.VISIBLE);

                                // If either the preference or the OS permission is missing, the
                                // user is asked. The requested flag is stored before the dialog
                                // appears, so the prompt is shown at most once, even if dismissed.
                                if (!hasStoragePermission || !PermissionHelper.hasPermission(SummaryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    final SharedPreferences prefs = TokTvConfig.getPrefs(SummaryActivity.this);
                                    if (!prefs.getBoolean("groupPhotoAutoSaveRequested", false)) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("groupPhotoAutoSaveRequested", true);
                                        editor.apply();

                                        AlertDialog.Builder builder = new AlertDialog.Builder(SummaryActivity.this);
                                        builder.setMessage(R.string.toktv_profile_action_save_groupphotos);
                                        builder.setPositiveButton(R.string.toktv_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                requestSaveToGallery();
                                            }
                                        });
                                        builder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.setCancelable(true);
                                        builder.show();
                                    }
                                } else {
                                    // Both checks passed, so the photo is copied to the gallery
                                    // without asking.
                                    saveToGallery();
                                }

                                // Logged only when the photo was actually displayed.
                                ActionLogger.logAction(SummaryActivity.this, ActionLogger.Type.GROUP_PHOTO_COMPLETED);

                            } else {
                                if (loaderDialog != null && loaderDialog.isShowing()) {
                                    try {
                                        loaderDialog.dismiss();
                                    } catch (Throwable ignore) {

                                    }
                                }
                                Toast.makeText(SummaryActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                });
            }
        }).start();

        if (ConferenceManager.isInConference()) {
            // While in a conference, the screen stays on as long as the photo view is shown.
            photoView.setKeepScreenOn(true);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the message URL is skipped when null; the other keys are written even when their
        // values are null.
        if (messageUrl != null) {
            outState.putString("message_url", messageUrl);
        }
        outState.putString("image_url", imageUrl);
        outState.putString("title", title);
        outState.putString("shareText_default", defaultShareText);
        outState.putString("shareText_facebook", facebookShareText);
        outState.putString("shareText_twitter", twitterShareText);
        outState.putString("shareText_instagram", instagramShareText);
        outState.putString("shareText_wechat", wechatShareText);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Freeing the bitmap, deleting the file and opening the message happen only when the
        // activity is not being recreated.
        if (!isRecreating()) {
            if (photo != null) {
                photo.recycle();
                photo = null;
            }

            if (photoFile != null) {
                photoFile.delete();
                photoFile = null;
            }

            // The message screen is launched from here, so it appears after the summary is gone.
            if (messageUrl != null && messageUrl.length() > 0) {
                Intent intent = new Intent(this, TokTvMessageActivity.class);
                intent.putExtra("type", "url");
                intent.putExtra("message", messageUrl);
                ActivityLauncher.launch(this, intent);
            }
        }
    }


    /**
     * On grant, the preference is stored so later photos save without asking, and this photo is
     * saved now. On denial, only a toast is shown.
     */
    private void requestSaveToGallery() {
        PermissionHelper.requestStorage(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                PermissionPrefs.setGroupPhotoSaveEnabled(SummaryActivity.this, true);
                saveToGallery();
            }

            @Override
            public void onDenied() {
                Toast.makeText(SummaryActivity.this, R.string.toktv_permission_storage_missing, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void saveToGallery() {
        // The temporary file is copied rather than moved, so the share buttons keep working. The
        // name is the current time in milliseconds. On a copy failure the error is printed and the
        // scan is skipped.
        File dest = new File(TokTvConfig.getPicturesDir(true), System.currentTimeMillis() + ".jpg");
        try {
            IoUtils.copyFile(photoFile, dest);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Asks the media scanner to index the new file so gallery apps list it.
        MediaScannerConnection.scanFile(
                this, new String[]{dest.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
    }

    @SuppressLint("InflateParams")
    private Button createFacebookButton() {
        Button button = (Button) getLayoutInflater().inflate(R.layout.toktv_activity_group_photo_summary_share_facebook, null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-empty text gets a trailing space before it is passed on with the temporary
                // photo file and a JPEG MIME type; the other buttons below do the same with their
                // own text.
                String shareText = facebookShareText;
                if (!StringUtils.isEmpty(shareText)) {
                    shareText += " ";
                }
                FacebookSharer.shareToFacebook(SummaryActivity.this, shareText, photoFile, "image/jpeg");
            }
        });
        return button;
    }

    @SuppressLint("InflateParams")
    private Button createTwitterButton() {
        Button button = (Button) getLayoutInflater().inflate(R.layout.toktv_activity_group_photo_summary_share_twitter, null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareText = twitterShareText;
                if (!StringUtils.isEmpty(shareText)) {
                    shareText += " ";
                }
                TwitterUtils.shareToTwitter(SummaryActivity.this, shareText, photoFile, "image/jpeg");
            }
        });
        return button;
    }

    @SuppressLint("InflateParams")
    private Button createInstagramButton() {
        Button button = (Button) getLayoutInflater().inflate(R.layout.toktv_activity_group_photo_summary_share_instagram, null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareText = instagramShareText;
                if (!StringUtils.isEmpty(shareText)) {
                    shareText += " ";
                }
                InstagramSharer.shareToInstagram(SummaryActivity.this, shareText, photoFile, "image/jpeg");
            }
        });
        return button;
    }

    @SuppressLint("InflateParams")
    private Button createWeChatButton() {
        Button button = (Button) getLayoutInflater().inflate(R.layout.toktv_activity_group_photo_summary_share_wechat, null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareText = wechatShareText;
                if (!StringUtils.isEmpty(shareText)) {
                    shareText += " ";
                }
                WeChatUtils.shareToWeChat(SummaryActivity.this, shareText, photoFile, "image/jpeg");
            }
        });
        return button;
    }

    /**
     * This generic share button is the one added on every device, whatever apps are installed.
     */
    @SuppressLint("InflateParams")
    private Button createAndroidButton() {
        Button button = (Button) getLayoutInflater().inflate(R.layout.toktv_activity_group_photo_summary_share_android, null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareText = defaultShareText;
                if (!StringUtils.isEmpty(shareText)) {
                    shareText += " ";
                }
                AndroidSharer.share(SummaryActivity.this, shareText, photoFile, "image/jpeg");
            }
        });
        return button;
    }
}
