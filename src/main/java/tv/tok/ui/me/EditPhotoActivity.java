/*
 * Displays a picture given in the intent, as a file path or a content URI with an optional
 * rotation, on a SurfaceView. A PhotoOverlay above it dims everything outside a centred square
 * crop box. Drags and pinches update userTranslateMatrix and userScaleMatrix, which drawPhoto
 * applies after the fit-to-width base transform set in surfaceChanged. The use and choose buttons
 * call usePhoto, which renders the box through the same transform and returns it as JPEG bytes.
 * Cancel and retake return RESULT_CANCELED with a repeat flag.
 */
package tv.tok.ui.me;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.util.IoUtils;

/**
 * Allows the user to move and scale his profile image
 */
public class EditPhotoActivity extends BaseActivity implements SurfaceHolder.Callback {
    /**
     * The decoded source picture, downsampled to fit the display's longer side. If it is null
     * after decoding, onCreate finishes the activity right away.
     */
    private Bitmap        photo;
    private SurfaceHolder surfaceHolder;
    private PhotoOverlay  overlay;
    private Paint         backgroundPaint;
    /**
     * Surface size in pixels, set in surfaceChanged. It also fixes the crop box offset used in
     * usePhoto.
     */
    private int           viewWidth;
    private int           viewHeight;
    /**
     * Sides of the square crop box, each 90% of the shorter surface side.
     */
    private int           boxWidth;
    private int           boxHeight;
    private GestureDetector      gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Base transform that fits the photo to the surface width and centres it. It is recomputed on
     * every surface size change.
     */
    private Matrix scaleMatrix;
    private Matrix translateMatrix;
    /**
     * Gesture transforms applied after the base one, in screen coordinates. Pinches accumulate
     * into userScaleMatrix and drags into userTranslateMatrix.
     */
    private Matrix userScaleMatrix;
    private Matrix userTranslateMatrix;

