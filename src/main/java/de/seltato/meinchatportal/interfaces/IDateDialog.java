/*
 * Callback that receives the date picked in a calendar dialog.
 */
package de.seltato.meinchatportal.interfaces;

import java.util.GregorianCalendar;

public interface IDateDialog {
	public void onCalendarClick(GregorianCalendar oDate);
}
