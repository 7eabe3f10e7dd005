package tv.tok.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.tok.R;
import tv.tok.audio.SoundManifest;
import tv.tok.audio.SoundPlayer;
import tv.tok.conference.ConferenceManager;
import tv.tok.onboarding.ActionHighlighter;
import tv.tok.onboarding.ActionLogger;
import tv.tok.onboarding.OnboardingState;
import tv.tok.util.ColorUtils;

/**
 * This class combines the CarouselView class with a wrapper ViewGroup
 * that applies a static transformation to the CarouselView to adjust
 * its size.
 *
 * This static transformation means that the carousel will always be the
 * same relative size proportionally to its parents, regardless of the
 * size of its parent.
 *
 * The entire height and places are scaled down equally to fit the
 * specified parent size.
 */
public class Carousel extends ViewGroup {
    private CarouselView carouselView;
    private float scale;

    // Externally assigned listener
    private CarouselListener listener = null;

    public Carousel(Context context) {
        super(context);
        setup(context);
    }

    public Carousel(Context context, AttributeSet attr) {
        super(context, attr);
        setup(context);
    }

    public Carousel(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        // Setup static transformations
        setStaticTransformationsEnabled(true);
        setClipChildren(false);

        carouselView = new CarouselView(context);
        addView(carouselView);
    }

