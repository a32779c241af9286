/*
 * Shows a draggable floating button in its own window and parks it at a screen edge. A press
 * cancels pending timers, message 2 enables dragging 100 ms later, moves center the window on the
 * finger, and release snaps it to the nearer edge. Timed messages on a main-thread Handler chain
 * the idle behaviour: message 1 records the side and queues message 3 three seconds later, and
 * message 3 slides two thirds of the button off that edge with movePage. The touch handler,
 * handler callbacks and animator all share mLayoutParams and the hidden and side flags.
 */
package com.tellerel.sdk2.floatview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.tellerel.sdk2.listener.EmptyListener;
import com.tellerel.sdk2.utils.AppUtils;
import com.tellerel.sdk2.utils.ViewUtils;

public class FloatManager implements View.OnTouchListener, Handler.Callback {
    private static final String TAG = "FloatManager";
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mLayoutParams;
    private final Handler mHandler;

    private FloatView mWindowView;
    /**
     * Read and reset to true by isActivated(); messages 0 and 1 clear it, and a release that moves
     * the button 5 px or more sets it.
     */
    private volatile boolean isActivated = true; // 是否激活
    private volatile boolean isAddedWindow = false;
    /**
     * Only while true does ACTION_MOVE drag the window; a press clears it and message 2 sets it
     * 100 ms later.
     */
    private volatile boolean isCanMove = false;
    private boolean isLeftOrRight = true; // 浮标所在侧：true 左侧，false 右侧
    private Context mContext;

    /**
     * Raw screen coordinates of the last press and release; any difference between them restarts
     * the edge timer on release.
     */
    private float downX, downY, upX, upY;
    /**
     * Milliseconds until message 1, which schedules the slide-off.
     */
    private static final long
            MAX_ADSORB_EDGE_TIMEOUT = 1 * 1000L;


    /**
     * Default window values are set here, so addWindowView can follow construction directly; the
     * Handler uses the main looper, so message callbacks share the UI thread with touch events.
     */
    public FloatManager(Context context, WindowManager windowManager) {
        mContext = context;
        mWindowManager = windowManager;

        mLayoutParams = new WindowManager.LayoutParams();
        mHandler = new Handler(Looper.getMainLooper(), this);
        initWindowManagerValues();
    }

    /**
     * Calling it again resets the position to the left edge a quarter down the screen: a 1920 px
     * tall display gives y = 480.
     */
    public void initWindowManagerValues() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        mLayoutParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        mLayoutParams.gravity = Gravity.START | Gravity.TOP;
        mLayoutParams.x = 0;
        mLayoutParams.y = screenHeight / 4;
        mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Ignored unless addWindowView has set the view and floatListener is non-null. The click fires
     * only when onTouch returns false, on a release that moves the window less than 5 px.
     */
    public void setOnClickListener(View.OnClickListener onClickListener, EmptyListener floatListener) {
        if ((mWindowView == null) || (floatListener == null)) return;
        this.floatListener = floatListener;
        mWindowView.setOnClickListener(onClickListener);
    }

    public void addWindowView(FloatView windowView) {
        addWindowView(windowView, MAX_ADSORB_EDGE_TIMEOUT);
    }

