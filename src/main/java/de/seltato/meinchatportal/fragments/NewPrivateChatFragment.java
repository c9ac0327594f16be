/*
 * Screen for starting a private chat with a nickname that is typed, picked from search suggestions
 * or taken from favorites. Each text change restarts loader 1, which sends the current text to the
 * nickname search. The loader's results become the adapter of the autocomplete field. Picking a
 * suggestion stores its text in currentSelection, so the watcher does not search again for text
 * that was just completed. The start button opens PrivateChatActivity with the field's nickname.
 * When the price list reports a cost status below 3, a label is shown that leads to the flatrate
 * booking screen.
 */
package de.seltato.meinchatportal.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.seltato.meinchatportal.ABaseActivity;
import de.seltato.meinchatportal.PrivateChatActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.helper.KeyboardHelper;
import de.seltato.meinchatportal.helper.PriceListHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.SearchResultUsers;
import de.seltato.meinchatportal.listener.IFavoriteChooserDialog;
import de.seltato.meinchatportal.loader.UniversalLoader;

import java.util.HashMap;
import java.util.Map;

public class NewPrivateChatFragment extends BaseFragment implements View.OnClickListener, IFavoriteChooserDialog {

    private AutoCompleteTextView mNicknameView;

    private ScrollView mScroll;

    private ProgressBar mAutocompleteProgressbar;

    /**
     * Compared against the field text in afterTextChanged, so text equal to the last picked
     * suggestion does not start another search.
     */
    private String currentSelection = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would not receive the home item in onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_private_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.choose_favorites).setOnClickListener(this);
        view.findViewById(R.id.button_new_chat).setOnClickListener(this);
        mNicknameView = (AutoCompleteTextView) view.findViewById(R.id.chat_newchat_nick);
        mScroll = (ScrollView) view.findViewById(R.id.new_chat_scroll);
        mNicknameView.addTextChangedListener(mWatcher);
        mNicknameView.setOnItemClickListener(mNicknameItemClick);

        mAutocompleteProgressbar = (ProgressBar) view.findViewById(R.id.map_loading_progress);
        // MULTIPLY with black tints the indeterminate spinner dark. The bar stays as the layout
        // sets it until a search starts.
        mAutocompleteProgressbar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

        // The label is loaded, wired and made visible only for cost status 0 to 2. At 3 or above
        // it keeps whatever visibility the layout gives it.
        if (PriceListHelper.getCostStatus("user_action_private_message_write", getContext()) < 3) {
            ImageView free = (ImageView) view.findViewById(R.id.user_action_free_label);
            ImageLoader
                    .getInstance()
                    .displayImage(
                            PriceListHelper.getFreeUserActionImage("user_action_private_message_write", getContext()),
                            free);
            free.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlatrateBookFragment flat = new FlatrateBookFragment();
                    Bundle args = new Bundle();
                    // Tells the booking screen which user action led the user there.
                    args.putString("key.origin", "user_action_private_message_write");
                    flat.setArguments(args);
                    ((ABaseActivity) getActivity()).setContentFragment(flat,
                            ((ABaseActivity) getActivity()).getTagForFragmentClass(FlatrateBookFragment.class));
                }
            });
            free.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean retValue;

        switch (item.getItemId()) {
        case android.R.id.home:
            // Up closes the whole activity instead of stepping back through fragments.
            getActivity().finish();
            retValue = true;
            break;

        default:
            retValue = super.onOptionsItemSelected(item);
            break;
        }

        return retValue;
    }

    @Override
    public void onNicknameChosen(String nickname) {
        // Setting the text fires mWatcher. It starts a search for this nickname unless the
        // nickname equals currentSelection.
        mNicknameView.setText(nickname);

    }

    @Override
    public void onClick(View v) {

        Intent startChat;

        switch (v.getId()) {

        case R.id.button_new_chat:

            // Only a completely empty field is refused. Text made only of spaces is still sent as
            // the receiver nickname.
            if (!mNicknameView.getText().toString().isEmpty()) {
                startChat = new Intent(getActivity(), PrivateChatActivity.class);
                startChat.putExtra("threadType", 1);
                startChat.putExtra("receiverNickname", mNicknameView.getText().toString());
                startActivity(startChat);
            } else {
                RTLToast.showRTLToast(getActivity(), "Bitte tragen sie einen Nickname ein oder suchen sie einen User aus der Favoritenliste aus");
            }
            break;

        case R.id.choose_favorites:
            // Passes this fragment as the IFavoriteChooserDialog, so a chosen favorite can arrive
            // through onNicknameChosen.
            AddEditListFragment.showAsFavoritesDialog(getChildFragmentManager(), this);
            break;

        default:
            break;
        }
    }

    private AdapterView.OnItemClickListener mNicknameItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            KeyboardHelper.hideKeyboard(getActivity());
            if (null != parent) {
                SearchResultUsers user = (SearchResultUsers) parent.getAdapter().getItem(position);
                // The stored text is the suggestion's toString, the form in which the ArrayAdapter
                // shows it.
                currentSelection = user.toString();
            }
            // Clearing the adapter stops the old suggestions from showing again. The next finished
            // search installs a fresh adapter.
            mNicknameView.setAdapter(null);
        }
    };

    private TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence txt, int start, int before, int count) {
            // Each keystroke scrolls so the top of the nickname field sits at the top of the
            // scroll view.
            mScroll.smoothScrollTo(0, mNicknameView.getTop());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable txt) {
            // Example: typing "m" and then "ma" restarts loader 1 twice, and restartLoader drops
            // the earlier query. Text written by a completion, or text equal to currentSelection,
            // does not start a search. Clearing the field to length 0 does not start one either.
            if (txt.length() >= 1 && !txt.toString().equals(currentSelection) && !mNicknameView.isPerformingCompletion()) {
                getLoaderManager().restartLoader(1, null, mNicknameSearch);
            } else {
                // While a completion is in progress the dropdown is left as it is, because the
                // item click handler deals with it.
                if (!mNicknameView.isPerformingCompletion()) {
                    mNicknameView.dismissDropDown();
                }
            }
        }
    };

    private LoaderManager.LoaderCallbacks<MainResponse> mNicknameSearch = new LoaderManager.LoaderCallbacks<MainResponse>() {

        @Override
        public void onLoaderReset(Loader<MainResponse> loader) {
        }

        @Override
        public void onLoadFinished(Loader<MainResponse> loader, MainResponse response) {
            mAutocompleteProgressbar.setVisibility(View.INVISIBLE);
            // On failure the spinner is still hidden, but the old adapter and dropdown are left
            // unchanged.
            if (response.isSuccess()) {
                // The field may have been emptied while the request was running. In that case no
                // suggestions are shown.
                if (mNicknameView.getText().length() >= 1) {
                    mNicknameView.setAdapter(new ArrayAdapter<SearchResultUsers>(getActivity(),
                            android.R.layout.simple_list_item_1, response.getSearchResults()));
                    mNicknameView.showDropDown();
                } else {
                    mNicknameView.dismissDropDown();
                }
            }
        }

        @Override
        public Loader<MainResponse> onCreateLoader(int id, Bundle args) {
            // The query reads the field text when the loader is created, so every restart searches
            // for the text as it is at that moment.
            mAutocompleteProgressbar.setVisibility(View.VISIBLE);
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", mNicknameView.getText().toString());
            map.put("sort", "name");
            // Results come back sorted by name in ascending order. The adapter shows them in that
            // order.
            map.put("sort_direction", "asc");
            return new UniversalLoader(getActivity(), RequestConstants.RequestMethods.USER_NICKNAMES, map);
        }
    };
}
