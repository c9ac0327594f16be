package de.seltato.meinchatportal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.models.BaseAdapterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the paged lists that can delete items in an edit mode. With add-to-list the last row is a
 * footer that shows loading, a load error (tap to retry) or nothing once the list is complete.
 */
public abstract class AAddEditBaseAdapter extends BaseAdapter {
	
	/**
	 * Content rows only; the footer is not in this list, so a position at or past its size is the
	 * footer.
	 */
	protected List<BaseAdapterItem> mData;
	
	private final LayoutInflater mInflater;
	private final boolean mWithAddToList;
	/**
	 * Starts true so the footer shows the loading text before the first page arrives.
	 */
	private boolean mLoading = true;
	private boolean mError;
	private boolean mEditMode;
	/**
	 * The items chosen for deletion; each call replaces the whole list and never merges into it.
	 */
	private List<Object> mDataToRemove = new ArrayList<>();
	private View mFooter;
	
	public AAddEditBaseAdapter(Context context, boolean withAddToList, List<BaseAdapterItem> data) {
		mInflater = LayoutInflater.from(context);
		mWithAddToList = withAddToList;
		// Copied so later changes to the caller's list do not reach the adapter; null gives an
		// empty list.
		mData = data != null? new ArrayList<>(data): new ArrayList<BaseAdapterItem>();
	}
	
	protected LayoutInflater getInflater() {
		return mInflater;
	}
	
	@Override
	public int getCount() {
		// One extra row for the footer when paging is on, e.g. 20 items give a count of 21, and an
		// empty list still has the footer.
		return mData.size() + (mWithAddToList? 1: 0);
	}
	
	/** The number of items loaded: the offset of the next page. */
	public int getOffset() {
		// Excludes the footer row, e.g. with 20 items loaded the next page starts at 20.
		return mData.size();
	}
	
	@Override
	public int getItemViewType(int position) {
		// 0 = content row, -1 = footer row (negative types are never recycled)
		return mWithAddToList && position >= mData.size()? -1: 0;
	}
	
	/**
	 * Builds the footer row; subclasses call it for view type -1.
	 */
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if(v == null) {
			v = mInflater.inflate(R.layout.row_loading_footer, parent, false);
		}
		// Later state changes update only this footer view, the last one built.
		mFooter = v;
		setLoading();
		return v;
	}
	
	/**
	 * Shows the current footer state in the last footer row built.
	 */
	protected void setLoading() {
		if(mFooter == null)
			return;
		TextView text = (TextView) mFooter.findViewById(R.id.row_loading_footer_text);
		// Spinner only while loading without error; text while loading or on error; with neither
		// set, the footer row is empty and the list is complete.
		mFooter.findViewById(R.id.row_loading_footer_progress).setVisibility(mLoading && !mError? View.VISIBLE: View.GONE);
		text.setVisibility(mLoading || mError? View.VISIBLE: View.GONE);
		text.setText(mError? R.string.row_loading_footer_error: R.string.row_loading_footer_loading);
	}
	
	public boolean isWithAddToList() {
		return mWithAddToList;
	}
	
	public boolean isError() {
		return mError;
	}
	
	public void setListLoading(boolean loading) {
		mLoading = loading;
		// A new load clears an earlier error; ending a load keeps it.
		if(loading)
			mError = false;
		setLoading();
	}
	
	public void setLoadingError() {
		// Loading stops, so the footer shows the error text without a spinner.
		mError = true;
		mLoading = false;
		setLoading();
	}
	
	public boolean isInEditMode() {
		return mEditMode;
	}
	
	public void setEditMode(boolean editMode) {
		mEditMode = editMode;
		// Leaving the edit mode drops the old selection.
		if(!editMode) {
			for(BaseAdapterItem item: mData) {
				if(item != null)
					item.setCheckedInEditMode(false);
			}
		}
		notifyDataSetChanged();
	}
	
	public void setArrayToRemove(List<Object> items) {
		// Copied; null clears the selection.
		mDataToRemove = items != null? new ArrayList<>(items): new ArrayList<>();
	}
	
	protected List<Object> getDataToRemove() {
		return mDataToRemove;
	}
	
	public void resetArrayToDelete() {
		mDataToRemove = new ArrayList<>();
	}
	
	/**
	 * Removes the items set by {@link #setArrayToRemove(List)}.
	 *
	 * @return true if the list is empty now.
	 */
	public abstract boolean removeDeletedData();
	
	/**
	 * @return the id sent to the server to delete the item at {@code position}.
	 */
	public abstract String getDeletionItemId(int position);
}
