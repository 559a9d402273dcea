/*
 * Stores one committed stroke as a copy of its path plus the brush type, draw mode and width
 * needed to redraw it. Copying keeps later edits to the caller's Path from reaching it, and fill
 * mode closes the copy.
 */
package com.evmelio.photo.surgery.drawing;

import android.graphics.Path;

public class StrokePath {
    public static final int TYPE_ERASER = 2;
    public static final int TYPE_MARKER = 3;
    public static final int TYPE_PEN = 1;
    int mode = 2;
    Path path;
    int type = TYPE_PEN;
    float width = 5.0f;

    public StrokePath(Path path, int type, int mode, float width) {
        this.path = new Path(path);
        this.type = type;
        this.mode = mode;
        this.width = width;
        // Even-odd filling leaves the overlapping loops of a self-crossing filled stroke hollow.
        this.path.setFillType(Path.FillType.EVEN_ODD);
        if (mode == PathDrawer.TYPE_FILL) {
            this.path.close();
        }
    }

    public int getType() {
        return this.type;
    }
}
