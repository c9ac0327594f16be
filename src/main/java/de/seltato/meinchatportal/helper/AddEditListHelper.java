package de.seltato.meinchatportal.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcelable;
import android.widget.ListAdapter;

import de.seltato.meinchatportal.OtherProfileActivity;
import de.seltato.meinchatportal.PrivateChatActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.adapter.AAddEditBaseAdapter;
import de.seltato.meinchatportal.adapter.FavoritesAdapter;
import de.seltato.meinchatportal.adapter.MyPresentsAdapter;
import de.seltato.meinchatportal.adapter.NewsAdapter;
import de.seltato.meinchatportal.adapter.PrivateMsgThreadsAdapter;
import de.seltato.meinchatportal.adapter.TransactionAdapter;
import de.seltato.meinchatportal.adapter.VisitorAdapter;
import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;
import de.seltato.meinchatportal.json.MainResponse;

/**
 * Contains all helper methods needed by the AddEditListFragment
 */
public final class AddEditListHelper {

	/**
	 * Returns the number of items in a response Array
	 * 
	 * @param response
	 * @param listReqMethod
	 *            the current method
	 * @return the number of items in the response list of the current method
	 */
	public static int getResponseArraySize(MainResponse response, RequestMethods listReqMethod) {
		// A method without a case here gives 0.
		int size = 0;
		// A null method throws NullPointerException at the switch. The same holds for every method
		// of this class.
		switch (listReqMethod) {
		case FAVORITES_GET_FAVORITES:
			size = response.getFavorites().size();
			break;
		case BLOCK_GET_BLOCKS:
			size = response.getMyBlocks().size();
			break;
		case NEWS_GET_FEED:
			size = response.getNews().size();
			break;
		case VISITOR_GET_VISITORS:
			size = response.getMyVisitors().size();
			break;
		case USER_PRESENT_GET_PRESENT_RECEIVED:
			size = response.getMyPresents().size();
			break;
		case TRANSACTION_GET:
			size = response.getTransactions().size();
			break;
		case PRIVATE_MESSAGE_GET_THREADS:
			size = response.getMsgThreads().size();
			break;
		}
		return size;
	}

	/**
	 * Adds the items to the current list
	 * 
	 * @param response
	 * @param adapter
	 * @param listReqMethod
	 *            the current method
	 */
	public static void addToCurrentList(MainResponse response, ListAdapter adapter,
			RequestMethods listReqMethod) {

		// The adapter must be the type that getAdapter created for the same method, or the cast
		// throws ClassCastException.
		switch (listReqMethod) {
		case FAVORITES_GET_FAVORITES:
			((FavoritesAdapter) adapter).addToList(response.getFavorites());
			break;
		// Blocks reuse FavoritesAdapter, matching getAdapter.
		case BLOCK_GET_BLOCKS:
			((FavoritesAdapter) adapter).addToList(response.getMyBlocks());
			break;
		case NEWS_GET_FEED:
			((NewsAdapter) adapter).addToList(response.getNews());
			break;
		case VISITOR_GET_VISITORS:
			((VisitorAdapter) adapter).addToList(response.getMyVisitors());
			break;
		case USER_PRESENT_GET_PRESENT_RECEIVED:
			((MyPresentsAdapter) adapter).addToList(response.getMyPresents());
			break;
		case TRANSACTION_GET:
			((TransactionAdapter) adapter).addToList(response.getTransactions());
			break;
		case PRIVATE_MESSAGE_GET_THREADS:
			((PrivateMsgThreadsAdapter) adapter).addToList(response.getMsgThreads());
			break;
		}
	}

	/**
	 * Loads an adapter from a response object.
	 * 
	 * @param response
	 * @param ctx
	 * @param listReqMethod
	 *            the current method
	 * @return the new adapter
	 */
	public static ListAdapter getAdapter(MainResponse response, RequestMethods listReqMethod,
			Context ctx) {
		// A method without a case returns null.
		ListAdapter adapter = null;

		switch (listReqMethod) {
		case FAVORITES_GET_FAVORITES:
			// Only favorites and threads get setListLoading(false) here. The other adapters keep
			// whatever state their constructor sets.
			adapter = new FavoritesAdapter(ctx, response.getFavorites(), true);
			((AAddEditBaseAdapter) adapter).setListLoading(false);
			break;
		case BLOCK_GET_BLOCKS:
			adapter = new FavoritesAdapter(ctx, response.getMyBlocks(), true);
			break;
		case NEWS_GET_FEED:
			adapter = new NewsAdapter(ctx, response.getNews(), true);
			break;
		case VISITOR_GET_VISITORS:
			adapter = new VisitorAdapter(ctx, response.getMyVisitors(), true);
			break;
		case USER_PRESENT_GET_PRESENT_RECEIVED:
			adapter = new MyPresentsAdapter(ctx, response.getMyPresents(), true);
			break;
		case TRANSACTION_GET:
			adapter = new TransactionAdapter(ctx, response.getTransactions(), true);
			break;
		case PRIVATE_MESSAGE_GET_THREADS:
			adapter = new PrivateMsgThreadsAdapter(ctx, response.getMsgThreads(), true);
			((AAddEditBaseAdapter) adapter).setListLoading(false);
			break;
		}
		return adapter;
	}

	/**
	 * Returns the parameter name that will be used to request deletions of items on the current list
	 * 
	 * @param listReqMethod
	 *            the current method
	 * @return second param name
	 */
	public static String getSecondParameter(RequestMethods listReqMethod) {
		// Visitors and transactions have no case and give null, like getDeleteRequestMethod.
		// getOptionsMenuEnabled turns the menu off for these two.
		String para = null;

		switch (listReqMethod) {
		case FAVORITES_GET_FAVORITES:
			para = "favorite_ids";
			break;
		case BLOCK_GET_BLOCKS:
			para = "blocked_ids";
			break;
		case NEWS_GET_FEED:
			para = "news_ids";
			break;
		case USER_PRESENT_GET_PRESENT_RECEIVED:
			para = "user_present_ids";
			break;
		case PRIVATE_MESSAGE_GET_THREADS:
			para = "thread_id";
		}
		return para;
	}

