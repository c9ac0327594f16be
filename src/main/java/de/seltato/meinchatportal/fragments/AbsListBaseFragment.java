/*
 * Drives a paged list. Scrolling to the bottom, or tapping the trailing load-more row, calls
 * repeatRequest. It sends the shared request map with the adapter's offset and an "add" bundle, so
 * the result is appended to the list. startRequest adds the user id, sends the current list
 * request method through the Retrofit interface and hands the reply to an AddToListResponse. That
 * handler sets isAlreadyRequesting while a request is in flight, which stops onScroll from firing
 * duplicates. setListView and setCurrentListReqMethod must be called before any request, as both
 * are used without null checks.
 */
package de.seltato.meinchatportal.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import de.seltato.meinchatportal.adapter.AAddEditBaseAdapter;
import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AbsListBaseFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * One bundle holding "add"=true, shared by every instance, so it must not be modified.
     */
    private static final Bundle ADD_TO_LIST_BUNDLE = new Bundle();
    // Metainformationen um neue Requests für Listen durchführen zu können
    private boolean mListAtEnd = false;
    static {
        ADD_TO_LIST_BUNDLE.putBoolean("add", true);
    }
    private ListView mList;
    private RequestMethods mListReqMethod;
    /**
     * Parameters reused from page to page: repeatRequest adds "offset" to this map, and
     * startRequestWithoutOffset replaces it with a fresh one.
     */
    protected HashMap<String, String> mRequestList = new HashMap<>();
    /**
     * True only when the last click hit the load-more row and started a request.
     */
    protected boolean mItemClickErrorHandled = false;

    @Override
    protected void repeatRequest() {
        // An existing adapter means a page is already shown, so the request continues from its
        // offset and appends instead of replacing.
        boolean addToList = mList.getAdapter() != null;
        if (addToList) {
            // The offset is the number of items loaded, without the load-more row or headers.
            mRequestList.put("offset", String.valueOf(((AAddEditBaseAdapter) mList.getAdapter()).getOffset()));
        }
        Bundle bundle = null;
        if (addToList) {
            bundle = ADD_TO_LIST_BUNDLE;
        } else {
            bundle = new Bundle();
        }
        startRequest(bundle, mRequestList);
    }

    @Override
    protected void cancelRequest() {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean error = false;
        if (view.getAdapter() != null) {
            error = ((AAddEditBaseAdapter) view.getAdapter()).isError();
        }
        if (!mListAtEnd
                && ((firstVisibleItem + visibleItemCount) > (totalItemCount - 1)) && !isAlreadyRequesting && totalItemCount != 0 && !error) {
            repeatRequest();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    protected boolean isAddToList(Bundle bundle) {
        boolean withAddToList = false;
        if (bundle != null) {
            withAddToList = bundle.getBoolean("add", false);
        } else {
            // Only a missing bundle resets the end flag; the bundles passed in here are never
            // null.
            mListAtEnd = false;
        }
        return withAddToList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AAddEditBaseAdapter adapter = (AAddEditBaseAdapter) parent.getAdapter();
        // The last position is the load-more row when the adapter shows one.
        if (adapter.isWithAddToList() && adapter.getCount() - 1 == position) {
            adapter.setListLoading(true);
            repeatRequest();
            mItemClickErrorHandled = true;
        } else {
            mItemClickErrorHandled = false;
        }
    }

    protected void startRequestWithoutOffset() {
        mListAtEnd = false;
        mRequestList = new HashMap<>();
        // These two methods load everything at once with a large limit. The list is marked as at
        // its end so onScroll never asks for more pages.
        if (mListReqMethod == RequestMethods.FAVORITES_GET_FAVORITES || mListReqMethod == RequestMethods.PRIVATE_MESSAGE_GET_THREADS) {
            mRequestList.put("limit", "10000");
            mListAtEnd = true;
        }
        startRequest(new Bundle(), mRequestList);
    }

    protected void startRequest(Bundle bundle, HashMap<String, String> loaderMap) {
        if (loaderMap == null) {
            // When repeatRequest passes mRequestList itself, "user_id" is written into the shared
            // map. Only a null argument gets a copy.
            loaderMap = new HashMap<>(mRequestList);
        }
        boolean withAddToList = isAddToList(bundle);
        loaderMap.put("user_id", getStoredUserId());
        mRetrofitRequestInterface.startRequest(mListReqMethod.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(loaderMap), new AddToListResponse(mListReqMethod, withAddToList, false));
    }


    protected ListView getListView() {
        return mList;
    }

    protected void setListView(ListView list) {
        this.mList = list;
    }

    protected void setListAtEnd(boolean pListAtEnd) {
        this.mListAtEnd = pListAtEnd;
    }

    protected RequestMethods getCurrentListReqMethod() {
        return mListReqMethod;
    }

    protected void setCurrentListReqMethod(RequestMethods pListReqMethod) {
        this.mListReqMethod = pListReqMethod;
    }

    /**
     * Set by the AddToListResponse constructor and cleared in success and failure, so it covers
     * exactly one request at a time.
     */
    boolean isAlreadyRequesting = false;
    protected class AddToListResponse extends BasicResponseHandler {
        private boolean mWithAddToList;
        private RequestMethods mRequestMethod;

        public AddToListResponse(RequestMethods reqMethods, boolean withAddToList, boolean withProgDialog) {
            super(reqMethods, withProgDialog);
            this.mWithAddToList = withAddToList;
            this.mRequestMethod = reqMethods;
            isAlreadyRequesting = true;
        }

        @Override
        public void success(MainResponse mainResponse, Response response) {
            // The UI update is skipped once the fragment's view is gone, but the in-flight flag
            // below is still cleared.
            if (getView() != null) {
                if (mWithDialog) {
                    // Any exception from dismissing the dialog is swallowed so the result is still
                    // handled.
                    try {
                        dismissDialog();
                    } catch (Exception e) {
                    }
                }
                handleListResult(mainResponse, mRequestMethod, mWithAddToList, null, 0);
            }
            isAlreadyRequesting = false;
        }

        @Override
        public void failure(RetrofitError error) {
            if (getView() != null) {
                if (mWithDialog) {
                    try {
                        dismissDialog();
                    } catch (Exception e) {
                    }
                }
                // A connection-error toast is shown for every failure, whatever its cause.
                RTLToast.showRTLToast(getContext(), "Leider konnte keine Verbindung zum Server aufgebaut werden. Versuche es später noch einmal.");
            }
            isAlreadyRequesting = false;
        }
    }

    protected void handleListResult(MainResponse mainResponse, RequestMethods requestMethod, boolean withAddToList, ActionDialog.IActionDialogFinishedCallback callback, int callbackId) {
        // The base version only passes the response to ActionDialog.checkForDialog, and only while
        // an activity and fragment manager exist.
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            ActionDialog.checkForDialog(getActivity().getSupportFragmentManager(), mainResponse, callback, callbackId);
        }
    }
}
