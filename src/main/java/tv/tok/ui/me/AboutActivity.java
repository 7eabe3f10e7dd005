/*
 * Shows the app and SDK versions and turns repeated presses on the logo into a hidden credits
 * panel. The logo's touch listener counts presses, and the tenth one calls loadCredits.
 * loadCredits reads a zipped raw resource of Base64-encoded entries, fills the credits views with
 * texts and images, then fades the version views out and the credits in. Decoded bitmaps stay in
 * creditImages until onDestroy recycles them.
 */
package tv.tok.ui.me;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.TokTvConfig;
import tv.tok.util.BitmapUtils;
import tv.tok.util.IoUtils;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;

/**
 * Shows the app and SDK versions and, after repeated taps on the logo, the credits
 */
public class AboutActivity extends BaseActivity {
    /**
     * Counts ACTION_DOWN events on the logo. It is set to zero when the screen is first set up and
     * after each tenth press, so the count starts over and the credits can be loaded again.
     */
    private int tapCount;

    /**
     * Decoded credit images keyed by zip entry name; the display step looks them up as "1", "2"
     * and so on. Null until loadCredits runs, and null again once onDestroy has recycled them.
     */
    private Map<String, Bitmap> creditImages;

    public AboutActivity() {
        super(R.layout.toktv_activity_about);
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isRecreating()) {
            this.tapCount = 0;
            setActionBarTitle(R.string.toktv_about_title);
            setHomeAsUp(true);

            // Set application info
            ((TextView) findViewById(R.id.toktv_app_version)).setText(getString(R.string.toktv_about_version,
                                                                                           TokTvConfig.appVersionName,
                                                                                           String.valueOf(TokTvConfig.appVersionCode)));
            // Final so the touch listener can switch this view between the version text and the
            // countdown.
            final TextView sdkVersionView = (TextView) findViewById(R.id.toktv_sdk_version);
            sdkVersionView.setText("Vidcast SDK v." + TokTvConfig.sdkVersion);

            // Load credits after ten taps on the logo, counting down for the last five
            findViewById(R.id.toktv_logo).setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only presses are counted, so a tap's move and up events add nothing.
                    // Returning true for every event keeps the logo receiving the rest of each
                    // gesture.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        tapCount++;
                        // Presses left until the credits. Presses one to four change nothing,
                        // presses five to nine show 5 down to 1, and the tenth (d == 0) restores
                        // the version text and loads the credits.
                        int d = 10 - tapCount;
                        if (d == 0) {
                            tapCount = 0;
                            sdkVersionView.setText("Vidcast SDK v." + TokTvConfig.sdkVersion);
                            loadCredits();
                        } else if (d <= 5) {
                            sdkVersionView.setText(getString(R.string.toktv_about_credits,
                                                             String.valueOf(d)));
                        }
                    }
                    return true;
                }
            });

            creditImages = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Recycles every bitmap loadCredits decoded, including those kept from a load that failed
        // partway. Nothing happens if the credits were never loaded.
        if (creditImages != null) {
            for (Map.Entry<String, Bitmap> entry : creditImages.entrySet()) {
                entry.getValue().recycle();
            }
            creditImages = null;
        }
    }

    private void loadCredits() {
        // Declared outside the try so the finally block can close it whether or not reading fails.
        ZipInputStream zipStream = null;
        creditImages = new HashMap<String, Bitmap>();
        String[] texts = null;
        // Any exception while reading ends loadCredits before the display step, so no credits are
        // shown. Bitmaps decoded before the failure remain in creditImages for onDestroy to
        // recycle.
        try {
            // Entry "0" holds the credit texts, the other entries hold Base64-encoded images
            zipStream = new ZipInputStream(getResources().openRawResource(R.raw.toktv_cr));
            // Each entry is read to its end and Base64-decoded, then sorted by name: "0" becomes
            // the texts, and any other name goes into creditImages if it decodes as a bitmap.
            for (;;) {
                ZipEntry entry = zipStream.getNextEntry();
                if (entry == null) {
                    break;
                } else {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int count;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive, so this loop collects exactly one entry.
                    while ((count = zipStream.read(buf)) != -1) {
                        output.write(buf, 0, count);
                    }
                    output.close();
                    byte[] data = Base64.decode(output.toByteArray(), Base64.DEFAULT);
                    if ("0".equals(entry.getName())) {
                        // Texts are separated by '|'. The escape is needed because split takes a
                        // regular expression, in which a bare '|' means alternation.
                        texts = new String(data).split("\\|");
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // Data that doesn't decode as an image gives null and is skipped, leaving
                        // no image for that name.
                        if (bitmap != null) {
                            Bitmap scaledBitmap;
                            if (!entry.getName().equals("0")) {
                                // Once BitmapUtils.scaleBitmap has returned its result, the
                                // decoded bitmap is recycled and only the result is stored.
                                scaledBitmap = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth());
                                bitmap.recycle();
                            } else {
                                scaledBitmap = bitmap;
                            }
                            creditImages.put(entry.getName(), scaledBitmap);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failed to load credits...
            return;
        } finally {
            IoUtils.closeQuietly(zipStream);
        }

        // At least three texts are needed. Texts 0 to 2 fill the first three text views, text 1
        // also labels the first image for accessibility, and text 2 is the mail address used when
        // that image is clicked.
        if (texts != null && texts.length >= 3) {
            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.toktv_credits);

            List<TextView> texViews = new ArrayList<TextView>();
            // Text views are gathered depth-first in layout order, so the layout's structure
            // decides which view receives which text.
            collectTextViews(viewGroup, texViews);

            for (int i = 0; i < 3; i++) {
                texViews.get(i).setText(texts[i]);
            }

            List<ImageView> imageViews = new ArrayList<ImageView>();
            collectImageViews(viewGroup, imageViews);

            // Image view i shows entry "i+1"; for example, the first image view gets entry "1".
            // Views without a matching entry keep whatever the layout gave them.
            for (int i = 0; i < imageViews.size(); i++) {
                Bitmap bitmap = creditImages.get(String.valueOf(i + 1));
                if (bitmap != null) {
                    imageViews.get(i).setImageBitmap(bitmap);
                }
            }

            imageViews.get(0).setContentDescription(texts[1]);

            final String email = texts[2];

            imageViews.get(0).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens a mail composer addressed to text 2, with a subject built from the app
                    // name. If no app can handle the intent, the failure is swallowed and nothing
                    // happens.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[Vidcast] " + getString(R.string.toktv_app_name));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (Throwable ignored) {
                    }
                }
            });

            // The version views fade out while the credits panel fades in.
            FadeOut.create(findViewById(R.id.toktv_about)).start();
            FadeOut.create(findViewById(R.id.toktv_hostapp)).start();
            FadeIn.create(viewGroup).start();
        }
    }

    /**
     * Depth-first walk that appends each TextView in child order and descends into nested groups.
     * Subclasses of TextView, such as buttons, are collected too.
     */
    private static void collectTextViews(ViewGroup parent, List<TextView> textViews) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            if (view instanceof TextView) {
                textViews.add((TextView) view);
            } else if (view instanceof ViewGroup) {
                collectTextViews((ViewGroup) view, textViews);
            }
        }
    }

    /**
     * Same walk as collectTextViews but for ImageView instances, so the order of the list follows
     * the layout tree.
     */
    private static void collectImageViews(ViewGroup parent, List<ImageView> imageViews) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            if (view instanceof ImageView) {
                imageViews.add((ImageView) view);
            } else if (view instanceof ViewGroup) {
                collectImageViews((ViewGroup) view, imageViews);
            }
        }
    }
}
