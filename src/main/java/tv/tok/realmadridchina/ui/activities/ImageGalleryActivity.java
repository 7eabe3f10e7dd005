/*
 * Full-screen pager of web images whose URLs and starting index arrive as intent extras; invalid
 * extras close the activity before any layout is set. Tapping the root or a page calls
 * showControls, which reveals the system bars, the back button and, for more than one image, the
 * dot indicator. It then posts hideRunnable to hide them again after three seconds through
 * applyOrientation. Both methods check the shared controlsVisible flag, so each acts only on a
 * real change.
 */
package tv.tok.realmadridchina.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import me.relex.circleindicator.CircleIndicator;

import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.ui.sharedviews.WebImageView;

/**
 * A common image gallery activity.
 */
public class ImageGalleryActivity extends ToolbarActivity {

    /**
     * Static and bound to the main looper, so posted runnables run on the UI thread;
     * removeCallbacks matches the exact runnable, so only this instance's pending hide is
     * cancelled.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private String[] imageUrls;
    private View rootView;
    private View backButton;
    private CircleIndicator indicator;

    private boolean controlsVisible;

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            applyOrientation();
        }
    };

    public ImageGalleryActivity() {
        // Set in the constructor so the inherited flag already holds when the superclass onCreate
        // runs.
        orientationLocked = true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        imageUrls = intent.getStringArrayExtra("image_urls");
        // A missing or empty array closes the screen at once; the return skips setContentView, so
        // no view fields are assigned.
        if (null == imageUrls || imageUrls.length == 0) {
            finish();
            return;
        }

        int index = intent.getIntExtra("selected_index", 0);
        // Example: with 3 URLs, indexes 0 to 2 are accepted, while 3 or -1 finish the activity.
        if (index < 0 || index >= imageUrls.length) {
            finish();
            return;
        }

        setContentView(R.layout.activity_image_gallery);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImageAdapter());

        indicator = (CircleIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        pager.setCurrentItem(index);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a swipe settles while controls are hidden, the indicator hides again;
                // during a drag, or when idle with controls shown, it is shown only if there are
                // at least two images.
                if (state == ViewPager.SCROLL_STATE_IDLE && !controlsVisible) {
                    indicator.setVisibility(View.INVISIBLE);
                } else if (imageUrls.length > 1) {
                    indicator.setVisibility(View.VISIBLE);
                }
            }
        });

        rootView = findViewById(R.id.root);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControls();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RelativeLayout.LayoutParams backLayoutParams = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        // The layout flags set in showControls and applyOrientation let content draw under the
        // system bars, so these margins keep the back button and indicator clear of the status and
        // navigation bars.
        backLayoutParams.topMargin = getStatusBarHeight();
        backButton.setLayoutParams(backLayoutParams);
        RelativeLayout.LayoutParams indicatorLayoutParams = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        indicatorLayoutParams.bottomMargin = getNavigationBarHeight();
        indicator.setLayoutParams(indicatorLayoutParams);

        // A single image gets no indicator, and the later visibility changes also skip showing it
        // in that case.
        if (imageUrls.length == 1) {
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset so that showControls, which does nothing when the flag is already true, runs again
        // and restarts the three-second hide timer after each resume.
        controlsVisible = false;
        showControls();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending hide so it does not run while the activity is paused.
        handler.removeCallbacks(hideRunnable);
    }

    /**
     * Hides the system bars, back button and indicator only if they are currently shown, and
     * clears controlsVisible.
     */
    private void applyOrientation() {
        if (controlsVisible) {
            controlsVisible = false;
            // From KitKat, SYSTEM_UI_FLAG_IMMERSIVE keeps the bars hidden while the user touches
            // the screen and reveals them only on an edge swipe; older versions get the same flags
            // without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
            } else {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            backButton.setVisibility(View.INVISIBLE);
            indicator.setVisibility(View.INVISIBLE);
        }
    }

    private void showControls() {
        if (!controlsVisible) {
            controlsVisible = true;
            handler.removeCallbacks(hideRunnable);
            // Keeps the layout flags but drops the fullscreen and hide-navigation flags, so the
            // bars reappear without the content shifting.
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            backButton.setVisibility(View.VISIBLE);
            if (imageUrls.length > 1) {
                indicator.setVisibility(View.VISIBLE);
            }
            handler.postDelayed(hideRunnable, 3000L);
        }
    }

    /**
     * Pager adapter that keys each page by its Integer position: instantiateItem returns the
     * position, views maps it to the inflated page, and isViewFromObject and destroyItem look the
     * page up through that map.
     */
    private class ImageAdapter extends PagerAdapter {

        private final SparseArray<View> views = new SparseArray<>();

        @Override
        public int getCount() {
            return imageUrls != null ? imageUrls.length : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = getLayoutInflater().inflate(R.layout.activity_image_gallery_item, container, false);
            WebImageView image = (WebImageView) view.findViewById(R.id.image);
            final View loader = view.findViewById(R.id.loader);
            image.setListener(new WebImageView.ImageListener() {
                @Override
                public void onImageLoaded() {
                    loader.setVisibility(View.GONE);
                }

                @Override
                public void onImageLoadFailed() {
                    Log.e("RMC.ImageGallery", "unable to load image at URL: " + imageUrls[position]);
                }
            });
            // A null or empty URL leaves the image unset, so no load is started for that page.
            if (!TextUtils.isEmpty(imageUrls[position])) {
                image.setImageUrl(imageUrls[position]);
            }
            views.put(position, view);
            container.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showControls();
                }
            });
            return position;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = views.get(position);
            if (view != null) {
                views.remove(position);
                container.removeView(view);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == views.get((Integer) object);
        }
    }
}
