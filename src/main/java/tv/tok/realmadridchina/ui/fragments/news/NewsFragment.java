/*
 * A content fragment that shows news articles as swipeable pages in a ViewPager. setArticles
 * stores the array and starting index under articlesLock and, once the view exists, refreshes the
 * pager; onCreateView builds the pager and jumps to any index stored before it ran.
 * NewsPagerAdapter builds each page from one article in instantiateItem: a picture with a loader
 * until it loads, date, title, subtitle, an image thumbnail strip, either a play overlay or a
 * video strip, and the HTML body in a WebView. Thumbnail and picture taps go through
 * openImageGallery and openVideo, which start the gallery and video activities. Selecting a page
 * updates selectedIndex and sends an analytics event with that article's newsId.
 */
package tv.tok.realmadridchina.ui.fragments.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.tok.Analytics;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.NewsArticle;
import tv.tok.realmadridchina.ui.activities.BaseActivity;
import tv.tok.realmadridchina.ui.activities.ImageGalleryActivity;
import tv.tok.realmadridchina.ui.activities.VideoActivity;
import tv.tok.realmadridchina.ui.fragments.BaseContentFragment;
import tv.tok.realmadridchina.ui.sharedviews.WebImageView;
import tv.tok.realmadridchina.util.ResourceHelper;

public class NewsFragment extends BaseContentFragment {
    /**
     * Guards articles and selectedIndex when setArticles writes them and the pager adapter reads
     * the array.
     */
    private final Object articlesLock = new Object();
    private NewsArticle[] articles;
    /**
     * -1 means no index has been set, and onCreateView then leaves the pager on its first page.
     */
    private int selectedIndex = -1;

