package com.evmelio.photo.surgery.drawing;

import android.graphics.Rect;

/**
 * One lasso or brush cut in the background tool: the stroke that made it, where its undo patch is
 * stored and the area of the mask it changed.
 */
public class BackgroundParams {
    /** True when the record is sent again by redo; it is then already in the history. */
    public boolean redo;
    /** The stroke as drawn, kept so that redo can draw it again. */
    public StrokePath pathItem;
    /** Slot 0..9 of the undo file (bg_cache{cacheIndex}.png). */
    public int cacheIndex;
    /** The auto-cut toggle: the cut is refined with the background cache. */
    public boolean isAuto;
    /** The undo file the cut wrote: the mask patch under bounds, before the cut. */
    public String undoPath;
    /** The changed area of the mask: left, top, right, bottom. */
    public Rect bounds;
    /** Add or subtract: the stroke's brush type. */
    public final Mode mode = new Mode();

    public class Mode {
        /** StrokePath.TYPE_PEN (1) adds to the mask, StrokePath.TYPE_ERASER (2) subtracts. */
        public int getValue() {
            return pathItem != null ? pathItem.getType() : StrokePath.TYPE_PEN;
        }
    }
}
