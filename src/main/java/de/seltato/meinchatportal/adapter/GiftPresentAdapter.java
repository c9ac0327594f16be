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
import de.seltato.meinchatportal.json.Present;

import java.util.ArrayList;
import java.util.List;

/**
 * Gift present adapter to show a list of presents.
 */
public class GiftPresentAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Present> mData;

    /**
     * C'tor
     * @param ctx the actual {@link Context}
     * @param data the list of available presents.
     */
	public GiftPresentAdapter(Context ctx, List<Present> data) {
		mInflater = LayoutInflater.from(ctx);
		// Copies the list, so later changes by the caller are not seen here.
		mData = new ArrayList<Present>(data);
	}

    @Override
	public int getCount() {
		return mData.size();
	}

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
	public Present getItem(int pos) {
		return mData.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// The present id, so the stable ids claimed by hasStableIds differ per present.
		return mData.get(position).getPresentId().longValue();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// Always inflates a new row and ignores convertView, so no recycling happens.
		View view = mInflater.inflate(R.layout.gift_present_list_item, parent, false);
		final Present item = getItem(pos);
		
		TextView txt = (TextView) view.findViewById(R.id.present_dialog_list_text);
		txt.setText(item.getName());
		
		ImageView image = (ImageView) view.findViewById(R.id.present_dialog_list_image);
		ImageLoader.getInstance().displayImage(item.getImageUrl(), image);

		return view;
	}

}
