package de.seltato.meinchatportal.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.helper.DateHelper;
import de.seltato.meinchatportal.json.UserPresents;
import de.seltato.meinchatportal.models.BaseAdapterItem;

import java.util.ArrayList;
import java.util.List;

public class MyPresentsAdapter extends AAddEditBaseAdapter {

    public MyPresentsAdapter(Context context, List<BaseAdapterItem> data, boolean withAddToList) {
        super(context, withAddToList, data);
    }

    @Override
    public UserPresents getItem(int position) {
        // Returns null for positions outside the data, including the trailing add-to-list row.
        return (position > -1 && position < mData.size()) ? (UserPresents) mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Only the exact last position counts as the add-to-list row here; real rows use the
        // sender id, so two presents from one sender share an id.
        return ((isWithAddToList() && position == getCount() - 1) || mData.isEmpty() || mData.size() <= position) ?
                0 : getItem(position).getSenderId().longValue();
    }

    /**
     * @param position   The position of the item within the adapter's data set of
     *                   the item whose view we want.
     * @param convertView The old view to reuse, if possible. Note: You should check
     *                   that this view is non-null and of an appropriate type before
     *                   using. If it is not possible to convert this view to display
     *                   the correct data, this method can create a new view.
     * @param parent     The parent that this view will eventually be attached to
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null for a newly made loading row; only used for type 0 rows.
        ViewHolder viewHolder = null;

        if (convertView == null) {
            if (getItemViewType(position) == 0) {
                convertView =
                        getInflater().inflate(R.layout.list_item_myprs, parent, false);
                viewHolder = new ViewHolder(convertView);

                convertView.setTag(viewHolder);
            } else if (getItemViewType(position) == -1) {
                // loading item provided by the base adapter
                convertView = super.getView(position, null, parent);
            }
        } else {
            // A recycled view must carry a ViewHolder tag, which holds for type 0 rows.
            viewHolder = ((ViewHolder) convertView.getTag());
        }

        if (getItemViewType(position) == 0) {
            final UserPresents item = getItem(position);

            // Deleted senders show a generic title in place of a nickname.
            if (item.isDeleted()) {
                viewHolder.mNickname.setText(parent.getResources().getString(R.string.txt_nickname_title));
            } else {
                viewHolder.mNickname.setText(item.getSenderNickname());
            }

            viewHolder.mText.setText(item.getPresent().getText());
            // The creation date is formatted by DateHelper for display.
            viewHolder.mDate.setText(DateHelper.formatDate(item.getCreatedAt()));

            ImageLoader.getInstance().displayImage(item.getPresent().getImageUrl(), viewHolder.mImage);

            viewHolder.mSelectCheckbox.setVisibility(!isInEditMode() ? View.GONE : View.VISIBLE);
            // Checked state is stored on the item so it survives view recycling.
            viewHolder.mSelectCheckbox.setChecked(item.isCheckedInEditMode());

            // Rebound on each call so the listener toggles the item now shown in this row.
            viewHolder.mSelectCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setCheckedInEditMode(!item.isCheckedInEditMode());
                    notifyDataSetChanged();
                }
            });
        } else {
            setLoading();
        }
        return convertView;
    }

    /**
     * @param data List of additional elements which needs to be inserted to the list.
     */
    public void addToList(List<BaseAdapterItem> data) {
        // Copies the incoming list before appending.
        mData.addAll(new ArrayList<BaseAdapterItem>(data));
        notifyDataSetChanged();
    }

    /**
     * @return true if the adapter holds no more elements after the deletion.
     */
    @Override
    public boolean removeDeletedData() {
        // Removes queued entries by object equality, then clears the queue.
        for(Object deleteData : getDataToRemove()) {
            mData.remove(deleteData);
        }

        notifyDataSetChanged();
        resetArrayToDelete();

        return mData.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * @param position
     *            the position of the item within the adapter's data set of the
     *            item whose enabled state we are querying
     */
    @Override
    public boolean isEnabled(int position) {
        // Edit mode enables all rows; the position equal to the data size is the trailing row;
        // otherwise deleted entries are disabled.
        return isInEditMode() || mData.size() == position || !getItem(position).isDeleted();
    }

    @Override
    public boolean hasStableIds() {
        // The ids are sender ids for the row click, which repeat for presents of one sender.
        return false;
    }

    /**
     * @param position the seleted element at the given position.
     * @return The ID of the desired model from the given position.
     */
    @Override
    public String getDeletionItemId(int position) {
        // Deletion is keyed by the user-present id as a string.
        return getItem(position).getUserPresentId().toString();
    }

    private class ViewHolder {
        private ImageView mImage;
        private TextView mNickname;
        private TextView mText;
        private TextView mDate;
        private CheckBox mSelectCheckbox;

        private ViewHolder(View rootView) {
            mNickname = ((TextView) rootView.findViewById(R.id.mypr_sender));
            mText = ((TextView) rootView.findViewById(R.id.mypr_text));
            mDate = ((TextView) rootView.findViewById(R.id.mypr_date));
            mImage = ((ImageView) rootView.findViewById(R.id.mypr_image));
            mSelectCheckbox = ((CheckBox) rootView.findViewById(R.id.mypr_select_delete));
        }
    }
}
