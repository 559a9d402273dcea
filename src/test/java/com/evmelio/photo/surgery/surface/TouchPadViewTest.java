/*
 * Tests TouchPadView inside a 300 by 200 FrameLayout, sending touch events through the parent as a
 * real window would. Each callback appends a line to calls, so one string check covers both the
 * values and their order.
 */
package com.evmelio.photo.surgery.surface;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchPadViewTest {
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<String>();

    private FrameLayout pad(int mode) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        TouchPadView pad = new TouchPadView(RuntimeEnvironment.getApplication());
        parent.addView(pad, new FrameLayout.LayoutParams(300, 200));
        parent.measure(300, 200);
        // Layout gives the pad its 300 by 200 bounds so the event coordinates fall inside it.
        parent.layout(0, 0, 300, 200);
        pad.setTouchPadMode(mode);
        pad.setCallbackOnDrag(new GestureListener() {
            public void onMove(float dx, float dy) {
                calls.add("move " + dx + "," + dy);
            }

            public void onFinish() {
                calls.add("finish");
            }
        });
        return parent;
    }

    private static void send(FrameLayout parent, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same, and the meta state is 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        parent.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Through the parent, the pad keeps the gesture after the down and reports the drag. */
    @Test
    public void crosshairDragReportsOffsetsFromTheDownPointThenFinish() {
        FrameLayout parent = pad(TouchPadView.MODE_CROSSHAIR);
        send(parent, MotionEvent.ACTION_DOWN, 100, 100);
        send(parent, MotionEvent.ACTION_MOVE, 110, 95);
        send(parent, MotionEvent.ACTION_MOVE, 130, 90);
        send(parent, MotionEvent.ACTION_UP, 130, 90);
        // Offsets are measured from the down point (100, 100): (110, 95) gives 10, -5 and (130,
        // 90) gives 30, -10, and the up adds finish.
        assertEquals("[move 10.0,-5.0, move 30.0,-10.0, finish]", calls.toString());
    }

    /** A tap on the right third steps right; a tap in a corner belongs to no area. */
    @Test
    public void arrowTapStepsInItsDirection() {
        FrameLayout parent = pad(TouchPadView.MODE_ARROWS);
        // x = 250 falls in the right third (200 to 300) at mid height, giving one step of 5 to the
        // right.
        send(parent, MotionEvent.ACTION_DOWN, 250, 100);
        send(parent, MotionEvent.ACTION_UP, 250, 100);
        send(parent, MotionEvent.ACTION_DOWN, 10, 10);
        send(parent, MotionEvent.ACTION_UP, 10, 10);
        // Only one move and one finish are recorded, so the corner tap at (10, 10) adds no
        // callback.
        assertEquals("[move 5.0,0.0, finish]", calls.toString());
    }
}
