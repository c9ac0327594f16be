/*
 * Shows news entries with HTML text, date, image and a new marker, in a list that can enter an
 * edit mode for selecting entries to delete. View type 0 rows use list_item_news, and type -1 is
 * the base adapter's loading row. The selection checkbox writes straight into the item in mData.
 * The R import points to the appcompat resources, so this file's own layout and ids are written
 * with the full package name.
 */
package de.seltato.meinchatportal.adapter;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.seltato.meinchatportal.helper.DateHelper;
import de.seltato.meinchatportal.json.News;
import de.seltato.meinchatportal.models.BaseAdapterItem;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends AAddEditBaseAdapter {

    public NewsAdapter(Context context, List<BaseAdapterItem> data, boolean withAddToList) {
        super(context,  withAddToList, data);
    }

    @Override
    public News getItem(int position) {
        // Returns null for any position outside mData instead of throwing.
        return (position > -1 && position < mData.size()) ? (News) mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // When isWithAddToList() is true, the last position getCount()-1 yields 0 rather than
        // reading an item. Any position at or past mData.size(), or an empty list, also yields 0.
        // Every other position uses the news id.
        return ((isWithAddToList() && position == getCount() - 1) || mData.isEmpty() || mData.size() <= position)
                ? 0 : getItem(position).getId().longValue();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            if (getItemViewType(position) == 0) {
                // The full package name is needed because the imported R here is appcompat's, not
                // this app's.
                convertView = getInflater().inflate(de.seltato.meinchatportal.R.layout.list_item_news, viewGroup, false);
                viewHolder = new ViewHolder(convertView);

                convertView.setTag(viewHolder);
            } else if (getItemViewType(position) == -1) {
                // loading item provided by the base adapter
                convertView = super.getView(position, null, viewGroup);
            }
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (getItemViewType(position) == 0) {
            final News item = getItem(position);

            viewHolder.mSelectCheckbox.setVisibility(isInEditMode() ? View.VISIBLE : View.GONE);
            // The listener captures this bind's final position and writes the checked state into
            // mData at that index. Each rebind replaces the listener with one for the newly shown
            // position.
            viewHolder.mSelectCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    mData.get(position).setCheckedInEditMode(isChecked);
                }
            });
            // Set after the new listener, so a recycled view shows this item's stored selection.
            viewHolder.mSelectCheckbox.setChecked(item.isCheckedInEditMode());

            // The text is parsed as HTML, and the movement method makes its links clickable inside
            // the row.
            viewHolder.mTypeText.setText(Html.fromHtml(item.getText()));
            viewHolder.mTypeText.setMovementMethod(LinkMovementMethod.getInstance());

            viewHolder.mDate.setText(DateHelper.formatDate(item.getCreatedAt()));
            ImageLoader.getInstance().displayImage(item.getImageUrl(), viewHolder.mImage);
            // The new marker stays in the layout as INVISIBLE, so old and new rows keep the same
            // alignment.
            viewHolder.mIsNew.setVisibility(!item.isNew() ? View.INVISIBLE : View.VISIBLE);
        } else {
            setLoading();
        }
        return convertView;
    }

    /**
     * @param data List of additional elements which needs to be inserted to the list.
     */
    public void addToList(List<BaseAdapterItem> data) {
        mData.addAll(new ArrayList<BaseAdapterItem>(data));
        notifyDataSetChanged();
    }

    /**
     * @return true if the adapter holds no more elements after the deletion.
     */
    @Override
    public boolean removeDeletedData() {
        for(Object deleteData : getDataToRemove()) {
            mData.remove(deleteData);
        }

        notifyDataSetChanged();
        resetArrayToDelete();

        return mData.isEmpty();
    }

    /**
     * @param position
     *            the position of the item within the adapter's data set of the
     *            item whose enabled state we are querying
     */
    @Override
    public boolean isEnabled(int position) {
        // In edit mode every row is enabled, and position mData.size() is enabled before getItem
        // could return null. Otherwise the news item's own isEnabled flag decides.
        return isInEditMode() || mData.size() == position || getItem(position).isEnabled();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * @param position the seleted element at the given position.
     * @return The ID of the desired model from the given position.
     */
    @Override
    public String getDeletionItemId(int position) {
        // The news id as a string names the entry to delete.
        return getItem(position).getId().toString();
    }

    private class ViewHolder {
        private ImageView mImage;
        private TextView mTypeText;
        private TextView mDate;
        private TextView mIsNew;
        private CheckBox mSelectCheckbox;

        private ViewHolder(View rootView) {
            mTypeText = ((TextView) rootView.findViewById(de.seltato.meinchatportal.R.id.news_type_text));
            mDate = ((TextView) rootView.findViewById(de.seltato.meinchatportal.R.id.news_type_date));
            mIsNew = ((TextView) rootView.findViewById(de.seltato.meinchatportal.R.id.news_is_new));
            // This id comes from the imported appcompat R, unlike the other ids here, which use
            // this app's R.
            mSelectCheckbox = ((CheckBox) rootView.findViewById(R.id.checkbox));
            mImage = ((ImageView) rootView.findViewById(de.seltato.meinchatportal.R.id.news_type_image));
        }
    }
}
