/*
 * Lists the sort options from a string array. On a tap it builds a request map from the matching
 * entry of a parallel values array and hands it to the registered ISearchResultsSort callback. Zip
 * code and nickname sorts are sent ascending, and only the zip code sort asks for a header.
 */
package de.seltato.meinchatportal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.seltato.meinchatportal.R;

import java.util.HashMap;
import java.util.Map;

public class SearchResultSortingFragment extends BaseFragment implements
    android.widget.AdapterView.OnItemClickListener {
  private ListView mList;

  private ISearchResultsSort mCallback;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_search_sort, container, false);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mList = (ListView) view.findViewById(R.id.search_list);

    mList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.list_activated_item,
        android.R.id.text1, getResources().getStringArray(R.array.user_search_params)));
    // The first option appears selected before any tap.
    mList.setItemChecked(0, true);
    mList.setOnItemClickListener(this);
  }

  public void setCallback(final ISearchResultsSort callback) {
    this.mCallback = callback;
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
    // The values array is read by the tapped position, so it must list entries in the same order
    // and count as user_search_params.
    final String sortString = getResources().getStringArray(R.array.user_search_params_values)[pos];

    final Map<String, String> reqMap = new HashMap<String, String>();
    boolean withHeader = false;

    // A null entry leaves the map empty and withHeader false, and that is still passed to the
    // callback.
    if (sortString != null) {
      reqMap.put("sort", sortString);
      if (sortString.equals("zipcode") || sortString.equals("nickname")) {
        reqMap.put("sort_direction", "asc");
      }
      if (sortString.equals("zipcode")) {
        withHeader = true;
      }
    }

    // Without a callback set through setCallback, a tap only moves the checked row.
    if (mCallback != null) {
      mCallback.startSortedRequest(reqMap, withHeader);
    }
  }

  public interface ISearchResultsSort {
    public void startSortedRequest(final Map<String, String> requestMap, final boolean withHeader);
  }
}
