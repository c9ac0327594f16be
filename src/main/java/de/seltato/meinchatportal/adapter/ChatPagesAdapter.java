package de.seltato.meinchatportal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.json.ChatPages;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat room list of the right menu. It shows the rooms of the current mode: rooms with the grade
 * "1" (the devil room type) in devil mode, all others in angel mode. The row id is the room number.
 */
public class ChatPagesAdapter extends BaseAdapter {
	
	private static final String GRADE_DEVIL = "1";
	
	private LayoutInflater mInflater;
	/**
	 * The full list; mData is the part of it shown in the current mode.
	 */
	private List<ChatPages> mAll;
	private List<ChatPages> mData = new ArrayList<ChatPages>();
	
	public ChatPagesAdapter(Context ctx, List<ChatPages> pages, boolean angelMode) {
		mInflater = LayoutInflater.from(ctx);
		// Copied so that filtering never touches the caller's list.
		mAll = pages != null? new ArrayList<ChatPages>(pages): new ArrayList<ChatPages>();
		updateAngelMode(angelMode);
	}
	
	public void updateAngelMode(boolean angelMode) {
		mData.clear();
		for(ChatPages page: mAll) {
			// Angel mode keeps rooms whose grade is not "1", devil mode only those with "1"; a
			// null grade counts as an angel room.
			if(angelMode != GRADE_DEVIL.equals(page.getGrade())) {
				mData.add(page);
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * @return the row of the room number, or {@link ListView#INVALID_POSITION} if it is not shown.
	 */
	public int getPositionForChatPage(int chatPageNr) {
		for(int i = 0; i < mData.size(); i++) {
			// Compares the room number; a room without a number has id 0 and so matches room 0.
			if(getItemId(i) == chatPageNr) {
				return i;
			}
		}
		return ListView.INVALID_POSITION;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public ChatPages getItem(int position) {
		return mData.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return getItem(position).getChatNumber() == null? 0L: getItem(position).getChatNumber().longValue();
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if(v == null) {
			v = mInflater.inflate(R.layout.row_chat_page, parent, false);
		}
		final ChatPages page = getItem(position);
		((TextView) v.findViewById(R.id.row_chat_page_name)).setText(page.getChatName());
		TextView activity = (TextView) v.findViewById(R.id.row_chat_page_activity);
		// Visibility is set on every bind because rows are recycled; with no index the activity
		// line is hidden.
		activity.setVisibility(page.getActivityIndex() != null? View.VISIBLE: View.GONE);
		if(page.getActivityIndex() != null)
			activity.setText(parent.getResources().getString(R.string.row_chat_page_activity, page.getActivityIndex()));
		return v;
	}
}
