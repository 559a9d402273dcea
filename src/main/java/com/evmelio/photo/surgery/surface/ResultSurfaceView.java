/*
 * Shows one source bitmap in a pinch-zoom view and routes drawing, touch and edit commands to
 * whichever mode-specific drawer is current. setCurrentDrawMode swaps the drawer: it releases the
 * old one, builds a new one that shares this view's matrix and source bitmap, and refits the view.
 * The matrix instance also serves as the lock for the source and cache bitmaps and for drawer
 * state, shared by onDraw and the editing calls. A bitmap must first be given through
 * setBaseBitmap, because setCurrentDrawMode, fitToViewForMode and onDraw do nothing without one.
 * Many public methods check the drawer's concrete type and return quietly when another mode is
 * active.
 */
package com.evmelio.photo.surgery.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fitness.model.shaper.body.camera.R;
import com.velvitia.base.util.BitmapUtils;
import com.velvitia.base.util.LogUtils;
import com.evmelio.photo.surgery.guide.AppData;
import com.evmelio.photo.surgery.guide.DataStore;
import com.evmelio.photo.surgery.drawing.BackgroundParams;

/**
 * 최종 가공내역을 보여주는 뷰
 */
public class ResultSurfaceView extends PinchZoomView {

    // 그리기 모드 정의
    // 스트레치 모드
    public static final int MODE_UNSET = 0;          // 모드 언셋팅 상태
    /**
     * The mode values are only compared for equality, in setCurrentDrawMode and isMode;
     * fitToViewForMode also treats MODE_CROP and MODE_RESIZE specially when choosing the size to
     * fit.
     */
    public static final int MODE_BASIC = 1;        // 원본 이미지
    public static final int MODE_CROP = 2;            // 자르기 (개념적인 잘라내기)
    public static final int MODE_RESIZE = 3;        // 늘임 (잘라내기가 없는 늘임)

    // 가공모드
    public static final int MODE_MESH = 4;            // 메쉬 편집
    public static final int MODE_GP_EDIT = 5;        // GP 편집
    public static final int MODE_FACE = 6;        // 페이스 편집
    public static final int MODE_BACKGROUND = 7;        // 백그라운드 제거/합성

    public static final int MODE_SHAPER = 8;        // 사진도구
    public static final int MODE_VIGNETTE = 9;    // 비네트/블러효과
    public static final int MODE_COLOR = 10;        // 색상강조
    public static final int MODE_EXPORT = 11;        // 사진효과 및 저장

    // 로그 태그
    static final String TAG = ResultSurfaceView.class.getSimpleName();

    // 모드공용 비트맵 캐시
    Bitmap cacheBitmap = null;    // 소스 크기의 캐시 비트맵
    /**
     * Replaced wholesale by setBaseBitmap, setResizedImage and applyShapeResize, and recycled by
     * release; every draw path checks it for null and recycled first.
     */
    Bitmap sourceBitmap = null;    // 원본 소스 비트맵
    /**
     * Recomputed as the inverse of the fitted matrix each time fitToViewForMode runs.
     */
    Matrix inverseMatrix = new Matrix();
    /**
     * Snapshot of the matrix as last fitted; finishGPEdit hands it back to the mesh layer so the
     * view returns to that framing after the warp.
     */
    Matrix matrixCopy = new Matrix();

    Matrix tempMatrix = new Matrix();
    /**
     * Created in setBaseBitmap with filtering on and anti-aliasing off, and stays null until then;
     * a null paint is accepted by drawBitmap.
     */
    Paint bitmapPaint = null;
    Paint shaderPaint = null;                    // drawVertices 용 셰이더 페인트
    /**
     * Maps the fixed 640x800 overlay space into the view, centred and scaled to fit, and is
     * rebuilt together with matrix in fitToViewForMode.
     */
    Matrix overlayMatrix = new Matrix();

    WarpGuideEditor imageEditor = new WarpGuideEditor(); // FE 레이어 인스턴스
    GuideOverlay stretchHelper = new GuideOverlay();            // 스트레치를 위한 유틸

    SurgeryListener drawCallback = null;                    // 드로어 콜백

    long lastTime = 0;                                    // 시간
    /**
     * When true, drawEditMode feeds the editor's baseGrid to drawVertices as the positions instead
     * of the mesh built by buildDisplayMesh.
     */
    boolean useVertexMesh = false;                            // 기본 정점 메쉬를 그대로 사용
    int strength = 100;
    Bitmap guideBitmap = null;                                        // 웨이스트 가이드 비트맵

    ImageTool drawer = null;                                    // 모든 드로우 가능 객체를 대상으로 한다.
    /**
     * Starts at MODE_UNSET, so the first setCurrentDrawMode call with any other mode counts as a
     * change.
     */
    int        drawMode   = MODE_UNSET;

    /**
     * All three constructors only forward to the base view; fields take their starting values from
     * their declarations.
     */
    public ResultSurfaceView(Context context) {
        super(context);
    }

    public ResultSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The listener is passed on only to the GP, face and background drawers, and only when they
     * are created, so it must be set before switching to those modes.
     */
    public void setCallbackRS(SurgeryListener listener) {
        this.drawCallback = listener;
    }

    /** 지우고 그리기 */
    @Override protected void onDraw(Canvas canvas) {
        // The base view draws first; with no source bitmap nothing else is drawn and no drawer is
        // consulted.
        super.onDraw(canvas);
        if (sourceBitmap == null )
            return;

        // Set when the drawer still has an animation step to run, so another frame is requested
        // once the lock is released.
        boolean isUpdate= false;

        // The matrix instance is the shared lock: setBaseBitmap, applyEditData, setResizedImage
        // and others take it too, so drawing does not run while they swap bitmaps or load strokes.
        synchronized ( this.matrix ) {

            if ( this.drawer != null ) {
                // Matrix animation takes priority: while it runs, the plain animation step is
                // skipped for that frame.
                if ( drawer.isMatrixAnimating() ) {
                    drawer.applyMatrixAnimation();
                    isUpdate = true;
                } else if( drawer.isAnimating() ) {
                    // After each animation step the same onTouchUp call that refreshDrawer makes
                    // follows, before the drawer draws the frame.
                    drawer.updateAnimation();
                    drawer.onTouchUp();
                    isUpdate = true;
                }

                drawer.draw(canvas);
            } else {
                // 드로어가 없으면 기본 소스만 그려준다... 비트맵 단순 표시용...
                drawSourceBitmap(canvas);
            }
        }

        // Requesting another frame here keeps the animation going frame by frame until neither
        // animation flag is set.
        if( isUpdate == true ) {
            invalidate();
        }
    }

