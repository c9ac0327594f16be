package de.seltato.meinchatportal.models;

import android.os.Bundle;

import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.fragments.AddEditListFragment;
import de.seltato.meinchatportal.fragments.BaseFragment;
import de.seltato.meinchatportal.fragments.WebFragment;

/**
 * POJO representing one Menu item position in the navigation drawer.
 * A instructed menu item determines if the item is a header or a normal
 * menu item, the title of the item and within this class also the Class of
 * the BaseFragment that the item represents (if it is not just a menu header).
 */
public class MenuItem
{
    /**
     * boolean indicating if the menuitem is a header
     */
    private boolean mHeader;
    /**
     * boolean that indicates if the menuitem is currently active
     */
    private boolean mActive;
    /**
     * resource for the title of this menuitem
     */
    private int mTitle;
    /**
     * Bundle for passing arguments to the Drawer activities
     */
    private Bundle mBundle;
    /**
     * Class of the BaseFragment, that represents this item
     */
    private Class<? extends BaseFragment> mFragmentClass;
    /**
     * Bundle for passing arguments to subfragments
     */
    private Bundle mFragArg;
    /**
     * \e RequestMethod for a (sub)AddEditListFragment or a (sub)WebFragment
     */
    private RequestConstants.RequestMethods mFragMethod;
    /**
     * ResourceId for a (sub)AddEditListFragment
     */
    private int mFragResId;

    /**
     * Constructor for one menu item
     *
     * @param title         resource of the name of this menu item
     * @param active        boolean indicating if this menu item is active
     * @param header        boolean indicating if this menu item is a header
     * @param fragmentClass Class of the BaseFragment, that represents this item
     * @param arguments     Bundle containing the arguments for the Drawer activities
     */
    public MenuItem(int title, boolean active, boolean header,
                    Class<? extends BaseFragment> fragmentClass, Bundle arguments)
    {
        mTitle = title;
        mActive = active;
        mHeader = header;
        mFragmentClass = fragmentClass;
        mBundle = arguments;
    }

    /**
     * Constructor for one menu item
     *
     * @param title         resource of the name of this menu item
     * @param active        boolean indicating if this menu item is active
     * @param header        boolean indicating if this menu item is a header
     * @param fragmentClass Class of the BaseFragment, that represents this item
     * @param arguments     Bundle containing the arguments for the Drawer activities
     * @param method        \e RequestMethod for a (sub)AddEditListFragment or a (sub)WebFragment
     * @param headline      ResourceId for a (sub)AddEditListFragment
     */
    public MenuItem(int title, boolean active, boolean header,
                    Class<? extends BaseFragment> fragmentClass, Bundle arguments, RequestConstants.RequestMethods method, int headline)
    {
        // The same arguments bundle is stored both as the drawer bundle and as the fragment
        // argument.
        this(title, active, header, fragmentClass, arguments);
        mFragArg = arguments;
        mFragMethod = method;
        mFragResId = headline;
    }

    /**
     * Constructor for one menu item
     *
     * @param title         resource of the name of this menu item
     * @param active        boolean indicating if this menu item is active
     * @param header        boolean indicating if this menu item is a header
     * @param fragmentClass Class of the BaseFragment, that represents this item
     */
    public MenuItem(int title, boolean active, boolean header,
                    Class<? extends BaseFragment> fragmentClass)
    {
        // This constructor leaves the bundle null, and leaves the method null with resource id 0,
        // so getFrag returns null for this item.
        this(title, active, header, fragmentClass, null);
    }

    /**
     * gets the resource of the title for this menuitem
     *
     * @return resource of the title
     */
    public int getTitle()
    {
        return mTitle;
    }

    /**
     * checks if this menu item is an active item
     *
     * @return boolean true if it is active, false otherwise
     */
    public boolean isActive()
    {
        return mActive;
    }

    /**
     * checks if this menuitem is an header item
     *
     * @return boolean true if it is a header, false otherwise
     */
    public boolean isHeader()
    {
        return mHeader;
    }

    /**
     * gets the Class of the BaseFragment which this menuitem represents
     *
     * @return Class of the BaseFragment which this menuitem represents.
     * If the item does not represent a fragment it is null.
     */
    public Class<? extends BaseFragment> getFragmentClass()
    {
        return mFragmentClass;
    }

    /**
     * gets the Bundle with the arguments of this menu item
     *
     * @return Bundle
     */
    public Bundle getBundle()
    {
        return mBundle;
    }

    /**
     * creates the (sub)fragment for this item, if it has a \e RequestMethod and
     * represents an AddEditListFragment or a WebFragment
     *
     * @return the new fragment, null otherwise
     */
    public BaseFragment getFrag()
    {
        // getFrag builds a new fragment on every call; it returns null unless a method is set and
        // the class is exactly AddEditListFragment or WebFragment, and subclasses do not match.
        BaseFragment frag = null;
        if (mFragMethod != null && mFragmentClass == AddEditListFragment.class)
        {
            // The AddEditListFragment is built only from the method and the headline resource id;
            // the stored fragment argument is not passed to it.
            frag = AddEditListFragment.getNewInstance(mFragMethod, mFragResId);
        }
        if (mFragMethod != null && mFragmentClass == WebFragment.class)
        {
            frag = WebFragment.getNewInstance(mFragMethod);
        }
        return frag;
    }

    public RequestConstants.RequestMethods getRequestMethod()
    {
        return mFragMethod;
    }
}
