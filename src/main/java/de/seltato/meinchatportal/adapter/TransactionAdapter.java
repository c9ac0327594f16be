/*
 * Shows account transactions as rows of date and time, description, coin change and resulting
 * balance. Pages are appended by addToList, and a trailing loading row is built by the base class.
 */
package de.seltato.meinchatportal.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.helper.DateHelper;
import de.seltato.meinchatportal.json.Transactions;
import de.seltato.meinchatportal.models.BaseAdapterItem;

import java.util.ArrayList;
import java.util.List;

public class TransactionAdapter extends AAddEditBaseAdapter {
	/**
	 * Caches the four labels of a transaction row.
	 */
	private class ViewHolder {
		private TextView mDate;
		private TextView mAction;
		private TextView mCoins;
		private TextView mBalance;
		
		private ViewHolder(View v) {
			mDate = (TextView) v.findViewById(R.id.list_item_transaction_date_label);
			mAction = (TextView) v.findViewById(R.id.list_item_transaction_action_label);
			mCoins = (TextView) v.findViewById(R.id.list_item_transaction_coins_label);
			mBalance = (TextView) v.findViewById(R.id.list_item_transaction_balance_label);
		}
	}
	
	public TransactionAdapter(Context context, List<BaseAdapterItem> data, boolean isAddToList) {
		super(context, isAddToList, data);
	}
	
	@Override
	public Transactions getItem(int position) {
		// Returns null outside mData. Each element must be a Transactions.
		return position > -1 && position < mData.size()? (Transactions) mData.get(position): null;
	}
	
	@Override
	public long getItemId(int position) {
		// Rows report the transaction's user id, not an id of the transaction itself, so several
		// rows can share one id. The last index when add-to-list is on, and an empty list, give 0.
		return isWithAddToList() && position == getCount() - 1 || mData.isEmpty()? 0L: getItem(position).getUserId().longValue();
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder = null;
		if(v == null) {
			// 0 = content row, -1 = loading row
			if(getItemViewType(position) == 0) {
				v = getInflater().inflate(R.layout.list_transaction_item, parent, false);
				holder = new ViewHolder(v);
				v.setTag(holder);
			} else if(getItemViewType(position) == -1) {
				v = super.getView(position, v, parent);
			}
		} else {
			holder = (ViewHolder) v.getTag();
		}
		if(getItemViewType(position) == 0) {
			final Transactions transaction = getItem(position);
			// The pattern gives day.month.year, a bar, then 24-hour time.
			holder.mDate.setText(DateHelper.formatOutDate(transaction.getDatetime(), "dd.MM.yyyy | HH:mm"));
			holder.mAction.setText(transaction.getText());
			holder.mCoins.setText(transaction.getCoins().toString());
			holder.mBalance.setText(transaction.getBalance().toString());
		} else {
			// Non-content rows call setLoading on each bind.
			setLoading();
		}
		return v;
	}
	
	public void addToList(List<BaseAdapterItem> newData) {
		// Appends the page after the existing rows and redraws.
		mData.addAll(new ArrayList<>(newData));
		notifyDataSetChanged();
	}
	
	@Override
	public boolean removeDeletedData() {
		// Removes the first equal element for each picked item, resets the selection afterwards,
		// and reports whether the list is now empty.
		for(Object item: getDataToRemove()) {
			mData.remove(item);
		}
		notifyDataSetChanged();
		resetArrayToDelete();
		return mData.isEmpty();
	}
	
	@Override
	public String getDeletionItemId(int i) {
		// Transactions give no deletion key.
		return null;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Only non-content rows, such as the loading row, count as enabled. Transaction rows are
		// disabled, which is why areAllItemsEnabled returns false.
		return getItemViewType(position) != 0;
	}
}
