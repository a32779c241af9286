/*
 * Robolectric tests that drive FloatManager with a real FloatView in the activity's WindowManager
 * and then read where the window lands. Each test shows the button, feeds it touches given in
 * screen coordinates through touch, tap or drag, and advances the main looper with idle so that
 * delayed slide-offs and animations run. The expected numbers pin down four rules: a short press
 * is a click, a press held past 100 ms drags, a release snaps the button to the nearer side, and
 * an untouched button slides two-thirds off its edge within 5 s.
 */
package com.tellerel.sdk2.floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tellerel.sdk2.listener.EmptyListener;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric's default screen is 320 x 470 px at mdpi, so the FloatView is 48 px square, the
 * window starts at y 117 and the right edge in portrait is x 272. Positions are read from the
 * window that the WindowManager laid out.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatManagerTest {
    private Activity mActivity;
    private FloatManager mFloatManager;
    private FloatView mFloatView;
    private int mClicks;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mFloatManager = new FloatManager(mActivity, mActivity.getWindowManager());
        mFloatView = new FloatView(mActivity);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The window's x and y on the screen. */
    private int[] position() {
        // Runs pending main-looper work first, so a move posted by the last touch is applied
        // before it is read.
        idle(0);
        int[] position = new int[2];
        mFloatView.getLocationOnScreen(position);
        return position;
    }

    /** Dispatches a touch at screen position (rawX, rawY), in the view's own coordinates. */
    private void touch(int action, float rawX, float rawY) {
        int[] position = position();
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        // For example, a press at (24, 141) on a window at (0, 117) reaches the view at (24, 24).
        event.offsetLocation(-position[0], -position[1]);
        mFloatView.dispatchTouchEvent(event);
        event.recycle();
        idle(0);
    }

    private void show() {
        mFloatManager.addWindowView(mFloatView);
        mFloatManager.setOnClickListener(v -> mClicks++, new EmptyListener() { });
    }

    private void tap(float rawX, float rawY) {
        touch(MotionEvent.ACTION_DOWN, rawX, rawY);
        touch(MotionEvent.ACTION_UP, rawX, rawY);
    }

    /** Presses the button's centre, holds past 100 ms, moves to (x, y) and releases there. */
    private void drag(float x, float y) {
        int[] position = position();
        // The centre is 24 px in from the corner, so after the move the corner ends at (x - 24, y
        // - 24).
        touch(MotionEvent.ACTION_DOWN, position[0] + 24, position[1] + 24);
        idle(150);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void addShowsTheButtonOnTheLeftAQuarterDown() {
        show();
        assertTrue(mFloatManager.isAddedWindow());
        assertEquals(0, position()[0]);
        assertEquals(470 / 4, position()[1]);
        assertTrue(mFloatView.isAttachedToWindow());
    }

    @Test
    public void tapCallsTheClickListener() {
        show();
        tap(24, 141);
        assertEquals(1, mClicks);
    }

    @Test
    public void clickListenerIsNotSetWithoutEmptyListenerOrBeforeAdd() {
        mFloatManager.setOnClickListener(v -> mClicks++, new EmptyListener() { });
        mFloatManager.addWindowView(mFloatView);
        mFloatManager.setOnClickListener(v -> mClicks++, null);
        tap(24, 141);
        assertEquals(0, mClicks);
    }

    @Test
    public void dragFollowsTheFingerAndSnapsToTheNearerSide() {
        show();
        touch(MotionEvent.ACTION_DOWN, 24, 141);
        idle(150);
        // The finger moved by (226, 59), so the corner goes from (0, 117) to (226, 176).
        touch(MotionEvent.ACTION_MOVE, 250, 200);
        assertEquals(226, position()[0]);
        assertEquals(176, position()[1]);
        touch(MotionEvent.ACTION_UP, 250, 200);
        // x 250 is past 160, the middle of the 320 px screen, so it snaps to 320 - 48 = 272; false
        // means the right side.
        assertEquals(272, position()[0]);
        assertFalse(mFloatManager.isLeftOrRight());

        // The centre (296, 200) is dragged to (100, 300), giving (76, 276); x 100 is left of 160,
        // so x snaps to 0.
        drag(100, 300);
        assertEquals(0, position()[0]);
        assertEquals(276, position()[1]);
        assertTrue(mFloatManager.isLeftOrRight());
        assertEquals(0, mClicks);

        // Held while a slide-off is due, then while one runs, the button stays under the finger.
        // Touches are posted, since Robolectric runs a whole animation within one idle call.
        Handler handler = new Handler(Looper.getMainLooper());
        // At 3000 ms the slide-off is due but not begun; at 4500 ms it is running.
        for (int wait : new int[] {1000 + 2000, 1000 + 3000 + 500}) {
            handler.postDelayed(() -> mFloatView.dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 24, 300, 0)), wait);
            handler.postDelayed(() -> mFloatView.dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 300, 0)), wait + 150);
            idle(wait + 2000);
            // A press at screen x 24 holds a 24 px offset only if the button is back at x 0, so
            // the move to 100 gives 76; the finger stays down for the rest of the 2 s and nothing
            // slides it.
            assertEquals(76, position()[0]);
            touch(MotionEvent.ACTION_UP, 100, 300);
        }
    }

    @Test
    public void releaseJustRightOfTheCentreSaysRight() {
        show();
        drag(165, 141);
        assertEquals(272, position()[0]);
        assertFalse(mFloatManager.isLeftOrRight());
    }

    @Test
    public void moveWithinTheFirst100msLeavesTheButtonInPlace() {
        show();
        touch(MotionEvent.ACTION_DOWN, 24, 141);
        // 50 ms is under the 100 ms hold.
        idle(50);
        touch(MotionEvent.ACTION_MOVE, 250, 200);
        assertEquals(0, position()[0]);
        assertEquals(117, position()[1]);
    }

    @Test
    public void dragOfLessThan5pxStillCountsAsATap() {
        show();
        // This moves 3 px across and 4 px down: y follows to 121, x snaps back to 0, and the
        // release still counts as a click.
        drag(27, 145);
        assertEquals(0, position()[0]);
        assertEquals(121, position()[1]);
        assertEquals(1, mClicks);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSnapsToTheScreenWidthLessTheButton() {
        show();
        // Landscape makes the screen 470 x 320, so the middle is 235 and the right edge 470 - 48 =
        // 422.
        drag(400, 150);
        assertEquals(470 - 48, position()[0]);
    }

    @Test
    public void idleButtonSlidesTwoThirdsOffItsEdgeAndComesBackOnPress() {
        show();
        idle(1000 + 3000 + 1000);
        // Two-thirds of 48 px is 32, leaving 16 px on screen.
        assertEquals(-32, position()[0]);
        assertFalse(mFloatManager.isActivated());
        assertTrue(mFloatManager.isActivated());

        // Screen x 5 lies on the 16 px still showing; the press brings the button back without a
        // click.
        tap(5, 141);
        assertEquals(0, position()[0]);
        assertEquals(0, mClicks);
        mFloatManager.notifyFloat();
        idle(1000 + 3000 + 1000);
        assertEquals(-32, position()[0]);
    }

    @Test
    public void idleSlideOffGoesRightOnTheRightEdgeAndClearAllMessageCancelsIt() {
        show();
        drag(250, 141);
        // Cancels the countdown the drag started, so 5 s later the button is still at 272.
        mFloatManager.clearAllMessage();
        idle(1000 + 3000 + 1000);
        assertEquals(272, position()[0]);

        mFloatManager.notifyFloat();
        idle(1000 + 3000 + 1000);
        // On the right edge the slide goes outwards, to 272 + 32 = 304.
        assertEquals(272 + 32, position()[0]);
        mFloatManager.notifyFloat();
        idle(1000 + 3000 + 1000);
        // A second notifyFloat on a slid-off button moves it no further.
        assertEquals(272 + 32, position()[0]);
    }

    @Test
    public void removeDetachesTheButton() {
        show();
        mFloatManager.removeWindowView(mFloatView);
        idle(0);
        assertFalse(mFloatView.isAttachedToWindow());
        assertFalse(mFloatManager.isAddedWindow());
    }

    @Test
    public void addAfterRemovingARightSideSlidOffButtonStartsOnTheLeftFullyShown() {
        show();
        drag(250, 141);
        idle(1000 + 3000 + 1000);
        mFloatManager.removeWindowView(mFloatView);
        mFloatManager.addWindowView(mFloatView);
        assertEquals(0, position()[0]);
        assertTrue(mFloatManager.isLeftOrRight());
        // Removed while the slide-off is due, then while it runs, and added again.
        for (int wait : new int[] {0, 1000 + 3000 + 500}) {
            // Removed first while the add's countdown is pending, then while its slide runs.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> mFloatManager.removeWindowView(mFloatView), wait);
            idle(wait + 1000 + 3000 + 1000);
            mFloatManager.addWindowView(mFloatView);
            // Neither a pending countdown nor a cut-off slide may carry into the new add.
            assertEquals(0, position()[0]);
        }
    }
}
