/*
 * A touch control that turns finger input into move offsets for a GestureListener, in one of two
 * modes. In crosshair mode it draws a border and a small centre cross, reports each finger move as
 * the offset from where that finger went down, and reports a finish when the finger lifts. In
 * arrows mode it splits the view into left, right, up and down areas and highlights the pressed
 * one. On release it reports one five-pixel step in that direction, followed by a finish.
 * setTouchPadMode(MODE_ARROWS) must run before arrows mode is drawn, because it loads the arrow
 * bitmaps that drawing reads.
 */
package com.evmelio.photo.surgery.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fitness.model.shaper.body.camera.R;
import com.velvitia.base.util.LogUtils;

public class TouchPadView extends View {
    public static final int MODE_CROSSHAIR = 0; // 十字线模式
    public static final int MODE_ARROWS = 1; // 箭头模式

    static final int AREA_LEFT = 0; // 左侧区域
    static final int AREA_RIGHT = 1; // 右侧区域
    static final int AREA_UP = 2; // 上方区域
    static final int AREA_DOWN = 3; // 下方区域

    /**
     * These states are used only by crosshair handling. STATE_TWO_TOUCH blocks move and finish
     * reports until the next ACTION_DOWN sets STATE_ONE_TOUCH again.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_ONE_TOUCH = 1;
    static final int STATE_TWO_TOUCH = 2;

    Paint crossPaint = null;
    Path crossPath = null;

    GestureListener dragCallback = null;
    /**
     * Holds the ACTION_DOWN position in crosshair mode. Every move reports the total offset from
     * this point, not the step since the previous move.
     */
    PointF touchOrigin = new PointF();
    int touchState = STATE_IDLE;

    int mode = MODE_CROSSHAIR; // 默认十字模式
    // 箭头图片资源
    Bitmap arrowLeftBitmap = null;
    /**
     * Filled by loadArrowBitmaps. drawArrows reads all four directly, so they must be loaded
     * before arrows mode is drawn.
     */
    Bitmap arrowRightBitmap = null;
    Bitmap arrowUpBitmap = null;
    Bitmap arrowDownBitmap = null;

    // 当前选中的区域（用于高亮显示）
    int selectedArea = -1;

    public TouchPadView(Context context) {
        super(context);
        init();
    }

