/*
 * Shows a titled list whose rows are string resources supplied by ProfileHelper for a given type,
 * in single- or multiple-choice mode, and reports the choice to an IListDialog callback.
 * showDialog packs the type, the mode and any previous selection into the arguments. onViewCreated
 * builds the list and pre-checks the previous selection by mapping each string to a resource id
 * and then to a row. In single mode a row click reports that row's resource id and closes the
 * dialog; in multiple mode the submit button reports every checked resource id. Each report also
 * carries the fragment tag, the type and the mode.
 */
package de.seltato.meinchatportal.dialogfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.helper.ProfileHelper;
import de.seltato.meinchatportal.interfaces.IListDialog;

/**
 * 
 * Shows a dialog that displays a list. It can be with multiple and single choice.
 * 
 */
public final class ResListDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private ListView mList;
    
    /**
     * Set directly in showDialog rather than through the arguments, so it is null after the
     * fragment is recreated, and the click handlers then report nothing.
     */
    private IListDialog mCallback;

    
    /**
     * selection holds the previously chosen strings and may be empty; it is stored in the
     * arguments as given and read back in setSelection. The tag from getRequestTag names both the
     * fragment and its back stack entry, and callers receive it in onListDialogClick.
     */
    public static void showDialog(final FragmentManager fragMan, final int resId, final boolean withMultipleChoice, 
            final IListDialog callback, final String ... selection)
    {
        final ResListDialogFragment diagFrag = new ResListDialogFragment();
        
        final Bundle arg = new Bundle();
        arg.putInt("typeKey", resId);
        arg.putBoolean("multipleKey", withMultipleChoice);
        arg.putStringArray("selectionKey", selection);
        diagFrag.setArguments(arg);
        
        diagFrag.mCallback = callback;
        
        fragMan.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in,
                        android.R.anim.fade_out).add(R.id.container, diagFrag, getRequestTag(resId)).addToBackStack(getRequestTag(resId)).commit();
    }
    
    /**
     * Returns the tag of the dialog.
     */
    private static String getRequestTag(final int resId)
    {
        // Maps a fixed set of integer values to tag strings. Any other value gets "unbekannt", so
        // dialogs of unlisted types all share that tag.
        switch(resId)
        {
        case 2131165382:
            return "figur";
            
        case 2131165405:
            return "haarfarbe";
            
        case 2131165406:
            return "haarlange";
            
        case 2131165381:
            return "augenfarbe";
            
        case 2131165410:
            return "raduis";
            
        default:
            return "unbekannt";    
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.rtl_Theme_Dialog_Mini);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.diag_single_listview, container, false);
    }
    
    @Override
    public void onViewCreated(final View v, final Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        
        final int arrayType = getArguments().getInt("typeKey");
        final boolean withMultipleChoice = getArguments().getBoolean("multipleKey");
        
        // Set the list type as the title
        final TextView tx = (TextView) v.findViewById(R.id.title);
        // The type value is also used as a string resource id, so the same number names the title
        // and selects the data array.
        tx.setText(getString(getArguments().getInt("typeKey")));
        
        mList = (ListView) v.findViewById(android.R.id.list);
        mList.setOnItemClickListener(this);
        v.findViewById(R.id.btnCancel).setOnClickListener(this);
        
        // Set the choice mode
        if(withMultipleChoice)
        {
            mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            v.findViewById(R.id.btnSubmit).setOnClickListener(this);
        }
        else
        {
            mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // In single-choice mode there is no submit button, so a row click is the only way to
            // choose.
            v.findViewById(R.id.btnSubmit).setVisibility(View.GONE);
        }
        
        // The adapter holds resource ids, which become both the row text and the item ids reported
        // to the callback.
        final ResIdAdapter pickerAdapter = new ResIdAdapter(getActivity(), ProfileHelper.getProfileResIdArray(arrayType, withMultipleChoice), withMultipleChoice, arrayType);
        mList.setAdapter(pickerAdapter);
        
        // Check the values, that the user has previously chosen
        setSelection(withMultipleChoice, pickerAdapter, getArguments().getStringArray("selectionKey"));
    }
    
    /**
     * Defines the selected item at the start of the dialog.
     */
    private void setSelection(final boolean withMultipleChoice, final ResIdAdapter pickerAdapter, final String[] selection)
    {
        // Set the selection, that may was set before
        if(selection != null && selection.length > 0)
        {
            // Only the first string counts in single-choice mode; any further entries are ignored.
            if(withMultipleChoice == false)
            {
                // If we have only one choice, we just search for the one item
                final int position = pickerAdapter.getPositionForString(selection[0]);
                // When the string matches no row, getPositionForString returns 0, so the first row
                // is checked and scrolled to.
                mList.setItemChecked(position, true);
                mList.smoothScrollToPosition(position);
            }
            else
            {
                // Or we have multiple choice, so everything in the list is chosen by the user
                for(final String value : selection)
                {
                    // Duplicate strings check the same row again, which has no further effect.
                    mList.setItemChecked(pickerAdapter.getPositionForString(value), true);
                }
            }
        }
    }
    
    /*
     * =================================================================
     * LISTENERS
     * =================================================================
     */

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // In multiple-choice mode a click only toggles the check state, which the list handles
        // itself; the choice is read on submit.
        if(getArguments().getBoolean("multipleKey") == false)
        {
            // If we have only one choice, every click means that we choose the item
            if(mCallback != null)
            {
                // id comes from ResIdAdapter.getItemId, so the callback receives the row's
                // resource id, not its position. Without a callback the click does nothing and the
                // dialog stays open.
                mCallback.onListDialogClick(getTag(), getArguments().getInt("typeKey"), getArguments().getBoolean("multipleKey"), (int)id);
                
                // Close the dialog
                getFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btnSubmit:
            // If we have multiple choice, we take the current items
            if(mCallback != null)
            {
                // Because the adapter has stable ids, this returns the resource ids of the checked
                // rows. For rows holding A, B and C with the first and third checked, it yields A
                // and C.
                final long[] items = mList.getCheckedItemIds();
                
                // With nothing checked, the callback receives null rather than an empty array.
                int[] resIdArray = null;
                if(items.length > 0)
                {
                    resIdArray = new int[items.length];
                    
                    for(int i = 0; i < resIdArray.length; i++)
                    {
                        // The narrowing cast loses nothing because each id came from an int in
                        // mData.
                        resIdArray[i] = (int)items[i];
                    }
                }
                
                mCallback.onListDialogClick(getTag(), getArguments().getInt("typeKey"), getArguments().getBoolean("multipleKey"), resIdArray);
            }
            break;
            
        // Any other click, including cancel, falls through to the pop below without calling the
        // callback.
        default:
            break;
        }
        
        // Close the dialog
        getFragmentManager().popBackStack();
    }
    
    
    /**
     *
     * Adapter that returns int's, which are defined as array from the R.java file.
     *
     */
    private class ResIdAdapter extends BaseAdapter
    {
        /**
         * A copy of the constructor's array, so later changes by the caller do not alter the rows.
         */
        private int[] mData;
        private LayoutInflater mInflater;
        private int mType;
        private boolean mWithMultipleChoice;
        
        public ResIdAdapter(final Context context, final int[] data, final boolean withMultipleChoice, final int type)
        {
            mData = data.clone();
            mType = type;
            mInflater = LayoutInflater.from(context);
            mWithMultipleChoice = withMultipleChoice;
        }
        
        @Override
        public int getCount()
        {
            return mData.length;
        }
        
        @Override
        public Integer getItem(int position)
        {
            return mData[position];
        }
        
        @Override
        public long getItemId(int position)
        {
            // Returning the resource id itself, together with hasStableIds, is what lets the click
            // and submit handlers report resource ids.
            return mData[position];
        }
        
        @Override
        public boolean hasStableIds()
        {
            return true;
        }
        
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            // Each row is inflated anew without reusing convertView. Its text is the string behind
            // the row's resource id.
            final View view = mInflater.inflate(R.layout.item_with_checkbox, parent, false);
            
            final TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setText(parent.getResources().getString(getItem(position)));
            
            view.findViewById(R.id.checkBox).setVisibility(mWithMultipleChoice ? View.VISIBLE : View.GONE);
            
            return view;
        }
        
        /**
         * Converts the string to a resource id through ProfileHelper and returns the first row
         * holding that id. For rows A, B, C and a string that maps to C it returns 2; with no
         * match it returns 0.
         */
        public int getPositionForString(final String string)
        {
            int pos = 0;
            
            final int resId = ProfileHelper.getStringResId(string);
            for(int i = 0; i < mData.length; i++)
            {
                if(mData[i] == resId)
                {
                    pos = i;
                    break;
                }
            }

            return pos;
        }
    }
}
