/*
 * Shows coin packages for purchase as list rows: name, coin count, per-coin price, total price and
 * image, plus a line of regular figures when a package is a special offer. The adapter copies the
 * given list once at construction and never changes it afterwards. getView reuses recycled rows
 * through a holder stored as the row's tag.
 */
package de.seltato.meinchatportal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.json.PaymentPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PurchaseAdapter extends BaseAdapter {
	/**
	 * Holds the row's child views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private final TextView mName;
		private final TextView mTotalCoins;
		private final TextView mCentPerCoin;
		private final TextView mPrice;
		private final ImageView mImage;
		private final View mSpecialContainer;
		private final TextView mSpecialTotalCoins;
		private final TextView mSpecialCentPerCoin;
		
		private ViewHolder(View v) {
			mName = (TextView) v.findViewById(R.id.list_item_payment_name_label);
			mTotalCoins = (TextView) v.findViewById(R.id.list_item_payment_coins_label);
			mCentPerCoin = (TextView) v.findViewById(R.id.list_item_payment_cent_per_coin_label);
			mPrice = (TextView) v.findViewById(R.id.list_item_payment_amount_label);
			mImage = (ImageView) v.findViewById(R.id.list_item_payment_image);
			mSpecialContainer = v.findViewById(R.id.list_item_payment_special_label_container);
			mSpecialTotalCoins = (TextView) v.findViewById(R.id.list_item_special_offer_coins_label);
			mSpecialCentPerCoin = (TextView) v.findViewById(R.id.list_item_special_offer_cent_per_coin_label);
		}
	}
	
	private LayoutInflater mInflater;
	private List<PaymentPackage> mData;
	
	public PurchaseAdapter(Context context, List<PaymentPackage> data) {
		mInflater = LayoutInflater.from(context);
		// Copying means later changes to the caller's list do not alter the row count the ListView
		// was given.
		mData = new ArrayList<>(data);
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public PaymentPackage getItem(int position) {
		// Unlike the getItem methods of the other adapters, this throws for an out-of-range
		// position instead of returning null.
		return mData.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell packages apart.
		return 0;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its holder as tag, so only a new row is inflated.
		if(v == null) {
			v = mInflater.inflate(R.layout.list_purchase_item, parent, false);
			holder = new ViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		final PaymentPackage item = getItem(position);
		holder.mName.setText(item.getName());
		holder.mTotalCoins.setText(String.format(Locale.getDefault(), "%d Coins", item.getCoins().intValue()));
		holder.mCentPerCoin.setText("(" + item.getCentsCoins() + " ct./Coin)");
		// The amount is in cents: 499 becomes 4.99 and is printed with the default locale's
		// decimal mark, for example "4,99 €" under a German locale.
		holder.mPrice.setText(String.format(Locale.getDefault(), "%.2f €", item.getAmount().floatValue()/100F));
		ImageLoader.getInstance().displayImage(item.getImageUrl(), holder.mImage);
		// Visibility is set on every bind, so a row recycled from a special package does not keep
		// the offer line on a normal one. The offer texts are filled only when shown.
		holder.mSpecialContainer.setVisibility(item.getSpecial().intValue() != 0? View.VISIBLE: View.GONE);
		if(item.getSpecial().intValue() != 0) {
			holder.mSpecialTotalCoins.setText(String.format(Locale.getDefault(), "%d Coins", item.getRegularCoins().intValue()));
			holder.mSpecialCentPerCoin.setText("(" + item.getRegularCentsCoin() + " ct./Coin)");
		}
		return v;
	}
}
