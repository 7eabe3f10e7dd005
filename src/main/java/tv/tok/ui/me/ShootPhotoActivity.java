/*
 * Takes one photo, preferring the front-facing camera, over a live preview with a centred square
 * framing guide. It writes the JPEG bytes to a file in the app's files directory and returns the
 * file's path and the negated display rotation as a RESULT_OK result. onCreate builds the views,
 * after a camera permission request if needed. onStart opens and configures the camera,
 * surfaceChanged starts the preview, the shutter calls takePicture, and onPictureTaken saves the
 * bytes and finishes. surfaceDestroyed and onStop tear things down, while an orientation listener
 * keeps the preview rotation in step with the screen.
 */
package tv.tok.ui.me;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.TokTvConfig;
import tv.tok.permission.PermissionHelper;
import tv.tok.util.IoUtils;

@SuppressWarnings("deprecation")
public class ShootPhotoActivity extends BaseActivity implements Camera.PictureCallback, SurfaceHolder.Callback {

  private static final String logTag = TokTvConfig.logTagPrefix + ".ShootPhotoActivity";

  /**
   * Created once in onCreate, enabled in onStart and disabled in onStop.
   */
  private OrientationEventListener orientationListener;
  private Camera camera;
  private SurfaceHolder surfaceHolder;
  /**
   * Index of the first front-facing camera, or 0 when the device has none.
   */
  private int cameraId;
  /**
   * True only between a successful startPreview and the matching stopPreview; the shutter needs
   * it.
   */
  private boolean previewRunning;
  private FocusOverlayView focusOverlay;
  private AspectFitLayout previewContainer;
  /**
   * Degrees passed to setDisplayOrientation (0, 90, 180 or 270). Also used to swap the preview
   * dimensions and returned negated in the result.
   */
  private int displayRotation;

  public ShootPhotoActivity() {
    // Passes 0 instead of a layout resource; the content views are created in code by buildLayout.
    super(0);
  }

