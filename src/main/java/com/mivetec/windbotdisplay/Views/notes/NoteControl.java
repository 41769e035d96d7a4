package com.mivetec.windbotdisplay.Views.notes;

/**
 * Opens and closes the settings drawer, and tells whether it is open.
 */
public interface NoteControl {

	public void openDrawer();
	public void closeDrawer();
	public boolean isDrawerOpen();
}
