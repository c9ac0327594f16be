/*
 * Feeds a list of visitor entries to an Android list view, building each visitor row from a
 * recycled view and a cached holder of its child views. Rows of view type 0 are filled from the
 * Visitors item at that position; rows of type -1 are built by the base adapter, and every type
 * other than 0 calls setLoading. The shared mData list grows through addToList and shrinks through
 * removeDeletedData, and both notify the list to redraw. Deleted visitors are shown under a
 * placeholder name and can only be clicked in edit mode.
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
import de.seltato.meinchatportal.json.Visitors;
import de.seltato.meinchatportal.models.BaseAdapterItem;
import de.seltato.meinchatportal.views.FourStateImageView;

import java.util.ArrayList;
import java.util.List;

public class VisitorAdapter extends AAddEditBaseAdapter {
    /**
     * withAddToList goes to the base adapter and decides whether the last row is an extra
     * add-to-list row rather than a visitor; getItemId relies on it.
     */
    public VisitorAdapter(Context context, List<BaseAdapterItem> data, boolean withAddToList) {
        super(context, withAddToList, data);
    }


    @Override
    public Visitors getItem(int position) {
        // Returns null for any position outside 0..size-1 instead of throwing, so the extra
        // trailing row has no item; inside that range it casts, so mData must hold only Visitors.
        return (position > -1 && position < mData.size()) ? (Visitors) mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Yields 0 for the trailing add-to-list row, for an empty list and for any position at or
        // past the data size, and otherwise the visitor's user id; with 4 visitors and no extra
        // row, position 4 gives 0 and getItem is never reached.
        return ((isWithAddToList() && position == getCount() - 1) || mData.isEmpty() || mData.size() <= position) ? 0
                : getItem( position).getUserId().longValue();
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //The view for normal visitors
        if (convertView == null ) {
            // Only a fresh row is inflated; a recycled convertView keeps its holder tag, so every
            // field below has to be set again for each position.
            if( getItemViewType( position ) == 0 ) {

                convertView = getInflater().inflate(R.layout.row_visitors, parent, false);
                final ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            //Space if it is a visitor with the add to list functionality
            else if( getItemViewType( position ) == -1 ) {
                // The base adapter builds the view for the -1 type itself.
                convertView = super.getView(position, convertView, parent);
            }
        }


        //Normal View
        if( getItemViewType( position ) == 0 ) {

            final Visitors visitor = getItem( position);
            // The holder comes from the tag set when the row was inflated, which avoids repeated
            // findViewById lookups.
            final ViewHolder holder = (ViewHolder) convertView.getTag();


            //Nickname
            //Deleted user
            if( visitor.isDeleted() )
                holder.mNickname.setText( parent.getResources().getString( R.string.njk_deleted_user ) );

            //Normal user
            else
                holder.mNickname.setText(visitor.getNickname());

            //Visited on
            holder.mVisitedOn.setText( visitor.getFormattedVisited() );

            //Sex
            holder.mUserSex.setVisibility( ( visitor.getSex().equals( RequestConstants.Sex.u.toString() ) || visitor.isDeleted() ) ? View.INVISIBLE : View.VISIBLE );
            // Uses endsWith, not equals, so any sex string whose last part matches w checks the
            // box.
            holder.mUserSex.setChecked(visitor.getSex().endsWith(RequestConstants.Sex.w.toString()));


            //SearchSex
            holder.mSearchImage.setStateForSex( visitor.getSearchSexEnum() );

            //Age
            holder.mAge.setVisibility( visitor.getAge() != null ? View.VISIBLE : View.INVISIBLE );
            // Text is set only when an age exists; a hidden age label can keep a recycled row's
            // old text, but it stays invisible.
            if( holder.mAge.getVisibility() == View.VISIBLE )
                holder.mAge.setText( parent.getResources().getString( R.string.cell_age_number_value, visitor.getAge() ) );

            //Image
            ImageLoader.getInstance().displayImage(visitor.getProfileImage(), holder.mImage);


            //City
            holder.mCity.setText(visitor.getReadableCity());


            //Optional infos
            holder.mOptionalInfos.setVisibility( visitor.hasOptionalItems() ? View.VISIBLE : View.GONE );


            //Has optional infos
            if( holder.mOptionalInfos.getVisibility() == View.VISIBLE ){

                //Priv msg
                holder.mOptPrivateMsg.setVisibility( visitor.isPrivateChatAllowed() ? View.VISIBLE : View.GONE );
            }
        }

        //Loading view
        else setLoading();

        return convertView;
    }


    /**
     * Caches a row's child views once per inflated row and is stored as the row's tag; every view
     * is looked up in the constructor, so the row_visitors layout must contain all these ids.
     */
    private class ViewHolder {
        //Components
        private ImageView        mImage;
        private FourStateImageView mSearchImage;
        private TextView        mNickname;
        private TextView        mAge;
        private TextView        mCity;
        private TextView        mVisitedOn;
        private CheckBox        mUserSex;

        //Optional data
        private LinearLayout    mOptionalInfos;
        private TextView        mOptPrivateMsg;



        /**
         * Constructor to initialize the viewHolder
         * @param convertView current view
         */
        public ViewHolder(View convertView){
            //Components
            mImage      = (ImageView) convertView.findViewById(R.id.imgViw_listItem_image);
            mSearchImage= (FourStateImageView) convertView.findViewById(R.id.fourState_img_viw_listItem);
            mNickname   = (TextView) convertView.findViewById(R.id.txtViw_listItem_nickname);
            mAge        = (TextView) convertView.findViewById(R.id.txtViw_listItem_age);
            mCity       = (TextView) convertView.findViewById(R.id.txtViw_listItem_city);
            mVisitedOn  = (TextView) convertView.findViewById(R.id.txtViw_listItem_date);
            mUserSex   = (CheckBox) convertView.findViewById(R.id.chkBox_list_item);


            //Optional data
            mOptionalInfos = (LinearLayout) convertView.findViewById(R.id.lnrlayt_list_item_opt_container);
            mOptPrivateMsg = (TextView) convertView.findViewById(R.id.txt_viw_list_item_priv_msg);
        }
    }


    /**
     * Adds a new bunch of data to the list view
     * @param data new data to add
     */
    public void addToList(List<BaseAdapterItem> data){

        // The incoming list is copied into a new ArrayList before it is appended, and
        // notifyDataSetChanged makes the list view query counts and rows again.
        mData.addAll(new ArrayList<BaseAdapterItem>(data));
        notifyDataSetChanged();
    }



    @Override
    public boolean removeDeletedData() {
        // List.remove(Object) drops the first element equal to each queued item; a queued item
        // that is no longer present is skipped without error.
        for( Object item : getDataToRemove() )
            mData.remove( item );

        // The queue is reset only after the loop, because the loop iterates over it.
        notifyDataSetChanged();

        //Reset the array
        resetArrayToDelete();

        // Returns true only when the removal left the list empty.
        return mData.isEmpty();
    }


    @Override
    public String getDeletionItemId(int position) {
        // No per-row deletion id is supplied; null is returned for every position.
        return null;
    }

    /**
     * Regarding the adapter one item is enabled
     * @param position new position
     * @return new flag which indicates if this item is selectable
     */
    @Override
    public boolean isEnabled(int position) {
        // The order of checks matters: in edit mode, or at position mData.size() (the row just
        // past the visitors), getItem is never called, so that row cannot produce a null item;
        // otherwise only visitors that are not deleted are enabled. With 3 visitors, position 3 is
        // enabled, and position 1 is enabled only if that visitor is not deleted.
        return (isInEditMode() || mData.size() == position) || !getItem( position ).isDeleted();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list view ask isEnabled for each row instead of treating every
        // row as clickable.
        return false;
    }
}
