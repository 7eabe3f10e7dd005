/*
 * Draws a news card's picture, taken from a drawable resource or from a URL loaded through
 * HttpBitmapLoader. The picture is cropped to the view's aspect ratio and shifted by a parallax
 * factor along the scroll axis. refresh decides whether a bitmap should be held: it loads only
 * once the view is attached, laid out and marked visible, and releases when the view is detached
 * or hidden. The bitmap is set and read under lock because the loader callback also assigns it.
 */
package tv.tok.realmadridchina.ui.fragments.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import tv.tok.realmadridchina.net.HttpBitmapLoader;

public class NewsPreviewPicture extends View {

	private final Object lock = new Object();

	private int pictureResId;
	private String pictureUrl;
	/**
	 * First positive size seen in onLayout; later size changes are not recorded.
	 */
	private int viewWidth, viewHeight;
	private boolean landscape;
	private boolean attachedToWindow;
	private Bitmap bitmap;
	private float parallaxFactor;
	private HttpBitmapLoader.Request loadRequest;
	private boolean visible = false;


	public NewsPreviewPicture(Context context) {
		super(context);
		initState(context);
	}

    public NewsPreviewPicture(Context context, AttributeSet attrs) {
		super(context, attrs);
		initState(context);
	}

    public NewsPreviewPicture(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initState(context);
	}


	private void initState(Context context) {
		this.landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		this.viewWidth = 0;
		this.viewHeight = 0;
		this.attachedToWindow = false;
		this.visible = false;
		this.loadRequest = null;
	}


	/**
	 * The same resource again is ignored; any other value drops the current bitmap or pending
	 * load, clears the URL and lets refresh reload.
	 */
	public void setPictureResource(int res) {
		if (pictureResId != 0 && pictureResId == res)
			return;
		releaseBitmap();
		pictureUrl = null;
		pictureResId = res;
		refresh();
	}

	/**
	 * The same URL again is ignored; a null URL leaves nothing to load, so the view draws nothing.
	 */
	public void setPictureURL(String url) {
		if (pictureUrl != null && pictureUrl.equals(url))
			return;
		releaseBitmap();
		pictureResId = 0;
		pictureUrl = url;
		refresh();
	}

	/**
	 * Clamped to [-1, 1]; onDraw moves the crop by half its size times this value, so a factor of
	 * 1 shifts it by half a crop.
	 */
	public void setParallaxFactor(float factor) {
		if (factor < -1)
			parallaxFactor = -1;
		else if (factor > 1)
			parallaxFactor = 1;
		else
			parallaxFactor = factor;
		invalidate();
	}

