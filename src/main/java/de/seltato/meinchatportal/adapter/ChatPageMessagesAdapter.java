/*
 * Binds a sorted copy of a room's messages to rows with a nickname and a text view. setNewData
 * copies, sorts by ascending id and refreshes the list; getView reuses rows through a holder that
 * remembers each view's original colours, so a row recycled from a coloured message can be put
 * back to its default. Colour codes are used as indexes into the ColorNickname and ColorText
 * enums.
 */
package de.seltato.meinchatportal.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.json.ChatPageMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Messages of a chat room, oldest first and newest last. Nickname and text are shown in the
 * colours of their codes. The row id is the message id.
 */
public class ChatPageMessagesAdapter extends BaseAdapter {
	
	/**
	 * Read at inflation, before any colour is set, so the stored colour lists are the layout's
	 * defaults.
	 */
	private class ViewHolder {
		private TextView mNickname;
		private TextView mText;
		private ColorStateList mNicknameColor;
		private ColorStateList mTextColor;
		
		private ViewHolder(View v) {
			mNickname = (TextView) v.findViewById(R.id.row_chat_message_nickname);
			mText = (TextView) v.findViewById(R.id.row_chat_message_text);
			mNicknameColor = mNickname.getTextColors();
			mTextColor = mText.getTextColors();
		}
	}
	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<ChatPageMessage> mData = new ArrayList<ChatPageMessage>();
	
	public ChatPageMessagesAdapter(Context ctx, List<ChatPageMessage> msgs) {
		mContext = ctx;
		mInflater = LayoutInflater.from(ctx);
		setNewData(msgs);
	}
	
	/**
	 * Replaces the messages, sorted by ascending id so the newest is last.
	 */
	public void setNewData(List<ChatPageMessage> msgs) {
		// The caller's list is copied, so later changes to it do not reach the adapter; null gives
		// an empty list.
		mData = msgs != null? new ArrayList<ChatPageMessage>(msgs): new ArrayList<ChatPageMessage>();
		Collections.sort(mData, new Comparator<ChatPageMessage>() {
			@Override
			public int compare(ChatPageMessage a, ChatPageMessage b) {
				// A null id sorts as 0, before every positive id; e.g. ids 5, null, 3 end up in
				// the order null, 3, 5.
				long idA = a.getId() == null? 0L: a.getId().longValue();
				long idB = b.getId() == null? 0L: b.getId().longValue();
				// Compares instead of subtracting, because the difference of two long ids can
				// overflow an int result.
				return idA < idB? -1: idA == idB? 0: 1;
			}
		});
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public ChatPageMessage getItem(int position) {
		return mData.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Same null rule as the sort, so several messages without id share the row id 0.
		return getItem(position).getId() == null? 0L: getItem(position).getId().longValue();
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if(v == null) {
			v = mInflater.inflate(R.layout.row_chat_message, parent, false);
			holder = new ViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		final ChatPageMessage msg = getItem(position);
		holder.mNickname.setText(msg.getNickname());
		holder.mText.setText(msg.getMessageText());
		// Code 0, an unknown code or a code without colour resource keeps the row's own colour.
		ChatPageMessage.ColorNickname[] nickColors = ChatPageMessage.ColorNickname.values();
		int code = msg.getColorNickname() == null? 0: msg.getColorNickname().intValue();
		// Index 0 is never used as a colour, so the first enum constant is never looked up; a code
		// equal to or above the enum length also falls back.
		int resId = code > 0 && code < nickColors.length? nickColors[code].getColorResId(): 0;
		// Resetting to the saved default is needed because a recycled row still carries the colour
		// of the message it showed before.
		if(resId != 0)
			holder.mNickname.setTextColor(ContextCompat.getColor(mContext, resId));
		else
			holder.mNickname.setTextColor(holder.mNicknameColor);
		ChatPageMessage.ColorText[] textColors = ChatPageMessage.ColorText.values();
		code = msg.getColorMessageText() == null? 0: msg.getColorMessageText().intValue();
		resId = code > 0 && code < textColors.length? textColors[code].getColorResId(): 0;
		if(resId != 0)
			holder.mText.setTextColor(ContextCompat.getColor(mContext, resId));
		else
			holder.mText.setTextColor(holder.mTextColor);
		return v;
	}
}
