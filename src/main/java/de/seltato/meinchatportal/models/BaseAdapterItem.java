package de.seltato.meinchatportal.models;

/**
 * base class for adapter items that can be checked in edit mode
 */
public class BaseAdapterItem
{
    /**
     * boolean that indicates if the object is checked in edit mode
     */
    protected boolean mIsCheckedInEditMode;

    /**
     * returns if the Object is checked
     *
     * @return boolean true if checked, false otherwise
     */
    public boolean isCheckedInEditMode()
    {
        // The flag defaults to false, so every item starts out unchecked.
        return mIsCheckedInEditMode;
    }

    /**
     * sets if the Object is checked
     *
     * @param checkedInEditMode boolean checked or not
     */
    public void setCheckedInEditMode(boolean checkedInEditMode)
    {
        this.mIsCheckedInEditMode = checkedInEditMode;
    }
}
