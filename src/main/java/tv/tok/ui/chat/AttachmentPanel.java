/*
 * Builds the chat attachment panel: an endlessly scrolling row of sounds, a strip of gallery
 * thumbnails from the device's image store, and camera, gallery and close buttons. The panel
 * reports each choice through AttachmentListener, which the host sets with setListener. A
 * CursorAdapter holds the gallery cursor, and the RecyclerView adapter GalleryAdapter borrows its
 * newView and bindView. A background ThumbnailLoader decodes thumbnails and posts them back to the
 * main thread. The cursor is queried when the panel is attached and dropped when it is detached,
 * and camera and picker results only reach the listener if the host activity forwards them to
 * handleActivityResult.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.audio.SoundManifest;
import tv.tok.audio.SoundPlayer;
import tv.tok.util.MediaUtils;
import tv.tok.view.PressableFrameLayout;
import tv.tok.view.anim.FadeIn;

/**
 * A FrameLayout built only in code with an Activity, because the camera and picker flows need
 * startActivityForResult on it; the lint suppression covers the constructors it lacks for XML
 * inflation.
 */
@SuppressLint("ViewConstructor")
class AttachmentPanel extends FrameLayout {

    /**
     * Request codes passed to activity.startActivityForResult. handleActivityResult claims only these
     * two.
     */
    private static final int TakePictureRequestCode = 1001;
    private static final int PickPictureRequestCode = 1002;