	/**
	 * Returns the method of the current list that is needed to delete an item
	 * 
	 * @param listReqMethod
	 *            the current method
	 * @return the delete method
	 */
	public static RequestMethods getDeleteRequestMethod(RequestMethods listReqMethod) {
		RequestMethods type = null;
		switch (listReqMethod) {
		case FAVORITES_GET_FAVORITES:
			type = RequestMethods.FAVORITES_DELETE;
			break;
		case BLOCK_GET_BLOCKS:
			type = RequestMethods.BLOCK_DELETE;
			break;
		case NEWS_GET_FEED:
			type = RequestMethods.NEWS_DELETE;
			break;
		case USER_PRESENT_GET_PRESENT_RECEIVED:
			type = RequestMethods.USER_PRESENT_DELETE;
			break;
		case PRIVATE_MESSAGE_GET_THREADS:
			// Threads are closed rather than deleted.
			type = RequestMethods.PRIVATE_MESSAGE_CLOSE_THREAD;
			break;
		}
		return type;
	}

	/**
	 * Returns true if the current list's optionsMenu shall be enabled
	 * 
	 * @param currentListReqMethod
	 *            the current method
	 * @return true / false
	 */
	public static boolean getOptionsMenuEnabled(RequestMethods currentListReqMethod) {
		// Defaults to enabled, so any method not listed shows the menu.
		boolean enabled = true;
		switch (currentListReqMethod) {
		case TRANSACTION_GET:
		case VISITOR_GET_VISITORS:
			enabled = false;
			break;
		}
		return enabled;
	}

	/**
	 * This method returns the right intent for an ItemsClick
	 * 
	 * @param ctx
	 * @param currentListReqMethod
	 *            the current method
	 * @param id
	 *            item id
	 * @param data
	 *            to transfer
	 * @return the intent
	 */
	public static Intent getIntent(Context ctx, RequestMethods currentListReqMethod, long id,
			Parcelable data) {

		// determine which interaction to take
		Intent intent;
		switch (currentListReqMethod) {
		case PRIVATE_MESSAGE_GET_THREADS:
			// private chat
			intent = new Intent(ctx, PrivateChatActivity.class);
			// Ids travel as strings, so id 42 becomes "42".
			intent.putExtra("threadId", String.valueOf(id));
			intent.putExtra("threadObject", data);
			break;
		// Every list other than threads opens a profile, so its item id must be a user id.
		default:
			// open profile
			intent = new Intent(ctx, OtherProfileActivity.class);
			intent.putExtra("user_id", String.valueOf(id));
			break;
		}
		return intent;
	}

	/**
	 * Loads the empty text of the current list
	 * 
	 * @param listReqMethod
	 *            the current method
	 * @param res
	 * @return the new string
	 */
	public static String getEmptyString(RequestMethods listReqMethod, Resources res, Context context) {
		String emptyText = null;

		switch (listReqMethod) {
		case FAVORITES_GET_FAVORITES:
			emptyText = res.getString(R.string.favorites_empty_list);
			break;
		case BLOCK_GET_BLOCKS:
			emptyText = res.getString(R.string.blocks_empty_list);
			break;
		case NEWS_GET_FEED:
			emptyText = res.getString(R.string.news_empty_list);
			break;
		case VISITOR_GET_VISITORS:
			// The visitor empty text appears only when the cost status is 3. Any other status
			// shows an empty string.
			if (PriceListHelper.getCostStatus("user_action_profile_visitors", context) == 3) {
				emptyText = res.getString(R.string.visitor_empty_list);
			} else {
				emptyText = "";
			}
			break;
		case USER_PRESENT_GET_PRESENT_RECEIVED:
			emptyText = res.getString(R.string.user_present_empty_list);
			break;
		case TRANSACTION_GET:
			emptyText = res.getString(R.string.transactions_empty_list);
			break;
		case PRIVATE_MESSAGE_GET_THREADS:
			emptyText = res.getString(R.string.private_msg_empty_list);
			break;
		}

		return emptyText;
	}

	/**
	 * Whether the response contains any values for the list
	 * 
	 * @param response
	 *            to lookup if anything is in there
	 * @param listReqMethod
	 *            the current method
	 * @return true if empty otherwise false
	 */
	public static boolean isEmpty(MainResponse response, RequestMethods listReqMethod) {
		// A method without a case counts as not empty.
		boolean isEmpty = false;

		switch (listReqMethod) {
		case FAVORITES_GET_FAVORITES:
			isEmpty = response.getFavorites().isEmpty();
			break;
		case BLOCK_GET_BLOCKS:
			isEmpty = response.getMyBlocks().isEmpty();
			break;
		case NEWS_GET_FEED:
			isEmpty = response.getNews().isEmpty();
			break;
		case VISITOR_GET_VISITORS:
			isEmpty = response.getMyVisitors().isEmpty();
			break;
		case USER_PRESENT_GET_PRESENT_RECEIVED:
			isEmpty = response.getMyPresents().isEmpty();
			break;
		case TRANSACTION_GET:
			isEmpty = response.getTransactions().isEmpty();
			break;
		case PRIVATE_MESSAGE_GET_THREADS:
			isEmpty = response.getMsgThreads().isEmpty();
			break;
		}

		return isEmpty;
	}
}
