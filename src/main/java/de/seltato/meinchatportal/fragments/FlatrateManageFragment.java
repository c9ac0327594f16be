/*
 * Loads the user's current flatrate status from the server and shows it, or an error panel with a
 * reload button. Each onResume and each reload click calls loadFlatrateInfo, which switches to the
 * loading state and fills price, payment provider, dates, status and a subscription-management
 * link from the response. handleVisibilities keeps exactly one of the progress bar, content
 * container and error panel visible. When the server reports a missing flatrate and the stored
 * mobile number is a dummy, an action text opens the phone number dialog with this fragment as its
 * IAccountSettings listener, and dismissing that dialog asks the activity to reopen the manage
 * screen.
 */
package de.seltato.meinchatportal.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.seltato.meinchatportal.ABaseActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.interfaces.IAccountSettings;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.PaymentPackage;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FlatrateManageFragment extends BaseFragment implements IAccountSettings {

    private static final String TAG = FlatrateManageFragment.class.getSimpleName();
    /**
     * The three state views are looked up in onViewCreated; handleVisibilities dereferences them,
     * so it must not run before the view exists.
     */
    private ProgressBar mProgressBar;
    private View mContainer;
    private View mErrorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flatrate_manage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mErrorView = view.findViewById(R.id.llErrorContainer);
        mProgressBar = ((ProgressBar) view.findViewById(R.id.pbLoading));
        mContainer = view.findViewById(R.id.rlContainer);
        view.findViewById(R.id.btErrorReload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFlatrateInfo();
            }
        });

        // Delegates to the activity's flat icon handler, passing null as the view; nothing happens
        // when the host is not an ABaseActivity.
        view.findViewById(R.id.btStartPayment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                    ((ABaseActivity) getActivity()).flatIconClicked(null);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onViewCreated refreshes the status every time the screen
        // returns to the foreground, after the state views are already bound.
        loadFlatrateInfo();
    }

    /**
     * Sends only the user id. The callbacks end in SHOW or ERROR, but when the view is already
     * gone as the response arrives, nothing is changed and the loading state stays.
     */
    private void loadFlatrateInfo() {
        handleVisibilities(Show.LOADING);

        HashMap<String, String> reqMap = new HashMap<>();
        reqMap.put("user_id", RequestHelper.getUserId(getActivity()));
        mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.PAYMENT_GET_FLATRATE_STATUS.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(reqMap), new Callback<MainResponse>() {
            @Override
            public void success(MainResponse pMainResponse, Response pResponse) {
                Log.d(TAG, "success called");
                if (getView() != null) {
                    if (pMainResponse.isSuccess()) {
                        handleActionDialogInResult(pMainResponse, RequestConstants.RequestMethods.PAYMENT_GET_FLATRATE_STATUS, null, 0);
                        // Checked again after handleActionDialogInResult; if the view is gone by
                        // then, the error state is set instead of filling any fields.
                        if (getView() != null) {
                            getView().findViewById(R.id.tvErrorHeading).setVisibility(View.GONE);
                            getView().findViewById(R.id.tvErrorSecondMessage).setVisibility(View.GONE);
                            ((TextView) getView().findViewById(R.id.tvFlatType)).setText("FLAT");
                            // Only FlatS, FlatM and FlatL set an icon and the included-services
                            // heading; other types, Basic among them, keep the label "FLAT"
                            // without an icon and the heading from the layout.
                            switch (pMainResponse.getUserFlatrate()) {
                                case FlatS:
                                    ((TextView) getView().findViewById(R.id.tvFlatType)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_flat_s, 0);
                                    ((TextView) getView().findViewById(R.id.tvAllowedPaymentProviderHeading)).setText(R.string.included_services_title_flattype_s);
                                    break;
                                case FlatM:
                                    ((TextView) getView().findViewById(R.id.tvFlatType)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_flat_m, 0);
                                    ((TextView) getView().findViewById(R.id.tvAllowedPaymentProviderHeading)).setText(R.string.included_services_title_flattype_m);
                                    break;
                                case FlatL:
                                    ((TextView) getView().findViewById(R.id.tvFlatType)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_flat_l, 0);
                                    ((TextView) getView().findViewById(R.id.tvAllowedPaymentProviderHeading)).setText(R.string.included_services_title_flattype_l);
                                    break;
                                default:
                                    break;
                            }
                            // Detail fields are filled only when the result carries result
                            // objects; otherwise the content is shown with the layout's texts. The
                            // price gets a euro sign appended, so a value P becomes "P €".
                            if (pMainResponse.getMainResult() != null && pMainResponse.getMainResult().getResultObjects() != null) {
                                ((TextView) getView().findViewById(R.id.tvFlatPrice)).setText(pMainResponse.getMainResult().getResultObjects().getUserFlatPrice() + " \u20ac");
                                ((TextView) getView().findViewById(R.id.tvAllowedPaymentProvider)).setText(pMainResponse.getMainResult().getResultObjects().getUserFlatPaymentProvider());
                                ((TextView) getView().findViewById(R.id.tvFlatCreationDate)).setText(pMainResponse.getMainResult().getResultObjects().getUserFlatCreationDate());
                                ((TextView) getView().findViewById(R.id.tvFlatStatus)).setText(pMainResponse.getMainResult().getResultObjects().getUserFlatStatus());
                                ((TextView) getView().findViewById(R.id.tvFlatEndDate)).setText(pMainResponse.getMainResult().getResultObjects().getUserFlatEndDate());
                                ((TextView) getView().findViewById(R.id.tvFlatNextBillingDate)).setText(pMainResponse.getMainResult().getResultObjects().getUserFlatNextBillingDate());
                                // The cancellation line is only touched for non-Basic flatrates
                                // that have a non-empty next billing date; otherwise it keeps the
                                // layout's text.
                                if (pMainResponse.getUserFlatrate() != PaymentPackage.FlatrateType.Basic && !TextUtils.isEmpty(pMainResponse.getMainResult().getResultObjects().getUserFlatNextBillingDate())) {
                                    String aCancelledDateString = pMainResponse.getMainResult().getResultObjects().getUserFlatCancelledAtDate();
                                    // An empty or "-" cancellation date gets an underlined "Abo
                                    // verwalten" link to the app's store listing; any other value
                                    // is shown as plain text without a listener.
                                    if (TextUtils.isEmpty(aCancelledDateString) || "-".equals(aCancelledDateString)) {
                                        ((TextView) getView().findViewById(R.id.tvFlatCancelledDate)).setText(Html.fromHtml("<u>Abo verwalten</u>"));
                                        getView().findViewById(R.id.tvFlatCancelledDate).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    // The market: scheme opens the store app; if no
                                                    // activity handles it, the same listing is opened as
                                                    // an https page instead.
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                                                } catch (ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                                                }
                                            }
                                        });
                                    } else {
                                        ((TextView) getView().findViewById(R.id.tvFlatCancelledDate)).setText(pMainResponse.getMainResult().getResultObjects().getUserFlatCancelledAtDate());
                                    }
                                }
                            }
                            handleVisibilities(Show.SHOW);
                        } else {
                            handleVisibilities(Show.ERROR);
                        }
                    } else {
                        Log.d(TAG, "success: " + pMainResponse.getErrorMessage());
                        // A missing flatrate, matched case-insensitively, is not treated as an
                        // error: the content container is shown, with the extra message parts
                        // either wired to the phone number dialog or hidden.
                        if ("flatrate_missing".equalsIgnoreCase(pMainResponse.getErrorMessage())) {
                            if (getView() != null && getContext() != null) {
                                // For a dummy mobile number the error heading and second message
                                // stay visible and the action text opens the phone number dialog,
                                // whose dismissal arrives in onDialogDismiss.
                                if (UserStatusHelper.isDummyMSISDN(getContext())) {
                                    Log.d(TAG, "success: mobile number not provided yet!");
                                    getView().findViewById(R.id.tvErrorSecondMessageAction).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            PhoneNrFragment.showDialog(getFragmentManager(), FlatrateManageFragment.this);
                                        }
                                    });
                                } else {
                                    getView().findViewById(R.id.tvErrorHeading).setVisibility(View.GONE);
                                    getView().findViewById(R.id.tvErrorSecondMessage).setVisibility(View.GONE);
                                }
                            }
                            handleVisibilities(Show.SHOW);
                        } else {
                            handleVisibilities(Show.ERROR);
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError pRetrofitError) {
                // The null check keeps logging from failing, so a null error logs an empty
                // message.
                Log.d(TAG, "failure: error called. " + (pRetrofitError != null ? pRetrofitError.getMessage() : ""));
                if (getView() != null) {
                    handleVisibilities(Show.ERROR);
                }
            }
        });
    }

    /**
     * LOADING, ERROR and SHOW each leave exactly one of the error panel, progress bar and content
     * container visible.
     */
    private void handleVisibilities(Show pStatus) {
        switch (pStatus) {
            case LOADING:
                mErrorView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mContainer.setVisibility(View.GONE);
                break;
            case ERROR:
                mErrorView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mContainer.setVisibility(View.GONE);
                break;
            case SHOW:
                mErrorView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Called when the phone number dialog closes; the tag is ignored and the activity is asked to
     * open the manage screen again.
     */
    @Override
    public void onDialogDismiss(String pDialogTag) {
        if (getActivity() != null && getActivity() instanceof ABaseActivity) {
            ((ABaseActivity) getActivity()).openManageFlatrateScreen();
        }
    }
}
