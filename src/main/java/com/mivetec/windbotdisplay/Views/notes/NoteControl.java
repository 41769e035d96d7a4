package com.mivetec.windbotdisplay.Views.notes;

/**
 * Like NoteHandler, plus whether a note is visible.
 */
public interface NoteControl {

	public void openNoteDialog();
	public void unregisterReceiver();
	public boolean isNoteVisible();
}
