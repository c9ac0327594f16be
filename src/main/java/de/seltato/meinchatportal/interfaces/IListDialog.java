/*
 * List-dialog callback with the dialog id, event type, checked state and zero or more positions.
 */
package de.seltato.meinchatportal.interfaces;

public interface IListDialog {
	public void onListDialogClick(String sDialog, int iEventType, boolean bIsChecked, int... iPosition);
}