    /**
     * Shared by all panels; ThumbnailLoader posts finished bitmaps through it so that ImageViews
     * are only changed on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Dims a PressableFrameLayout to half opacity while it is pressed; both gallery items and
     * sound items use it.
     */
    private static PressableFrameLayout.PressListener pressedListener = new PressableFrameLayout.PressListener() {
        @Override
        public void onPressedChanged(View v, boolean pressed) {
            v.setAlpha(pressed ? 0.5f : 1.0f);
        }
    };
    /**
     * Gives the same dimming to the plain action buttons. It returns false so the event continues
     * to the view's own handling and the click listeners set in the constructor still fire.
     */
    private static View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1.0f);
                    break;
            }
            return false;
        }
    };
    /**
     * Host activity: it serves as context, launches the camera and picker, and supplies the
     * content resolver for thumbnail loading.
     */
    private Activity activity;
    /**
     * May be null; every callback checks it first, so a selection made before setListener is
     * simply dropped.
     */
    private AttachmentListener listener;
    private CursorLoader cursorLoader;
    private CursorAdapter galleryAdapter;
    private ThumbnailLoader thumbnailLoader;
    /**
     * Absolute path of the file the camera was told to write. It is set only when a capture
     * activity is actually started, and it is read back when that result arrives.
     */
    private String pendingPhotoPath;

    public AttachmentPanel(Activity activity) {
        super(activity);

        this.activity = activity;
        this.thumbnailLoader = new ThumbnailLoader();

        LayoutInflater.from(this.activity).inflate(R.layout.toktv_view_chat_attachmentpanel, this, true);

        RecyclerView soundsRecyclerView = (RecyclerView) findViewById(R.id.toktv_view_chat_attachmentpanel_sounds);
        // SoundAdapter reports Integer.MAX_VALUE items and maps position p to sounds[p % length].
        // The start position 1073741823 is half of that, so the row can scroll about a billion
        // items either way; with 5 sounds, 1073741823 % 5 = 3, so sounds[3] is shown first.
        soundsRecyclerView.setAdapter(new SoundAdapter());
        // the sound list is endless, so start somewhere in the middle
        soundsRecyclerView.scrollToPosition(1073741823);

        // Projection order matters: bindView and GalleryHolder read the image _ID as column 0 and
        // ORIENTATION as column 1. Sorting by descending _ID puts the most recently added images
        // first.
        cursorLoader = new CursorLoader(this.activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.ORIENTATION
        }, null, null, MediaStore.Images.Media._ID + " desc");

        // Holds the gallery cursor and creates item views, but it is never attached to a list
        // itself; GalleryAdapter calls its newView and bindView and reads getCount and getCursor
        // from it.
        galleryAdapter = new CursorAdapter(this.activity, null, true) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                PressableFrameLayout view = new PressableFrameLayout(
                        AttachmentPanel.this.activity,
                        R.layout.toktv_view_chat_attachmentpanel_galleryitem);
                view.setOnPressedListener(pressedListener);
                return view;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // A recycled view may still be dimmed from a press and may still show the previous
                // row's thumbnail until the loader delivers the new one, so both are reset here.
                view.setAlpha(1.0f);

                ImageView imageView = (ImageView) view.findViewById(R.id.toktv_chat_attachmentpanel_galleryitem_iv);

                imageView.setImageBitmap(null);
                long id = cursor.getLong(0);
                int rotation = cursor.getInt(1);
                // The image _ID goes into the loader's time parameter, and the orientation in
                // degrees is later applied as the view's rotation.
                thumbnailLoader.enqueue(imageView, id, rotation);
            }
        };

        RecyclerView galleryRecyclerView = (RecyclerView) findViewById(R.id.toktv_view_chat_attachmentpanel_gallery);
        final GalleryAdapter galleryRecyclerAdapter = new GalleryAdapter();
        galleryRecyclerView.setAdapter(galleryRecyclerAdapter);
        // The RecyclerView adapter follows every cursor change of galleryAdapter.
        galleryAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                galleryRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                galleryRecyclerAdapter.notifyDataSetChanged();
            }
        });

        View cameraView = findViewById(R.id.toktv_view_chat_attachmentpanel_action_camera);
        cameraView.setOnTouchListener(touchListener);
        cameraView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        View galleryView = findViewById(R.id.toktv_view_chat_attachmentpanel_action_gallery);
        galleryView.setOnTouchListener(touchListener);
        galleryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });

        View closeView = findViewById(R.id.toktv_view_chat_attachmentpanel_action_close);
        closeView.setOnTouchListener(touchListener);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closePanel();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs the query directly on the calling thread rather than through loader callbacks.
        // changeCursor closes any cursor held before, and the registered observer then refreshes
        // the RecyclerView.
        galleryAdapter.changeCursor(cursorLoader.loadInBackground());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing null closes the current cursor so it does not outlive the view; a later reattach
        // queries again.
        galleryAdapter.changeCursor(null);
        cursorLoader.cancelLoad();
    }

    public void setListener(AttachmentListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true for the two request codes issued here, whatever the result code, and false for
     * any other code so the host can route it elsewhere. On RESULT_OK the image is measured with
     * MediaUtils.readImageInfo and reported; a null info or a null listener drops the selection.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TakePictureRequestCode:
                if (Activity.RESULT_OK == resultCode) {
                    // The new photo is first scanned into the media store, so the listener
                    // receives the content Uri produced by the scan rather than a file path.
                    MediaScannerConnection.scanFile(activity, new String[]{pendingPhotoPath}, new String[]{"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, final Uri uri) {
                            // The scan callback does not arrive on the main thread, so reading the
                            // image info and calling the listener are moved onto it.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        MediaUtils.ImageInfo info = MediaUtils.readImageInfo(activity, uri);
                                        if (info != null) {
                                            listener.onImageSelected(uri, info.width, info.height, info.rotation);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                return true;

            case PickPictureRequestCode:
                if (Activity.RESULT_OK == resultCode) {
                    if (listener != null) {
                        // A picker result without a Uri is ignored, although the request code is
                        // still reported as handled.
                        Uri uri = data.getData();
                        if (uri != null) {
                            MediaUtils.ImageInfo info = MediaUtils.readImageInfo(activity, uri);
                            if (info != null) {
                                listener.onImageSelected(uri, info.width, info.height, info.rotation);
                            }
                        }
                    }
                }

                return true;
        }

        return false;
    }

    private void openCamera() {
        // Photos go into a folder named after TokTvConfig.appCodename inside the shared Pictures
        // directory; mkdirs leaves an existing folder as it is, and the current epoch milliseconds
        // form the file name.
        File picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), TokTvConfig.appCodename);
        picturesDir.mkdirs();
        File photoFile = new File(picturesDir, System.currentTimeMillis() + ".jpg");

        Intent unwrappedIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full photo to this file instead of returning a
        // small bitmap in the result intent.
        unwrappedIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

        Intent wrappedIntent = Intent.createChooser(unwrappedIntent, activity.getString(R.string.toktv_chat_attachment_camera));

        // The check uses the inner intent, because the chooser itself always resolves. With no
        // camera app nothing is started and pendingPhotoPath keeps its old value.
        if (unwrappedIntent.resolveActivity(activity.getPackageManager()) != null) {
            pendingPhotoPath = photoFile.getAbsolutePath();
            activity.startActivityForResult(wrappedIntent, TakePictureRequestCode);
        }
    }

    private void openGallery() {
        Intent unwrappedIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        unwrappedIntent.setType("image/*");

        Intent wrappedIntent = Intent.createChooser(unwrappedIntent, activity.getString(R.string.toktv_chat_attachment_gallery));

        // Same check as for the camera: nothing is launched when no app can pick images.
        if (unwrappedIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(wrappedIntent, PickPictureRequestCode);
        }
    }

    private void closePanel() {
        if (listener != null) {
            listener.onCloseRequested();
        }
    }

    /**
     * Callbacks to the host. The rotation passed to onImageSelected comes from
     * MediaUtils.readImageInfo, not from the gallery cursor's orientation column.
     */
    public interface AttachmentListener {
        void onImageSelected(Uri uri, int width, int height, int rotation);

        void onSoundSelected(String key, String url, String alias, String label);

        void onCloseRequested();
    }

    /**
     * One reusable sound tile. A tap sends the bound sound's key, url, alias and label to the
     * listener, a long press previews the sound through SoundPlayer.playCached, and bindSound
     * swaps in another sound.
     */
    private class SoundHolder extends RecyclerView.ViewHolder {

        private SoundManifest.SoundInfo sound;
        private ImageView icon;

        private SoundHolder() {
            super(new PressableFrameLayout(
                    AttachmentPanel.this.activity,
                    R.layout.toktv_view_chat_attachmentpanel_sounditem));
            ((PressableFrameLayout) itemView).setOnPressedListener(pressedListener);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSoundSelected(sound.key, sound.url, sound.alias, sound.label);
                    }
                }
            });

            itemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    SoundPlayer.playCached(AttachmentPanel.this.activity, 2, sound.url);
                    return true;
                }
            });
            icon = (ImageView) itemView.findViewById(R.id.toktv_icon);
        }

        private void bindSound(SoundManifest.SoundInfo sound) {
            this.sound = sound;
            // The icon is decoded synchronously from the sound's local file on every bind.
            icon.setImageBitmap(BitmapFactory.decodeFile(sound.file.getAbsolutePath()));
        }
    }

    /**
     * The count of Integer.MAX_VALUE makes the row repeat. The count is 0 when the manifest has no
     * sounds, which also keeps the modulo in bindHolder from dividing by zero.
     */
    private class SoundAdapter extends RecyclerView.Adapter<SoundHolder> {

        private final SoundManifest.SoundInfo[] sounds;

        private SoundAdapter() {
            sounds = SoundManifest.getSounds();
        }

        @Override
        public SoundHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            return createHolder(viewGroup, type);
        }

        private SoundHolder createHolder(ViewGroup viewGroup, int type) {
            return new SoundHolder();
        }

        @Override
        public void onBindViewHolder(SoundHolder holder, int position) {
            bindHolder(holder, position);
        }

        private void bindHolder(SoundHolder holder, int position) {
            // For example, position 7 with 3 sounds binds sounds[1].
            holder.bindSound(sounds[position % sounds.length]);
        }

        @Override
        public int getItemCount() {
            return sounds != null && sounds.length != 0 ? Integer.MAX_VALUE : 0;
        }
    }

    /**
     * A gallery tile whose tap resolves its image through the shared gallery cursor.
     */
    private class GalleryHolder extends RecyclerView.ViewHolder {
        private GalleryHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        Cursor cursor = galleryAdapter.getCursor();
                        // getAdapterPosition gives the holder's current row, and the shared cursor
                        // is moved there before column 0, the image _ID, is read.
                        cursor.moveToPosition(getAdapterPosition());

                        // For example, _ID 42 yields EXTERNAL_CONTENT_URI with /42 appended, which
                        // is the content Uri the listener receives.
                        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
                        MediaUtils.ImageInfo info = MediaUtils.readImageInfo(activity, uri);
                        if (info != null) {
                            listener.onImageSelected(uri, info.width, info.height, info.rotation);
                        }
                    }
                }
            });
        }
    }

    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            return createHolder(viewGroup, type);
        }

        private GalleryHolder createHolder(ViewGroup viewGroup, int type) {
            // Item views come from galleryAdapter.newView, so they get its layout and press
            // dimming.
            return new GalleryHolder(galleryAdapter.newView(activity, galleryAdapter.getCursor(), viewGroup));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((GalleryHolder) holder, position);
        }

        private void bindHolder(GalleryHolder holder, int position) {
            // The cursor position is shared with click handling, so it is set right before
            // bindView reads columns 0 and 1.
            galleryAdapter.getCursor().moveToPosition(position);
            galleryAdapter.bindView(holder.itemView, activity, galleryAdapter.getCursor());
        }

        @Override
        public int getItemCount() {
            // CursorAdapter reports 0 while no cursor is set, which is the case before attach and
            // after detach.
            return galleryAdapter.getCount();
        }
    }

    /**
     * Work queue for gallery thumbnails, with pendingViews as its lock. There is one entry per
     * ImageView: enqueuing the same view again replaces its id and rotation and moves it to the
     * back, so a view scrolled past quickly loads only its latest row. One worker thread at a time
     * drains the queue and ends after an idle second.
     */
    private class ThumbnailLoader implements Runnable {
        private final List<ImageView> pendingViews = new ArrayList<>();
        private final Map<ImageView, Long> pendingTimes = new HashMap<>();
        private final Map<ImageView, Integer> pendingRotations = new HashMap<>();
        /**
         * True while a worker thread exists; it is read and written under the pendingViews lock.
         */
        private boolean running = false;

        public void enqueue(ImageView view, long time, int rotation) {
            synchronized (pendingViews) {
                // Removing and then adding keeps the view unique in the list and places it last.
                pendingViews.remove(view);
                pendingViews.add(view);
                pendingTimes.put(view, time);
                pendingRotations.put(view, rotation);

                // Starts a worker if none is running; otherwise notify wakes a worker that is
                // waiting on an empty queue.
                if (pendingViews.size() > 0 && !running) {
                    running = true;
                    new Thread(this).start();
                } else {
                    pendingViews.notify();
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                final ImageView view;
                final int rotation;
                long time;

                synchronized (pendingViews) {
                    if (pendingViews.size() == 0) {
                        try {
                            // Waits up to 1000 ms for new work, and notify from enqueue ends the
                            // wait early. An interrupt ends the worker.
                            pendingViews.wait(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    // Still empty after the wait. running is cleared while the lock is held, so an
                    // enqueue arriving afterwards starts a new thread instead of notifying one
                    // that is leaving.
                    if (pendingViews.size() == 0) {
                        running = false;
                        break;
                    }

                    // Oldest request first; the view and its two values are removed together so
                    // the three collections stay in step.
                    view = pendingViews.remove(0);
                    time = pendingTimes.remove(view);
                    rotation = pendingRotations.remove(view);
                }

                // Decoded outside the lock so enqueue is not blocked meanwhile; MICRO_KIND asks
                // the store for its smallest thumbnail. A null result leaves the view empty.
                final Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                        activity.getContentResolver(),
                        time,
                        MediaStore.Images.Thumbnails.MICRO_KIND,
                        null);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (pendingViews) {
                            // the view has been rebound meanwhile, a newer thumbnail is on its way
                            if (pendingViews.contains(view)) {
                                return;
                            }

                            // The rotation is set together with the bitmap, so the fade-in already
                            // shows the image turned by its orientation.
                            if (thumbnail != null) {
                                view.setRotation(rotation);
                                view.setImageBitmap(thumbnail);
                                FadeIn.create(view, 200, new AccelerateInterpolator(), null, null).start();
                            }
                        }
                    }
                });
            }

            // Reached after an interrupt, where the loop exits without clearing the flag.
            running = false;
        }
    }
}
