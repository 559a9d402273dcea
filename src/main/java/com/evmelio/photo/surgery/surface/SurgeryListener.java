/*
 * Callbacks an image tool reports through once ImageTool.setListener is called: mode and edit-mode
 * changes, edits with background parameters, resets, undo availability and save enablement.
 */
package com.evmelio.photo.surgery.surface;

import com.evmelio.photo.surgery.drawing.BackgroundParams;

public interface SurgeryListener {

	/*
	 * Callback interface for the image tools.
	 */
	public void onModeChanged(boolean visible, boolean trashSelected);

	public void onEdit(BackgroundParams backgroundParams);

	public void onReset();

	public void onUndoChanged(boolean undoAvailable);

	public void onSaveEnabled(boolean enabled);

	public void onEditModeChanged(int editMode);

}