    public void setListener(CarouselListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        carouselView.measure(widthSpec, heightSpec);

        int width = MeasureSpec.getSize(widthSpec);
        // CarouselView always measures 500 x 190, so scale is width / 500. Example: width 1000
        // gives scale 2 and height round(190 * 2) = 380.
        scale = (float)width / (float)carouselView.getMeasuredWidth();
        int height = (int)Math.round((float)carouselView.getMeasuredHeight() * scale);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = carouselView.getMeasuredWidth();
        int height = carouselView.getMeasuredHeight();

        // The child keeps its fixed unscaled size. Only the static transformation resizes it on
        // screen.
        carouselView.layout(0, 0, width, height);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        t.getMatrix().setScale(scale, scale);
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Transform the touch events so that they are relative to our
        // carousel view.
        Matrix matrix = new Matrix();
        // This inverse must match the scale in getChildStaticTransformation. Both scale about the
        // origin, where the child is laid out.
        matrix.setScale(1f / scale, 1f / scale);
        event.transform(matrix);
        carouselView.onTouchEvent(event);
        // Claiming every event keeps the whole gesture, including the UP that ends scrolls, coming
        // to this view.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (listener != null) {
            listener.onInteraction();
        }
        // Every touch is taken here and never passes to the child's own dispatch. onTouchEvent
        // forwards it, and the listener hears each event of a gesture.
        return true;
    }

    public void refresh() {
        carouselView.refresh();
    }

    public void deactivate() {
        carouselView.deactivate();
    }

    private class CarouselView extends ViewGroup
    implements GestureDetector.OnGestureListener, SoundManifest.Listener {
    /*
     * This class contains all of the logic behind the carousel,
     * except for drawing individual carousel items at a static size
     * regardless of the Carousel View's size.
     * This class should not be used directly, instead use the
     * wrapper class Carousel. Otherwise, the static scaling
     * transformation will be absent and the carousel won't have
     * correct proportions/size.
     */

        private int selectedIndex = 0;     // Index of Selected Item
        private int pressedIndex = -1;     // Index that was pressed (or -1 for N/A)
        private float angle = 0f;    // Amount turned from the selected item
        private boolean scrolling = false;              // Are we drag-scrolling?
        private boolean flinging = false;               // Is a fling in progress?
        private boolean highlighted;
        private ViewGroup container;
        private ActionHighlighter highlighter;

        private GestureDetector gestureDetector;

        private SoundItemView[] items;     // List of Carousel Items
        private SnapRunnable snapper = new SnapRunnable();
        private FlingRunnable flinger = new FlingRunnable();

        private Paint paint;
        private Camera camera;
        private Bitmap background;
        private RectF bounds;
        private ColorFilter colorFilter;

        CarouselView(Context context) {
            super(context);
            setup(context);
        }

        private void setup(Context context) {
            // Enable manipulating layout order
            setStaticTransformationsEnabled(true);
            // Required so getChildDrawingOrder is consulted.
            setChildrenDrawingOrderEnabled(true);
            setClipChildren(false);

            // Setup gesture detector
            gestureDetector = new GestureDetector(context, this);

            // Create paint and bitmap
            background = BitmapFactory.decodeResource(context.getResources(), R.drawable.toktv_bg_carousel);
            colorFilter = new PorterDuffColorFilter(ColorUtils.resolveColor(getContext(),
                    R.color.toktv_carousel_item_fg), PorterDuff.Mode.MULTIPLY);

            // Setup Center View
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            container = (ViewGroup) layoutInflater.inflate(
                    R.layout.toktv_view_carousel_groupphoto,
                    this, false
            );
            highlighter = (ActionHighlighter) container.findViewById(R.id.toktv_item_highlighter);


            // Setup items, start with empty collection
            items = new SoundItemView[0];

            // Create other objects
            camera = new Camera();
            bounds = new RectF();
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            // Initially not highlighted
            highlighted = false;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            // Attach ourselves as a SoundManifest listener
            SoundManifest.addListener(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            // Remove ourselves as SoundManifest listener
            SoundManifest.removeListener(this);
        }

        /**
         * Use the new array of sounds to create updated views for each
         * item.  The new carousel will be displayed.
         * @param newItems the new set of sound information
         */
        @Override
        public void onSoundsReady(SoundManifest.SoundInfo[] newItems) {
            // Create new views
            Context context = getContext();
            // The old views are replaced wholesale. Resetting the selection keeps selectedIndex
            // within the new array.
            items = new SoundItemView[newItems.length];
            for (int i = 0; i < newItems.length; i++) {
                items[i] = new SoundItemView(context, newItems[i]);
            }

            // Select the first item and refresh the layout
            selectedIndex = 0;
            invalidate();
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // A fixed design size. All layout fractions and pixel constants assume this space, and
            // Carousel scales it to the real width.
            setMeasuredDimension(500, Math.round(190f));
        }

        /**
         * Every pass rebuilds the child list, so drawing order always follows the current
         * selection. Slots 0, 1 and 2 hold selectedIndex, +1 and +2, and slots 3 and 4 hold
         * selectedIndex -2 and -1. They sit at 0, 60, 120, 240 and 300 degrees plus the current
         * angle, which leaves 180 degrees empty. With width 500 the radius is 165 and each item is
         * round(77.5) = 78 px square.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            // Compute all the relative sizes/etc
            int width = r - l;
            int height = b - t;
            float circleD = width * 0.660f;         // Diameter of circle, all items sit entirely within this
            float radius = circleD / 2f;

            // Detach/re-attach views to layout in preference of selection.
            detachAllViewsFromParent();

            // Compute the dimensions for all children
            int itemSpec = MeasureSpec.makeMeasureSpec(Math.round(width * 0.155f), MeasureSpec.EXACTLY);
            int selectSpec = MeasureSpec.makeMeasureSpec(Math.round(width * 0.155f), MeasureSpec.EXACTLY);

            for (int i = 0; i < 5; i++) {
                // Get the item at this index
                SoundItemView item = itemAt(i < 3 ? selectedIndex + i : selectedIndex - (5 - i));
                if (item == null) continue;

                // Add View and Indicate whether selected
                addViewInLayout(item, -1, this.generateDefaultLayoutParams());
                item.setSelected(i == 0);

                // Measure and layout the child
                item.measure(itemSpec, itemSpec);
                item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());

                // Offsets the angle for this item based on item index
                // and additionally rotated the entire circle of items by
                // the angle turned from the selected one.
                float indexA = (i < 3 ? i : i + 1) * ((float)Math.PI * (1f / 3f));
                float indexAngle = angle + indexA;

                // x is the horizontal center offset plus the circle's sine. For the front item at
                // angle 0 this is (500 - 78) / 2 = 211.
                float x = ((width - item.getWidth()) / 2f) +
                        radius * (float) Math.sin(indexAngle);

                // Calculate depth, then derive the Y Position from it
                float y = radius * (1 - (float) Math.cos(indexAngle));
                // Depth grows from 0 at the front to 165 * 1.5 * 0.75 = 185.6 at 120 degrees. At
                // 60 degrees it is 165 * 0.5 * 0.75 = 61.9, so z doubles as the camera depth used
                // in getChildStaticTransformation.
                y = y * 0.75f;
                float z = y;
                // This y is a camera translation, not a layout coordinate, because every item is
                // laid out at 0,0. For the front item (z = 0, height 190, item 78) it is -(190 -
                // 78) + 17.1 = -94.9.
                y = -(height - item.getHeight() - ((float) Math.sin(0.4487989544868469) * z)) +
                        (height * 0.09f);

                // Set X Position
                item.setPosX(x);

                // Set Y Position
                item.setPosY(y);

                // Set Depth
                item.setDepth(z);

                // The two rearmost items fade in and out with the rotation
                if (i == 2 || i == 3) {
                    // indexAngle - indexA is just the current angle, so a runs from 0 at angle
                    // -0.1396 to 1 at +0.1396 and is 0.5 at rest. Slot 2 takes 1 - a, so the two
                    // rear items always cross-fade with alphas summing to 1.
                    float a = (indexAngle - indexA + 0.13962634f) / 0.27925268f;
                    if (a < 0f) {
                        a = 0f;
                    } else if (a > 1f) {
                        a = 1f;
                    }

                    // If we're the right index, actually we want to
                    // invert this percentage.
                    if (i != 3) {
                        a = 1f - a;
                    }

                    // Set the alpha on the item
                    setItemAlpha(item, a);
                } else {
                    setItemAlpha(item, 1f);
                }
            }

            // Lay out the center
            addViewInLayout(container, -1, this.generateDefaultLayoutParams());
            container.measure(selectSpec, selectSpec);
            int left = Math.round((width - container.getMeasuredWidth()) / 2);
            // The center container is placed at 5% of the height and centered horizontally, at the
            // same size as an item.
            int top = Math.round(height * 0.05f);
            container.layout(
                    left, top,
                    left + container.getMeasuredWidth(), top + container.getMeasuredHeight()
            );

            // Setup bounds for our background
            bounds.left = 0;
            // The background bitmap is stretched over the whole view. Until the first layout these
            // bounds are empty.
            bounds.top = 0;
            bounds.right = width;
            bounds.bottom = height;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            try {
                // Try and draw the background
                canvas.drawBitmap(background, null, bounds, paint);

                // Draw children
                super.dispatchDraw(canvas);
            } catch (Throwable c) {
                c.printStackTrace();
            }
        }

        /**
         * With five items plus the center container there are six children, added in slot order 0
         * to 4 and then the container. The order drawn is then slot 3, slot 2, slot 4, slot 1,
         * slot 0, container: the two rear slots first, the front item after its neighbours, and
         * the center on top. These returns assume that child order, so onLayout must keep adding
         * the items before the container.
         */
        @Override
        protected int getChildDrawingOrder(int count, int i) {
            // The last child is always drawn last
            if (i == count - 1) {
                return count - 1;
            }

            // Depth sort the items.
            switch (i) {
                case 0:
                    return count - 3;
                case 1:
                    return count - 4;
                case 2:
                    return count - 2;
                case 3:
                    return count - 5;
            }

            // Default
            return 0;
        }

        @Override
        protected boolean getChildStaticTransformation(View child, Transformation t) {
            // If we're a sound item view, apply a pretty simple 3D
            // transform to the matrix, elsewhere just use Views default
            // logic.
            if (child instanceof SoundItemView) {
                // Get the size of this view and setup the Transformation
                SoundItemView itemView = (SoundItemView) child;
                t.clear();
                t.setTransformationType(Transformation.TYPE_MATRIX);
                float cx = (float) getWidth() / 2f;
                float cy = (float) getHeight() / 2f;

                // Prepare the camera for 3D transformations
                camera.save();
                // save/restore stops one child's translation from adding onto the next child's.
                android.graphics.Matrix mat = t.getMatrix();

                // Translate Z
                camera.translate(itemView.getPosX(), itemView.getPosY(), itemView.getDepth());

                // Get the matrix for the Camera transformation
                camera.getMatrix(mat);

                // Apply into the view's position, centered
                mat.preTranslate(-cx, -cy);
                // Together with the preTranslate, this centers the camera's perspective on the
                // carousel's middle rather than its top-left corner.
                mat.postTranslate(cx, cy);

                // Finished with our transformation, affect the view's
                // transformation matrix, so that the stock logic draws
                // our view correctly.
                float[] matVals = new float[9];
                // The matrix values are copied into the item so indexAt can hit-test with exactly
                // the transform used for drawing.
                mat.getValues(matVals);
                camera.restore();
                itemView.setMatrixValues(matVals);

                return true;
            }

            // By default
            return false;
        }

        private SoundItemView itemAt(int index) {
            if (items.length == 0) {
                return null;
            }
            // Java's % keeps the sign, so negative indexes are shifted up. With 4 items, -1 maps
            // to 3 and 6 maps to 2. An empty carousel yields null, and the layout loop skips null.
            index = index % items.length;
            return items[index < 0 ? index + items.length : index];
        }

        @TargetApi(11)
        private void setItemAlpha(SoundItemView item, float alpha) {
            if (Build.VERSION.SDK_INT >= 11) {
                item.setAlpha(alpha);
            } else {
                item.setAlpha(Math.round(255f * alpha));
            }
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {
            // Give the gesture detector a view of the world
            boolean processed = gestureDetector.onTouchEvent(event);

            // Check for cancellation
            int action = event.getAction();
            // The gesture detector must run first: onFling sets flinging during this same
            // ACTION_UP, which is what stops the snap below from starting over the fling.
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    && scrolling) {
                // Resume scrolls
                scrolling = false;

                // Try and snap if we weren't just flinged.
                if (!flinging) {
                    snapper.snapTo(selectedIndex);
                } else {
                    // Ending the soft-fling should revert the highlight
                    // back to if it were active.
                    if (items.length > 0) {
                        items[selectedIndex].setHighlighted(highlighted);
                    }
                }
            }

            // Process by default
            return processed;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Prepare to rotate our list
            pressedIndex = indexAt((int)event.getX(), (int)event.getY());
            // Only the selected item shows a pressed state. Other items are snapped to on tap.
            if (pressedIndex != -1 && pressedIndex == selectedIndex) {
                items[pressedIndex].setPressed(true);
            }

            // Handle the event
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // For now, we don't care about Y, but we do care about X
            scrolling = true;
            if (items.length > 0) {
                items[selectedIndex].setHighlighted(false);
            }

            // Make sure we don't get events from the scrollview
            getParent().requestDisallowInterceptTouchEvent(true);

            // Rotate the carousel in proportion to the horizontal
            // scroll distance.
            float width = getWidth();
            // This reduces to -dx / radius, so the ring turns by arc length: at width 500,
            // dragging 165 px turns it 1 radian. Width is the unscaled 500 because Carousel has
            // already divided the touch coordinates by its scale.
            rotate(
                (float)(Math.PI * 2 * -dx / (float)(width * 0.66f * Math.PI))
            );
            return true;
        }

        /**
         * dx/dy are divided by the radius (0.33 of the width), turning px/s into rad/s. Example:
         * 1650 px/s at width 500 is 10 rad/s, the fMaxFling cap.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            // We're flinging.
            flinging = true;

            // Include the pixel size in our calculation
            vX = vX / (getWidth() * 0.66f / 2f);
            flinger.fling(vX);
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // We can only really handle the tap if we're pressed
            if (pressedIndex > -1) {
                // If we were pressing the selected item, we can trigger
                // pressing it through to the rest of the application.
                if (pressedIndex == selectedIndex) {
                    // Trigger the player
                    items[pressedIndex].setPressed(false);
                    SoundManifest.SoundInfo item = items[pressedIndex].getItem();
                    Context context = getContext();

                    if (ConferenceManager.isInConference()) {
                        // Play while in a conference
                        SoundPlayer.playCached(
                                context, 3,
                                item.url
                        );
                    } else {
                        // Check for low volume, as well.
                        int alarmVolume = SoundPlayer.getVolume(
                                context,
                                2
                        );
                        // The Toast only warns. The sound is played whatever the volume.
                        if (alarmVolume <= 0) {
                            Toast.makeText(
                                    context,
                                    R.string.toktv_audio_volume,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        // Play outside of a conference
                        SoundPlayer.playCached(
                                context, 2,
                                item.url
                        );
                    }

                    // Tell onboarding that the sound action was done.
                    ActionLogger.logAction(getContext(), ActionLogger.Type.CAROUSEL_SOUND_PLAY);
                    OnboardingState.getInstance().markSoundActionDone();
                    setHighlighted(false);

                    // Tell the listener that a sound has been triggered.
                    if (listener != null) {
                        listener.onSoundSelected(item.url);
                    }
                } else {
                    // We pressed a different button, snap to it
                    snapper.snapTo(pressedIndex);
                }
                pressedIndex = 0;
            } else {
                // Test intersection with the center
                float x = e.getX();
                float y = e.getY();
                // The tap coordinates and the container position are both in CarouselView's
                // unscaled space.
                float ci = container.getX();
                float cr = ci + container.getWidth();
                float ct = container.getY();
                float cb = ct + container.getHeight();

                // If we're in the bounds, we can fire the listener
                if (x >= ci && x <= cr && y >= ct && y <= cb) {
                    // Trigger center tapped
                    if (listener != null) {
                        listener.onCenterTapped();
                    }
                } else {
                    // Indicate we didn't process it
                    return false;
                }
            }

            // Return that we processed the tap up
            return true;
        }

        // Unused, but required methods
        @Override
        public void onShowPress(MotionEvent e) {}
        @Override
        public void onLongPress(MotionEvent e) {}

        /**
         * Refresh the onboarding hints shown on the Carousel.
         */
        public void refresh() {
            // Determine whether to prompt with a sound
            OnboardingState state = OnboardingState.getInstance();
            if (state.shouldShowSoundPrompt()) {
                // Turns by items.length notches, one full revolution, so the carousel ends on the
                // same selected item.
                alignSelection();
                state.markSoundPromptShown();
            }

            // Set highlighted sound / group photo virtual buttons.
            setHighlighted(state.shouldShowSoundAction());
            setHighlightVisible(state.shouldShowGroupPhotoAction());
        }

        /**
         * Turn off the Carousel
         * This function is used to deactivate the whole carousel
         */
        public void deactivate() {
            setHighlighted(false);
            setHighlightVisible(false);
        }

        /**
         * Spin the carousel by as many notches as there are items.
         */
        private void alignSelection() {
            if (items.length > 0) {
                snapper.snapBy(items.length);
            }
        }

        private void setHighlighted(boolean highlighted) {
            // The wanted state is remembered because scrolling, flinging and snapping clear the
            // item's highlight and restore it from this field when they finish.
            this.highlighted = highlighted;
            if (items.length > 0) {
                items[selectedIndex].setHighlighted(highlighted);
            }
        }

        private void setHighlightVisible(boolean visible) {
            if (visible) {
                highlighter.start();
            } else {
                highlighter.stop();
            }
        }

        /**
         * Determine the index of the item at the specified co-ordinates
         * @param x the x position
         * @param y the y position
         * @return the index of the item
         */
        @SuppressWarnings( {"unchecked", "rawtypes"})
        private int indexAt(int x, int y) {

            // Enumerate items at this position
            List containing = new ArrayList();
            for (int i = 0, c = getChildCount(); i < c; i++) {
                // Get the child at this index
                View child = getChildAt(i);
                if (child instanceof SoundItemView) {
                    SoundItemView item = (SoundItemView) child;

                    // Get the matrix, apply it to the item bounds.
                    Matrix matrix = item.getTransformMatrix();
                    // The camera only translates, so each item's rectangle stays axis-aligned
                    // after projection. Mapping two opposite corners is therefore enough for the
                    // hit test, and points on an edge do not count.
                    float[] location = new float[]{
                            item.getLeft(), item.getTop(), 0f
                    };
                    matrix.mapPoints(location);
                    int ix = (int) location[0];
                    int iy = (int) location[1];

                    // Do the same for the right, bottom
                    location[0] = item.getRight();
                    location[1] = item.getBottom();
                    location[2] = 0f;
                    matrix.mapPoints(location);
                    int ir = (int) location[0];
                    int ib = (int) location[1];

                    // We're now cleared to test this child as if it
                    // were axis aligned.
                    if (ix < x && ir > x && iy < y && ib > y) {
                        containing.add(item);
                    }
                }
            }

            // Sort by depth
            Collections.sort(containing);

            // Return index of first element, otherwise default
            if (containing.size() > 0) {
                // The index returned is into items, not the child list. -1 means no item contains
                // the point.
                View top = (View) containing.get(0);
                for (int i = 0; i < items.length; i++) {
                    if (top == items[i]) {
                        return i;
                    }
                }
            }
            return -1;
        }

        private void rotate(float by) {
            angle += by;
            // Only one notch is taken per call, so angle stays within ±PI/6 as long as each step
            // is under PI/3. Positive rotation selects the previous item. Example: angle 0.6
            // becomes 0.6 - 1.047 = -0.447 and selectedIndex drops by one, wrapping to the last
            // item.
            if (angle >= Math.PI / 6) {
                angle -= (float)Math.PI / 3;
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = items.length - 1;
                }
            } else if (angle <= -Math.PI / 6) {
                angle += (float)Math.PI / 3;
                selectedIndex++;
                if (selectedIndex == items.length) {
                    selectedIndex = 0;
                }
            }

            invalidate();
            requestLayout();
        }

        private class FlingRunnable implements Runnable {
            // Limits for the fling velocity, and its deceleration
            private static final float fMaxFling = 10f;
            private static final float fMinFling = 3f;
            private static final float fDecay = -5f;

            private float direction;
            private float velocity;
            private float offset, duration;
            private float target;
            private long startTime;
            private boolean started;
            private float lastOffset;

            private void fling(float by) {
                // Remove ourselves from the queue
                removeCallbacks(this);

                // Setup initial fling position
                this.direction = by < 0f ? -1f : 1f;
                this.velocity = Math.abs(by);
                if (this.velocity > fMaxFling) {
                    this.velocity = fMaxFling;
                } else if (this.velocity < fMinFling) {
                    this.velocity = fMinFling;
                }

                // Prepare for animation progression
                this.startTime = SystemClock.elapsedRealtime();
                // The decay phase lasts until velocity falls from v to fMinFling at fDecay rad/s².
                // offset is the angle covered in that time. Example: v = 10 gives duration 1.4 s
                // and offset -2.5 * 1.96 + 14 = 9.1 rad. A fling already at the minimum gives
                // duration 0 and offset 0.
                this.duration = (fMinFling - this.velocity) / fDecay;
                this.offset = fDecay / 2f * this.duration * this.duration + this.velocity * this.duration;
                this.started = false;
                this.lastOffset = 0f;
                post(this);
            }

            @Override
            public void run() {
                // Clear the highlight while flinging
                if (items.length > 0) {
                    items[selectedIndex].setHighlighted(false);
                }

                // Figure out where we are
                float elapsed = (float)(SystemClock.elapsedRealtime() - startTime) / 1000f;
                float y;
                float change;

                // If we're in the first step, we're gradually decaying
                // the fling velocity. After this we're bringing the
                // fling to a resting spot.
                if (elapsed < this.duration) {
                    y = fDecay / 2f * elapsed * elapsed + elapsed * this.velocity;
                    change = y - lastOffset;
                    rotate(direction * change);
                    this.lastOffset = y;
                    post(this);
                } else {
                    if (!this.started) {
                        // Distance from the current angle to the next notch (a multiple of PI/3)
                        // in the direction of travel. It is added to offset so the constant-speed
                        // phase ends exactly on that notch.
                        this.target = this.direction > 0f
                                ? (angle >= 0f
                                        ? (float)Math.PI /3f - angle
                                        : -angle)
                                : angle >= 0f
                                        ? angle
                                        : angle + ((float)Math.PI / 3f);
                        this.target += this.offset;
                        this.started = true;
                    }
                    elapsed = elapsed - this.duration;
                    // Second phase: a steady 3 rad/s, matching fMinFling, so speed is continuous
                    // with the end of the decay.
                    y = this.offset + (3f * elapsed);
                    if (y < this.target) {
                        // Invoke the runnable again
                        change = y - lastOffset;
                        rotate(direction * change);
                        this.lastOffset = y;
                        post(this);
                    } else {
                        // Land on the target and then cancel any leftover angle. flinging must be
                        // cleared before snapTo, which finds a zero distance and restores the
                        // highlight.
                        change = this.target - this.lastOffset;
                        rotate(direction * change);
                        // Choose the appropriate snap position
                        rotate(-angle);
                        flinging = false;
                        snapper.snapTo(selectedIndex);
                    }
                }
            }
        }

        private class SnapRunnable implements Runnable {
            private float distance;
            private float duration;
            private long startTime;
            private float travelled;

            /**
             * Used for the accelerate/decelerate effect between start
             * and finish, starts slow, speeds up the middle, and then
             * slows to a halt.
             */
            private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

            private void snapTo(int index) {
                // Remove ourself from the queue
                removeCallbacks(this);

                // Compute the difference between the desired index and
                // the selected index. The difference between items is
                // 60 degrees, or PI/3. There are 2 ways to travel:
                // n notches one way, or the remaining notches the
                // other way.
                index = index - selectedIndex;
                // alt is the same target reached the other way round the ring. Example: 6 items,
                // selected 1, target 5 gives index 4 and alt -2. The shorter way is rb = 2π/3, and
                // positive rotation lowers selectedIndex: 1 to 0 to 5.
                int alt = index >= 0 ? index - items.length : items.length + index;
                float ri = index * ((float)Math.PI / 3f)
                        + (index >= 0 ? angle : -angle);
                float rl = alt * ((float)Math.PI / 3f)
                        + (alt >= 0 ? angle : -angle);

                // This actually turns us the shortest distance
                float rb = -(Math.abs(ri) < Math.abs(rl) ? ri : rl);
                // A zero distance means the carousel already rests on the item. Every snap and
                // fling ends here through snapTo(selectedIndex), which restores the remembered
                // highlight.
                if (rb == 0f) {
                    if (items.length > 0) {
                        items[selectedIndex].setHighlighted(highlighted);
                    }
                } else {
                    // Begin our animation
                    this.travelled = 0f;
                    this.distance = rb;
                    this.duration = 0.35f;
                    this.startTime = SystemClock.elapsedRealtime();
                    post(this);
                }
            }

            /**
             * Snap by a number of notches from the current location
             * @param distance the distance to shift by
             */
            private void snapBy(int distance) {
                // Remove ourself from the queue
                removeCallbacks(this);

                // Use the number of distance to calculate rotation
                // distance and animate to it.
                float rb = distance * ((float)Math.PI / 3f);
                if (rb != 0f) {
                    // Begin animation
                    this.travelled = 0f;
                    this.distance = rb;
                    // 0.35 s per notch. A negative distance gives a negative duration, which run()
                    // treats as an instant jump.
                    this.duration = 0.35f * distance;
                    this.startTime = SystemClock.elapsedRealtime();
                    post(this);
                }
            }

            @Override
            public void run() {
                // Reset the highlight while snapping
                if (items.length > 0) {
                    items[selectedIndex].setHighlighted(false);
                }

                // Figure out our elapsed time, and where that places
                // us along the way.
                float rationalTime;
                // A non-positive duration completes the snap in a single frame.
                if (duration > 0f) {
                    float elapsed = (float)(SystemClock.elapsedRealtime() - startTime) / 1000f;
                    rationalTime = elapsed / duration;
                    if (rationalTime < 0f) {
                        rationalTime = 0f;
                    } else if (rationalTime > 1f) {
                        rationalTime = 1f;
                    }
                } else {
                    rationalTime = 1f;
                }

                // Apply the interpolator with the rational and use our
                // distance to get the amount to translate.
                float interpolation = interpolator.getInterpolation(rationalTime);
                // travelled holds the part of the interpolated distance already applied, so each
                // frame rotates only by the new difference and the total adds up to distance.
                float dx = (distance * interpolation) - travelled;
                travelled += dx;

                // Scroll by this amount, invalidate and request layout
                rotate(dx);
                invalidate();
                requestLayout();

                if (rationalTime < 1f) {
                    post(this);
                } else {
                    // Settle exactly on the selected item
                    snapTo(selectedIndex);
                }
            }
        }

        private class SoundItemView extends FrameLayout implements Comparable {
            private SoundManifest.SoundInfo item;
            private float posX;
            private float posY;
            private float depth;
            private Matrix matrix = new Matrix();
            private ActionHighlighter highlighter;

            @Override
            @SuppressWarnings("unchecked")
            public int compareTo(@NonNull Object other) {
                // Only SoundItemView may be compared. Any other type fails the cast.
                return compareDepth((SoundItemView) other);
            }

            @SuppressLint("InflateParams")
            public SoundItemView(Context context, SoundManifest.SoundInfo item) {
                super(context);
                setItem(item);
                setClipChildren(false);

                // Add the child
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(
                        R.layout.toktv_view_carousel_sounditem,
                        null
                );

                highlighter = (ActionHighlighter) view.findViewById(R.id.toktv_item_highlighter);

                ImageView imageView = (ImageView) view.findViewById(R.id.toktv_icon);
                imageView.setImageURI(Uri.fromFile(item.file));
                imageView.setColorFilter(colorFilter);

                addView(view);
            }

            public SoundManifest.SoundInfo getItem() { return item; }
            public void setItem(SoundManifest.SoundInfo item) {
                this.item = item;
            }

            public float getPosX() {
                return posX;
            }

            public void setPosX(float posX) {
                this.posX = posX;
            }

            public float getPosY() {
                return posY;
            }

            public void setPosY(float posY) {
                this.posY = posY;
            }

            public float getDepth() {
                return depth;
            }

            public void setDepth(float depth) {
                this.depth = depth;
            }

            public Matrix getTransformMatrix() {
                return matrix;
            }

            public void setMatrixValues(float[] values) {
                this.matrix.setValues(values);
            }

            public void setHighlighted(boolean highlight) {
                if (highlight) {
                    highlighter.start();
                } else {
                    highlighter.stop();
                }
            }

            public int compareDepth(@NonNull SoundItemView another) {
                // Smaller depth, nearer the front, sorts first.
                return Float.compare(this.depth, another.depth);
            }
        }

    }


    /**
     * Implemented by calling context to react to taps
     */
    public interface CarouselListener {
        /**
         * Fired when the center of the Carousel is tapped
         */
        void onCenterTapped();

        /**
         * Fired when a sound is played from the Carousel
         * @param sound the url of the sound
         */
        void onSoundSelected(String sound);

        /**
         * Fired without discrimination when the user interacts with this view
         */
        void onInteraction();
    }
}
