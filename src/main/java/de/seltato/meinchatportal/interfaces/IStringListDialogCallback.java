/*
 * Callback delivering any number of selected strings, possibly none.
 */
package de.seltato.meinchatportal.interfaces;

public interface IStringListDialogCallback {
	public void onListDialogClick(String... oItems);
}