    /**
     * With the default 1000 ms delay, message 1 runs then and queues message 3 for 3000 ms later,
     * so the button slides off about 4 s after being added.
     */
    public void addWindowView(FloatView windowView, long delayTime) {
        synchronized (mLock) {
            mWindowView = windowView;
            mWindowView.setOnTouchListener(this);
            mWindowManager.addView(mWindowView, mLayoutParams);
            isAddedWindow = true;
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), delayTime);
    }

    /**
     * Needs a prior addWindowView, since it resets mWindowView's translation. State returns to a
     * hidden, left-side button at x = 0, so a later add starts from the left edge.
     */
    public void removeWindowView(View windowView) {
        synchronized (mLock) {
            isHidden = true;
            isLeftOrRight = true;
            // Stops a pending or running slide-off, which would move x again after the reset.
            clearAllMessage();
            if (mValueAnimator != null) mValueAnimator.cancel();
            mLayoutParams.x = 0;
            mWindowView.setTranslationX(0);
            mWindowManager.removeView(windowView);
            isAddedWindow = false;
        }
    }

    public boolean isAddedWindow() {
        return isAddedWindow;
    }

    /**
     * Returns the flag and sets it back to true, so a second call returns true until message 0 or
     * 1 clears it again.
     */
    public final boolean isActivated() {
        final boolean old = isActivated;
        isActivated = true;
        return old;
    }

    public void clearAllMessage() {
        mHandler.removeMessages(1);
        mHandler.removeMessages(0);
        mHandler.removeMessages(2);
        mHandler.removeMessages(3);
    }


    /**
     * Zero-length array used only as the monitor for adding and removing the view.
     */
    private byte[] mLock = new byte[0];
    /**
     * Window position at the press, compared with the snapped position on release to tell a drag
     * from a tap.
     */
    private Point mOldPoint = new Point();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isHidden) {
                    mWindowView.setTranslationX(0);
                    isHidden = false;
                }
                // A press cancels any pending dim, idle, drag-enable or slide-off message and a
                // running slide.
                clearAllMessage();
                if (mValueAnimator != null) mValueAnimator.cancel();
                isCanMove = false;
                // Dragging starts only if the finger stays down 100 ms; ACTION_UP removes message
                // 2 before it fires on a quick tap.
                mHandler.sendEmptyMessageDelayed(2, 100L);
                mOldPoint.x = mLayoutParams.x;
                mOldPoint.y = mLayoutParams.y;
                downX = event.getRawX();
                downY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                if (isCanMove) {
                    int w = v.getMeasuredWidth() / 2;
                    // Centers the window on the finger: raw x 500 with a 100 px wide view gives x
                    // = 450, and a center of 500 on a 1080 px screen keeps the left side.
                    mLayoutParams.x = (int) event.getRawX() - w;
                    mLayoutParams.y = (int) event.getRawY() - v.getMeasuredHeight() / 2;
                    mWindowManager.updateViewLayout(mWindowView, mLayoutParams);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    int screenWidth = displayMetrics.widthPixels;
                    // 浮标吸附哪一边
                    if (mLayoutParams.x + w <= screenWidth / 2) {
                        isLeftOrRight = true;
                    } else {
                        isLeftOrRight = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mHandler.removeMessages(3);
                upX = event.getRawX();
                upY = event.getRawY();
                if (Math.abs(upX - downX) != 0 || Math.abs(upY - downY) != 0) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(1), MAX_ADSORB_EDGE_TIMEOUT);
                }
                mHandler.removeMessages(2);
                isCanMove = false;

                int w = v.getMeasuredWidth();


                DisplayMetrics displayMetrics = new DisplayMetrics();
                mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                // 浮标吸附哪一边
                if (mLayoutParams.x + w / 2 <= screenWidth / 2) {
                    mLayoutParams.x = 0;
                } else {
                    Log.e(TAG, "onTouch: " + screenWidth + "aa" + screenHeight);
                    if (AppUtils.isLand((Activity) mContext)) {
                        mLayoutParams.x = ViewUtils.getScreenWidth() - v.getMeasuredWidth();
                    } else {
                        mLayoutParams.x = Math.min(screenWidth, screenHeight) - v.getMeasuredWidth();
                    }


                }

                mWindowManager.updateViewLayout(mWindowView, mLayoutParams);
                // A tap on a button slid off the left edge moves it from -hideWidth back to 0;
                // with a 90 px view that 60 px change consumes the touch instead of clicking.
                int xDistance = Math.abs(mOldPoint.x - mLayoutParams.x);
                int yDistance = Math.abs(mOldPoint.y - mLayoutParams.y);
                if (xDistance >= 5 || yDistance >= 5) {
                    isActivated = true;
                    // Returning true consumes the release, so the click listener does not fire
                    // after a drag.
                    return true;
                }
                if (xDistance < 5 && yDistance < 5) {
                    Log.e(TAG, "onTouch: " + mLayoutParams.x);
                    Log.e(TAG, "onTouch: " + mLayoutParams.y);

                    break;
                }

        }
        return false;
    }

    public EmptyListener floatListener;

    /**
     * Duplicates collapse, because message 1 removes its remaining queued copies when it runs.
     */
    public void notifyFloat() {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1), MAX_ADSORB_EDGE_TIMEOUT);
    }

    /**
     * True once message 3 has slid the button or the view was removed; a press clears it.
     */
    private boolean isHidden;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Dims the button and, like message 1, queues the slide-off 3000 ms later.
            case 0:
                mWindowView.setAlpha(0.7f);
                isActivated = false;
                mHandler.sendMessageDelayed(mHandler.obtainMessage(3), 3000L);
                break;
            case 1:
                isActivated = false;
                // Any positive x counts as the right side; the left edge snaps to 0 and a left
                // slide goes negative.
                if (mLayoutParams.x > 0) {
                    isLeftOrRight = false; // 右侧
                } else {
                    isLeftOrRight = true;
                }
                //设置隐藏动画
                mHandler.removeMessages(1);
                // Dropping queued 1 and 0 messages turns repeated releases or notifyFloat calls
                // into one pending slide-off.
                mHandler.removeMessages(0);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(3), 3000L);
                break;
            case 2:
                Log.e(TAG, "handleMessage:2");
                isCanMove = true;
                break;
            case 3:
                // On the right the slide adds to x, so a button that already slid off stays put.
                if (isHidden && !isLeftOrRight) break;
                isHidden = true;
                Log.d(TAG, "handleMessage: 平移了");
                movePage();
                isCanMove = true;
                break;
        }
        return true;
    }

    private ValueAnimator mValueAnimator;

    /**
     * Animates mLayoutParams.x over 1000 ms with ease-in-out so two thirds of the view leave the
     * screen. hideWidth rounds before scaling: a 100 px view gives 100 / 3 * 2 = 66.
     */
    public void movePage() {
        //计算可隐藏的距离
        int hideWidth = mWindowView.getMeasuredWidth() / 3 * 2;
        if (mValueAnimator != null && mValueAnimator.isRunning())
            mValueAnimator.cancel();
        if (isLeftOrRight) {
            // The left target is absolute, so repeating the slide ends at the same x.
            mValueAnimator = ValueAnimator.ofInt(mLayoutParams.x, -hideWidth);
        } else {
            // The right target is relative: from x = 980 a 66 px slide ends at 1046.
            mValueAnimator = ValueAnimator.ofInt(mLayoutParams.x, mLayoutParams.x + hideWidth);
        }
        mValueAnimator.setDuration(1000);
        mValueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mLayoutParams.x = (Integer) animation.getAnimatedValue();
                Log.e(TAG, "onAnimationUpdatex: " + mLayoutParams.x);
                Log.e(TAG, "onAnimationUpdatey: " + mLayoutParams.y);
                // An exception from updateViewLayout is printed and the animation keeps running.
                try {
                    mWindowManager.updateViewLayout(mWindowView, mLayoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mValueAnimator.start();
    }


    /**
     * True for the left side, as last set by dragging, message 1 or removal.
     */
    public boolean isLeftOrRight() {
        return isLeftOrRight;
    }


}
