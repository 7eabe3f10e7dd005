package tv.tok.ui.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;

import tv.tok.R;
import tv.tok.util.BitmapUtils;
import tv.tok.util.IoUtils;
import tv.tok.view.RoundedDrawables;

/**
 * This class displays the content of a chat message that is a picture.
 */
public class ChatPictureView extends ViewGroup {
    /**
     * Callbacks for the full-size load. Each load calls at most one of them, always on the UI
     * thread through post().
     */
    public interface Listener {
        public void onLoaded();
        public void onFailed();
    }

    private ImageView placeholderView;
    private ImageView pictureView;
    private Listener listener;

    private int minWidth;
    private int minHeight;
    private int maxWidth;
    private int maxHeight;

    /**
     * sourceUri is the picture currently set, and loadingUri is the one a loader thread was
     * started for. A decoded result is kept only while the two are equal and its loader thread is
     * still loadThread.
     */
    private Uri sourceUri;
    private Uri loadingUri;
    /**
     * For 90 and 270 degree rotations, width and height are already swapped here, so measuring
     * works in on-screen orientation.
     */
    private int imageWidth;
    private int imageHeight;
    private int displayWidth;
    private int displayHeight;
    private int rotation;
    private float cornerRadius;
    private Bitmap sourceBitmap;
    private Bitmap scaledBitmap;
    private Thread loadThread;

    public ChatPictureView(Context context) {
        super(context);
        initViews(context, null);
    }

