/*
 * Fills the side menu from a list of MenuItems that uses two row layouts: type 0 headers from
 * menu_item_category and type 1 elements from menu_item_element. Headers are never clickable.
 * Inactive items are drawn disabled. For element rows, a counter is filled from UserStatusHelper
 * for the purse, news and private chat entries, and hidden for all others.
 */
package de.seltato.meinchatportal.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.models.MenuItem;

import java.util.List;

/**
 * Adapter for the left menu items.
 */
public class MenuLeftAdapter extends BaseAdapter {
	
	private static final String TAG = MenuLeftAdapter.class.getSimpleName();
	
	private LayoutInflater mInflater;
	private List<MenuItem> mListItems;

    public MenuLeftAdapter(Context context, List<MenuItem> listItems) {
        mInflater = LayoutInflater.from(context);
        mListItems = listItems;
    }

    @Override
    public int getCount() {
        return mListItems.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return mListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode rather than its position.
        return mListItems.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			
			// The layout is chosen only when inflating; a recycled view already matches the type
			// because getViewTypeCount and getItemViewType separate the two layouts.
			switch(getItemViewType(position)) {
			case 0:
				convertView = mInflater.inflate(R.layout.menu_item_category, parent, false);
				break;
			case 1:			
				convertView = mInflater.inflate(R.layout.menu_item_element, parent, false);
				break;
			default:
				return null;
			}
		}

        MenuItem item = getItem(position);

        TextView title = (TextView) convertView.findViewById(R.id.menu_title);
        title.setText(getItem(position).getTitle());
        
        // Both branches set the enabled flag explicitly, so a recycled view never carries over the
        // state of the item it showed before.
        if (!getItem(position).isActive()) {
        	title.setEnabled(false);
        	convertView.setEnabled(false);
        } else {
        	title.setEnabled(true);
        	convertView.setEnabled(true);
        }
        
        if(getItemViewType(position) == 1) {
        	/* Get informations from UserStatusHelper */
        	TextView nr = (TextView) convertView.findViewById(R.id.menu_element_nr);
        	
        	// Items are matched by their title string resource id, which decides which counter, if
        	// any, the row shows.
        	if(item.getTitle() == R.string.menu_title_purse) {
        		nr.setText(UserStatusHelper.getBalance(convertView.getContext()));
        		nr.setVisibility(View.VISIBLE);
        	} else if(item.getTitle() == R.string.my_news) {
        		String unreadNewsCountString = UserStatusHelper.getUnreadNewsCount(convertView.getContext());
        		nr.setText(unreadNewsCountString);

				// The news count is shown only when it parses to a number above zero, for example
				// "3" shows and "0" hides. A non-numeric value is only logged, leaving the
				// visibility as it was.
				try {
					int unreadNewsCount = Integer.parseInt(unreadNewsCountString);
					nr.setVisibility(unreadNewsCount > 0 ? View.VISIBLE : View.GONE);
				} catch(NumberFormatException e) {
					Log.w(TAG, "getView: Failed to parse \"" + unreadNewsCountString + "\" to an int value", e);
				}
        	} else if(item.getTitle() == R.string.my_private_chat) {
        		nr.setText(UserStatusHelper.getUnreadPrivateChatMsgCount(convertView.getContext()));
        		// The private chat counter hides only when its text is exactly "0".
        		nr.setVisibility(!"0".equals(nr.getText()) ? View.VISIBLE : View.GONE);
        	} else {
        		nr.setVisibility(View.GONE);
        	}
        }
        
        return convertView;
    }
    
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Headers map to type 0 and elements to type 1, which keeps the range within the two types
		// declared above.
		return getItem(position).isHeader() ? 0 : 1;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be selected; every other row can.
		final MenuItem item = getItem(position);
		return item.isHeader() ? false : true;
	}
}
