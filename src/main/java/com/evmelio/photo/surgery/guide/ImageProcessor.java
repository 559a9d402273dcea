package com.evmelio.photo.surgery.guide;

/**
 * The image engine, in Java: the operations the editor and its tasks run on bitmaps and files.
 */
public class ImageProcessor {
}
