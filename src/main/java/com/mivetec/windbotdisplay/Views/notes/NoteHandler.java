/*
 * Lets callers open the note dialog and remove the note broadcast receiver.
 */
package com.mivetec.windbotdisplay.Views.notes;

public interface NoteHandler {

	public void openNoteDialog();
	public void unregisterReceiver();
}
