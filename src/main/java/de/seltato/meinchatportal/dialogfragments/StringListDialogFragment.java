/*
 * Shows a list of strings under a message, in single- or multiple-choice mode, and reports the
 * chosen strings to an IStringListDialogCallback. In single mode a row click reports that one
 * string and closes the dialog. In multiple mode the submit button reports every checked string
 * and closes it, and cancel closes without reporting. Item ids equal row positions, which is how
 * checked ids are turned back into strings.
 */
package de.seltato.meinchatportal.dialogfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.interfaces.IStringListDialogCallback;

/**
 * 
 * Shows a dialog that displays a list. It can be with multiple and single choice.
 *
 */
public final class StringListDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Message, list and choice mode are read from the arguments in onCreate(), so they survive
     * recreation; the callback is set in showDialog() and is null after recreation.
     */
    private String mMessage;
    /**
     * Must not be null, since the adapter clones it in onViewCreated.
     */
    private String[] mList;
    private IStringListDialogCallback mCallback;
    private ListView mListView;
    private boolean mMultipleChoice;
    
    
    /**
     * The class's simple name serves as both the fragment tag and the back stack name, so every
     * instance shares one tag.
     */
    public static void showDialog(final FragmentManager fragMan, final boolean withMultipleChoice, 
            final String message, final String[] list, final IStringListDialogCallback callback)
    {
        final StringListDialogFragment dialog = new StringListDialogFragment();
        
        final Bundle arg = new Bundle();
        arg.putStringArray("listKey", list);
        arg.putString("messageKey", message);
        arg.putBoolean("multipleKey", withMultipleChoice);
        dialog.setArguments(arg);
        dialog.mCallback = callback;
        
        fragMan.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in,
                        android.R.anim.fade_out).add(R.id.container, dialog, StringListDialogFragment.class.getSimpleName()).addToBackStack(StringListDialogFragment.class.getSimpleName()).commit();
    }
    
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mList = getArguments().getStringArray("listKey");
        mMessage = getArguments().getString("messageKey");
        mMultipleChoice = getArguments().getBoolean("multipleKey");
        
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
        
        // Tell the user what to do
        final TextView tx = (TextView) v.findViewById(R.id.title);
        tx.setText(mMessage);
        
        mListView = (ListView) v.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        v.findViewById(R.id.btnCancel).setOnClickListener(this);
        
        // Set the choice mode
        if(mMultipleChoice)
        {
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            v.findViewById(R.id.btnSubmit).setOnClickListener(this);
        }
        else
        {
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            // In single mode there is no submit button, so a row click is the only way to choose.
            v.findViewById(R.id.btnSubmit).setVisibility(View.GONE);
        }
        
        final StringArrayAdapter stringArrayAdapter = new StringArrayAdapter(getContext(), mList, mMultipleChoice);
        mListView.setAdapter(stringArrayAdapter);
    }
    
    /*
     * =================================================================
     * LISTENERS
     * =================================================================
     */

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        if(mMultipleChoice == false)
        {
            // If we have only one choice, every click means that we choose the item
            if(mCallback != null)
            {
                // Without a callback the click neither reports anything nor closes the dialog.
                mCallback.onListDialogClick((String) mListView.getAdapter().getItem(position));
                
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
                // The adapter's stable ids are row positions. For rows "x", "y", "z" with the
                // first and third checked, this gives 0 and 2, which map back to "x" and "z"
                // below.
                final long[] items = mListView.getCheckedItemIds();
                
                // With nothing checked, the callback receives an empty array, not null.
                final String[] strings = new String[items.length];
                
                if(items.length > 0)
                {
                    for(int i = 0; i < strings.length; i++)
                    {
                        // The cast loses nothing because each id is a position that started as an
                        // int.
                        strings[i] = (String)mListView.getAdapter().getItem((int)items[i]);
                    }
                }
                
                mCallback.onListDialogClick(strings);
            }
            break;
            
        // Cancel and any other click reach the pop below without calling the callback.
        default:
            break;
        }
        
        // Close the dialog
        getFragmentManager().popBackStack();
    }
    
    
    /**
     * Simple adapter for the list.
     * 
     */
    private class StringArrayAdapter extends BaseAdapter
    {
        private final String[] mData;
        private final LayoutInflater mInflater;
        private final boolean mMultipleChoice;
        
        public StringArrayAdapter(final Context context, final String[] data, final boolean withMultipleChoice)
        {
            // Copied so that changes to the caller's array after the dialog is shown do not change
            // the rows.
            mData = data.clone();
            mInflater = LayoutInflater.from(context);
            mMultipleChoice = withMultipleChoice;
        }
        
        @Override
        public int getCount()
        {
            return mData.length;
        }
        
        @Override
        public String getItem(int position)
        {
            return mData[position];
        }
        
        @Override
        public long getItemId(int position)
        {
            // Using the position as the id is what lets onClick index the adapter with the checked
            // ids.
            return position;
        }
        
        @Override
        public boolean hasStableIds()
        {
            return true;
        }
        
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            final View view = mInflater.inflate(R.layout.item_with_checkbox, parent, false);
            
            final TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setText(getItem(position));
            
            // The checkbox appears only in multiple-choice mode; each row is inflated anew without
            // reusing convertView.
            view.findViewById(R.id.checkBox).setVisibility(mMultipleChoice ? View.VISIBLE : View.GONE);
            
            return view;
        }
    }
}
