/*
 * Binds message threads, each paired with a chat partner, to list rows, so the list can grow by
 * appended pages and shrink by removing rows picked in edit mode. getView asks the base class for
 * the row type. A content row gets a layout whose child views are looked up once into a holder
 * kept as the row's tag, while any other row is built by the base class and setLoading is called
 * on it. The shown rows and the edit-mode selection both read the shared mData list, so each
 * method here that changes that list or its items ends with notifyDataSetChanged.
 */
package de.seltato.meinchatportal.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.json.ChatPartner;
import de.seltato.meinchatportal.json.MsgThreads;
import de.seltato.meinchatportal.models.BaseAdapterItem;
import de.seltato.meinchatportal.views.FourStateImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PrivateMsgThreadsAdapter extends AAddEditBaseAdapter {
	/**
	 * Caches a content row's child views so findViewById runs only when the row is inflated, not
	 * on each rebind.
	 */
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
		private TextView mUnreadCount;
		private View mDivider;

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
				mUnreadCount = (TextView) v.findViewById(R.id.list_msg_threads_unread_count_label);
				mDivider = v.findViewById(R.id.list_result_item_divider);
		}
	}
	
	public PrivateMsgThreadsAdapter(Context context, List<BaseAdapterItem> data, boolean isAddToList) {
		super(context, isAddToList, data);
	}
	
	@Override
	public MsgThreads getItem(int position) {
		// Returns null instead of throwing for positions outside mData, such as a trailing row
		// past its end. Every element of mData must be a MsgThreads, or the cast throws
		// ClassCastException.
		return position > -1 && position < mData.size()? (MsgThreads) mData.get(position): null;
	}
	
	@Override
	public long getItemId(int position) {
		// Because && binds tighter than ||, this yields 0 in three cases: the last index when
		// add-to-list is on, an empty list, or a position at or beyond mData's size. Any other
		// position yields the thread id. So a trailing row at the last index maps to 0 rather than
		// to a thread.
		return isWithAddToList() && position == getCount() - 1 || mData.isEmpty() || mData.size() <= position? 0L: getItem(position).getThreadId().longValue();
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if(v == null) {
			// 0 = content row, -1 = loading row
			if(getItemViewType(position) == 0) {
				v = getInflater().inflate(R.layout.list_msg_threads_item, parent, false);
				ViewHolder holder = new ViewHolder(v);
				// View.setBackground exists only from Jelly Bean (API 16), so older devices take
				// the setBackgroundResource path.
				if(	Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					holder.mDivider.setBackgroundResource(R.drawable.bg_list_divider_horizontal);
				else
					holder.mDivider.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.bg_list_divider_horizontal));
				v.setTag(holder);
			} else if(getItemViewType(position) == -1) {
				v = super.getView(position, v, parent);
			}
		}
		// Binding runs for fresh and recycled rows alike, so each view must be set here, or a
		// recycled row keeps the previous thread's values.
		if(getItemViewType(position) == 0) {
			ViewHolder holder = (ViewHolder) v.getTag();
			final MsgThreads result = getItem(position);
			final ChatPartner kurzinfo = result.getPartner();
			holder.mSelectCheckbox.setVisibility(isInEditMode()? View.VISIBLE: View.GONE);
			holder.mSelectCheckbox.setChecked(result.isCheckedInEditMode());
			// A new listener on each bind captures the current thread, so a recycled checkbox
			// toggles the right item. notifyDataSetChanged then redraws the checkbox from the
			// flipped flag.
			holder.mSelectCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					result.setCheckedInEditMode(!result.isCheckedInEditMode());
					notifyDataSetChanged();
				}
			});
			holder.mNickname.setText(kurzinfo.getNickname(parent.getResources()));
			// INVISIBLE keeps the box's space in the layout. It is checked when the sex value ends
			// with the w constant.
			holder.mUserSex.setVisibility(kurzinfo.getSex().isEmpty() || kurzinfo.isDeleted()? View.INVISIBLE: View.VISIBLE);
			holder.mUserSex.setChecked(kurzinfo.getSex().endsWith(RequestConstants.Sex.w.toString()));
			holder.mAge.setVisibility(kurzinfo.getAge() != null? View.VISIBLE: View.INVISIBLE);
			// The age text is set only when visible, keyed off the visibility just set, so a
			// missing age leaves old text that cannot be seen.
			if(holder.mAge.getVisibility() == View.VISIBLE)
				holder.mAge.setText(parent.getResources().getString(R.string.text_age_unit, kurzinfo.getAge()));
			holder.mSearchImage.setStateForSex(kurzinfo.getSearchSexEnum());
			holder.mSexPrefText.setText(kurzinfo.getSearchSex().toUpperCase(Locale.getDefault()));
			ImageLoader.getInstance().displayImage(kurzinfo.getImageUrl(), holder.mImage);
			holder.mCity.setText(kurzinfo.getReadableCity());
			// The badge shows the count only when it is above zero. Visibility is written only
			// when it differs from the current state.
			if(result.getCountUnreadMsg().intValue() > 0) {
				if(holder.mUnreadCount.getVisibility() != View.VISIBLE)
					holder.mUnreadCount.setVisibility(View.VISIBLE);
				holder.mUnreadCount.setText(result.getCountUnreadMsg().toString());
			} else if(holder.mUnreadCount.getVisibility() != View.GONE)
				holder.mUnreadCount.setVisibility(View.GONE);
		} else {
			// Every non-content row, such as the trailing loading row, calls setLoading each time
			// it is bound.
			setLoading();
		}
		return v;
	}
	
	public void addToList(List<BaseAdapterItem> newData) {
		// Appends the page after the existing threads and redraws.
		mData.addAll(new ArrayList<>(newData));
		notifyDataSetChanged();
	}
	
	@Override
	public boolean removeDeletedData() {
		// remove(Object) takes out the first element equal to each picked item. The selection is
		// reset only after the loop has finished reading it. The result tells the caller whether
		// any threads remain.
		for(Object item: getDataToRemove()) {
			mData.remove(item);
		}
		notifyDataSetChanged();
		resetArrayToDelete();
		return mData.isEmpty();
	}
	
	@Override
	public String getDeletionItemId(int position) {
		// The thread id as text is the key used for deletion. Because getItem returns null for a
		// position without a thread, such a position throws NullPointerException here.
		return getItem(position).getThreadId().toString();
	}
}