  public void onCreate(final Bundle state) {
    super.onCreate(state);

    if (!isRecreating()) {
      orientationListener = new OrientationEventListener(this) {
        // The sensor angle is ignored: the display orientation is recomputed from the screen
        // rotation, and the camera is updated only when the result changes.
        public void onOrientationChanged(int orientation) {
          if (camera != null) {
            int displayOrientation = getDisplayOrientation(ShootPhotoActivity.this, cameraId);
            if (displayOrientation != displayRotation) {
              displayRotation = displayOrientation;
              camera.setDisplayOrientation(displayRotation);
            }
          }
        }
      };

      // With permission, the views are built now and onStart opens the camera. Without it, a black
      // placeholder is shown and the grant callback builds the views and opens the camera itself.
      // That call is needed because openCamera does nothing while the permission is missing.
      if (PermissionHelper.hasPermission(this, Manifest.permission.CAMERA)) {
        buildLayout();
      } else {
        {
          View decor = new View(this);
          decor.setBackgroundColor(0xff000000);
          setContentView(decor);
        }

        PermissionHelper.requestCamera(this, new PermissionHelper.PermissionCallback() {
          public void onGranted() {
            buildLayout();
            openCamera();
          }

          public void onDenied() {
            finish();
            Toast.makeText(ShootPhotoActivity.this, R.string.toktv_permission_camera_missing, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  private void buildLayout() {
    // A new surface has no preview yet; surfaceChanged sets this once the preview starts.
    previewRunning = false;

    {
      FrameLayout decor = new FrameLayout(this);
      decor.setBackgroundColor(0xff000000);
      // setContentView sets the black base; the later addContentView calls stack the preview and
      // then the shutter overlay on top of it.
      setContentView(decor);
    }

    {
      SurfaceView surface = new SurfaceView(this);
      surface.setKeepScreenOn(true);
      surfaceHolder = surface.getHolder();
      surfaceHolder.addCallback(this);

      focusOverlay = new FocusOverlayView(this);

      previewContainer = new AspectFitLayout(this);
      // The surface goes under the focus overlay. AspectFitLayout gives both the same rectangle,
      // so the guide lines up with the preview.
      previewContainer.addView(surface);
      previewContainer.addView(focusOverlay);
      addContentView(previewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    {
      View overlayContent = getLayoutInflater().inflate(R.layout.toktv_activity_profile_shoot_photo_overlay, new FrameLayout(this));
      final ImageView shutter = (ImageView) overlayContent.findViewById(R.id.shutter);
      shutter.setOnClickListener(new View.OnClickListener() {
        public void onClick(final View v) {
          // Taps are ignored until the preview is running.
          if (camera != null && previewRunning) {
            try {
              // Empty shutter callback, no raw callback, and this activity as the JPEG callback,
              // which leads to onPictureTaken.
              camera.takePicture(new Camera.ShutterCallback() {
                public void onShutter() {
                }
              }, null, ShootPhotoActivity.this);
            } catch (Throwable t) {
              Log.e(logTag, "unable to take picture", t);
              Toast.makeText(ShootPhotoActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_SHORT).show();
            }
          }
        }
      });

      addContentView(overlayContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
  }

  @SuppressLint("NewApi")
  protected void onStart() {
    super.onStart();

    if (!isRecreating()) {
      // Does nothing the first time when the permission is still missing; the grant callback opens
      // the camera instead.
      openCamera();
      orientationListener.enable();
    }
  }

  @SuppressLint("NewApi")
  private void openCamera() {
      // Returns early when a camera is already open, for example when the grant callback opened it
      // before onStart.
      if (camera == null) {
        if (PermissionHelper.hasPermission(this, Manifest.permission.CAMERA)) {
          try {
            // Falls back to camera 0 when no front camera is found; the loop picks the first
            // front-facing one.
            cameraId = 0;

            int cameraCount = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraCount; i++) {
              Camera.CameraInfo info = new Camera.CameraInfo();
              Camera.getCameraInfo(i, info);
              if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
              }
            }

            camera = Camera.open(cameraId);

            // A null camera is handled like a thrown failure: it is logged, a toast is shown and
            // the screen finishes.
            if (camera == null) {
              throw new Exception("camera is null");
            }
          } catch (Exception e) {
            Log.e(logTag, "unable to open camera", e);
            camera = null;
            Toast.makeText(this, "unable to open camera", Toast.LENGTH_SHORT).show();
            finish();
            return;
          }

          Camera.Parameters params = camera.getParameters();
          // Read before any parameter changes. Only focus, antibanding and white balance are set
          // below, so the preview size stays the device default.
          Camera.Size previewSize = params.getPreviewSize();

          displayRotation = getDisplayOrientation(this, cameraId);

          // set special params
          {
            // Each mode is set only when the device lists it; supportsMode treats a null list as
            // unsupported.
            List<String> focusModes = params.getSupportedFocusModes();
            if (supportsMode(focusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
              params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
          }

          {
            List<String> antibandingModes = params.getSupportedAntibanding();
            if (supportsMode(antibandingModes, Camera.Parameters.ANTIBANDING_AUTO)) {
              params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
            }
          }

          {
            List<String> wbModes = params.getSupportedWhiteBalance();
            if (supportsMode(wbModes, Camera.Parameters.WHITE_BALANCE_AUTO)) {
              params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }
          }

          camera.setParameters(params);
          camera.setDisplayOrientation(displayRotation);

          int width, height;
          // The preview size is reported in sensor orientation, so a 90 or 270 rotation swaps it:
          // 640x480 becomes 480x640.
          if (displayRotation == 90 || displayRotation == 270) {
            width = previewSize.height;
            height = previewSize.width;
          } else {
            width = previewSize.width;
            height = previewSize.height;
          }

          focusOverlay.setPreviewSize(width, height);
          previewContainer.setPreviewSize(width, height);

          int width2, height2;
          // The guide is a square 90% of the shorter side: 480x640 gives round(432.0) = 432, so a
          // 432x432 target.
          if (width < height) {
            width2 = Math.round((float) width * 0.90f);
            height2 = width2;
          } else {
            height2 = Math.round((float) height * 0.90f);
            width2 = height2;
          }

          focusOverlay.setTargetSize(width2, height2);
        }
      }
  }

  protected void onStop() {
    super.onStop();

    if (!isRecreating()) {
      // Cancels focus, stops the preview, detaches the display and releases the camera, in that
      // order. Each step catches its own error so that release is still attempted.
      orientationListener.disable();

      if (camera != null) {
        try {
          camera.cancelAutoFocus();
        } catch (Throwable ignore) {
        }

        if (previewRunning) {
          try {
            camera.stopPreview();
          } catch (Throwable ignore) {
          }
          previewRunning = false;
        }

        try {
          camera.setPreviewDisplay(null);
        } catch (Throwable ignore) {
        }

        try {
          camera.release();
        } catch (Throwable ignore) {
        }
        camera = null;
      }
    }
  }

  /**
   * Left empty; the preview starts in surfaceChanged, which supplies the size.
   */
  public void surfaceCreated(final SurfaceHolder surfaceHolder) {
  }

  public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
    if (camera != null) {
      try {
        camera.setPreviewDisplay(this.surfaceHolder);
        // Failures are ignored, so previewRunning stays false and the shutter stays inert.
        camera.startPreview();
        previewRunning = true;
      } catch (Exception ignore) {
      }
    }
  }

  public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
    // Stops the preview before the surface goes away; the camera stays open until onStop releases
    // it.
    if (camera != null) {
      if (previewRunning) {
        try {
          camera.stopPreview();
        } catch (Throwable ignore) {
        }
        previewRunning = false;
      }

      try {
        camera.setPreviewDisplay(null);
      } catch (Throwable ignore) {
      }
    }
  }

  // ==================================================================================================
  // HELPERS
  // ==================================================================================================

  private static int getDisplayOrientation(final Activity activity, final int cameraId) {
    // Turns the screen rotation into degrees and combines it with the sensor angle. Front camera,
    // sensor 270, screen 0: (270+0)%360 = 270, then (360-270)%360 = 90 to undo the mirror. Back
    // camera, sensor 90, screen 90: (90-90+360)%360 = 0.
    int result = 0;

    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);

    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    switch (rotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      result = (info.orientation + degrees) % 360;
      result = (360 - result) % 360;  // compensate the mirror
    } else {  // back-facing
      result = (info.orientation - degrees + 360) % 360;
    }

    return result;
  }

  private static boolean supportsMode(final List<String> modes, final String mode) {
    // A null list counts as not supported.
    return modes != null && modes.contains(mode);
  }

  // ==================================================================================================
  // TAKE PHOTO LISTENER
  // ==================================================================================================

  public void onPictureTaken(final byte[] data, final Camera camera) {
    // determine dst file
    File path = new File(getFilesDir(), ".toktv_shootphotoactivity_result.bin");

    // save file
    {
      // Every shot overwrites the same private file. On failure the screen finishes without
      // setResult, so the caller gets RESULT_CANCELED.
      ByteArrayInputStream bais = null;
      FileOutputStream fos = null;
      try {
        bais = new ByteArrayInputStream(data);
        fos = new FileOutputStream(path);
        IoUtils.copy(bais, fos);
      } catch (Exception e) {
        Log.e(logTag, "unable to save file " + path.getAbsolutePath(), e);
        Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
        finish();
        return;
      } finally {
        // Runs on success and failure alike, closing both streams.
        IoUtils.closeQuietly(fos);
        IoUtils.closeQuietly(bais);
      }
    }

    // return 'path'
    Intent intent = new Intent();
    intent.putExtra("path", path.getAbsolutePath());
    // Negated, so a 90-degree preview rotation is returned as -90.
    intent.putExtra("rotation", -displayRotation);
    setResult(Activity.RESULT_OK, intent);

    // return to caller
    finish();
  }

  // ==================================================================================================
  // LAYOUT
  // ==================================================================================================

  private static class FocusOverlayView extends View {

    /**
     * Preview and target sizes are in preview pixels; viewWidth and viewHeight are in view pixels
     * and stay 0 until the first changed layout.
     */
    private int previewWidth;
    private int previewHeight;
    private int targetWidth;
    private int targetHeight;
    private Paint paint;
    private int viewWidth;
    private int viewHeight;

    public FocusOverlayView(final Context context) {
      super(context);

      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setPreviewSize(final int w, final int h) {
      previewWidth = w;
      previewHeight = h;
    }

    public void setTargetSize(final int w, final int h) {
      targetWidth = w;
      targetHeight = h;
    }

    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
      super.onLayout(changed, l, t, r, b);
      if (changed) {
        viewWidth = r - l;
        viewHeight = b - t;
      }
    }

    public void onDraw(final Canvas canvas) {
      // Scales the target from preview pixels to view pixels on each axis: preview 480x640 shown
      // at 720x960 is a 1.5 scale, so a 432 target becomes 648.
      int targetWidth2 = Math.round((float) targetWidth * ((float) viewWidth / (float) previewWidth));
      int targetHeight2 = Math.round((float) targetHeight * ((float) viewHeight / (float) previewHeight));

      // Centres the target: l = (720 - 648) / 2 = 36 and r = 684.
      int l = (viewWidth - targetWidth2) / 2;
      int r = l + targetWidth2;

      int t = (viewHeight - targetHeight2) / 2;
      int b = t + targetHeight2;

      // Dims the four areas outside the target: full-height strips left and right, plus top and
      // bottom pieces between l and r.
      paint.setColor(0x60000000);

      // L
      canvas.drawRect(0, 0, l, viewHeight, paint);
      // R
      canvas.drawRect(r, 0, viewWidth, viewHeight, paint);
      // T
      canvas.drawRect(l, 0, r, t, paint);
      // B
      canvas.drawRect(l, b, r, viewHeight, paint);

      // Draws a roughly 2-pixel light frame along the target's edges.
      paint.setColor(0x88ffffff);
      // T
      canvas.drawRect(l, t, r + 1, t + 2, paint);
      // L
      canvas.drawRect(l, t + 2, l + 2, b - 1, paint);
      // R
      canvas.drawRect(r - 1, t, r + 1, b - 1, paint);
      // B
      canvas.drawRect(l, b - 1, r + 1, b + 1, paint);
    }
  }

  /**
   * Gives every child the same centred rectangle that keeps the preview's aspect ratio inside the
   * available space.
   */
  private static class AspectFitLayout extends ViewGroup {

    private int previewWidth;
    private int previewHeight;

    public AspectFitLayout(final Context context) {
      super(context);
    }

    public void setPreviewSize(final int w, final int h) {
      previewWidth = w;
      previewHeight = h;
    }

    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
      // Recomputes only when the bounds change; each child gets identical bounds.
      if (changed && getChildCount() > 0) {
        for (int i = 0; i < getChildCount(); i++) {
          View child = getChildAt(i);

          int w = r - l;
          int h = b - t;

          // Uses the smaller scale so the preview fits inside the layout: 1080x1920 with a 480x640
          // preview is min(2.25, 3.0) = 2.25. That gives 1080x1440 with a top offset of (1920 -
          // 1440) / 2 = 240.
          float scale = Math.min((float) w / previewWidth, (float) h / previewHeight);

          int nw = (int) Math.floor((float) previewWidth * scale);
          int nh = (int) Math.floor((float) previewHeight * scale);

          int pl = (w - nw) / 2;
          int pt = (h - nh) / 2;

          child.layout(pl, pt, pl + nw, pt + nh);
        }
      }
    }
  }
}
