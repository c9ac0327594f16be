/*
 * Number-picker callbacks delivering one or two string values, each tagged with its dialog type.
 */
package de.seltato.meinchatportal.interfaces;

import de.seltato.meinchatportal.helper.ProfileHelper;

public interface INumberPickerDialog {
	public void onNumberClick(ProfileHelper.NumberDialogType oType, String sValue);
	public void onTwoNumberClick(ProfileHelper.NumberDialogType oType, String sValue1, String sValue2);
}
