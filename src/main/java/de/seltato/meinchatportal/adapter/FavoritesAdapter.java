/*
 * Binds favorite entries to list rows for a list that can switch into an edit mode where rows are
 * selected for deletion. The base AAddEditBaseAdapter supplies mData, the inflater, the edit-mode
 * flag, the optional add-to-list loading row and the set of rows to remove. getView inflates
 * list_item_fav for view type 0 and hands type -1 to the base adapter's loading row. Each checkbox
 * click flips the item's selection flag and redraws. removeDeletedData later drops the marked
 * items from mData.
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
import de.seltato.meinchatportal.json.Favorites;
import de.seltato.meinchatportal.models.BaseAdapterItem;
import de.seltato.meinchatportal.views.FourStateImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * BaseAdapter for the list of favorites.
 */
public class FavoritesAdapter extends AAddEditBaseAdapter {

    /**
     * Create a new {@link FavoritesAdapter}.
     *
     * @param context the actual {@link Context}.
     * @param data a list of {@link BaseAdapterItem}s which represents {@link Favorites}s which needs
     *             to be procceded from the adapter.
     */
    public FavoritesAdapter(Context context, List<BaseAdapterItem> data, boolean withAddToList) {
        super(context, withAddToList, data);
    }

    @Override
    public Favorites getItem(int position) {
        // Out-of-range positions give null instead of throwing, so callers must handle null. For
        // example, position -1 or position mData.size() both return null.
        return (position > -1 && position < mData.size()) ? (Favorites) mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 without touching an item in three cases: the trailing position when
        // isWithAddToList() is true, an empty list, or any position at or beyond mData.size(). Any
        // other position returns the favorite id, so a row keeps its id as the list grows.
        return ((isWithAddToList() && position >= getCount() - 1) || mData.isEmpty() || mData.size() <= position) ?
                0 : getItem(position).getFavoriteId().longValue();
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from favorite ids in getItemId, which is what lets the list view treat them as
        // stable.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {

            // Type 0 is a favorite row, which gets a ViewHolder stored as the view tag. Type -1 is
            // the loading row, which is built by the base adapter and carries no ViewHolder.
            if (getItemViewType(position) == 0) {
                convertView =
                        getInflater().inflate(R.layout.list_item_fav, parent, false);
                viewHolder = new ViewHolder(convertView);

                convertView.setTag(viewHolder);
            } else if (getItemViewType(position) == -1) {
                // loading item provided by the base adapter
                convertView = super.getView(position, convertView, parent);
            }
        }