    public TouchPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchPadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setClickable(true); // so that View.onTouchEvent keeps the gesture after ACTION_DOWN
        LogUtils.debug("TouchPadView : init ");
    }

    public void setCallbackOnDrag(GestureListener l) {
        dragCallback = l;
    }

    /**
     * Switching to crosshair only makes sure the paint and path exist. Switching to arrows
     * recycles any bitmaps from an earlier call and decodes fresh ones. Any other value is stored
     * but loads nothing.
     */
    public void setTouchPadMode(int mode) {
        this.mode = mode;
        // 切换为箭头模式时加载图片
        if (mode == MODE_CROSSHAIR) {
            ensureCrossResources();
        } else if (mode == MODE_ARROWS) {
            loadArrowBitmaps();

        }
    }

    /**
     * 回收单个位图。
     * @param bitmap 需要回收的位图
     */
    private void recycleBitmap(Bitmap bitmap) {
        // Null and already-recycled bitmaps are skipped, so this can be called on fields that were
        // never loaded.
        if (bitmap == null) {
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }
        bitmap.recycle();

    }


    /**
     * 加载箭头图片
     */
    private void loadArrowBitmaps() {
        recycleBitmap(arrowLeftBitmap);//回收资源
        recycleBitmap(arrowRightBitmap);//回收资源
        recycleBitmap(arrowUpBitmap);//回收资源
        recycleBitmap(arrowDownBitmap);//回收资源

        // 从resources加载
        arrowLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon40_arrow_left_w);
        arrowRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon40_arrow_right_w);
        arrowUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon40_arrow_up_w);
        arrowDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon40_arrow_down_w);
    }

    /**
     * Lazily creates the stroke paint and the reusable path. drawCrosshair calls this every frame,
     * so crosshair drawing works even if setTouchPadMode was never called.
     */
    private void ensureCrossResources() {
        if(crossPaint == null) {
            createCrossPaint();
        }

        if (crossPath == null) {
            crossPath = new Path();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 根据模式绘制
        switch (mode) {
            case MODE_CROSSHAIR:
                drawCrosshair(canvas);
                break;
            case MODE_ARROWS:
                drawArrows(canvas);
                break;
        }
    }

    /**
     * 绘制箭头模式：4个区域 + 箭头图标
     */
    private void drawArrows(Canvas canvas) {
        // 绘制区域高亮（选中时显示）
        Rect areaRect = new Rect();
        // Gray at alpha 170 out of 255, used only for the highlight of the pressed area.
        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.GRAY);
        bgPaint.setAlpha(170);
        // 左侧区域
        computeAreaRect(AREA_LEFT, areaRect);
        if (selectedArea == AREA_LEFT) {
            canvas.drawRect(areaRect, bgPaint);
        }
        // Each icon is centred in its area and drawn whether or not that area is selected; only
        // the gray highlight depends on selectedArea.
        canvas.drawBitmap(arrowLeftBitmap, areaRect.centerX() - arrowLeftBitmap.getWidth() / 2, areaRect.centerY() - arrowLeftBitmap.getHeight() / 2, null);

        // 右侧区域
        computeAreaRect(AREA_RIGHT, areaRect);
        if (selectedArea == AREA_RIGHT) {
            canvas.drawRect(areaRect, bgPaint);
        }
        canvas.drawBitmap(arrowRightBitmap, areaRect.centerX() - arrowRightBitmap.getWidth() / 2, areaRect.centerY() - arrowRightBitmap.getHeight() / 2, null);

        // 上方区域
        computeAreaRect(AREA_UP, areaRect);
        if (selectedArea == AREA_UP) {
            canvas.drawRect(areaRect, bgPaint);
        }
        canvas.drawBitmap(arrowUpBitmap, areaRect.centerX() - arrowUpBitmap.getWidth() / 2, areaRect.centerY() - arrowUpBitmap.getHeight() / 2, null);

        // 下方区域
        computeAreaRect(AREA_DOWN, areaRect);
        if (selectedArea == AREA_DOWN) {
            canvas.drawRect(areaRect, bgPaint);
        }
        canvas.drawBitmap(arrowDownBitmap, areaRect.centerX() - arrowDownBitmap.getWidth() / 2, areaRect.centerY() - arrowDownBitmap.getHeight() / 2, null);
    }

    /**
     * 计算各区域的Rect
     *
     * @param area 区域标识（AREA_LEFT/AREA_RIGHT/AREA_UP/AREA_DOWN）
     * @param rect 输出区域
     */
    private void computeAreaRect(int area, Rect rect) {
        // Left and right take the outer thirds of the width over the middle half of the height; up
        // and down share the middle third, split at half height. For a 300x200 view, w=100 and
        // h=100, giving left (0,50,100,150), right (200,50,300,150), up (100,0,200,100) and down
        // (100,100,200,200). The four corners belong to no area.
        float w = getWidth() / 3f;
        float h = getHeight() / 2f;
        switch (area) {
            case AREA_LEFT:
                rect.set(0, (int) (getHeight() / 2 - h / 2), (int) w, (int) (h / 2 + getHeight() / 2));

                break;
            case AREA_RIGHT:
                rect.set((int) (w * 2), (int) (getHeight() / 2 - h / 2), getWidth(), (int) (h / 2 + getHeight() / 2));
                break;
            case AREA_UP:
                rect.set((int) w, 0, (int) (w * 2), (int) h);
                break;
            case AREA_DOWN:
                rect.set((int) w, (int) h, (int) (w * 2), getHeight());
                break;
        }
    }

    /**
     * 绘制十字模式
     */
    private void drawCrosshair(Canvas canvas) {
        // 绘制边框
        ensureCrossResources();

        // The 3-pixel stroke is centred on the view's edges, so half of the border width falls
        // outside the view.
        canvas.drawRect(0, 0, getWidth(), getHeight(), crossPaint);

        // 绘制十字（小十字图标，中心位置）
        crossPath.reset();
        // The arms span 6% of the width and 10% of the height around the centre. For a 300x200
        // view, the horizontal arm runs from x=141 to 159 at y=100, and the vertical arm from y=90
        // to 110 at x=150.
        crossPath.moveTo(getWidth() / 2 - getWidth() * 0.03f, getHeight() / 2);
        crossPath.lineTo(getWidth() / 2 + getWidth() * 0.03f, getHeight() / 2);
        crossPath.moveTo(getWidth() / 2, getHeight() / 2 - getHeight() * 0.05f);
        crossPath.lineTo(getWidth() / 2, getHeight() / 2 + getHeight() * 0.05f);
        canvas.drawPath(crossPath, crossPaint);
    }

    private void createCrossPaint() {
        crossPaint = new Paint();

        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setColor(Color.WHITE);
        crossPaint.setAntiAlias(true);
        crossPaint.setStrokeWidth(3.0f);//线条粗细
    }

    /**
     * 处理十字模式触控
     */
    private boolean handleCrosshairTouch(MotionEvent event) {
        // Masking strips the pointer index, so POINTER_DOWN and POINTER_UP match whichever finger
        // caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchOrigin.set(event.getX(), event.getY());
                touchState = STATE_ONE_TOUCH;
                break;
            case MotionEvent.ACTION_UP:
                // Finish is reported only if the gesture stayed single-finger; the state returns
                // to idle either way.
                if (touchState == STATE_ONE_TOUCH && dragCallback != null) {
                    dragCallback.onFinish();
                }
                touchState = STATE_IDLE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == STATE_ONE_TOUCH && dragCallback != null) {
                    float lx = event.getX() - touchOrigin.x;
                    float ly = event.getY() - touchOrigin.y;
                    dragCallback.onMove(lx, ly);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger stops move reports. Once it lifts, the state is idle, so the
                // remaining finger reports nothing until a fresh ACTION_DOWN.
                touchState = STATE_TWO_TOUCH;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchState = STATE_IDLE;
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 处理箭头模式触控：点击区域 → 回调移动方向
     */
    private boolean handleArrowTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // 检测点击的区域
                selectArea(event);
                break;
            case MotionEvent.ACTION_UP:
                // The step comes from the area chosen at press time, and the lift position is not
                // checked. For example, pressing the up area gives onMove(0, -5) and then
                // onFinish.
                if (selectedArea >= 0) {
                    float mx = 0, my = 0;
                    // 根据区域设置移动方向：点击一次移动固定距离
                    int moveStep = 5; // 每次移动像素
                    switch (selectedArea) {
                        case AREA_LEFT:
                            mx = -moveStep;
                            break;
                        case AREA_RIGHT:
                            mx = moveStep;
                            break;
                        case AREA_UP:
                            my = -moveStep;
                            break;
                        case AREA_DOWN:
                            my = moveStep;
                            break;
                    }
                    // 回调移动
                    if (dragCallback != null) {
                        dragCallback.onMove(mx, my);
                        dragCallback.onFinish();
                    }
                }
                // Clearing after every release means the next gesture needs a fresh press inside
                // an area.
                clearSelection();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves skip invalidate, because the highlight changes only on down, up and
                // pointer events.
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels the pending step, so no move is reported when the
                // fingers lift.
                clearSelection();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                clearSelection();
                break;
        }
        invalidate(); // 刷新绘制（高亮选中区域）
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 根据模式处理触控
        boolean isProcessed = false;
        switch (mode) {
            case MODE_ARROWS:
                isProcessed = handleArrowTouch(event);
                break;
            default:
                isProcessed = handleCrosshairTouch(event);
                break;
        }
        return isProcessed;
    }

    /**
     * 检测点击位置所在的区域
     */
    private void selectArea(MotionEvent event) {
        Rect areaRect = new Rect();
        // 逐个检测区域是否包含点击点
        computeAreaRect(AREA_LEFT, areaRect);
        // Areas are tested in left, right, up, down order, and the first hit wins. Rect.contains
        // excludes the right and bottom edges, so on a 300-wide view a point at x=100 lands in up
        // or down, not left.
        if (areaRect.contains((int) event.getX(), (int) event.getY())) {
            selectedArea = AREA_LEFT;
            return;
        }

        computeAreaRect(AREA_RIGHT, areaRect);
        if (areaRect.contains((int) event.getX(), (int) event.getY())) {
            selectedArea = AREA_RIGHT;
            return;
        }

        computeAreaRect(AREA_UP, areaRect);
        if (areaRect.contains((int) event.getX(), (int) event.getY())) {
            selectedArea = AREA_UP;
            return;
        }

        computeAreaRect(AREA_DOWN, areaRect);
        if (areaRect.contains((int) event.getX(), (int) event.getY())) {
            selectedArea = AREA_DOWN;
            return;
        }
    }

    /**
     * 清除选中的区域
     */
    private void clearSelection() {
        // -1 means no area, so drawArrows highlights nothing and a release sends no move.
        selectedArea = -1;

    }
}
