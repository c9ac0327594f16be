package de.seltato.meinchatportal.listener;

/**
 * interface definition for a callback of a dialog,
 * which selects one of the favorites nicknames
 */
public interface IFavoriteChooserDialog
{
    /**
     * action performed if a nickname was chosen
     *
     * @param chosenNickname string representing the chosen nickname
     */
    void onNicknameChosen(String chosenNickname);
}