        if (getItemViewType(position) == 0) {
            final Favorites item = getItem(position);
            // The holder is read from the tag on every bind, which covers both a freshly inflated
            // view and a recycled one.
            viewHolder = (ViewHolder) convertView.getTag();

            // Deleted favorites show a generic title string instead of the nickname.
            if (item.isDeleted()) {
                viewHolder.mNickname.setText(parent.getResources().getString(R.string.txt_nickname_title));
            } else {
                viewHolder.mNickname.setText(item.getFavoriteNickname());
            }

            // The sex checkbox is hidden when the sex equals Sex.u or the entry is deleted.
            // INVISIBLE keeps its space so the row layout does not shift. Its checked state is
            // true when the sex ends with Sex.w.
            boolean isSexVisible = !item.getSex().equals(RequestConstants.Sex.u.toString());
            isSexVisible = isSexVisible && !item.isDeleted();
            viewHolder.mUserSex.setVisibility(isSexVisible ? View.VISIBLE : View.INVISIBLE);
            viewHolder.mUserSex.setChecked(item.getSex().endsWith(RequestConstants.Sex.w.toString()));

            // The age line is shown only when an age exists, and the text is filled only in that
            // case.
            viewHolder.mAge.setVisibility(item.getAge() != null ? View.VISIBLE : View.INVISIBLE);
            if (viewHolder.mAge.getVisibility() == View.VISIBLE) {
                viewHolder.mAge.setText(parent.getResources().getString(R.string.my_age_txt, item.getAge()));
            }

            viewHolder.mSearchImage.setStateForSex(item.getSearchSexEnum());
            viewHolder.mSexPrefText.setText(item.getSearchSex().toUpperCase(Locale.getDefault()));

            ImageLoader.getInstance().displayImage(item.getProfileImage(), viewHolder.mImage);

            viewHolder.mCity.setText(item.getReadableCity());
            // The private-message hint is only updated while its optional block is visible. When
            // the block is GONE, the hint's own state does not matter.
            viewHolder.mOptionalInfos.setVisibility(item.hasOptionalItems() ? View.VISIBLE : View.GONE);

            if (viewHolder.mOptionalInfos.getVisibility() == View.VISIBLE) {
                viewHolder.mOptPrivateMsg
                        .setVisibility(item.isPrivateChatAllowed() ? View.VISIBLE : View.GONE);
            }

            // The checkbox appears only in edit mode. Its checked state always comes from the
            // item, so a recycled view does not keep a stale tick.
            viewHolder.mSelectCheckbox.setVisibility(!isInEditMode() ? View.GONE : View.VISIBLE);
            viewHolder.mSelectCheckbox.setChecked(item.isCheckedInEditMode());

            // A fresh listener is attached on every bind, so a recycled checkbox toggles the item
            // now shown rather than the one it showed before. notifyDataSetChanged then redraws
            // the rows from the item state.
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

    public void addToList(List<BaseAdapterItem> data) {
        // Appends the new items after the existing ones and refreshes the list, for paging further
        // results onto the end.
        mData.addAll(new ArrayList<BaseAdapterItem>(data));
        notifyDataSetChanged();
    }

    @Override
    public boolean removeDeletedData() {
        // Each marked object is removed by equality from mData before the list is refreshed and
        // the marks are reset.
        for(Object deleteData : getDataToRemove()) {
            mData.remove(deleteData);
        }

        notifyDataSetChanged();
        resetArrayToDelete();

        // Deleting 2 of 2 favorites returns true, so the caller can react to the list becoming
        // empty.
        return mData.isEmpty();
    }

    @Override
    public String getDeletionItemId(int position) {
        // The favorite id as a string identifies this row when building the deletion for it.
        return getItem(position).getFavoriteId().toString();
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
        // Clause order matters. In edit mode every row is clickable, and position mData.size()
        // returns true before getItem could yield null there. Only after those checks is a deleted
        // favorite disabled.
        return isInEditMode() || mData.size() == position || !getItem(position).isDeleted();
    }

    /**
     * ViewHolder pattern which holds the element elements from the adapter view.
     */
    private static class ViewHolder {
        private final ImageView mImage;
        private final FourStateImageView mSearchImage;
        private final TextView mSexPrefText;
        private final CheckBox mUserSex;
        private final TextView mNickname;
        private final TextView mAge;
        private final TextView mCity;
        private final LinearLayout mOptionalInfos;
        private final TextView mOptPrivateMsg;

        private final CheckBox mSelectCheckbox;

        /**
         * Looks up each child view once per inflated row, so later binds reuse these references
         * instead of searching the layout again.
         */
        private ViewHolder(View rootView) {
            mImage = ((ImageView) rootView.findViewById(R.id.fav_image));
            mSearchImage = ((FourStateImageView) rootView.findViewById(R.id.fav_search_sex_image));
            mNickname = ((TextView) rootView.findViewById(R.id.fav_nickname));
            mAge = ((TextView) rootView.findViewById(R.id.fav_age));
            mCity = ((TextView) rootView.findViewById(R.id.fav_city));
            mSexPrefText = ((TextView) rootView.findViewById(R.id.fav_search_sex_text));
            mUserSex = ((CheckBox) rootView.findViewById(R.id.fav_user_sex));
            mSelectCheckbox = ((CheckBox) rootView.findViewById(R.id.fav_checkbox));

            mOptionalInfos = ((LinearLayout) rootView.findViewById(R.id.fav_optional_infos));
            mOptPrivateMsg = ((TextView) rootView.findViewById(R.id.fav_private_msg_allowed));
        }
    }
}