	public void setPictureVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			refresh();
		}
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedToWindow = true;
		refresh();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attachedToWindow = false;
		refresh();
	}

	@Override
	protected void onLayout(boolean changed , int left , int top , int right , int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			int w = right - left;
			int h = bottom - top;
			// The size is captured once, the first time both dimensions are positive.
			if (viewWidth == 0 && w > 0 && viewHeight == 0 && h > 0) {
				viewWidth = w;
				viewHeight = h;
				refresh();
			}
		}
	}

	/**
	 * Starts a load when there is no bitmap, there is a source, the view is attached, measured and
	 * visible, and no request is pending; releases when detached or hidden.
	 */
	private void refresh() {
		synchronized (lock) {
			if (bitmap == null) {
				if ((pictureUrl != null || pictureResId != 0) && attachedToWindow && viewWidth > 0 && visible) {
					if (loadRequest == null)
						loadBitmap();
				} else if (!attachedToWindow || !visible) {
					releaseBitmap();
				}
			} else {
				if (!attachedToWindow || !visible)
					releaseBitmap();
			}
		}
	}

	private void loadBitmap() {
		// Request a larger bitmap along the scroll axis to leave room for the parallax shift
		int desiredWidth = -1;
		int desiredHeight = -1;
		// For example, a 300 px tall landscape view asks for a 600 px height with width left at
		// -1, and a 400 px wide portrait view asks for a 600 px width.
		if (landscape)
			desiredHeight = Math.round(viewHeight * 2f);
		else
			desiredWidth = Math.round(viewWidth * 1.5f);
		if (pictureResId != 0) {
			// A resource is decoded right away without a size hint.
			bitmap = BitmapFactory.decodeResource(getResources(), pictureResId);
		} else {
			if (pictureUrl != null) {
				loadRequest = HttpBitmapLoader.load(getContext(), pictureUrl, desiredWidth, desiredHeight, new HttpBitmapLoader.BitmapCallback() {
					@Override
					public void onLoaded(String url, Bitmap bitmap) {
						loadRequest = null;
						if (bitmap != null) {
							// A result for a URL that is no longer current goes back to the loader
							// instead of being kept.
							if (url.equals(pictureUrl)) {
								synchronized (lock) {
									NewsPreviewPicture.this.bitmap = bitmap;
								}
							} else {
								HttpBitmapLoader.release(bitmap);
							}
						}
						NewsPreviewPicture.this.postInvalidate();
					}

					@Override
					public void onFailure(String url) {
						loadRequest = null;
					}
				});
			}
		}
	}

	/**
	 * Cancels a pending load and frees the held bitmap: URL bitmaps return to HttpBitmapLoader,
	 * and resource bitmaps are recycled.
	 */
	private void releaseBitmap() {
		if (loadRequest != null) {
			loadRequest.cancel();
			loadRequest = null;
		}
		synchronized (lock) {
			if (bitmap != null) {
				if (pictureUrl != null)
					HttpBitmapLoader.release(bitmap);
				else
					bitmap.recycle();
				bitmap = null;
			}
		}
	}


	@SuppressWarnings("SuspiciousNameCombination")
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (lock) {
			if (bitmap != null) {
				int viewWidth = getWidth();
				int viewHeight = getHeight();
				int srcWidth = bitmap.getWidth();
				int srcHeight = bitmap.getHeight();
				// Crop the source to the view's aspect ratio and shift the crop by the parallax factor
				if (landscape) {
					int resizedWidth = Math.round((float)(srcHeight * viewWidth) / viewHeight);
					int resizedHeight = srcHeight;
					// When the source is under twice the crop width, the crop becomes half the
					// source width, with its height scaled to keep the view's ratio, so a shift of
					// up to half a crop stays inside. For example, a 1200x600 source in a 400x200
					// view gives a 600x300 crop at left 300 + 300*factor and top 150.
					if (srcWidth < resizedWidth * 2) {
						resizedHeight = Math.round((float)srcWidth / (2 * resizedWidth) * srcHeight);
						resizedWidth = srcWidth / 2;
					}
					int offsetLeft = (srcWidth - resizedWidth) / 2 + Math.round(resizedWidth / 2f * parallaxFactor);
					int offsetTop = (srcHeight - resizedHeight) / 2;
					Rect srcRect = new Rect(offsetLeft, offsetTop, offsetLeft + resizedWidth, offsetTop + resizedHeight);
					Rect dstRect = new Rect(0, 0, viewWidth, viewHeight);
					canvas.drawBitmap(bitmap, srcRect, dstRect, null);
				} else {
					int resizedHeight = Math.round((float)(srcWidth * viewHeight) / viewWidth);
					int resizedWidth = srcWidth;
					// Same rule along the height: the crop is at most half the source height, so
					// the parallax shift never leaves the bitmap.
					if (srcHeight < resizedHeight * 2) {
						resizedWidth = Math.round((float)srcHeight / (2 * resizedHeight) * srcWidth);
						resizedHeight = srcHeight / 2;
					}
					int offsetLeft = (srcWidth - resizedWidth) / 2;
					int offsetTop = (srcHeight - resizedHeight) / 2 + Math.round(resizedHeight / 2f * parallaxFactor);
					Rect srcRect = new Rect(offsetLeft, offsetTop, offsetLeft + resizedWidth, offsetTop + resizedHeight);
					Rect dstRect = new Rect(0, 0, viewWidth, viewHeight);
					canvas.drawBitmap(bitmap, srcRect, dstRect, null);
				}
			}
		}
	}

}
