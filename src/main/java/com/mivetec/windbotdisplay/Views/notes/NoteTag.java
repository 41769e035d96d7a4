/*
 * Declares no methods; implementing it adds no behaviour to a type.
 */
package com.mivetec.windbotdisplay.Views.notes;

public interface NoteTag {
}
