/*
 * Lists users from a search, optionally split into groups by the first character of their zipcode.
 * Each group is led by a header row, which is itself a SearchResultUsers item. correctHeaders
 * inserts these headers at construction and into each appended page. getItemViewType marks header
 * rows as type -2, so getView inflates the header layout for them and isEnabled makes them
 * unclickable. getOffset counts only real users, leaving header rows out.
 */
package de.seltato.meinchatportal.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.json.SearchResultUsers;
import de.seltato.meinchatportal.models.BaseAdapterItem;
import de.seltato.meinchatportal.views.FourStateImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SearchResultsAdapter extends AAddEditBaseAdapter {
	
	private class ViewHolder {
		private ImageView mImage;
		private FourStateImageView mSearchImage;
		private TextView mNickname;
		private TextView mAge;
		private TextView mCity;
		private TextView mSexPrefText;
		private CheckBox mUserSex;
		private CheckBox mSelectCheckbox;
		private LinearLayout mOptionalInfos;
		private TextView mOptPrivateMsg;
		
		private ViewHolder(View v) {
			mImage = (ImageView) v.findViewById(R.id.list_result_item_image);
			mSearchImage = (FourStateImageView) v.findViewById(R.id.list_result_item_search_status_image);
			mNickname = (TextView) v.findViewById(R.id.list_result_item_nickname);
			mAge = (TextView) v.findViewById(R.id.list_result_item_age);
			mCity = (TextView) v.findViewById(R.id.list_result_item_city);
			mSexPrefText = (TextView) v.findViewById(R.id.list_result_item_search_status_text);
			mUserSex = (CheckBox) v.findViewById(R.id.list_result_item_sex_checkbox);
			mSelectCheckbox = (CheckBox) v.findViewById(R.id.list_result_item_edit_checkbox);
			mOptionalInfos = (LinearLayout) v.findViewById(R.id.list_result_item_optinal_infos);
			mOptPrivateMsg = (TextView) v.findViewById(R.id.list_result_item_optinal_infos_private_msg);
		}
	}
	
	/**
	 * Set once in the constructor. It decides header insertion there and in addToList, and header
	 * inflation in getView.
	 */
	private boolean mWithHeader;
	
	public SearchResultsAdapter(Context context, List<BaseAdapterItem> data, boolean isAddToList, boolean isWithHeader) {
		super(context, isAddToList, data);
		mWithHeader = isWithHeader;
		ArrayList<BaseAdapterItem> dataToShow;
		// correctHeaders only puts a header between two users whose zipcodes start differently, so
		// the first group's header is added here. For zipcodes 10115, 10117, 20095 it yields user,
		// user, header for 2, user, and a header for 1 is then put at index 0.
		if(isWithHeader) {
			dataToShow = correctHeaders(data);
			if(!dataToShow.isEmpty())
				dataToShow.add(0, new SearchResultUsers(context.getString(R.string.text_start_with_x) + " " + ((SearchResultUsers) data.get(0)).getZipcode().charAt(0)));
		} else {
			dataToShow = new ArrayList<>(data);
		}
		// mData is reassigned to a copy that includes the header rows.
		mData = new ArrayList<>(dataToShow);
	}
	
	@Override
	public int getCount() {
		// Without results there is no footer row, so the list shows its empty text.
		return mData.isEmpty()? 0: super.getCount();
	}
	
	@Override
	public SearchResultUsers getItem(int position) {
		// Returns null outside mData. Every element, header rows included, must be a
		// SearchResultUsers.
		return position > -1 && position < mData.size()? (SearchResultUsers) mData.get(position): null;
	}
	
	@Override
	public long getItemId(int position) {
		// All rows report id 0.
		return 0L;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// The holder stays null for header and loading rows, whose binding never reads it.
		ViewHolder holder = null;
		if(v == null) {
			// 0 = content row, -1 = loading row, -2 = section header
			if(getItemViewType(position) == 0) {
				v = getInflater().inflate(R.layout.list_result_item, parent, false);
				holder = new ViewHolder(v);
				v.setTag(holder);
			} else if(getItemViewType(position) == -1) {
				v = super.getView(position, v, parent);
			} else if(getItemViewType(position) == -2 && mWithHeader) {
				v = getInflater().inflate(R.layout.list_search_results_header, parent, false);
			}
		} else {
			holder = (ViewHolder) v.getTag();
		}
		if(getItemViewType(position) == 0) {
			final SearchResultUsers result = getItem(position);
			holder.mSelectCheckbox.setVisibility(isInEditMode()? View.VISIBLE: View.GONE);
			holder.mNickname.setText(getItem(position).getNickname());
			// The box is hidden, but keeps its space, for teletext users and for sex value u.
			holder.mUserSex.setVisibility(result.isTeletextUser() || result.getSex().equals(RequestConstants.Sex.u.toString())? View.INVISIBLE: View.VISIBLE);
			holder.mUserSex.setChecked(result.getSex().endsWith(RequestConstants.Sex.w.toString()));
			// Teletext users get a fixed age text instead of a number.
			if(result.isTeletextUser()) {
				holder.mAge.setVisibility(View.VISIBLE);
				holder.mAge.setText(parent.getContext().getString(R.string.teletext_username_text_age));
			} else {
				holder.mAge.setVisibility(result.getAge() != null? View.VISIBLE: View.INVISIBLE);
				if(holder.mAge.getVisibility() == View.VISIBLE)
					holder.mAge.setText(parent.getResources().getString(R.string.text_age_unit, result.getAge()));
			}
			holder.mSearchImage.setStateForSex(result.getSearchSexEnum());
			holder.mSexPrefText.setText(result.getSearchSex().toUpperCase(Locale.getDefault()));
			ImageLoader.getInstance().displayImage(result.getProfileImage(), holder.mImage);
			holder.mCity.setText(result.getReadableCity());
			// The private-message hint is updated only while the optional block is visible; inside
			// a hidden block it keeps its last state.
			holder.mOptionalInfos.setVisibility(result.hasOptionalItems()? View.VISIBLE: View.GONE);
			if(holder.mOptionalInfos.getVisibility() == View.VISIBLE)
				holder.mOptPrivateMsg.setVisibility(result.isPrivateChatAllowed()? View.VISIBLE: View.GONE);
		} else if(getItemViewType(position) == -2) {
			// Header rows carry only their header text, shown in the header layout's single label.
			final SearchResultUsers header = getItem(position);
			TextView txt = (TextView) v.findViewById(R.id.list_search_results_header_text);
			txt.setText(header.getHeaderText());
		} else {
			setLoading();
		}
		return v;
	}
	
	public void addToList(List<BaseAdapterItem> newData) {
		// The last user loaded goes in front of the batch, so a new group at its start gets its header.
		if(mWithHeader && !mData.isEmpty())
			newData.add(0, mData.remove(mData.size() - 1));
		// The caller's list gains the moved user at index 0. Example: if the last loaded user has
		// zipcode 29xxx and the page starts with 30xxx, the user returns to the end of the list
		// followed by a header for 3.
		mData.addAll(mWithHeader? correctHeaders(newData): newData);
		notifyDataSetChanged();
	}
	
	/**
	 * Walks neighbouring pairs and adds a header after a user whenever the next zipcode starts
	 * with another character. The last user is appended after the loop, so every input user is
	 * kept in order. A null or empty list gives an empty list, and a single user gives just that
	 * user.
	 */
	private ArrayList<BaseAdapterItem> correctHeaders(List<BaseAdapterItem> data) {
		if(data == null || data.isEmpty())
			return new ArrayList<>();
		ArrayList<BaseAdapterItem> result = new ArrayList<>();
		for(int i= 0; i < data.size() - 1; i++) {
			SearchResultUsers oldUser = (SearchResultUsers) data.get(i);
			SearchResultUsers newUser = (SearchResultUsers) data.get(i + 1);
			result.add(oldUser);
			if(newUser.getZipcode().charAt(0) != oldUser.getZipcode().charAt(0)) {
				if(newUser.getZipcode().charAt(0) == 'k') { // the zipcode itself serves as header text
					result.add(new SearchResultUsers(newUser.getZipcode()));
				} else {
					result.add(new SearchResultUsers(getInflater().getContext().getString(R.string.text_start_with_x) + " " + newUser.getZipcode().charAt(0)));
				}
			}
		}
		result.add(data.get(data.size() - 1));
		return result;
	}
	
	@Override
	public int getOffset() {
		// Header rows are no users, so they do not count.
		int users = 0;
		for(BaseAdapterItem item: mData)
			users += ((SearchResultUsers) item).isHeaderItem()? 0: 1;
		return users;
	}
	
	@Override
	public String getDeletionItemId(int position) {
		// Every position returns null, so search rows give no deletion key.
		return null;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Content rows whose item is a header become -2. Other types from the base class pass
		// through unchanged.
		int type = super.getItemViewType(position);
		if(type == 0) {
			if(getItem(position).isHeaderItem())
				type = -2;
		}
		return type;
	}
	
	@Override
	public int getViewTypeCount() {
		// One more type than the base reports, for the header layout.
		return super.getViewTypeCount() + 1;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Must be false whenever isEnabled can return false, because ListView consults isEnabled
		// only then.
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != -2;
	}
	
	@Override
	public boolean removeDeletedData() {
		// Headers are not recomputed here, so removing every user of a group leaves its header
		// row, and the list then does not count as empty.
		for(Object item: getDataToRemove()) {
			mData.remove(item);
		}
		notifyDataSetChanged();
		resetArrayToDelete();
		return mData.isEmpty();
	}
}