    private void drawIdleLayer(Canvas canvas) {

    }

    private void drawIdleOverlay(Canvas canvas) {

    }

    /** 스트레치 된 소스 비트맵만 그린다. */
    private void drawStretchedSource(Canvas tempCanvas) {
        // Returns early on a missing or recycled bitmap, since drawing a recycled bitmap throws on
        // Android.
        if ( sourceBitmap == null || sourceBitmap.isRecycled() == true )
            return;

        // Save and restoreToCount keep the view matrix from leaking into later drawing on the same
        // canvas.
        int count = tempCanvas.save();
        tempCanvas.concat(this.matrix);
        // The band is drawn by the stretch helper in bitmap coordinates and mapped to the screen
        // by the concatenated view matrix.
        stretchHelper.drawBand(tempCanvas, sourceBitmap);
        tempCanvas.restoreToCount(count);
    }

    /** 소스 비트맵만 그린다. */
    private void drawSourceBitmap(Canvas tempCanvas) {
        if ( sourceBitmap == null || sourceBitmap.isRecycled() == true )
            return;

        int count = tempCanvas.save();
        tempCanvas.concat(this.matrix);
        // Drawn at the origin in bitmap space; the view matrix alone places and scales it on
        // screen.
        tempCanvas.drawBitmap(sourceBitmap,0,0,null);
        tempCanvas.restoreToCount(count);
    }

    /**
     * Fills the source-sized cache with the warped mesh when the editor has one ready, otherwise
     * with the plain source. A 64 by 64 mesh requires the vertex array to hold (64+1)*(64+1)*2 =
     * 8450 floats, as drawBitmapMesh demands.
     */
    private void renderMeshToCache() {
        if (cacheBitmap == null)
            return;

        Canvas tempCanvas = new Canvas(cacheBitmap);
        float[] sourceMesh = this.imageEditor.getWarpedMeshIfReady();
        if (sourceMesh != null)
            tempCanvas.drawBitmapMesh(this.sourceBitmap, 64, 64, sourceMesh, 0, null, 0, this.bitmapPaint);
        else
            tempCanvas.drawBitmap(this.sourceBitmap, 0, 0, null);
    }

    /** 편집중 오버레이 그리기 */
    private void drawEditOverlay(Canvas tempCanvas) {
        if (sourceBitmap == null || sourceBitmap.isRecycled() == true ||imageEditor==null)
            return;

        int count = tempCanvas.save();
        tempCanvas.concat(this.matrix);
        // Sub-mode 0 shows the source with either the guide image or the editor's handles in
        // overlay space; 1 and 2 show the cache bitmap in bitmap space; any other value draws
        // nothing.
        switch (this.imageEditor.getSubMode()) {
            case 0:
                tempCanvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
                tempCanvas.restoreToCount(count);

                count = tempCanvas.save();
                tempCanvas.concat(overlayMatrix);

                // A loaded guide image replaces the handle drawing rather than adding to it.
                if (guideBitmap != null && guideBitmap.isRecycled() == false) {
					/* 웨이스트 가이드 이미지 그리기 */
                    tempCanvas.drawBitmap(guideBitmap, 0, 0, null);
                } else {
					/* 기본 포인트 그리기 */
                    this.imageEditor.drawAllHandles(tempCanvas);
                }

                tempCanvas.restoreToCount(count);
                break;
            case 1:
            case 2:
                tempCanvas.drawBitmap(cacheBitmap, 0, 0, null);
                break;
            default:
                break;
        }
        tempCanvas.restoreToCount(count);
    }

    /** 메쉬 그리기 & 웨이스트 가이드 그리기 */
    private void drawEditMode(Canvas tempCanvas) {
        if (sourceBitmap == null || sourceBitmap.isRecycled() == true || imageEditor == null)
            return;

        int count = tempCanvas.save();
        tempCanvas.concat(this.matrix);
        // Edit mode 4 renders the triangle mesh through the cache; every other edit mode draws the
        // source plus the editor's guide overlay in the 640x800 overlay space.
        switch (this.imageEditor.getEditMode()) {
            default:
                tempCanvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
                tempCanvas.restoreToCount(count);

                count = tempCanvas.save();
                tempCanvas.concat(overlayMatrix);
                imageEditor.drawGuideOverlay(tempCanvas);
                // With the debug flag set, the guide image is decoded once and kept in
                // guideBitmap, so later frames reuse it until recycleGuide clears it.
                if (AppData.DEBUG) {
                    if (guideBitmap == null) {
                        guideBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide_waist);
                    }
                    if (guideBitmap != null) {
						/* 웨이스트 가이드 이미지 그리기 */
                        tempCanvas.drawBitmap(guideBitmap, 0, 0, null);
                    }
                }
                tempCanvas.restoreToCount(count);
                break;
            case 4:
                // The mesh is drawn into the cache in bitmap space and the cache is then drawn
                // through the view matrix, so mesh coordinates need no screen mapping.
                Canvas cacheCanvas = new Canvas(this.cacheBitmap);
                float[] vertices;

                if (useVertexMesh)
                    vertices = imageEditor.baseGrid;
                else
                    vertices = imageEditor.buildDisplayMesh();

                // The first array gives positions and baseGrid the texture coordinates sampled
                // through the mirror shader, so baseGrid must be at least as long. vertexCount
                // counts floats, so a 6-float array is 3 points, one triangle.
                cacheCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertices.length, vertices, 0, imageEditor.baseGrid, 0/*vertOff*/, null /*colors*/, 0, null /*indices*/, 0/*indexOff*/, 0/*indexCount*/, shaderPaint);
                imageEditor.drawTriangleWireframeIfEnabled(vertices, cacheCanvas, Color.WHITE);

                this.imageEditor.drawPointHandles(cacheCanvas);