    public ChatPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public ChatPictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    /**
     * A zero max bound means unbounded. Min bounds stay 0 when the attribute is absent.
     */
    private void initViews(Context context, AttributeSet attrs) {
        maxWidth = 0;
        maxHeight = 0;
        imageWidth = 0;
        imageHeight = 0;
        cornerRadius = context.getResources().getDimension(R.dimen.toktv_chat_picture_rounded_corners_radius);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TokTvChatPicture);
            if (a.hasValue(R.styleable.TokTvChatPicture_toktvMinWidth)) {
                minWidth = Math.round(a.getDimension(R.styleable.TokTvChatPicture_toktvMinWidth, 0));
            }
            if (a.hasValue(R.styleable.TokTvChatPicture_toktvMinHeight)) {
                minHeight = Math.round(a.getDimension(R.styleable.TokTvChatPicture_toktvMinHeight, 0));
            }
            if (a.hasValue(R.styleable.TokTvChatPicture_toktvMaxWidth)) {
                maxWidth = Math.round(a.getDimension(R.styleable.TokTvChatPicture_toktvMaxWidth, 0));
            }
            if (a.hasValue(R.styleable.TokTvChatPicture_toktvMaxHeight)) {
                maxHeight = Math.round(a.getDimension(R.styleable.TokTvChatPicture_toktvMaxHeight, 0));
            }
            a.recycle();
        }
        // The placeholder is added first, so the picture draws on top of it when both are visible.
        placeholderView = new ImageView(context);
        placeholderView.setImageResource(R.drawable.toktv_chat_attachment_picture);
        placeholderView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(placeholderView);
        pictureView = new ImageView(context);
        pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
        pictureView.setVisibility(View.INVISIBLE);
        addView(pictureView);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int availableWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int availableHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Until the image size is known, both display dimensions stay 0 and the children are
        // measured at 0x0.
        displayWidth = 0;
        displayHeight = 0;
        if ((imageWidth > 0) && (imageHeight > 0)) {
            int maxWidthInFactView = maxWidth;
            int maxHeightInFactView = maxHeight;
            // The width is fitted first (min, then parent, then max). The height follows from the
            // ratio and is clamped the same way, then the width is corrected toward the ratio. For
            // example, an 800x600 image with maxWidth 400 gives 400x300. Adding maxHeight 200
            // gives height 200 and width round(1.333 * 200) = 267.
            float ratio = (float)imageWidth / imageHeight;
            displayWidth = imageWidth;
            if (displayWidth < minWidth) {
                displayWidth = minWidth;
            }
            if (availableWidthMode != MeasureSpec.UNSPECIFIED) {
                displayWidth = Math.min(displayWidth, availableWidth);
            }
            if (maxWidthInFactView > 0) {
                displayWidth = Math.min(displayWidth, maxWidthInFactView);
            }
            int targetHeightWithWidth = Math.round(displayWidth / ratio);
            displayHeight = targetHeightWithWidth;
            if (displayHeight < minHeight) {
                displayHeight = minHeight;
            }
            if (availableHeightMode != MeasureSpec.UNSPECIFIED) {
                displayHeight = Math.min(displayHeight, availableHeight);
            }
            if (maxHeightInFactView > 0) {
                displayHeight = Math.min(displayHeight, maxHeightInFactView);
            }
            if (displayHeight < targetHeightWithWidth) {
                // Since the available height is limited, the target width is just an estimation
                // assuming that the ratio is preserved.
                displayWidth = Math.round(ratio * displayHeight);
            } else if (displayHeight > targetHeightWithWidth) {
                // Here the height exceeds the ratio only because of minHeight. The view widens to
                // keep the ratio unless that breaks maxWidth or the parent width, in which case
                // FIT_XY stretches the picture. For example, a 400x100 image with minHeight 200
                // becomes 800x200, or 400x200 if maxWidth is 500.
                int targetWidthWithHeight = Math.round(ratio * displayHeight);
                if ((maxWidthInFactView <= 0 || targetWidthWithHeight <= maxWidthInFactView)
                        && (availableWidthMode == MeasureSpec.UNSPECIFIED || targetWidthWithHeight <= availableWidth)) {
                    displayWidth = targetWidthWithHeight;
                }
            }
        }

        // With an EXACTLY spec, the view takes the parent's size while the children keep the
        // display size. onLayout centers them in the extra space.
        final int measuredWidth = (availableWidthMode == MeasureSpec.EXACTLY) ? availableWidth : displayWidth;
        final int measuredHeight = (availableHeightMode == MeasureSpec.EXACTLY) ? availableHeight : displayHeight;

        int widthSpec = MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(displayHeight, MeasureSpec.EXACTLY);
        placeholderView.measure(widthSpec, heightSpec);
        pictureView.measure(widthSpec, heightSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = displayWidth;
        int height = displayHeight;
        int left = (r - l - width) / 2;
        int top = (b - t - height) / 2;
        int right = left + width;
        int bottom = top + height;
        placeholderView.layout(left, top, right, bottom);
        pictureView.layout(left, top, right, bottom);
        // Loading waits for a layout with a nonzero display size, because the decode targets
        // displayWidth x displayHeight. The loadingUri check stops repeated layouts from starting
        // a second thread for the same picture.
        if ((scaledBitmap == null) && (sourceUri != null) && !sourceUri.equals(loadingUri) && (displayWidth > 0) && (displayHeight > 0)) {
            startLoading();
        }
    }

    /**
     * @see {@link #setImage(Uri, int, int, int, byte[])}
     */
    public void setImage(
        Uri uri,
        int width,
        int height,
        int rotation
    ) {
        setImage(uri, width, height, rotation, null);
    }

    /**
     * Sets the attached picture.
     *
     * @param uri The URI of the picture.
     * @param width The width of the picture in pixels.
     * @param height The height of the picture in pixels.
     * @param rotation Additional rotation of the picture, in degrees (90, 180, 270).
     * @param previewJpegData Encoded preview image shown until the picture is loaded, may be null.
     */
    public void setImage(
        Uri uri,
        int width,
        int height,
        int rotation,
        byte[] previewJpegData
    ) {
        // Setting the same URI again keeps the current bitmaps and any running load. A different
        // URI first releases everything from the previous one.
        if (sourceUri != null) {
            if (sourceUri.equals(uri)) {
                return;
            }
            clear();
        }
        // The preview is shown in pictureView with the same rounded corners until the full load
        // replaces it or clear() runs. If the bytes don't decode, the placeholder is shown
        // instead.
        if (previewJpegData != null && previewJpegData.length > 0) {
            Bitmap preview = BitmapFactory.decodeByteArray(previewJpegData, 0, previewJpegData.length);
            if (preview != null) {
                sourceBitmap = preview;
                pictureView.setImageDrawable(RoundedDrawables.create(sourceBitmap).radius(cornerRadius));
                pictureView.setVisibility(View.VISIBLE);
            } else {
                placeholderView.setVisibility(View.VISIBLE);
            }
        }
        // Only 90 and 270 change the orientation. Java's % keeps the sign, so -90 yields -90 here
        // and is not swapped.
        if (rotation % 180 == 90) {
            // Switch width and height to simulate rotation.
            int tmp = width;
            width = height;
            height = tmp;
        }
        sourceUri = uri;
        imageWidth = width;
        imageHeight = height;
        this.rotation = rotation;
        // The layout this requests is what reaches onLayout and starts the load.
        requestLayout();
        invalidate();
    }

    /** Clears all objects and views associated with the picture URI. */
    public void clear() {
        sourceUri = null;
        imageWidth = 0;
        imageHeight = 0;
        rotation = 0;
        // Interrupting the thread and nulling loadThread make the loader discard its result, both
        // on the loader thread and in the posted runnable.
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
            loadingUri = null;
        }
        // The drawable is detached before the bitmaps are recycled, so the view never draws a
        // recycled bitmap.
        pictureView.setImageDrawable(null);
        pictureView.setVisibility(View.INVISIBLE);
        placeholderView.setVisibility(View.INVISIBLE);
        // The tap action belongs to the picture shown, so a new picture's load sets its own.
        setOnClickListener(null);
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        requestLayout();
        invalidate();
    }

    private void startLoading() {
        // loadingUri is set on the UI thread before the thread starts, so the next onLayout check
        // sees it immediately.
        loadingUri = sourceUri;
        loadThread = new Thread(
            new Runnable() {
                @Override
                public void run() {
                    loadAndShow();
                }
            });
        loadThread.start();
    }

    /**
     * This runs on the loader thread and reads the display size and URIs without locking. The
     * result is checked here and again on the UI thread, because clear() or setImage() can run in
     * between. Thread.interrupted() also clears the interrupt flag.
     */
    private void loadAndShow() {
        // Decodes the picture at the displayed size on the loader thread. loadingUri is read once,
        // as clear() on the UI thread may null it at any time.
        final Uri uri = loadingUri;
        final Thread loader = Thread.currentThread();
        final Bitmap decoded = decodeImage(getContext(), uri, displayWidth, displayHeight);
        if (Thread.interrupted() || (uri == null) || !uri.equals(sourceUri)) {
            // No longer need the bitmap.
            if (decoded != null) {
                decoded.recycle();
            }
            return;
        }
        post(
            new Runnable() {
                @Override
                public void run() {
                    // Only the current load's result is shown: after clear() or a new load, this
                    // thread is no longer loadThread, even if the new picture's URI is loaded. The
                    // picture can change only through clear(), so its URI needs no second check.
                    if (loadThread == loader) {
                        if (decoded != null) {
                            // rotateBitmap may return the same instance. Recycling only a
                            // different instance keeps the displayed bitmap alive.
                            scaledBitmap = rotateBitmap(decoded, rotation);
                            if (scaledBitmap != decoded) {
                                decoded.recycle();
                            }
                            placeholderView.setVisibility(View.INVISIBLE);
                            pictureView.setImageDrawable(RoundedDrawables.create(scaledBitmap).radius(cornerRadius));
                            pictureView.setVisibility(View.VISIBLE);
                            if (listener != null) {
                                listener.onLoaded();
                            }
                        } else {
                            if (listener != null) {
                                listener.onFailed();
                            }
                        }
                        postInvalidate();
                    } else {
                        // No longer need the bitmap.
                        if (decoded != null) {
                            decoded.recycle();
                        }
                    }
                }
            });
    }

    /**
     * With no target size, the full-resolution picture is decoded. Any Throwable, including
     * OutOfMemoryError, yields null, which the caller reports through onFailed.
     */
    private Bitmap decodeImage(Context context, Uri uri, int width, int height) {
        if ((width <= 0) && (height <= 0)) {
            InputStream stream = null;
            try {
                stream = context.getContentResolver().openInputStream(uri);
                if (stream != null) {
                    return BitmapFactory.decodeStream(stream);
                }
            } catch (Throwable error) {
                // Ignore
            } finally {
                IoUtils.closeQuietly(stream);
            }
            return null;
        } else {
            try {
                return BitmapUtils.decodeScaled(context, uri, width, height);
            } catch (Throwable error) {
                // Ignore
            }
            return null;
        }
    }

    /**
     * Any angle that is not a multiple of 360 produces a new, filtered bitmap. A multiple of 360
     * returns the input unchanged.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        if (rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
}
