/*
 * Shows the user's push-notification switches, loads their current values from the server and
 * sends one change to the server each time a switch is flipped. On view creation getPushSettings
 * requests the settings, and PushResults routes the reply to handleGetPush. handleGetPush sets
 * each switch from a 0/non-zero map value and only then attaches the listeners, so loading never
 * fires a request. A toggle stores the switch in mCurrentActive, opens a progress dialog and sends
 * that single setting. A failed reply flips the switch back without re-triggering the listener;
 * network failures reach the same handlers with a new MainResponse.
 */
package de.seltato.meinchatportal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;
import java.util.Map;

import org.jraf.android.backport.switchwidget.Switch;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    private Switch mNewMsg;
    private Switch mWink;
    private Switch mNewVisitor;
    private Switch mNewPresent;
    private Switch mNewPixFav;
    private Switch mNotAllowed;
    private Switch mInfos;

    private View mMainContainer;
    private View mProgress;
    private View mErrorView;

    /**
     * Switch whose change request is in flight: set in onCheckedChanged, read by handleSetPush to
     * revert it, and cleared after every reply.
     */
    private Switch mCurrentActive;

    public PushSettingsFragment() {
	super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	return inflater.inflate(R.layout.fragment_push_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);

	mNewMsg = (Switch) view.findViewById(R.id.fragment_push_settings_sw_newmsg);
	mWink = (Switch) view.findViewById(R.id.fragment_push_settings_sw_wink);
	mNewVisitor = (Switch) view.findViewById(R.id.fragment_push_settings_sw_new_visitor);
	mNewPresent = (Switch) view.findViewById(R.id.fragment_push_settings_sw_new_present);
	mNewPixFav = (Switch) view.findViewById(R.id.fragment_push_settings_sw_new_pix_fav);
	mNotAllowed = (Switch) view.findViewById(R.id.fragment_push_settings_sw_not_allowed);
	mInfos = (Switch) view.findViewById(R.id.fragment_push_settings_sw_infos);

	mProgress = view.findViewById(R.id.progressElementScrollView);
	mErrorView = view.findViewById(R.id.errorContainer);
	mMainContainer = view.findViewById(R.id.mainContainer);
	View retryButton = view.findViewById(R.id.errorButton);
	// The retry button is only visible in the ERROR state and repeats the whole settings load.
	retryButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		getPushSettings();
	    }
	});

	getPushSettings();
    }

    /**
     * Applies only the keys present in the reply; a missing key or a null map leaves that switch
     * in its layout state. The listeners are attached after all setChecked calls, so restoring the
     * server state does not send it back as changes.
     */
    private void setSwitchListeners(MainResponse response) {
	Map<String, Integer> map = response.getPushSettings();
	if (map != null) {
	    if (map.containsKey("new_private_message")) {
		mNewMsg.setChecked(fromIntegerToBoolean(map.get("new_private_message")));
	    }

	    if (map.containsKey("new_wink_message")) {
		mWink.setChecked(fromIntegerToBoolean(map.get("new_wink_message")));
	    }

	    if (map.containsKey("new_visitor")) {
		mNewVisitor.setChecked(fromIntegerToBoolean(map.get("new_visitor")));
	    }

	    if (map.containsKey("new_favorite_picture")) {
		mNewPixFav.setChecked(fromIntegerToBoolean(map.get("new_favorite_picture")));
	    }

	    if (map.containsKey("content_rejected")) {
		mNotAllowed.setChecked(fromIntegerToBoolean(map.get("content_rejected")));
	    }

	    if (map.containsKey("user_message")) {
		mInfos.setChecked(fromIntegerToBoolean(map.get("user_message")));
	    }

	    if (map.containsKey("new_present")) {
		mNewPresent.setChecked(fromIntegerToBoolean(map.get("new_present")));
	    }
	}

	// From here on, every checked change by the user goes through onCheckedChanged.
	mNewMsg.setOnCheckedChangeListener(this);
	mWink.setOnCheckedChangeListener(this);
	mNewVisitor.setOnCheckedChangeListener(this);
	mNewPixFav.setOnCheckedChangeListener(this);
	mNotAllowed.setOnCheckedChangeListener(this);
	mInfos.setOnCheckedChangeListener(this);
	mNewPresent.setOnCheckedChangeListener(this);
    }

    /**
     * Any non-zero value counts as enabled, e.g. 1 or 2 give true and 0 gives false.
     */
    private boolean fromIntegerToBoolean(int value) {
	return value != 0;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	// The cast holds because this fragment is registered only on Switch views.
	mCurrentActive = (Switch) buttonView;

	// The progress dialog stays open until handleSetPush dismisses it when the reply or failure
	// arrives.
	createProgressDialog();
	changeSettingForSwitch(mCurrentActive);
    }

    private void changeSettingForSwitch(Switch currentActive) {
	// Each request carries the user id plus exactly one setting entry for the toggled switch.
	HashMap<String, String> requestMap = new HashMap<String, String>();
	requestMap.put("user_id", RequestHelper.getUserId(getActivity()));
	putRequestParameterForSwitch(currentActive, requestMap);

	mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.PUSH_SETTINGS_SET.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(requestMap), new PushResults(RequestConstants.RequestMethods.PUSH_SETTINGS_SET));
    }

    /**
     * Turns the switch back manually if an error occurs, without triggering the listener.
     */
    private void turnSwitchBack(Switch switchToReset) {
	// Without detaching the listener, setChecked would call onCheckedChanged and send the reverted
	// value as a new request.
	switchToReset.setOnCheckedChangeListener(null);
	switchToReset.setChecked(!switchToReset.isChecked());
	switchToReset.setOnCheckedChangeListener(this);
    }

    private void putRequestParameterForSwitch(Switch pushSwitch, HashMap<String, String> requestMap) {
	// The template's placeholder is replaced by the server key, e.g. the new-message switch turned
	// on yields "settings[new_private_message]" = "1".
	final String key = "settings[XXX]";

	// An id not listed below keeps "unknown" and is sent as "settings[unknown]".
	String keyValue = "unknown";
	switch (pushSwitch.getId()) {
	case R.id.fragment_push_settings_sw_newmsg:
	    keyValue = "new_private_message";
	    break;
	case R.id.fragment_push_settings_sw_wink:
	    keyValue = "new_wink_message";
	    break;
	case R.id.fragment_push_settings_sw_new_visitor:
	    keyValue = "new_visitor";
	    break;
	case R.id.fragment_push_settings_sw_new_present:
	    keyValue = "new_present";
	    break;
	case R.id.fragment_push_settings_sw_new_pix_fav:
	    keyValue = "new_favorite_picture";
	    break;
	case R.id.fragment_push_settings_sw_not_allowed:
	    keyValue = "content_rejected";
	    break;
	case R.id.fragment_push_settings_sw_infos:
	    keyValue = "user_message";
	    break;
	default:
	    break;
	}
	// isChecked already holds the new state, because the listener runs after the switch has
	// changed.
	requestMap.put(key.replace("XXX", keyValue), pushSwitch.isChecked() ? "1" : "0");
    }

    private void getPushSettings() {
	showContent(Show.LOADING);
	HashMap<String, String> requestMap = new HashMap<String, String>();
	requestMap.put("user_id", RequestHelper.getUserId(getActivity()));
	mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.PUSH_SETTINGS_GET.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(requestMap), new PushResults(RequestConstants.RequestMethods.PUSH_SETTINGS_GET));
    }

    /**
     * The main container is made INVISIBLE rather than GONE, so it keeps its space while loading
     * or in the error state.
     */
    private void showContent(final Show show) {
	switch (show) {
	case LOADING:
	    mMainContainer.setVisibility(View.INVISIBLE);
	    mProgress.setVisibility(View.VISIBLE);
	    mErrorView.setVisibility(View.GONE);
	    break;
	case SHOW:
	    mMainContainer.setVisibility(View.VISIBLE);
	    mProgress.setVisibility(View.GONE);
	    mErrorView.setVisibility(View.GONE);
	    break;
	case ERROR:
	    mMainContainer.setVisibility(View.INVISIBLE);
	    mProgress.setVisibility(View.GONE);
	    mErrorView.setVisibility(View.VISIBLE);
	    break;
	}
    }

    /**
     * A successful reply fills the switches and reveals them; any other reply, including one
     * created for a network failure, shows the error view with its retry button.
     */
    public void handleGetPush(MainResponse response) {
	if (response.isSuccess()) {
	    setSwitchListeners(response);
	    showContent(Show.SHOW);
	} else {
	    // show error
	    showContent(Show.ERROR);
	}
    }

    /**
     * Dismisses the dialog opened in onCheckedChanged. On failure it reverts mCurrentActive, so
     * the switch again matches the last value the server accepted.
     */
    public void handleSetPush(MainResponse response) {
	dismissDialog();

	if (response.isSuccess()) {
	    RTLToast.showRTLToast(getActivity(), getString(R.string.fragment_push_settings_success_set_push), false);
	} else {
	    turnSwitchBack(mCurrentActive);
	    RTLToast.showRTLToast(getActivity(), getString(R.string.fragment_push_settings_error_set_push), false);
	}

	mCurrentActive = null;
    }

    /**
     * One instance is created per request, and the request method it stores decides which handler
     * receives the result.
     */
    private class PushResults implements Callback<MainResponse> {
	private RequestConstants.RequestMethods mRequestMethods;

	public PushResults(RequestConstants.RequestMethods reqMethods) {
	    mRequestMethods = reqMethods;
	}

	@Override
	public void success(MainResponse mainResponse, Response response) {
	    // The null-view check skips the UI work once the fragment's view is gone, because the
	    // switch and container fields still point at the old views.
	    if (getView() != null) {
		switch (mRequestMethods) {
		case PUSH_SETTINGS_SET:
		    handleSetPush(mainResponse);
		    break;
		case PUSH_SETTINGS_GET:
		    handleGetPush(mainResponse);
		    break;
		default:
		    break;
		}
		mCurrentActive = null;
	    }

	    // This runs even when the view is gone and passes the server reply to ActionDialog with
	    // null and 0 for its other arguments.
	    if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
		// Check if there is a dialog to show
		ActionDialog.checkForDialog(getActivity().getSupportFragmentManager(), mainResponse, null, 0);
	    }
	}

	@Override
	public void failure(final RetrofitError error) {
	    if (getView() != null) {
		switch (mRequestMethods) {
		case PUSH_SETTINGS_SET:
		    // A new MainResponse stands in for the missing body, so failures reuse the same
		    // dismiss-and-revert or error-view path as unsuccessful replies.
		    handleSetPush(new MainResponse());
		    break;
		case PUSH_SETTINGS_GET:
		    handleGetPush(new MainResponse());
		    break;
		default:
		    break;
		}

		mCurrentActive = null;
	    }
	}
    }
}
