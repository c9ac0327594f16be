/*
 * Callback that receives a dialog identifier string when a dialog is dismissed.
 */
package de.seltato.meinchatportal.interfaces;

public interface IAccountSettings {
	public void onDialogDismiss(String sDialog);
}
