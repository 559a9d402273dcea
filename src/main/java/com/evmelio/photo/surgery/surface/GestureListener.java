/*
 * Receives drag movement as x and y deltas, followed by a finish notification.
 */
package com.evmelio.photo.surgery.surface;

public interface GestureListener {
	public void onMove(float deltaX, float deltaY);
	public void onFinish();
}