    private NewsPagerAdapter pagerAdapter;
    private ViewPager pager;
    private LayoutInflater inflater;
    private Context context;

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.news);
    }

    @Override
    public BaseActivity.MenuAction[] getTabs(Context context) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context and inflater are kept because the pager adapter inflates pages later,
        // outside this method.
        context = getContext();
        this.inflater = inflater;
        pagerAdapter = new NewsPagerAdapter();

        View view = inflater.inflate(R.layout.fragment_newsarticle, container, false);
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // setArticles may run before the view exists; this applies the index it stored.
        if (selectedIndex != -1) {
            pager.setCurrentItem(selectedIndex);
        }

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedIndex = position;
                // Reads the article at the selected page to report which story was viewed.
                Analytics.track(context, "App", "News", articles[selectedIndex].newsId);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    /**
     * Before onCreateView has run this only stores the values; afterwards notifyDataSetChanged,
     * together with getItemPosition returning POSITION_NONE, rebuilds every page from the new
     * array.
     */
    public void setArticles(NewsArticle[] articles, int index) {
        synchronized (articlesLock) {
            this.articles = articles;
            this.selectedIndex = index;

            if (pagerAdapter != null && pager != null) {
                pagerAdapter.notifyDataSetChanged();
                pager.setCurrentItem(selectedIndex);
            }
        }
    }

    private void openVideo(NewsArticle.Video video) {
        Intent intent = new Intent(context, VideoActivity.class);
        // The activity receives only the video URL, under the "video_url" key.
        intent.putExtra("video_url", video.videoUrl);
        startActivity(intent);
    }

    /**
     * selectedIndex here is the tapped thumbnail's index and shadows the field; tapping the third
     * thumbnail sends 2.
     */
    private void openImageGallery(NewsArticle.Image[] images, int selectedIndex) {
        // pass a list of image URls and the selected index to the image gallery
        String[] imageUrls = new String[images.length];
        // Builds an array of URLs parallel to the images, so index i in the gallery is image i of
        // the article.
        for (int index = 0; index < images.length; ++index) {
            imageUrls[index] = images[index].imageUrl;
        }

        // open the gallery
        Intent intent = new Intent(context, ImageGalleryActivity.class);
        intent.putExtra("image_urls", imageUrls);
        intent.putExtra("selected_index", selectedIndex);
        startActivity(intent);
    }

    private class NewsPagerAdapter extends PagerAdapter {
        /**
         * Maps each page position to its built view; the position itself is the key object that
         * instantiateItem returns to the pager.
         */
        private SparseArray<View> viewCache = new SparseArray<>();

        @Override
        public int getCount() {
            synchronized (articlesLock) {
                return articles != null ? articles.length : 0;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager every page is stale, so each one is destroyed and
            // rebuilt on notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // object is the boxed position returned by instantiateItem, unboxed here to find the
            // cached view.
            return viewCache.get((int) object) == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // get the article
            NewsArticle article;
            synchronized (articlesLock) {
                article = articles[position];
            }

            // build the view
            View view = inflater.inflate(R.layout.fragment_newsarticle_page,
                    new FrameLayout(context));
            View loader = view.findViewById(R.id.loader);
            View content = view.findViewById(R.id.content);
            View pictureContainer = view.findViewById(R.id.picture_container);
            WebImageView picture = (WebImageView) view.findViewById(R.id.picture);
            View playView = view.findViewById(R.id.play);
            TextView dateView = (TextView) view.findViewById(R.id.date);
            TextView titleView = (TextView) view.findViewById(R.id.title);
            final RecyclerView imageGallery =
                    (RecyclerView) view.findViewById(R.id.image_gallery);
            final RecyclerView videoGallery =
                    (RecyclerView) view.findViewById(R.id.video_gallery);
            TextView subtitleView = (TextView) view.findViewById(R.id.subtitle);
            WebView webView = (WebView) view.findViewById(R.id.text);

            // With a picture, the content stays hidden behind the loader until the image either
            // loads or fails; on failure the picture area collapses but the text is still shown.
            if (article.pictureUrl != null) {
                loader.setVisibility(View.VISIBLE);
                content.setVisibility(View.INVISIBLE);

                picture.setListener(new WebImageView.ImageListener() {
                    @Override
                    public void onImageLoaded() {
                        loader.setVisibility(View.GONE);
                        pictureContainer.setVisibility(View.VISIBLE);
                        content.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onImageLoadFailed() {
                        loader.setVisibility(View.GONE);
                        pictureContainer.setVisibility(View.GONE);
                        content.setVisibility(View.VISIBLE);
                    }
                });
                picture.setImageUrl(article.pictureUrl);
            } else {
                loader.setVisibility(View.INVISIBLE);
                content.setVisibility(View.VISIBLE);
                picture.setVisibility(View.GONE);
            }
            if (article.date != null) {
                // Date and time use the device's medium date and time formats, joined by a comma.
                dateView.setText(
                        DateFormat.getMediumDateFormat(context).format(article.date) + ", " +
                        DateFormat.getTimeFormat(context).format(article.date));
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }
            if (article.title != null) {
                titleView.setText(article.title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            // The image strip appears only when there is at least one image, with a horizontal
            // divider drawable between thumbnails.
            if (article.images != null && article.images.length > 0) {
                // add dividers
                RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(
                        videoGallery.getContext(), DividerItemDecoration.HORIZONTAL);
                ((DividerItemDecoration) itemDecoration).setDrawable(
                        ResourceHelper.getDrawable(getContext(),
                                R.drawable.fragment_newsarticle_page_gallery_divider));
                imageGallery.addItemDecoration(itemDecoration);

                // create an adapter and add it to the recyclerview
                imageGallery.setAdapter(new ImageAdapter(article.images));
                imageGallery.setVisibility(View.VISIBLE);
            } else {
                imageGallery.setVisibility(View.GONE);
            }

            if (article.videos != null && article.videos.length > 0) {
                // A single video becomes a play overlay on the main picture, and tapping the
                // picture opens it; two or more videos get a thumbnail strip instead.
                if (article.videos.length == 1) {
                    final NewsArticle.Video video = article.videos[0];

                    // hide the gallery and display the play button
                    playView.setVisibility(View.VISIBLE);
                    videoGallery.setVisibility(View.GONE);

                    // play the video when the picture is clicked
                    picture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // open a new video activity to play the video
                            openVideo(video);
                        }
                    });
                } else {
                    // hide the play button and display the gallery
                    picture.setOnClickListener(null);
                    playView.setVisibility(View.GONE);

                    // add dividers
                    RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(
                            videoGallery.getContext(), DividerItemDecoration.HORIZONTAL);
                    ((DividerItemDecoration) itemDecoration).setDrawable(
                            ResourceHelper.getDrawable(getContext(),
                                    R.drawable.fragment_newsarticle_page_gallery_divider));
                    videoGallery.addItemDecoration(itemDecoration);

                    // create an adapter and add it to the recyclerview
                    videoGallery.setAdapter(new VideoAdapter(article.videos));
                    videoGallery.setVisibility(View.VISIBLE);
                }
            } else {
                playView.setVisibility(View.GONE);
                videoGallery.setVisibility(View.GONE);
            }

            if (article.subtitle != null) {
                subtitleView.setText(article.subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
            if (article.content != null) {
                // The body is wrapped in a page that loads a font from the app assets and makes
                // html and body transparent with no padding or margin.
                webView.loadDataWithBaseURL(null,
                        "<html>\n" +
                        "<head>\n" +
                        "<style type=\"text/css\">\n" +
                        "@font-face {\n" +
                        "    font-family: MyFont;\n" +
                        "    src: url(\"file:///android_asset/fonts/regular.ttf\")\n" +
                        "}\n" +
                        "html {\n" +
                        "    background-color: transparent;\n" +
                        "    padding: 0;\n" +
                        "    margin: 0;\n" +
                        "}\n" +
                        "body {\n" +
                        "    background-color: transparent;\n" +
                        "    font-family: MyFont;\n" +
                        "    font-size: medium;\n" +
                        "    padding: 0;\n" +
                        "    margin: 0;\n" +
                        "}\n" +
                        "</style>\n" +
                        "</head>\n" +
                        "<body>\n" + article.content + "</body>\n" +
                        "</html>", "text/html", "utf-8", null);
                // The transparent WebView background, together with the transparent CSS, lets the
                // page background show behind the text.
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                webView.setVisibility(View.VISIBLE);
            } else {
                webView.setVisibility(View.GONE);
            }

            // remove the old view
            View oldView = viewCache.get(position);
            if (oldView != null) {
                container.removeView(oldView);
            }

            // cache and display the new view
            viewCache.put(position, view);
            container.addView(view);

            // The position is the key object that isViewFromObject and destroyItem use to find
            // this view.
            return position;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Looks the view up by position in the cache; if nothing is cached for it, nothing is
            // removed.
            View oldView = viewCache.get(position);
            if (oldView != null) {
                viewCache.remove(position);
                container.removeView(oldView);
            }
        }
    }

    private class VideoAdapter extends RecyclerView.Adapter<VideoHolder> {
        private NewsArticle.Video[] videos;

        @Override
        public void onBindViewHolder(VideoHolder holder, int position) {
            bindVideoHolder(holder, position);
        }

        @Override
        public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createVideoHolder(parent, viewType);
        }

        private VideoAdapter(NewsArticle.Video[] videos) {
            // The videos array is set only here, so it stays fixed for this adapter's lifetime.
            this.videos = videos;
        }

        public VideoHolder createVideoHolder(ViewGroup parent, int viewType) {
            return new VideoHolder(LayoutInflater.from(getContext()).inflate(
                    R.layout.fragment_newsarticle_page_video_item, parent, false));
        }

        public void bindVideoHolder(VideoHolder holder, int position) {
            final NewsArticle.Video video = videos[position];
            // An empty or null thumbnail URL is passed on as null.
            if (TextUtils.isEmpty(videos[position].thumbUrl)) {
                holder.thumbnail.setImageUrl(null);
            } else {
                holder.thumbnail.setImageUrl(videos[position].thumbUrl);
            }

            // The listener is set on every bind because holders are recycled; it captures this
            // position's video.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVideo(video);
                }
            });
        }

        @Override
        public int getItemCount() {
            return videos != null ? videos.length : 0;
        }
    }

    private class VideoHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the same view passed to the superclass constructor.
         */
        private View itemView;
        private WebImageView thumbnail;

        private VideoHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            thumbnail = (WebImageView) itemView.findViewById(R.id.thumbnail);
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<ImageHolder> {
        private NewsArticle.Image[] images;

        @Override
        public void onBindViewHolder(ImageHolder holder, @SuppressLint("RecyclerView") int position) {
            bindImageHolder(holder, position);
        }

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createImageHolder(parent, viewType);
        }

        private ImageAdapter(NewsArticle.Image[] images) {
            this.images = images;
        }

        public ImageHolder createImageHolder(ViewGroup parent, int viewType) {
            return new ImageHolder(LayoutInflater.from(getContext()).inflate(
                    R.layout.fragment_newsarticle_page_image_item, parent, false));
        }

        /**
         * position is captured by the click listener; this holds because images is set only in the
         * constructor and never changes for this adapter.
         */
        public void bindImageHolder(ImageHolder holder, @SuppressLint("RecyclerView") final int position) {
            if (TextUtils.isEmpty(images[position].thumbUrl)) {
                holder.thumbnail.setImageUrl(null);
            } else {
                holder.thumbnail.setImageUrl(images[position].thumbUrl);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the whole article's images with the tapped index, so the gallery
                    // opens on that image.
                    openImageGallery(images, position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return images != null ? images.length : 0;
        }
    }

    private class ImageHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private WebImageView thumbnail;

        private ImageHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            thumbnail = (WebImageView) itemView.findViewById(R.id.thumbnail);
        }
    }
}
