/*
 * Loads the payment packages for the current user and shows them as a single-choice list, with a
 * loading view and an error view whose retry container reloads. The list keeps one header
 * container and one footer container. Each successful response refills them with a points info
 * block, an optional special offer, a terms button and a purchase button. The purchase button
 * passes the checked package to the host activity when it implements IPurchase. The list reloads
 * on every resume and, while resumed, after each purchase success reported by ABaseActivity.
 */
package de.seltato.meinchatportal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.seltato.meinchatportal.ABaseActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.adapter.PurchaseAdapter;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.PaymentPackage;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PurchaseFragment extends BaseFragment {
    private static final String TAG = PurchaseFragment.class.getSimpleName();
    private ListView mList;
    private View mEmptyView;
    private View mErrorView;
    /**
     * Added once to the list in onViewCreated; their content is replaced with each successful
     * response.
     */
    LinearLayout mCustomHeaders;
    LinearLayout mCustomFooters;

    /**
     * Null when the host activity does not implement IPurchase; purchase taps on a valid choice
     * then do nothing.
     */
    private IPurchase mPurchaseCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_purchase, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the activity is checked as the receiver of purchase clicks, not a parent fragment.
        if (getActivity() != null && getActivity() instanceof IPurchase) {
            mPurchaseCallback = (IPurchase) getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mList = (ListView) view.findViewById(R.id.listPayment);
        // Single choice lets the purchase button read the tapped package through
        // getCheckedItemPosition.
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mEmptyView = view.findViewById(R.id.containerLoading);
        mErrorView = view.findViewById(R.id.errorContainer);

        mCustomHeaders = new LinearLayout(getContext());
        mCustomFooters = new LinearLayout(getContext());

        mCustomHeaders.setOrientation(LinearLayout.VERTICAL);
        mCustomFooters.setOrientation(LinearLayout.VERTICAL);

        // Passing false makes the containers unselectable, so they cannot become the checked item.
        mList.addHeaderView(mCustomHeaders, null, false);
        mList.addFooterView(mCustomFooters, null, false);

        view.findViewById(R.id.retryContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRequest();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on each resume so a finished purchase reloads the packages and the shown
        // balance data.
        if (getActivity() != null && getActivity() instanceof ABaseActivity) {
            ((ABaseActivity) getActivity()).setPurchaseSuccessListener(
                    new ABaseActivity.IOnPurchaseSuccessListener() {
                        @Override
                        public void onPurchaseSuccess() {
                            startRequest();
                        }
                    });
        }

        startRequest();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume registers the listener again, so only the shown list reloads after a purchase.
        if (getActivity() != null && getActivity() instanceof ABaseActivity) {
            ((ABaseActivity) getActivity()).setPurchaseSuccessListener(null);
        }
    }

    /**
     * Shows the loading view first; without an activity no request is sent and the loading view
     * stays.
     */
    private void startRequest() {
        handleVisibility(Show.LOADING);
        mList.setVisibility(View.GONE);

        if (getActivity() != null) {
            HashMap<String, String> reqMap = new HashMap<>();
            reqMap.put("user_id", RequestHelper.getUserId(getActivity()));

            RequestResults callback = new RequestResults(RequestConstants.RequestMethods.PAYMENT_GET_PAYMENT_PACKAGES);
            mRetrofitRequestInterface.startRequest(
                    RequestConstants.RequestMethods.PAYMENT_GET_PAYMENT_PACKAGES.getMethodStringRetrofit(),
                    RequestHelper.getRequestValuesMap(reqMap),
                    callback);
        }
    }

    /**
     * Exactly one of loading, error and list is visible after each call.
     */
    private void handleVisibility(Show status) {
        switch (status) {
            case LOADING:
                mEmptyView.setVisibility(View.VISIBLE);
                mErrorView.setVisibility(View.GONE);
                mList.setVisibility(View.GONE);
                break;
            case ERROR:
                mEmptyView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
                mList.setVisibility(View.GONE);
                break;
            case SHOW:
                mEmptyView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the package response and also serves as click listener for the purchase button
     * inflated into the footer.
     */
    private class RequestResults implements View.OnClickListener, Callback<MainResponse> {
        private final RequestConstants.RequestMethods mRequestMethod;

        public RequestResults(RequestConstants.RequestMethods requestMethod) {
            mRequestMethod = requestMethod;
        }

        @Override
        public void success(MainResponse mainResponse, Response response) {
            Log.d(TAG, "success called");

            // The response can arrive after the view is destroyed; the views are then left alone,
            // but the dialog check below still runs.
            if (getView() != null) {
                if (mainResponse.isSuccess()) {
                    // Clearing first keeps repeated loads from stacking header and footer blocks.
                    mCustomHeaders.removeAllViews();
                    mCustomFooters.removeAllViews();

                    View agb = getLayoutInflater(null).inflate(R.layout.include_button_agb, null, false);
                    agb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WebFragment.showAsDialog(getChildFragmentManager(), RequestConstants.RequestMethods.WEB_AGB);
                        }
                    });

                    mCustomFooters.addView(agb);

                    View buttonView = getLayoutInflater(null).inflate(R.layout.include_button_purchase, null, false);
                    buttonView.findViewById(R.id.containerPurchase).setOnClickListener(this);
                    mCustomFooters.addView(buttonView);

                    View pointsInfo = getLayoutInflater(null).inflate(R.layout.include_points_info, null, false);
                    mCustomHeaders.addView(pointsInfo);

                    // The special offer block goes below the points info, because headers are
                    // added in order.
                    if (mainResponse.isSpecial()) {
                        View v = getLayoutInflater(null).inflate(R.layout.include_header_special_offer,
                                null, false);

                        ((TextView) v.findViewById(R.id.textSpecialCaption))
                                .setText(mainResponse.getSpecialCaption());
                        ((TextView) v.findViewById(R.id.textSpecialText))
                                .setText(mainResponse.getSpecialText());

                        ImageLoader.getInstance().displayImage(mainResponse.getMainResult().getResultObjects().getSpecialImageUrl(),
                                (ImageView) v.findViewById(R.id.imgSpecialOffer));

                        mCustomHeaders.addView(v);
                    }

                    if (getActivity() != null) {
                        mList.setAdapter(new PurchaseAdapter(getActivity(), mainResponse.getPaymentPackageList()));
                    }

                    handleVisibility(Show.SHOW);
                } else {
                    handleVisibility(Show.ERROR);
                }
            }

            // Lets ActionDialog show any dialog carried by the response, with no callback and id
            // 0, whether or not the request succeeded.
            if (getActivity() != null
                && getActivity().getSupportFragmentManager() != null) {
                ActionDialog.checkForDialog(getActivity().getSupportFragmentManager(), mainResponse,
                                            null, 0);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            Log.d(TAG, "failure: error called. " + (error != null ? error.getMessage() : ""));

            // The view is only touched while it exists; retry comes from the error view's
            // container.
            if (getView() != null) {
                handleVisibility(Show.ERROR);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.containerPurchase:
                    // Only positions between the header and footer views are packages
                    if (mList.getCheckedItemPosition() > mList.getHeaderViewsCount() - 1
                        && mList.getCheckedItemPosition() < mList.getCount() - mList.getFooterViewsCount()) {

                        // Example: one header, one footer and three packages give a count of 5, so
                        // only positions 1 to 3 pass; with nothing checked the position is -1,
                        // which fails the first test.
                        int pos = mList.getCheckedItemPosition();
                        if (mPurchaseCallback != null) {
                            PaymentPackage payment = (PaymentPackage) mList.getItemAtPosition(pos);
                            mPurchaseCallback.onPurchaseClick(payment);
                        }
                    } else {
                        // An invalid or missing choice only shows a hint when a context is still
                        // attached.
                        if (getContext() != null) {
                            RTLToast.showRTLToast(getContext(), getString(R.string.pleaseSelectPurchase));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Implemented by the host activity to start the purchase of the chosen package.
     */
    public interface IPurchase {
        void onPurchaseClick(PaymentPackage payment);
    }
}
