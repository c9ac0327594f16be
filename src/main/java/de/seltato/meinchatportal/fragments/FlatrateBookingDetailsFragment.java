/*
 * Shows the details of one flatrate payment package, picked by ticket type, and starts either a
 * purchase or a ticket upgrade. getNewInstance stores the flatrate and ticket type. onViewCreated
 * fills the name, price, text blocks and feature WebView from that package, then wires the terms
 * links and the payment button. The button hands ordinary purchases to the hosting ABaseActivity;
 * upgrades may first pass a confirmation dialog and then go to doTicketUpgrade, which posts the
 * upgrade request and navigates to the flatrate account screen after the result dialog. onResume
 * registers a purchase-success listener that navigates to the same screen.
 */
package de.seltato.meinchatportal.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.seltato.meinchatportal.ABaseActivity;
import de.seltato.meinchatportal.MainActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.dialogfragments.AlertDialogFragment;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.interfaces.IAlertDialog;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.PaymentPackage;
import de.seltato.meinchatportal.models.Flatrate;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FlatrateBookingDetailsFragment extends BaseFragment {

    private static final String TAG = FlatrateBookingDetailsFragment.class.getSimpleName();
    /**
     * Set only by getNewInstance, directly on the instance rather than through fragment arguments;
     * when either is null, onViewCreated returns before touching the views.
     */
    private Flatrate mFlatrate;
    private PaymentPackage.TicketType mTicketType;

    public static FlatrateBookingDetailsFragment getNewInstance(Flatrate pFlatrate, PaymentPackage.TicketType pTicketType) {
        FlatrateBookingDetailsFragment fragment = new FlatrateBookingDetailsFragment();
        fragment.mFlatrate = pFlatrate;
        fragment.mTicketType = pTicketType;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flatrate_booking_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated: called");

        // Without both values, or without a package for this ticket type, the layout stays as
        // inflated and no click listeners are attached.
        if (mFlatrate == null || mTicketType == null) {
            return;
        }

        if (mFlatrate.getPaymentPackageByType(this.mTicketType) == null) {
            return;
        }

        Log.d(TAG, "onViewCreated: data initialized");

        // Basic flatrates get the plain label; any other type gets the label plus the flatrate's
        // icon drawn at the end of the text.
        if (mFlatrate.getFlatrateType() == PaymentPackage.FlatrateType.Basic) {
            ((TextView) view.findViewById(R.id.tvFlatType)).setText("BASIC");
        } else {
            ((TextView) view.findViewById(R.id.tvFlatType)).setText("FLAT");
            ((TextView) view.findViewById(R.id.tvFlatType)).setCompoundDrawablesWithIntrinsicBounds(0, 0, mFlatrate.getIconResId(), 0);
        }

        ((TextView) view.findViewById(R.id.tvFlatrateType)).setText(mFlatrate.getPaymentPackageByType(mTicketType).getName());
        // The three-month ticket shows its absolute price with a period suffix, so a display price
        // P becomes "P / 3 Monate"; every other ticket type shows the monthly display price as it
        // is.
        if (mTicketType == PaymentPackage.TicketType.THREE_MONTHS) {
            ((TextView) view.findViewById(R.id.tvPriceMain)).setText(mFlatrate.getPaymentPackageByType(mTicketType).getAbsolutePriceToDisplay() + " / 3 Monate");
        } else {
            ((TextView) view.findViewById(R.id.tvPriceMain)).setText(mFlatrate.getPaymentPackageByType(mTicketType).getMonthlyPriceToDisplay());
        }
        ((TextView) view.findViewById(R.id.tvBlock1)).setText(Html.fromHtml(mFlatrate.getPaymentPackageByType(mTicketType).getTicketTypeInfo1()));
        ((TextView) view.findViewById(R.id.tvBlock2)).setText(Html.fromHtml(mFlatrate.getPaymentPackageByType(mTicketType).getTicketTypeInfo2()));
        ((WebView) view.findViewById(R.id.wvBlock3)).loadDataWithBaseURL(null, mFlatrate.getPaymentPackageByType(mTicketType).getFlatratePackageFeatureDetails(), "text/html", "utf-8", null);
        // Shared by blocks 4 and 6: opens the terms web page in the activity's content area, and
        // does nothing when the fragment is detached or hosted by another activity type.
        View.OnClickListener aListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                    ((ABaseActivity) getActivity()).setContentFragment(WebFragment.getNewInstance(RequestConstants.RequestMethods.WEB_AGB), "24");
                }
            }
        };

        TextView tvBlock4 = ((TextView) view.findViewById(R.id.tvBlock4));
        // Each disable flag hides its block; blocks 4 and 6 otherwise become links to the terms
        // page, while block 5 stays plain text.
        if (mFlatrate.getPaymentPackageByType(mTicketType).shouldDisableInfoBlock2()) {
            tvBlock4.setVisibility(View.GONE);
        } else {
            tvBlock4.setOnClickListener(aListener);
        }

        if (mFlatrate.getPaymentPackageByType(mTicketType).shouldDisableInfoBlock3()) {
            view.findViewById(R.id.tvBlock5).setVisibility(View.GONE);
        }

        TextView tvBlock6 = ((TextView) view.findViewById(R.id.tvBlock6));
        if (mFlatrate.getPaymentPackageByType(mTicketType).shouldDisableInfoBlock4()) {
            tvBlock6.setVisibility(View.GONE);
        } else {
            tvBlock6.setOnClickListener(aListener);
        }

        view.findViewById(R.id.btStartPayment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: Start Payment button clicked!");
                if (getActivity() != null && getActivity() instanceof ABaseActivity) {
                    // Only upgrade packages whose ticket type is not the one-month subscription
                    // take the upgrade path; everything else, including a one-month upgrade
                    // package, goes through the activity's purchase flow.
                    if (mFlatrate.getPaymentPackageByType(mTicketType).isTicketUpgrade()
                            && !mTicketType.equals(PaymentPackage.TicketType.ONE_MONTH_ABO)) {
                        // Without a fragment manager the dialog cannot be shown, so the upgrade
                        // runs straight away without confirmation.
                        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                            AlertDialogFragment.showNewDialog(getActivity().getSupportFragmentManager(), R.string.btn_yes, R.string.app_name, "M\u00f6chten Sie wirklich upgraden?", new IAlertDialog() {
                                @Override
                                public void onClick(int pClick, String pDialogType) {
                                    // Only the positive button starts the upgrade; any other
                                    // button just closes the dialog.
                                    if (pClick == DialogInterface.BUTTON_POSITIVE) {
                                        doTicketUpgrade();
                                    }
                                }
                            }, "choice");
                        } else {
                            doTicketUpgrade();
                        }
                    } else {
                        ((ABaseActivity) getActivity()).onPurchaseClick(mFlatrate.getPaymentPackageByType(mTicketType));
                    }
                }
            }
        });
    }

    /**
     * Shows the progress bar if the view still exists, then sends the user id and package id to
     * the upgrade endpoint. The bar is captured as a final local so both callbacks can hide it,
     * with null meaning there is nothing to hide.
     */
    private void doTicketUpgrade() {
        final ProgressBar progressBar;
        if (getView() != null) {
            progressBar = ((ProgressBar) getView().findViewById(R.id.pbLoading));
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar = null;
        }

        HashMap<String, String> reqMap = new HashMap<>();
        reqMap.put("user_id", RequestHelper.getUserId(getActivity()));
        reqMap.put("package_id", mFlatrate.getPaymentPackageByType(mTicketType).getId().toString());
        mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.PAYMENT_TRANSACTION_TICKET_UPGRADE.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(reqMap), new Callback<MainResponse>() {
            @Override
            public void success(MainResponse pMainResponse, Response pResponse) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // The toast only confirms success; the result is then always passed to
                // handleActionDialogInResult, whose finish callback navigates to the flatrate
                // account screen if the fragment is still attached.
                if (pMainResponse.isSuccess()) {
                    RTLToast.showRTLToast(getContext(), "Upgrade abgeschlossen.");
                }
                handleActionDialogInResult(pMainResponse, RequestConstants.RequestMethods.PAYMENT_TRANSACTION_TICKET_UPGRADE, new ActionDialog.IActionDialogFinishedCallback() {
                    @Override
                    public void onActionDialogFinished(int pShowUID) {
                        if (getActivity() != null) {
                            startActivity(MainActivity.upNavigation(getActivity(), R.id.flatrate_account_navigation));
                        }
                    }
                }, 0);
            }

            @Override
            public void failure(RetrofitError pRetrofitError) {
                // Failure only hides the progress bar; no message is shown to the user.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume, so a purchase started from this screen leads to the flatrate
        // account screen once the activity reports success.
        if (getActivity() != null && getActivity() instanceof ABaseActivity) {
            ((ABaseActivity) getActivity()).setPurchaseSuccessListener(new ABaseActivity.IOnPurchaseSuccessListener() {
                @Override
                public void onPurchaseSuccess() {
                    startActivity(MainActivity.upNavigation(getActivity(), R.id.flatrate_account_navigation));
                }
            });
        }
    }
}
