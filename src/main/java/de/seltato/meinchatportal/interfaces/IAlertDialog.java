/*
 * Click callback carrying an event-type integer and a dialog identifier string.
 */
package de.seltato.meinchatportal.interfaces;

public interface IAlertDialog {
	public void onClick(int iEventType, String sDialog);
}
