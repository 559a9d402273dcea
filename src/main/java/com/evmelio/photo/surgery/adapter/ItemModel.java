/*
 * Holds one list row's id, its icon resource or image path, and its title.
 */
package com.evmelio.photo.surgery.adapter;

public class ItemModel {
    public String imagePath = "";
    public int imageRes = -1;
    public int itemId = 0;
    public String title = "";
}
