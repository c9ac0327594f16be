/*
 * Shows paged search results for the criteria map passed in the fragment arguments under "map".
 * Each request starts from a fresh copy of that map, held in mRequestList. The first page loads
 * once the activity is created. startSortedRequest clears the list, merges in the sort keys and
 * reloads. handleListResult replaces the adapter for a first page, appends later pages, marks the
 * end on an empty page and flags errors on the current adapter. Tapping a row opens that user's
 * profile.
 */
package de.seltato.meinchatportal.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.seltato.meinchatportal.OtherProfileActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.adapter.AAddEditBaseAdapter;
import de.seltato.meinchatportal.adapter.SearchResultsAdapter;
import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;
import de.seltato.meinchatportal.dialogfragments.ActionDialog.IActionDialogFinishedCallback;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.SearchResultUsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchResultsFragment extends AbsListBaseFragment implements
    SearchResultSortingFragment.ISearchResultsSort {

  /**
   * Set with each sort choice and read only when a first-page adapter is built, so it affects the
   * next fresh result list.
   */
  private boolean mWithHeader = false;

  private TextView mTotalCount;

  public static SearchResultsFragment getNewInstance(final Bundle args) {
    final SearchResultsFragment frag = new SearchResultsFragment();
    frag.setArguments(args);

    return frag;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
    // The request method is chosen before the first startRequest runs.
    setCurrentListReqMethod(RequestMethods.SEARCH_GET_USERS);

    // Requires arguments holding a HashMap under "map", as getNewInstance supplies; without it
    // getArguments or the copy fails.
    mRequestList = getNewMapFromArguments();
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    // Clearing first means only the items of the main menu resource are shown, whatever was added
    // before.
    menu.clear();
    inflater.inflate(R.menu.main, menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final boolean consumed;
    switch (item.getItemId()) {
    case android.R.id.home:
      getActivity().finish();
      consumed = true;
      break;
    case R.id.action_global_sort:
      if (mActivityCallback != null) {
        mActivityCallback.toggleRightMenu();
      }
      consumed = true;
      break;
    default:
      consumed = super.onOptionsItemSelected(item);
      break;
    }
    return consumed;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_searchresults_list, container, false);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setListView((ListView) view.findViewById(R.id.searchresults_list));
    getListView().setOnScrollListener(this);
    getListView().setOnItemClickListener(this);

    getListView().setDivider(null);
    getListView().setEmptyView(view.findViewById(R.id.listEmpty));
    // The list has an empty adapter from the start, until the first page replaces it.
    getListView().setAdapter(new SearchResultsAdapter(getActivity(), new ArrayList<>(), true,
        false));

    mTotalCount = (TextView) view.findViewById(R.id.totalSearchCount);
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Passing null for both arguments issues the plain first-page request.
    startRequest(null, null);
  }

  @Override
  public void startSortedRequest(final Map<String, String> requestMap, final boolean withHeader) {
    this.mWithHeader = withHeader;

    // Removing the adapter empties the list at once. Pages for the old sort that arrive later then
    // find no adapter and are dropped in handleListResult.
    getListView().setAdapter(null);

    if (mActivityCallback != null) {
      mActivityCallback.toggleLeftMenu();
    }

    // Rebuilding from the arguments drops the previous sort keys. For example, after a zipcode
    // sort, a sort without a direction would otherwise still carry sort_direction=asc. putAll then
    // overrides any same-named key from the arguments.
    mRequestList = getNewMapFromArguments();
    mRequestList.putAll(requestMap);

    startRequest(null, null);
  }

  private HashMap<String, String> getNewMapFromArguments() {
    // get new map, because else the map will be changed permanently
    return new HashMap<String, String>((HashMap<String, String>) getArguments().getSerializable("map"));
  }

  @Override
  public void onItemClick(final AdapterView<?> adapterView, final View view, final int pos, final long id) {
    super.onItemClick(adapterView, view, pos, id);

    // The profile opens only when mItemClickErrorHandled is false after the base class has handled
    // the click.
    if (!mItemClickErrorHandled) {
      final SearchResultUsers item = (SearchResultUsers) adapterView.getAdapter().getItem(pos);

      final Intent intent = new Intent(getActivity(), OtherProfileActivity.class);
      // The user id is passed to the profile screen in its string form.
      intent.putExtra("user_id", item.getId().toString());
      startActivity(intent);
    }

  }

  @Override
  protected void handleListResult(final MainResponse mainResponse, final RequestMethods requestMethod,
      final boolean requestMoreItems, final IActionDialogFinishedCallback callback, final int callbackId) {
    super.handleListResult(mainResponse, requestMethod, requestMoreItems, callback, callbackId);

    if (mainResponse.isSuccess()) {
      // A first page builds a new adapter using the current mWithHeader flag and shows the total
      // count from the result objects.
      if (!requestMoreItems) {
        // first request
        getListView().setAdapter(
            new SearchResultsAdapter(getActivity(), mainResponse.getSearchResultAsAdapterItems(), true,
                mWithHeader));
        mTotalCount.setText(mainResponse.getMainResult().getResultObjects().getTotalSearchCount()
            .toString());
      } else {
        // maybe at the end
        if (mainResponse.getSearchResults().isEmpty()) {
          // An empty further page marks the end and stops the loading indicator; a late one after
          // a re-sort cleared the list is dropped.
          if (getListView().getAdapter() != null) {
            setListAtEnd(true);
            ((AAddEditBaseAdapter) getListView().getAdapter()).setListLoading(false);
          }
        } else {
          // add to adapter
          final SearchResultsAdapter adapter =
              (SearchResultsAdapter) getListView().getAdapter();
          // A null adapter means a re-sort has cleared the list, so this late page is discarded.
          if (adapter != null) {
            adapter.addToList(mainResponse.getSearchResultAsAdapterItems());
          }
        }
      }
    } else {
      // set loading error
      if (getListView().getAdapter() != null) {
        ((AAddEditBaseAdapter) getListView().getAdapter()).setLoadingError();
      }
    }
  }
}