    public EditPhotoActivity() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isRecreating()) {
            scaleMatrix = new Matrix();
            translateMatrix = new Matrix();
            userScaleMatrix = new Matrix();
            userTranslateMatrix = new Matrix();

            Display display = getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);

            // The longer display side caps both photo dimensions, for example 1920 on a 1080x1920
            // display, whatever the picture's orientation.
            int maxSize = Math.max(displaySize.x, displaySize.y);

            photo = null;

            Intent intent = getIntent();
            final String source = intent.getStringExtra("picture.source");
            final String path = intent.getStringExtra("picture.path");
            final Uri uri = intent.getParcelableExtra("picture.uri");
            final int rotation = intent.getIntExtra("picture.rotation", 0);

            // A file path takes precedence over a URI. With neither extra present, photo stays
            // null.
            if (path != null) {
                photo = decodeFileScaled(path, rotation, maxSize);
            } else if (uri != null) {
                photo = decodeUriScaled(uri, rotation, maxSize);
            }

            // A missing extra, an unreadable source or a failed decode all end up here.
            if (photo == null) {
                Toast.makeText(this, "invalid image", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            backgroundPaint = new Paint();
            backgroundPaint.setColor(Color.BLACK);

            SurfaceView surfaceView = new SurfaceView(this);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
            surfaceHolder.addCallback(this);

            // The surface fills the window. The overlay and the button layer are stacked above it
            // in the order they are added, so the buttons end up on top.
            setContentView(surfaceView);

            overlay = new PhotoOverlay(this);
            addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LayoutInflater inflater = getLayoutInflater();
            // With a root given and no attach flag, inflate attaches the layout to the new
            // FrameLayout and returns that FrameLayout. That layout is later added as a
            // full-screen layer.
            View view = inflater.inflate(R.layout.toktv_activity_profile_edit_photo_overlay, new FrameLayout(this));

            View cancelButton = view.findViewById(R.id.toktv_cancel);
            View retakeButton = view.findViewById(R.id.toktv_retake);
            View useButton = view.findViewById(R.id.toktv_use);
            View chooseButton = view.findViewById(R.id.toktv_choose);

            // A "shoot" source offers retake and use; any other source, including none, offers
            // cancel and choose.
            if ("shoot".equals(source)) {
                cancelButton.setVisibility(View.GONE);
                chooseButton.setVisibility(View.GONE);
            } else {
                retakeButton.setVisibility(View.GONE);
                useButton.setVisibility(View.GONE);
            }

            // Cancel and retake return the same result: RESULT_CANCELED, repeat set to true and
            // the source echoed back to the caller.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("repeat", true);
                    intent.putExtra("source", source);
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            });

            retakeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("repeat", true);
                    intent.putExtra("source", source);
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            });

            // Use and choose both crop the picture and return it.
            useButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    usePhoto();
                }
            });

            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    usePhoto();
                }
            });

            addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The detectors are created last. Until they exist, onTouchEvent's null checks make it
            // ignore touches.
            gestureDetector = new GestureDetector(this, new GestureListener());
            scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        }
    }

    /**
     * Decodes with the power-of-two sample size that brings both sides within maxSize. Example:
     * 4000x3000 with maxSize 1920 halves twice to 1000x750, so inSampleSize is 4. Returns null
     * when the file's bounds can't be read.
     */
    private Bitmap decodeFileScaled(String path, int rotation, int maxSize) {
        // On out of memory, retry with a smaller target size, giving up after ten failures
        for (int tries = 0; ; tries++) {
            try {
                Point size = readFileSize(path);
                if (size != null) {
                    int sampling = 1;
                    while (size.x > maxSize || size.y > maxSize) {
                        sampling *= 2;
                        size.x /= 2;
                        size.y /= 2;
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = true;
                    options.inSampleSize = sampling;

                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                    // rotateBitmap may hand back the same object. The original is recycled only
                    // when a different bitmap was returned, so the bitmap this method returns is
                    // never recycled here.
                    if (bitmap != null && rotation != 0) {
                        Bitmap rotated = rotateBitmap(bitmap, rotation);
                        if (rotated != bitmap) {
                            bitmap.recycle();
                            bitmap = rotated;
                        }
                    }

                    return bitmap;
                }
                return null;
            } catch (OutOfMemoryError error) {
                // After failures on tries 0 to 8, maxSize is cut by a quarter each time (1920,
                // 1440, 1080, ...), which can raise the sample size on the next pass. The tenth
                // failure rethrows the error.
                System.gc();
                if (tries < 9) {
                    maxSize = Math.round(maxSize * 0.75f);
                } else {
                    throw error;
                }
            }
        }
    }

    /**
     * Uses the same sampling as decodeFileScaled but reads through a read-only file descriptor
     * from the content resolver, with no out-of-memory retry. Any decoding error is printed and
     * yields null.
     */
    private Bitmap decodeUriScaled(Uri uri, int rotation, int maxSize) {
        Point size = readUriSize(uri);
        if (size != null) {
            int sampling = 1;
            while (size.x > maxSize || size.y > maxSize) {
                sampling *= 2;
                size.x /= 2;
                size.y /= 2;
            }

            ContentResolver resolver = getContentResolver();
            Bitmap bitmap = null;
            ParcelFileDescriptor input = null;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = true;
                options.inSampleSize = sampling;

                input = resolver.openFileDescriptor(uri, "r");
                bitmap = BitmapFactory.decodeFileDescriptor(input.getFileDescriptor(), null, options);
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            if (bitmap != null && rotation != 0) {
                bitmap = rotateBitmap(bitmap, rotation);
            }

            return bitmap;
        }
        return null;
    }

    /**
     * Rotates about the bitmap's centre with filtering. createBitmap sizes the result to the
     * rotated bounds, so 90 or 270 degrees swaps the sides, e.g. 800x600 becomes 600x800.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation, width / 2f, height / 2f);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        return bitmap;
    }

    /**
     * Bounds-only decode: inJustDecodeBounds fills outWidth and outHeight without allocating
     * pixels. BitmapFactory sets them to -1 when the file can't be decoded, which gives null here.
     */
    private Point readFileSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth != -1 && options.outHeight != -1) {
            return new Point(options.outWidth, options.outHeight);
        }
        return null;
    }

    /**
     * Bounds-only decode through the content resolver. The descriptor is closed whether or not
     * decoding succeeds.
     */
    private Point readUriSize(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        ContentResolver resolver = getContentResolver();
        ParcelFileDescriptor input = null;
        try {
            input = resolver.openFileDescriptor(uri, "r");
            BitmapFactory.decodeFileDescriptor(input.getFileDescriptor(), null, options);
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            IoUtils.closeQuietly(input);
        }

        if (options.outWidth != -1 && options.outHeight != -1) {
            return new Point(options.outWidth, options.outHeight);
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event.
        boolean handled = scaleDetector != null && scaleDetector.onTouchEvent(event);
        // Returns false when the detectors are null, as after an early finish in onCreate.
        return (gestureDetector != null && gestureDetector.onTouchEvent(event)) || handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the decoded pixels. The field is cleared so drawPhoto's null check skips
        // the bitmap afterwards.
        if (!isRecreating() && photo != null) {
            photo.recycle();
            photo = null;
        }
    }

    /**
     * Drawing waits for surfaceChanged, which the platform calls after creation with the surface
     * size.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Example: a 1080x1920 surface gives a 972x972 box (90% of 1080); a 1920x1080 surface
        // gives 972x972 from the height.
        this.viewWidth = width;
        this.viewHeight = height;
        if (this.viewWidth < this.viewHeight) {
            this.boxWidth = Math.round(this.viewWidth * 0.9f);
            this.boxHeight = this.boxWidth;
        } else {
            this.boxHeight = Math.round(this.viewHeight * 0.9f);
            this.boxWidth = this.boxHeight;
        }

        // The overlay receives the surface size as its image size so it can map the box into its
        // own coordinates.
        overlay.setImageSize(this.viewWidth, this.viewHeight);
        overlay.setCropSize(this.boxWidth, this.boxHeight);

        if (photo != null) {
            float w = photo.getWidth();
            float h = photo.getHeight();
            // Fits the photo's width to the surface and centres it. Example: a 1000x750 photo on a
            // 1080x1920 surface gives f = 1.08, a 1080x810 image moved down by 555. The user
            // matrices are kept across size changes.
            float f = width / w;
            scaleMatrix.setScale(f, f);
            translateMatrix.setTranslate((width - w * f) / 2, (height - h * f) / 2);
        }

        drawPhoto();
    }

    private void drawPhoto() {
        // lockCanvas returns null while the surface is not ready, and then nothing is drawn.
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            // Painting the whole surface black first covers whatever the previous frame left
            // behind.
            canvas.drawRect(0, 0, viewWidth, viewHeight, backgroundPaint);
            if (photo != null) {
                Matrix matrix = new Matrix();

                // Each postConcat applies after the matrices before it: fit scale, centring, the
                // user's pinch, then the drag. usePhoto composes them in the same order.
                matrix.postConcat(scaleMatrix);
                matrix.postConcat(translateMatrix);
                matrix.postConcat(userScaleMatrix);
                matrix.postConcat(userTranslateMatrix);

                canvas.drawBitmap(photo, matrix, null);
            }
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Renders the crop box region into a box-sized bitmap and scales it to a square of the
     * toktv_profile_picture_side integer. It returns the result as JPEG bytes at quality 100 under
     * "picture.data" with RESULT_OK.
     */
    private void usePhoto() {
        final int size = getResources().getInteger(R.integer.toktv_profile_picture_side);

        Matrix matrix = new Matrix();

        matrix.postConcat(scaleMatrix);
        matrix.postConcat(translateMatrix);
        matrix.postConcat(userScaleMatrix);
        matrix.postConcat(userTranslateMatrix);

        // Move the crop box to the bitmap origin
        matrix.postTranslate(-(viewWidth - boxWidth) / 2f, -(viewHeight - boxHeight) / 2f);

        // Example: on a 1080x1920 surface with a 972 box, the shift above is (-54, -474), so the
        // box's top-left lands at 0,0. Parts of the box the photo doesn't cover stay black from
        // the background fill.
        Bitmap b = Bitmap.createBitmap(boxWidth, boxHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawRect(0, 0, viewWidth, viewHeight, backgroundPaint);
        c.drawBitmap(photo, matrix, null);

        // Filtered scaling to the square output size. The intermediate bitmap is recycled straight
        // away to free its memory.
        Bitmap scaled = Bitmap.createScaledBitmap(b, size, size, true);
        b.recycle();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 100, output);

        // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray below
        // still returns the data.
        IoUtils.closeQuietly(output);

        scaled.recycle();

        byte[] data = output.toByteArray();

        Intent intent = new Intent();
        intent.putExtra("picture.data", data);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Only scrolls move the photo; the other callbacks report the event as not consumed.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the previous position minus the current one, so they are
            // negated to move the photo with the finger. Example: a 10-pixel drag to the right
            // gives distanceX -10 and a +10 translation.
            userTranslateMatrix.postTranslate(-distanceX, -distanceY);
            drawPhoto();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Ratio of the current finger span to the previous one for this step, e.g. 1.1 when
            // the fingers spread by 10%. Successive steps multiply.
            float f = detector.getScaleFactor();
            // Scales about the pinch focus in screen coordinates, so the point under the fingers
            // stays in place. The drag so far is folded into the scale first.
            userScaleMatrix.postConcat(userTranslateMatrix);
            // Folding the drag into the scale and then resetting it leaves the combined transform
            // unchanged, because the drag was applied after the scale. The photo therefore doesn't
            // jump when a pinch starts.
            userTranslateMatrix.reset();
            userScaleMatrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
            drawPhoto();
            return true;
        }
    }

    /**
     * Draws the dimmed mask and border around the crop box above the surface. It draws nothing
     * until both the image size and the crop size are non-zero.
     */
    private static class PhotoOverlay extends View {
        /**
         * Surface size and crop box in surface pixels, both set from surfaceChanged.
         */
        private int    imageWidth;
        private int    imageHeight;
        private int    cropWidth;
        private int    cropHeight;
        /**
         * The overlay's own size, updated whenever a layout changes it.
         */
        private int    viewWidth;
        private int    viewHeight;
        private Paint  maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public PhotoOverlay(Context context) {
            super(context);
        }

        public void setImageSize(int width, int height) {
            imageWidth = width;
            imageHeight = height;
        }

        public void setCropSize(int width, int height) {
            cropWidth = width;
            cropHeight = height;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (changed) {
                viewWidth = right - left;
                viewHeight = bottom - top;
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (imageWidth != 0 && imageHeight != 0 && cropWidth != 0 && cropHeight != 0) {
                // Maps the box from surface pixels to overlay pixels; when both fill the window
                // the ratios are 1. Example: a 972 box on a 1080-wide view gives x1 = 54 and x2 =
                // 1026.
                int cw = Math.round(cropWidth * (viewWidth / (float) imageWidth));
                int ch = Math.round(cropHeight * (viewHeight / (float) imageHeight));
                int x1 = (viewWidth - cw) / 2;
                int y1 = (viewHeight - ch) / 2;
                int x2 = x1 + cw;
                int y2 = y1 + ch;

                // Translucent black shades the four bands outside the box. The left and right
                // strips run full height, and the top and bottom strips fit between them, so no
                // area is shaded twice.
                maskPaint.setColor(0x60000000);

                canvas.drawRect(0, 0, x1, viewHeight, maskPaint);           // left
                canvas.drawRect(x2, 0, viewWidth, viewHeight, maskPaint);   // right
                canvas.drawRect(x1, 0, x2, y1, maskPaint);                  // top
                canvas.drawRect(x1, y2, x2, viewHeight, maskPaint);         // bottom

                // A translucent white frame, two pixels wide, drawn along the box edges.
                maskPaint.setColor(0x88FFFFFF);

                canvas.drawRect(x1, y1, x2 + 1, y1 + 2, maskPaint);         // top
                canvas.drawRect(x1, y1 + 2, x1 + 2, y2 - 1, maskPaint);     // left
                canvas.drawRect(x2 - 1, y1, x2 + 1, y2 - 1, maskPaint);     // right
                canvas.drawRect(x1, y2 - 1, x2 + 1, y2 + 1, maskPaint);     // bottom
            }
        }
    }
}
