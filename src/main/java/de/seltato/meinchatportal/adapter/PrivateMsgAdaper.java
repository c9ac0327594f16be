package de.seltato.meinchatportal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.json.ChatPartner;
import de.seltato.meinchatportal.json.PrivateMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link BaseAdapter} for the messages of the private chat.
 */
public class PrivateMsgAdaper extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private List<PrivateMsg> mData;				// list of chat entries
	private final String mUserId;

	/* Entity which holds the information about the chat user */
	private ChatPartner mPartner;

    /**
     * Constructor for of this type. All items from the given {@code data} will
     * be added internally to the local defined ArrayList. The {@code chatPartner}
     * should not be null, it will be replaced by a new instance of
     * {@see ChatPartner} type if the var is null.
     *
     * @param ctx the actual {@link android.content.Context}.
     * @param data the list of already received private messages.
     * @param chatPartner The chat partner entity object.
     */
	public PrivateMsgAdaper(Context ctx, List<PrivateMsg> data, ChatPartner chatPartner) {
		mInflater = LayoutInflater.from(ctx);
		// Copies the given messages so the caller's list is not changed by appends.
		mData = new ArrayList<PrivateMsg>(data);
		mUserId = RequestHelper.getUserId(ctx);
		
		// A null partner is replaced by an empty ChatPartner so getView can always ask for a
		// nickname.
		if(chatPartner != null) {
			mPartner = chatPartner;
		} else {
			mPartner = new ChatPartner();
		}
	}
 
    @Override
	public int getCount() {
		return mData.size();
	}
 
	@Override
	public PrivateMsg getItem(int position) {
		return mData.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		// Ids come from message hash codes and are not declared stable.
		return mData.get(position).hashCode();
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The view type fixes the layout, so a recycled view already has the right one.
		if (convertView == null) {

			if (getItemViewType(position) == 0) {
				convertView = mInflater.inflate(R.layout.list_item_privat_chat_my_entry, parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.list_item_privat_chat_entry, parent, false);
			}
		}

        /* String representation of the user name */
		TextView name = (TextView) convertView.findViewById(android.R.id.text1);
		
		// Own messages get a fixed label; partner messages use the partner nickname followed by a
		// colon.
		if (getItemViewType(position) == 0) {
			name.setText("Ich:");
		} else {
			name.setText(String.format("%s:", mPartner.getNickname(parent.getResources())));
		}
		
		TextView text = (TextView) convertView.findViewById(android.R.id.text2);
		text.setText(getItem(position).getMsgText());
		
		return convertView;
	}
	
	public void addToData(PrivateMsg msg) {
		// Null messages are ignored and trigger no refresh.
		if(msg != null) {
			mData.add(msg);
			notifyDataSetChanged();
		}
	}

    /**
     * @param position
     *            the position of the item within the adapter's data set of the
     *            item whose enabled state we are querying
     */
    @Override
    public boolean isEnabled(int position) {
        // Chat rows are never clickable.
        return false;
    }

    /**
	 * Two view types: own messages and messages of the chat partner.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// A message is one's own when its sender id as a string equals the stored user id.
		return getItem(position).getSenderId().toString().equals(mUserId) ? 0 : 1;
	}

	/**
	 * Appends only messages whose id is not present yet, and refreshes once at most.
	 */
	public void addData(List<PrivateMsg> privateMsgs) {
		boolean notify = false;

		for(int i = 0; i < privateMsgs.size(); ++i) {
			final PrivateMsg msg = privateMsgs.get(i);
			// Duplicates inside the incoming list are also dropped, since each added message is
			// checked against later ones.
			if(!oldArrayContains(msg.getMsgId().intValue())) {
				mData.add(msg);
				notify = true;
			}
		}

		if(notify) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Linear scan, so each addData call costs data size times batch size comparisons.
	 */
	private boolean oldArrayContains(int msgId) {
		for(int i = 0; i < mData.size(); ++i) {
			PrivateMsg item = mData.get(i);
			if(item.getMsgId().intValue() == msgId) {
				return true;
			}
		}
		return false;
	}

}