                tempCanvas.drawBitmap(cacheBitmap, 0, 0, bitmapPaint);
                tempCanvas.restoreToCount(count);
                break;
        }
    }

    /** 비트맵 교체하기 SourceBitmap <- assign */
    public void setBaseBitmap( Bitmap bitmap ) {

        // The source, paints, cache and stretch size all change under the lock, so onDraw does not
        // draw a new source with an old cache or shader.
        synchronized (this.matrix) {
            this.sourceBitmap = bitmap;
            // A new paint is built for each bitmap: filtering smooths scaled drawing, and
            // anti-aliasing stays off.
            this.bitmapPaint = new Paint();
            this.bitmapPaint.setFilterBitmap(true);
            this.bitmapPaint.setAntiAlias(false);

            /* 셰이더 삽입하기 */
            this.setPaintShader(this.sourceBitmap);

            /* 캐시 비트맵 생성하기 */
            if (this.cacheBitmap != null) {
                // The old cache is recycled before replacement because it matched the old source's
                // size.
                if (this.cacheBitmap.isRecycled() == false)
                    this.cacheBitmap.recycle();
                this.cacheBitmap = null;
            }

            // The cache always matches the source size, which drawEditMode and renderMeshToCache
            // rely on when they draw it at the origin.
            this.cacheBitmap = Bitmap.createBitmap(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // The helper learns the new size before fitting, because crop and resize modes fit to
            // its maxWidth and maxHeight.
            stretchHelper.setSize( this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight() );
            // Refits for the current mode; before the view is measured this does nothing, and
            // onSizeChanged fits later.
            this.fitToViewForMode(this.drawMode);
        }
        // Invalidate runs outside the lock; the frame is drawn later on the UI thread, where
        // onDraw takes the lock itself.
        invalidate();
    }

    /** 메모리 재 할당이 필요한 경우 */
    private void recreateCache() {
        /* 셰이더 삽입하기 */
        this.setPaintShader(this.sourceBitmap);

        /* 캐시 비트맵 생성하기 */
        if (this.cacheBitmap != null) {
            if (this.cacheBitmap.isRecycled() == false)
                this.cacheBitmap.recycle();
            this.cacheBitmap = null;
        }

        // Same cache rebuild as setBaseBitmap, but without touching bitmapPaint, the stretch
        // helper or the fit; its caller holds the lock and refits itself.
        this.cacheBitmap = Bitmap.createBitmap(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Wraps the bitmap in a shader that mirrors at both edges, so vertices mapped past the bitmap
     * bounds sample reflected pixels rather than repeated edge pixels.
     */
    private void setPaintShader(Bitmap bitmap) {
        // 스트레칭용 MIRROR BitmapShader
        BitmapShader tempShader = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);

        /* 셰이더 삽입하기 */
        this.shaderPaint = null;
        this.shaderPaint = new Paint();
        this.shaderPaint.setShader(tempShader);
        this.shaderPaint.setAntiAlias(false);
        this.shaderPaint.setFilterBitmap(true);
    }

    /**
     * 모드에 맞게 뷰 매트릭스와 오버레이 매트릭스를 초기화한다.
     */
    public void fitToViewForMode(int mode) {
        // Without a measured view or a source bitmap there is nothing to fit; onSizeChanged and
        // setBaseBitmap call again once both exist.
        if (this.viewWidth == 0 || this.viewHeight == 0 || this.sourceBitmap == null) {
            return;
        }
        int bitmapWidth = this.sourceBitmap.getWidth();
        int bitmapHeight = this.sourceBitmap.getHeight();

        /* 드로잉 모드에 따른 변수 초기화 */
        switch (mode) {
            // Crop and resize choose the scale from the stretch helper's maximum extents instead
            // of the bitmap size.
            case MODE_CROP:
            case MODE_RESIZE:
                bitmapWidth = this.stretchHelper.maxWidth;
                bitmapHeight = this.stretchHelper.maxHeight;
                break;
        }

        /* 매트릭스 초기화 */
        this.matrix.reset();

        // The bitmap is centred first, using integer division, then scaled about the view centre;
        // a 1000x2000 bitmap in a 1080x1920 view shifts by (40, -40) and scales by min(1.08, 0.96)
        // = 0.96.
        float tranX = this.viewWidth / 2 - this.sourceBitmap.getWidth() / 2;
        float tranY = this.viewHeight / 2 - this.sourceBitmap.getHeight() / 2;
        this.matrix.postTranslate(tranX, tranY);

        float initScale = Math.min((float) this.viewWidth / bitmapWidth, (float) this.viewHeight / bitmapHeight);// 보여줄 사진크기와 VIEW 의 적절한 비율을 찾음.

        this.matrix.postScale(initScale, initScale, this.viewWidth / 2, this.viewHeight / 2);
        this.matrix.invert(this.inverseMatrix);

        // Both savedMatrix from the base view and matrixCopy start from the fitted matrix;
        // finishGPEdit later returns the mesh layer to matrixCopy.
        this.savedMatrix.set(this.matrix);
        this.matrixCopy.set(this.matrix);

        this.overlayMatrix.reset(); // 640x800 오버레이 기준으로 오버레이 매트릭스 생성
        // The fixed 640x800 overlay space gets the same centre-then-scale: in a 1080x1920 view the
        // shift is (220, 560) and the scale min(1.6875, 2.4) = 1.6875.
        tranX = this.viewWidth / 2 - 640 / 2;
        tranY = this.viewHeight / 2 - 800 / 2;

        this.overlayMatrix.postTranslate(tranX, tranY);
        initScale = Math.min(this.viewWidth / 640.0f, this.viewHeight / 800.0f);

        this.overlayMatrix.postScale(initScale, initScale, this.viewWidth / 2, this.viewHeight / 2);

		/* 드로어에 뷰 크기 전달 */
        if (this.drawer != null)
            this.drawer.onSizeChanged(this.viewWidth, this.viewHeight);
    }

    /**
     * Calls with the current mode, or before a source bitmap exists, are ignored entirely, so a
     * mode chosen before setBaseBitmap is not remembered.
     */
    public void setCurrentDrawMode(int mode ) {
        if ( this.drawMode != mode && this.sourceBitmap != null ) {
            this.drawMode = mode;
            // Fitting comes before the drawer is rebuilt, so the new drawer receives the fitted
            // matrix; the onSizeChanged call inside the fit reaches the old drawer, which is
            // released next.
            this.fitToViewForMode(drawMode );

            switch (mode) {
                // MODE_UNSET records the mode but keeps the previous drawer and skips invalidate.
                case MODE_UNSET:
                    return;
                case MODE_BASIC:            // 원본 표시
                    // Each mode first recycles the previous drawer, then builds one sharing this
                    // view's matrix and source bitmap.
                    this.releaseDrawer();
                    this.drawer = new PassThroughSurface(this, this.matrix, this.sourceBitmap );
                    this.refreshDrawer();
                    break;
                case MODE_CROP:            // 자르기
                    this.releaseDrawer();
                    this.drawer = new StretchSurface(this, this.matrix, this.sourceBitmap);
                    ((StretchSurface) this.drawer).setOverlay(this.stretchHelper);
                    this.refreshDrawer();
                    break;
                case MODE_RESIZE:            // 늘임
                    this.releaseDrawer();
                    this.drawer = new PlainLayer(this, this.matrix, this.sourceBitmap );
                    ((PlainLayer) this.drawer).setGuide(this.stretchHelper);
                    this.refreshDrawer();
                    break;
                // The mesh and GP modes reset the shared editor and, unlike the other modes, do
                // not call refreshDrawer after creating their drawer.
                case MODE_MESH:            // 메쉬
                    this.releaseDrawer();
                    this.drawer = new MirrorLayer(this, this.matrix, this.sourceBitmap  );
                    // Sub-mode 0 is the one drawEditOverlay shows as source plus guide or handles.
                    this.imageEditor.setSubMode(0);
                    this.imageEditor.resetAll();
                    ((MirrorLayer) this.drawer).setModel(this.imageEditor);
                    break;
                case MODE_GP_EDIT:        // GP 모드
                    this.releaseDrawer();
                    this.drawer = new WarpGuideView(this, this.matrix, this.sourceBitmap);
                    this.drawer.setListener(this.drawCallback);

                    // Edit mode 0 takes the default branch of drawEditMode, the source with the
                    // guide overlay.
                    this.imageEditor.setEditMode( 0 );
                    this.imageEditor.resetAll();
                    ((WarpGuideView) this.drawer).setController(this.imageEditor);
                    break;
                // The face drawer shares the editor without resetting it, so it keeps whatever
                // strokes the editor holds.
                case MODE_FACE:            // FE 모드
                    this.releaseDrawer();
                    this.drawer = new LiquifySurface(this, this.matrix, this.sourceBitmap );
                    this.drawer.setListener( this.drawCallback);
                    ((LiquifySurface) this.drawer).setWarp(this.imageEditor);
                    this.refreshDrawer();
                    break;
                case MODE_BACKGROUND:            // 배경삭제
                    this.releaseDrawer();
                    this.drawer = new MaskEditorLayer(this, this.matrix, this.sourceBitmap );
                    this.drawer.setListener(this.drawCallback);
                    this.refreshDrawer();
                    break;
                case MODE_SHAPER:        // 사진도구
                    this.releaseDrawer();
                    this.drawer = new RotateFlipSurface(this, this.matrix, this.sourceBitmap);
                    this.refreshDrawer();
                    break;
                case MODE_VIGNETTE:     // 비네트, 블러
                    this.releaseDrawer();
                    this.drawer = new VignetteTool(this, this.matrix, this.sourceBitmap);
                    this.refreshDrawer();
                    break;
                case MODE_COLOR:        // 색상강조
                    this.releaseDrawer();
                    this.drawer = new OverlayTool(this, this.matrix, this.sourceBitmap);
                    this.refreshDrawer();
                    break;
                case MODE_EXPORT:    // 사진효과 및 저장
                    this.releaseDrawer();
                    this.drawer = new CaptionSurface(this, this.matrix, this.sourceBitmap);
                    this.refreshDrawer();
                    break;
            }
            // MODE_UNSET returned above, so only a real mode change with a new drawer reaches this
            // redraw.
            invalidate();
        }
    }

    /** 소스 비트맵이 사용 가능한지 알려준다. */
    public boolean hasSourceBitmap(){
        if ( this.sourceBitmap != null && this.sourceBitmap.isRecycled() == false) {
            return true;
        } else {
            return false;
        }
    }

    /** Edit mode 와 Edit type 를 변경해 준다 */
    public void setGPEditMode(final int newMode) {
        // Only the GP drawer accepts the mode; in any other mode the call is dropped without a
        // redraw.
        if (this.drawer == null || this.drawer instanceof WarpGuideView == false)
            return;

        ((WarpGuideView)this.drawer).applyMode(newMode);
        this.invalidate();
    }

    /** 아이콘 리소스 설정하기 */
    public void setWarpResource( int resId ) {
        if(drawer != null && drawer instanceof LiquifySurface )
            ((LiquifySurface)drawer).loadHelpIcon(getResources(), resId);
    }

    /** 웝타입 가져오기 */
    public int getFEEditMode() {
        return this.imageEditor.getWarpType();
    }

    /** 상위 클래스의 터치 처리를 호출한다.
     * @param ev
     * @return
     */
    private boolean superTouch(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /** 터치 이벤트 처리 */
    @Override public boolean onTouchEvent(MotionEvent event) {

        // 드로어가 있고, 터치한것을 드로어가 처리 하면 다시그려주라
        if ( this.drawer != null ) {
            // Touches go to the drawer only, and true is returned even with no drawer, so the view
            // keeps receiving the rest of the gesture.
            if( this.drawer.handleTouch(event) ){
                invalidate();
            }
        }

        return true;
    }

    /** 터치로 에디팅 처리시 스크린 좌표를 전달해 준다. */
    public void moveDrawer( float x, float y ) {
        if ( drawer == null )
            return;

        // The GP drawer drags by the offset and the face drawer moves by it; in any other mode
        // only a redraw happens.
        if ( drawer instanceof WarpGuideView){
            ((WarpGuideView)drawer).dragBy(x, y);
        } else {
            if(drawer instanceof LiquifySurface )
                ((LiquifySurface)drawer).moveBy(x, y);
        }
        invalidate();
    }

    /** 드로워에 제스처를 끝내라고 말한다. */
    public void endGesture() {
        if ( drawer == null )
            return;

        // Ends the drag for the GP drawer and resets the warp for the face drawer; other drawers
        // are left alone.
        if ( drawer instanceof WarpGuideView)
            ((WarpGuideView)drawer).endDrag();
        else {
            if(drawer instanceof LiquifySurface )
                ((LiquifySurface)drawer).resetWarp();
        }

    }

    /** GP/FE 의 편집 포인트를 갱신한다.
     * @return 편집기나 소스 비트맵이 없으면 false
     * */
    public boolean updateWarpPoints() {
        // Needs a live source bitmap for its size; the editor receives both the overlay and the
        // view matrix, and its answer is returned unchanged.
        if ( imageEditor == null || this.sourceBitmap == null || this.sourceBitmap.isRecycled() == true )
            return false;

        return this.imageEditor.updateWarpPoints(this.overlayMatrix, this.matrix, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight()  );
    }

    /** 마지막 편집 포인트를 되돌린다.
     * @return 편집기가 없으면 true
     * */
    public boolean undoEdit() {
        // Starts true so a missing editor reports empty; otherwise the editor's own result is
        // returned after a redraw is requested.
        boolean empty = true;
        if ( this.imageEditor == null)
            return empty;

        empty = this.imageEditor.undoLastPoint() ;
        this.invalidate();
        return empty;
    }

    /** 회전기능 토글 */
    public void toggleRotation() { this.rotateEnabled = !this.rotateEnabled; }

    public boolean isRotation() { return this.rotateEnabled;}

    public void setEnableImageRotation( boolean enable ) {
        this.rotateEnabled = enable;
    }

    public void mirrorEdit() {
        if ( this.imageEditor == null)
            return;

        // Mirrors the editor's strokes and redraws; the drawer itself is not told.
        this.imageEditor.mirrorStrokes();
        this.invalidate();
    }

    public void toggleDisplayMode() { this.imageEditor.toggleDisplayMode(); this.invalidate();}

    /** 드로워에 플래그 설정하라고 알려주기 */
    public void setDrawerOverlayHidden( boolean hidden ) {
        if ( drawer == null )
            return;

        // After the flag changes, the drawer is refreshed under the lock before the redraw.
        drawer.setOverlayHidden(hidden);
        refreshDrawer();
        invalidate();
    }

    /** 메쉬 편집 내용을 반영한다. */
    public void commitMeshEdits() {
        this.imageEditor.commitMeshEdits();
    }

    /** 세이브하기 */
    public void saveEditData( String fullName, Context context ) {
        //320x400 사진의 포인트를 가공한다.

        this.imageEditor.commitMeshEdits();

        // A 320x400 thumbnail, half the 640x800 edit space; the 0.5 scale below maps each handle
        // into it, so a handle at (640, 800) lands at (320, 400).
        Bitmap small = Bitmap.createBitmap((int) (640.0f * 0.5f), (int) (800.0f * 0.5f), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(small);
        Matrix matrix = new Matrix();

        matrix.postScale(0.5f, 0.5f);

        int count = canvas.save();
        canvas.concat(matrix);

        // Mesh edits were committed above, so the handles drawn here reflect them.
        imageEditor.drawStrokeHandles( canvas);

        canvas.restoreToCount(count);

        // The JPEG is written at quality 80 to the same path that keys the stored edit data.
        BitmapUtils.saveJpeg(small, fullName, 80);

        // Edit 데이터 세이브
        String data = imageEditor.serializeStrokes(false);
        // The strokes are stored twice, serialized with the flag false and true, together with the
        // 640x800 size they were recorded in.
        String dataApply = imageEditor.serializeStrokes(true);

        // The store is opened just for this one save and closed right after.
        DataStore ds = new DataStore(context);
        ds.open();
        ds.save(fullName, data, dataApply, 640, 800);
        ds.close();
    }

    public void applyEditData(int resId, String data, String dataApply, int width, int height ) {
        // Needs a drawer as well as the editor, so nothing loads before a mode has been chosen.
        if ( this.imageEditor == null || this.drawer == null )
            return;

        if ( AppData.DEBUG == true ) {
            // Only with the debug flag set are the size, resource and both data strings logged.
            LogUtils.debug("Data, DataApply, Width, height,: [%d/%d], res [%d]", width, height, resId  );
            LogUtils.debug( "data : " + data);
            LogUtils.debug( "dataApply : " + dataApply);
        }

        // Strokes load under the lock so onDraw does not draw a half-loaded editor.
        synchronized ( this.matrix) {
            this.imageEditor.loadStrokes( data, dataApply,  width, height );
        }

        // Only the mesh drawer takes the resource image and is refreshed; other drawers just see
        // the newly loaded strokes.
        if( this.drawer instanceof MirrorLayer ) {
            ((MirrorLayer) this.drawer).setImage(getResources(), resId);
            refreshDrawer();
            this.invalidate();
        }
    }

    /** GP 편집을 확정한다. */
    public void finishGPEdit(){
        // Works only while the mesh drawer that MODE_MESH creates is current.
        if ( this.imageEditor == null || this.drawer == null ||  this.drawer instanceof MirrorLayer == false )
            return;

        MirrorLayer layer = (MirrorLayer)drawer;
        // startWarp applies the edit, then the layer goes back to the matrix saved by the last fit.
        layer.startWarp();

        // 매트릭스 원본으로 돌려놓는다.
        layer.setMatrix( this.matrixCopy );

        // The drawer is refreshed after the matrix change so the next frame uses the restored
        // framing.
        refreshDrawer();

        this.invalidate();
    }

    /** GP 편집 취소 입니다. */
    public void resetGPEdit() {
        // Reverts through the mesh drawer and redraws, without the refreshDrawer call that
        // finishGPEdit makes.
        if ( this.imageEditor == null || this.drawer == null ||  this.drawer instanceof MirrorLayer == false )
            return;

        ((MirrorLayer)this.drawer).revert();

        this.invalidate();
    }

    /** 드로어에 파라미터 값을 전달한다.
     * @param progress
     */
    public void setModeParam( int progress ) {
        // The progress goes to the drawer as an opacity; refreshDrawer runs only when the drawer
        // reports a change, but a redraw is requested either way.
        if ( drawer == null )
            return;

        if ( drawer.setOpacity( progress ) ) {
            refreshDrawer();
        }

        this.invalidate();
    }

    /** 보정강도 설정 */
    public void setStrength( int value ) {
        this.strength = value;
    }

    /** 회전/반전에 대한 실제 작업을 모은다.
     */
    public void applyShapeResize() {
        // The drawer commits under the lock in every mode; the bitmap work below runs only for the
        // rotate and flip drawer.
        if ( drawer == null )
            return;

        synchronized (this.matrix) {
            drawer.commit();
        }

        if ( drawer instanceof RotateFlipSurface == false )
            return;

        RotateFlipSurface surface = (RotateFlipSurface)drawer;
        float dg = (float) surface.getDegree();
        boolean doFlip = surface.isFlipped();

        // Zero degrees without a flip leaves the source untouched, so no new bitmap is made.
        if ( dg == 0 && doFlip == false )
            return;

        // The source is replaced with the rotated, optionally flipped result, and the shader is
        // rebuilt for it.
        if ( doFlip == true )
            this.sourceBitmap = BitmapUtils.rotateFlip(this.sourceBitmap,true, (int)dg);
        else
            this.sourceBitmap = BitmapUtils.rotate(this.sourceBitmap, (int)dg);

        setPaintShader(this.sourceBitmap);

        // Turning a 3000x2000 photo by 90 degrees gives 2000x3000, so tall goes from false to true
        // and the helper swaps its size; 180 degrees keeps the orientation and the size.
        boolean oldT = stretchHelper.isTall();
        boolean newT = this.sourceBitmap.getHeight() > this.sourceBitmap.getWidth();
        if ( oldT != newT) // 방향이 달라지면 크기를 다시 설정
            stretchHelper.swapSize( this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight() );
    }

    private void onIdleA() {
    }

    private void onIdleB() {
    }

    private void commitOverlay() {
        if (imageEditor.hasUndoStates() ) {
            Canvas canvas = new Canvas(this.sourceBitmap);
            canvas.drawBitmap(this.cacheBitmap,0,0,null);
        }
    }

    /** 드로워를 Preview 모드 또는 활성 상태로 설정한다. */
    public void setDrawerEnabled(final boolean bEnabled ) {
        // Each branch calls a different drawer method with true: preview mode for true, setActive
        // for false.
        if ( this.drawer == null )
            return;

        if ( bEnabled == true )
            drawer.setPreviewMode(true);
        else
            drawer.setActive(true);
    }

    /** 스트레치 단계 설정
     * @param lev
     */
    public void setStretchPreset( int lev ) {
        // The level changes under the same lock onDraw holds, so a frame is not drawn mid-change.
        synchronized ( this.matrix ) {
            stretchHelper.level = lev;
        }
        this.invalidate();
    }

    public int getCurrentStretchMode() {
        return this.stretchHelper.getMode();
    }

    /** 자원을  해제 합니다. */
    public void release() {
        // Recycles and clears the guide, source and cache bitmaps under the lock; afterwards
        // onDraw draws only the base view, since the source is null.
        synchronized ( this.matrix) {

            this.recycleGuide(); // 가이드 종료

            if (this.sourceBitmap != null) {
                if (this.sourceBitmap.isRecycled() == false)
                    this.sourceBitmap.recycle();
                this.sourceBitmap = null;
            }

            if (this.cacheBitmap != null) {
                if (this.cacheBitmap.isRecycled() == false)
                    this.cacheBitmap.recycle();
                this.cacheBitmap = null;
            }
        }
    }

    /**
     * @param newMode
     */
    public void setStretchMode(int newMode) {
        if (this.sourceBitmap == null || this.sourceBitmap.isRecycled() == true )
            return;

        // Repeating the current mode does nothing, so the helper and drawer are left as they are.
        if ( newMode == this.stretchHelper.mode )
            return;

        // The helper gets the source size along with the mode, then the drawer is refreshed and a
        // frame requested.
        this.stretchHelper.setMode(newMode, this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight());

        this.refreshDrawer();

        this.invalidate();
    }

    public void clearUndoStates() {
        if ( this.imageEditor != null ) {
            this.imageEditor.clearUndoStates();
        }
    }

    /**
     * Returns 0 without undoing unless the face drawer is current; otherwise the editor's undo
     * result is returned after a refresh and redraw.
     */
    public int undoFaceEdit() {
        int count = 0;
        if ( this.imageEditor != null ) {

            if ( this.drawer == null || this.drawer instanceof LiquifySurface == false )
                return count;

            count = this.imageEditor.undo();

            refreshDrawer();
            invalidate();
        }
        return count;
    }

    /** 사이즈가 변경된 경우 매트릭스를 다시 설정한다. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A real size change refits for the current mode, which also passes the new size to the
        // drawer; zero width or height is skipped because the fit needs both.
        super.onSizeChanged(w, h, oldw, oldh);
        if(oldw != w || oldh != h)
        {
            //화면에 보여지는 화소의 크기를 재설정하기 위해 아래 핵심함수 호출
            if(w!=0 && h!=0)
            {
                this.fitToViewForMode(this.drawMode);
            }
        }
    }

    /** 자르기/늘리기용 정보를 제공해 준다.
     * @return 소스 비트맵 기본영역, 버퍼용 영역
     */
    public BitmapPair getResizeInfo() {
        // A source bitmap must exist, since its size is read directly; the middle rect comes from
        // the source, and only the band rect's width and height are passed on.
        Rect src = this.stretchHelper.getMiddleRect(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight() );
        Rect dest= this.stretchHelper.getBandRect(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight() );
        BitmapPair pair = null ;
        // The pair is built under the lock so the source is not swapped while it is captured.
        synchronized ( this.matrix ) {
            pair = new BitmapPair(this.sourceBitmap, src, dest.width(), dest.height());
        }
        return pair;
    }

    /** 조작된 이미지 설정하기 SET MIDDLE
     * @param pair 조작된 이미지 객체를 전달 받는다.
     * */
    public void setResizedImage(BitmapPair pair) {
        // A null pair, or a missing or recycled buffer, is ignored.
        if ( pair == null || pair.buffer == null || pair.buffer.isRecycled() == true )
            return;

        // The cropped pieces are recycled before composing.
        pair.recycleCropped(); // 쓸모없는 비트맵피스는 버린다
        Bitmap composed;
        synchronized ( this.matrix ) {
            // compose returns the bitmap that becomes the new source. A null result, or the same
            // bitmap, leaves everything as it was; the return also releases the lock.
            composed = this.stretchHelper.compose(this.sourceBitmap, pair);
            if ( composed == null || composed == this.sourceBitmap )
                return;

            // The old source is recycled only once compose produced a different bitmap; then the
            // cache and shader are rebuilt at the new size and the view is fit to the bitmap as in
            // basic mode, with drawMode unchanged.
            this.sourceBitmap.recycle();
            this.sourceBitmap = null;
            this.sourceBitmap = composed;
            this.recreateCache();
            this.fitToViewForMode( MODE_BASIC );
        }
    }

    /**
     * Once the field is null, further calls do nothing; the debug path in drawEditMode decodes the
     * guide again on demand.
     */
    public void recycleGuide() {
        if ( guideBitmap != null ) {
            if ( guideBitmap.isRecycled() == false ) guideBitmap.recycle();
            guideBitmap = null;
        }
    }

    /** 편집내용 여부를 알려준다.
     * @return 편집 포인트가 있으면 true
     */
    public boolean hasEdits() {
        // Any counted point means edits exist.
        if ( imageEditor == null )
            return false;

        // A null list makes the editor count its current strokes.
        return imageEditor.countPointsIn( null ) !=0 ;
    }

    /** 회전/상하좌우 */
    public void setShaperValue( final int value ) {
        if ( this.drawer == null || this.drawer instanceof RotateFlipSurface == false )
            return;

        RotateFlipSurface surface = (RotateFlipSurface)this.drawer;
        // Only the drawer's pending value changes here; applyShapeResize later reads its degree
        // and flip to build a new source bitmap.
        surface.applyOperation(value);
        // 비트맵 교체를 하면 안되고 값만 변경해 준다.
        refreshDrawer();
        invalidate();
    }

    /** 옵션대로 사진을 저장한다
     * @param path 사진경로
     * @return 저장을 요청했는가
     */
    public boolean saveShareImage(String path) {
        boolean ok=false;

        // Returns false unless the caption drawer is current and holds a captioned bitmap; true
        // only reports that saveImage was called.
        if ( !( this.drawer instanceof CaptionSurface) ) {
            return ok;
        }

        CaptionSurface surface = (CaptionSurface)this.drawer;
        if ( surface != null && surface.captioned != null ) {
            // The processor is initialised before each use, as in applyFilter, generatePreview and
            // applyColorEnhance.
            AppData.init();
            AppData.imageProcessor.saveImage(surface.captioned, path);
            ok = true;
        }
        return ok;
    }

    /**
     * Toggles the face drawer's direct mode under the lock; isWarpMirrored reads the same flag.
     */
    public void commitFaceEdit() {
        if ( this.drawer == null || this.drawer instanceof LiquifySurface == false )
            return;
        LiquifySurface surface = (LiquifySurface)this.drawer;
        synchronized ( this.matrix ) {
            surface.toggleDirectMode();
        }
    }

    // 필터를 바로 적용한다, 사진에게는 실 교체를 하지 않는다.
    public void applyFilter(int filter) {
        // Requires a live cache bitmap and the vignette drawer; the source itself is never
        // altered.
        if ( this.cacheBitmap == null || this.cacheBitmap.isRecycled() ||
                this.drawer == null || this.drawer instanceof  VignetteTool == false )
            return;

        VignetteTool vignette = (VignetteTool)this.drawer;
        // Filter 1 only turns blur off and leaves blurredBitmap as it is; any other value copies
        // the source into it and applies that filter in place.
        if ( filter == 1 ) {
            // 이때는 블러를 사용하지 않는다.
            vignette.setBlurActive(false);
        } else {
            vignette.setBlurActive(true);
            AppData.init();
            // The copy and the filter run under the lock, since the vignette drawer draws
            // blurredBitmap during onDraw.
            synchronized (this.matrix) {
                Canvas canvas = new Canvas(vignette.blurredBitmap);
                canvas.drawBitmap(this.sourceBitmap, 0, 0, null);
                AppData.imageProcessor.effectFilter(vignette.blurredBitmap, filter, 0, 0);
            }
        }
    }

    // 필터 미리보기용 정사각 비트맵을 만든다
    public void generatePreview( String path, int[] pixels ) {
        if ( this.sourceBitmap == null || this.sourceBitmap.isRecycled() == true )
            return;

        // The preview is a square of the configured size, built fresh on every call.
        int PREV_SIZE = AppData.previewSize;
        Bitmap preview = Bitmap.createBitmap(PREV_SIZE, PREV_SIZE, Bitmap.Config.ARGB_8888 );
        Matrix tempMatrix = new Matrix();

        // Centre, then scale with max, so the square is covered and the longer side cropped; with
        // a 200 square, a 1000x2000 source scales by max(0.2, 0.1) = 0.2 to 200x400, losing 100
        // pixels top and bottom.
        tempMatrix.postTranslate(preview.getWidth()/2 - this.sourceBitmap.getWidth()/2,
                preview.getHeight()/2 - this.sourceBitmap.getHeight() / 2 );

        float initS = Math.max( (float)preview.getWidth() / (float)this.sourceBitmap.getWidth(),
                (float)preview.getHeight() / (float)this.sourceBitmap.getHeight() );
        tempMatrix.postScale( initS, initS, preview.getWidth()/2, preview.getHeight() / 2);
        Canvas pictureCanvas = new Canvas(preview);
        pictureCanvas.save();
        pictureCanvas.concat( tempMatrix );
        pictureCanvas.drawBitmap(this.sourceBitmap, 0, 0,  null);
        pictureCanvas.restore();

        // preview 를 이미지 처리기에 넘긴다.
        AppData.init();
        // The square preview, path and pixel array go to the processor unchanged.
        AppData.imageProcessor.makeFilterPreview(preview, path, pixels);
    }


    public void toggleVignette() {
        // Toggling is ignored outside the vignette mode.
        if ( this.drawer == null ||
                this.drawer instanceof  VignetteTool == false )
            return;

        VignetteTool vignette = (VignetteTool)this.drawer;
        vignette.toggleVignette();
    }

    /**
     * Reports false in any mode other than vignette.
     */
    public boolean isVignetteVisible() {
        if ( this.drawer == null ||
                this.drawer instanceof  VignetteTool == false )
            return false;

        final VignetteTool vignette = (VignetteTool)this.drawer;
        return vignette.isVignetteVisible();
    }

    public void applyColorEnhance( int which, String intVector, int forBlend, int rAlpha ) {

        // Only the colour drawer has an overlay bitmap to write into; other modes return before
        // any copy is made.
        if ( this.drawer == null || this.drawer instanceof OverlayTool == false )
            return;

        OverlayTool ot = (OverlayTool)this.drawer;

        // The source is copied under the lock. The color work runs on the copy without holding the
        // lock, so frames keep drawing, and only the write into the drawer's clone locks again.
        // overlayBitmap must be mutable to back a Canvas. The copy is recycled at the end.
        Bitmap bitmap = Bitmap.createBitmap(this.sourceBitmap.getWidth(), this.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas(bitmap);
        synchronized (this.matrix) {
            canvas.drawBitmap(this.sourceBitmap,0,0,null);
        }

        AppData.init();
        // The enhancement runs on the copy in place, with its parameters passed through unchanged.
        AppData.imageProcessor.colorEnhance( bitmap, which, intVector, forBlend, rAlpha );

        synchronized (this.matrix) {
            canvas = new Canvas(ot.overlayBitmap);
            canvas.drawBitmap( bitmap,0,0,null);
        }

        bitmap.recycle();
    }

    /** 드로어를 닫는다 */
    private void releaseDrawer() {
        // setCurrentDrawMode calls this before each new drawer, so the previous one is recycled
        // exactly once.
        if ( this.drawer != null ) {
            drawer.recycle();
            this.drawer = null;
        }
    }


    /** 드로어 상태 갱신
    */
    private void refreshDrawer() {
        // onTouchUp serves as the refresh hook and runs under the lock, as in onDraw's animation
        // path.
        if (this.drawer != null ) {
            synchronized ( this.matrix) {
                this.drawer.onTouchUp();
            }
        }
    }


    /**
     * Reports the face drawer's directMode, which commitFaceEdit toggles; false in other modes.
     */
    public boolean isWarpMirrored() {
        if ( this.drawer == null || this.drawer instanceof LiquifySurface == false )
            return false;
        return ((LiquifySurface)this.drawer).directMode;
    }

    public boolean isMode( int mode ){ return  this.drawMode == mode; }

    /** 배경지우기 모드 리셋 */
    public void resetBackground() {
        // Runs the mask drawer's grab test and redraws; other modes are ignored.
        if ( this.drawer == null || this.drawer instanceof MaskEditorLayer == false )
            return;
        ((MaskEditorLayer)this.drawer).runGrabTest();
        invalidate();
    }

    /** 브러시 스트로크 스타일 변경
     * @param style
     */
    public void setBackgroundStyle(int style) {
        if ( this.drawer == null || this.drawer instanceof MaskEditorLayer == false )
            return;
        ((MaskEditorLayer)this.drawer).setStrokeType(style);
    }

    /**
     * Returns null outside the background mode; otherwise whatever bitmap the mask drawer gives
     * for the selector.
     */
    public Bitmap getBackgroundBitmap(final int what) {
        if ( this.drawer == null || this.drawer instanceof MaskEditorLayer == false )
            return null;

        return  ((MaskEditorLayer)this.drawer).getBitmapFor(what);
    }

    public Bitmap getBackgroundResult() {
        if ( this.drawer == null || this.drawer instanceof MaskEditorLayer == false )
            return null;

        return  ((MaskEditorLayer)this.drawer).getScaledBitmap();
    }


    /** 툴 설정하기 */
    public void setBackgroundTool(int tool) {
        if ( this.drawer == null || this.drawer instanceof MaskEditorLayer == false )
            return;
        ((MaskEditorLayer)this.drawer).setTool(tool);
    }

    /** 스트로크 추가 */
    public void setBackgroundParams(BackgroundParams params) {
        // Adds one stroke with the given parameters to the mask drawer, without a redraw.
        if ( this.drawer == null || this.drawer instanceof MaskEditorLayer == false )
            return;

        ((MaskEditorLayer)this.drawer).addStroke(params);
    }

    /** true -> redo, false -> undo */
    public void setBackgroundMode(boolean isRedo) {
        // Redo or undo on the mask drawer, then a redraw; the other background setters such as
        // setBackgroundTool do not redraw.
        if ( this.drawer == null || this.drawer instanceof MaskEditorLayer == false )
            return;
        if ( isRedo )
            ((MaskEditorLayer)this.drawer).redo();
        else
            ((MaskEditorLayer)this.drawer).undo();

        invalidate();
    }

    public void setBackgroundStrokeVisible(boolean visible) {
        if ( this.drawer == null || this.drawer instanceof MaskEditorLayer == false )
            return;

        ((MaskEditorLayer)this.drawer).setStrokeVisible(visible);
    }

    /**
     * False both outside the background mode and when the strokes are hidden.
     */
    public boolean isBackgroundStrokeVisible() {
        if ( this.drawer == null || this.drawer instanceof MaskEditorLayer == false )
            return false;
        return ((MaskEditorLayer)drawer).isStrokeVisible();
    }

    /**
     * Hands out the mask drawer itself, or null in any other mode, so callers can reach members
     * not wrapped here.
     */
    public MaskEditorLayer getBackgroundDrawer() {
        if ( this.drawer == null || this.drawer instanceof MaskEditorLayer == false )
            return null;
        return ((MaskEditorLayer)this.drawer);
    }

    /**
     * Same for the caption drawer, whose captioned bitmap saveShareImage writes out.
     */
    public CaptionSurface getShareDrawer(){
        if ( this.drawer == null || this.drawer instanceof CaptionSurface == false )
            return null;
        return ((CaptionSurface)this.drawer);
    }

    /** 사용 가능한 소스 비트맵을 돌려준다. */
    public Bitmap getBitmapBase() { return ( this.sourceBitmap == null || this.sourceBitmap.isRecycled()) ? null : this.sourceBitmap; }
}
