/*
 * Shows the floating button the way an app would, from an Activity's onCreate, then taps it, drags
 * it to the right half and waits, printing the window's screen position and click count after each
 * step. The main-looper clock only advances inside idle, so timed behaviour such as the drag hold
 * and the idle slide-off runs there.
 */
package com.tellerel.sdk2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tellerel.sdk2.floatview.FloatManager;
import com.tellerel.sdk2.floatview.FloatView;
import com.tellerel.sdk2.listener.EmptyListener;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's Activity shows the floating button; Robolectric plays Android. Run with
 * mvn -q test -Dtest=FloatExample
 */
@RunWith(RobolectricTestRunner.class)
public class FloatExample {

    public static class ExampleActivity extends Activity {
        FloatView mFloatView;
        int mClicks;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FloatManager floatManager = new FloatManager(this, getWindowManager());
            mFloatView = new FloatView(this);
            floatManager.addWindowView(mFloatView);
            // Set after addWindowView and with a non-null EmptyListener; the tests expect taps to
            // go uncounted otherwise.
            floatManager.setOnClickListener(v -> mClicks++, new EmptyListener() { });
        }
    }

    private ExampleActivity mActivity;

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action, float rawX, float rawY) {
        int[] position = new int[2];
        mActivity.mFloatView.getLocationOnScreen(position);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        // Shifts only the local coordinates to the view's own, so rawX and rawY stay on the
        // screen.
        event.offsetLocation(-position[0], -position[1]);
        mActivity.mFloatView.dispatchTouchEvent(event);
        event.recycle();
        idle(0);
    }

    private void print(String step) {
        idle(0);
        int[] position = new int[2];
        mActivity.mFloatView.getLocationOnScreen(position);
        System.out.println(step + ": x " + position[0] + ", y " + position[1]
                + ", clicks " + mActivity.mClicks);
    }

    @Test
    public void run() {
        mActivity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        print("shown");
        // (24, 141) is the centre of the 48 px button at (0, 117) on Robolectric's 320 x 470
        // screen.
        touch(MotionEvent.ACTION_DOWN, 24, 141);
        touch(MotionEvent.ACTION_UP, 24, 141);
        print("tapped");
        touch(MotionEvent.ACTION_DOWN, 24, 141);
        // Holding past 100 ms lets the next move drag instead of being ignored.
        idle(150);
        touch(MotionEvent.ACTION_MOVE, 250, 200);
        touch(MotionEvent.ACTION_UP, 250, 200);
        print("dragged to the right half");
        // The tests expect the button, snapped right to x 272, to be two-thirds off by then, at x
        // 304.
        idle(1000 + 3000 + 1000);
        print("idled 5 s");
    }
}
