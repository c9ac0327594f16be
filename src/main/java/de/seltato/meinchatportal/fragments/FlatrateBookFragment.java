/*
 * Loads the flatrate packages for the current user each time the fragment resumes and shows them
 * as four swipeable pages, Basic, S, M and L, with a radio-group page indicator.
 * loadAvailableFlatrates builds the request from several values: the user id, any active
 * subscription transaction ids the host MainActivity reports, the origin argument and the os. On a
 * reply it sorts the packages into four Flatrate objects and hands them to ViewPagerAdapter.
 * handleVisibilities switches between the loading, error and content states, and the retry button
 * repeats the load. The adapter's page fragments share one ScrollManager and one expand listener,
 * so a row expanded on one page expands on all.
 */
package de.seltato.meinchatportal.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import de.seltato.meinchatportal.MainActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.PaymentPackage;
import de.seltato.meinchatportal.models.Flatrate;
import de.seltato.meinchatportal.views.synced_scrollviews.ScrollManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FlatrateBookFragment extends BaseFragment {

    /**
     * Assigned in onViewCreated and again from the current view on each successful load.
     */
    private ViewPager mViewPager;
    private RadioGroup mPageIndicator;

    private ProgressBar mProgressBar;
    private View mErrorView;
    /**
     * These Flatrate objects are made anew on each successful load through onResume or retry, so
     * they hold only the server's latest packages.
     */
    private Flatrate mBaseFlatrate;
    private Flatrate mSmallFlatrate;
    private Flatrate mMediumFlatrate;
    private Flatrate mLargeFlatrate;
    
    /**
     * Value of the "key.origin" argument, sent as origin only when not empty; stays null without
     * that argument.
     */
    private String mOrigin;
    
    private static final String TAG = FlatrateBookFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flatrate_book, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mErrorView = view.findViewById(R.id.flatrate_book_error_layout);
        mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        mViewPager = (ViewPager)view.findViewById(R.id.flatrate_book_view_pager);
        mPageIndicator = (RadioGroup)view.findViewById(R.id.flatrate_book_page_indicator);

        view.findViewById(R.id.flatrate_book_error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAvailableFlatrates();
            }
        });
        
        if (getArguments() != null && getArguments().containsKey("key.origin")) {
        	mOrigin = getArguments().getString("key.origin");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back refreshes the packages and rebuilds the adapter;
        // this is why old page-change listeners are cleared before a new one is added.
        loadAvailableFlatrates();
    }
    
    /**
     * Shows the progress bar first; the request runs asynchronously and its callback moves the
     * screen to error or content.
     */
    private void loadAvailableFlatrates() {
        handleVisibilities(Show.LOADING);

        Map<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("user_id", RequestHelper.getUserId(getActivity()));
        
        // Subscription ids are added only when the host is a MainActivity that reports a non-empty
        // list; they go to RequestHelper.fromArrayToMapEntrys with the
        // active_subscriptions_provider_transaction_ids name.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
        	List<String> activeSubscriptionTransactionIds = ((MainActivity)getActivity()).getActiveSubscriptionTransactionIds();
        	if (activeSubscriptionTransactionIds != null && !activeSubscriptionTransactionIds.isEmpty()) {
        		RequestHelper.fromArrayToMapEntrys(reqMap, "active_subscriptions_provider_transaction_ids", activeSubscriptionTransactionIds);
        	}
        }
        
        Log.d(TAG, "loadAvailableFlatrates: origin = " + mOrigin);
        if (!TextUtils.isEmpty(mOrigin)) {
        	reqMap.put("origin", mOrigin);
        }
        
        reqMap.put("os", "android");

        mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.PAYMENT_GET_FLATRATE_PACKAGES.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(reqMap), new Callback<MainResponse>() {
            @Override
            public void success(MainResponse mainResponse, Response response) {
                // Runs before the view check, so the base handling with a null callback happens
                // even when the fragment's view is gone.
                handleActionDialogInResult(mainResponse, RequestConstants.RequestMethods.PAYMENT_GET_FLATRATE_PACKAGES, null, 0);

                Log.d(TAG, "success called");
                // A reply that comes after the view was destroyed is only logged, and no view is
                // touched.
                if (getView() != null) {
                    if (mainResponse.isSuccess()) {
                        // A successful reply with a null or empty package list shows the error
                        // view, the same as a failed one.
                        if (mainResponse.getPaymentPackageList() != null && !mainResponse.getPaymentPackageList().isEmpty()) {
                            int scrollPageIndex = 0;
                            
                            // Stays -1 when the result objects are missing; the start page then
                            // stays 0 unless some package id is also -1.
                            int focusedPackageId = -1;
                            
                            if (mainResponse.getMainResult() != null && mainResponse.getMainResult().getResultObjects() != null) {
                            	focusedPackageId = mainResponse.getMainResult().getResultObjects().getFocusedFlatratePaymentPackageId();
                            	Log.d(TAG, "success: flatrate package id to scroll to: " + focusedPackageId);
                            }
                            
                            /* build flatrates */
                            mBaseFlatrate = new Flatrate(PaymentPackage.FlatrateType.Basic, R.drawable.fullimage_basic);
                            mSmallFlatrate = new Flatrate(PaymentPackage.FlatrateType.FlatS, R.drawable.fullimage_s);
                            mMediumFlatrate = new Flatrate(PaymentPackage.FlatrateType.FlatM, R.drawable.fullimage_m);
                            mLargeFlatrate = new Flatrate(PaymentPackage.FlatrateType.FlatL, R.drawable.fullimage_l);
                            // Each package goes to the Flatrate of its type, and a package whose
                            // id equals focusedPackageId sets the start page: Basic 0, S 1, M 2, L
                            // 3. If focusedPackageId is 12 and a FlatM package has id 12,
                            // scrollPageIndex becomes 2; with several matches the last in the list
                            // wins, and with none it stays 0.
                            for (PaymentPackage paymentPackage : mainResponse.getPaymentPackageList()) {
                                switch (paymentPackage.getFlatrateType()) {
                                    case Basic:
                                        mBaseFlatrate.addPaymentPackage(paymentPackage);
                                        if (paymentPackage.getId() != null && paymentPackage.getId().intValue() == focusedPackageId) {
                                        	scrollPageIndex = 0;
                                        }
                                        break;
                                    case FlatS:
                                        mSmallFlatrate.addPaymentPackage(paymentPackage);
                                        if (paymentPackage.getId() != null &&  paymentPackage.getId().intValue() == focusedPackageId) {
                                        	scrollPageIndex = 1;
                                        }
                                        break;
                                    case FlatM:
                                        mMediumFlatrate.addPaymentPackage(paymentPackage);
                                        if (paymentPackage.getId() != null &&  paymentPackage.getId().intValue() == focusedPackageId) {
                                        	scrollPageIndex = 2;
                                        }
                                        break;
                                    case FlatL:
                                        mLargeFlatrate.addPaymentPackage(paymentPackage);
                                        if (paymentPackage.getId() != null &&  paymentPackage.getId().intValue() == focusedPackageId) {
                                        	scrollPageIndex = 3;
                                        }
                                        break;
                                }
                            }

                            
                            // Takes the pager from the current view rather than trusting the field
                            // set in onViewCreated.
                            mViewPager = (ViewPager) getView().findViewById(R.id.flatrate_book_view_pager);
                            // A limit of 4 keeps every other page of the four alive, so no page
                            // fragment is dropped while swiping.
                            mViewPager.setOffscreenPageLimit(4);
                            // Defaults to true when the result or its objects are absent; the same
                            // value goes to every page and is stored through UserStatusHelper.
                            boolean dummyMSISDNInUse = mainResponse.getMainResult() == null || mainResponse.getMainResult().getResultObjects() == null || mainResponse.getMainResult().getResultObjects().isDummyMSISDNInUse();
                            mViewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager(),mBaseFlatrate, mSmallFlatrate, mMediumFlatrate, mLargeFlatrate, dummyMSISDNInUse));
                            UserStatusHelper.setIsDummyMSISDN(getContext(), dummyMSISDNInUse);

                            // Drops the listener of a previous load so repeated loads don't stack
                            // listeners.
                            mViewPager.clearOnPageChangeListeners();
                            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(int position) {
                                    // Indicator children are taken by position, so the radio group
                                    // needs one child per page, in page order.
                                    mPageIndicator.check(mPageIndicator.getChildAt(position).getId());
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            });
                            mViewPager.setCurrentItem(scrollPageIndex);
                            // Checks the start page's indicator directly rather than relying on
                            // onPageSelected.
                            mPageIndicator.check(mPageIndicator.getChildAt(scrollPageIndex).getId());

                            handleVisibilities(Show.SHOW);
                        } else {
                            handleVisibilities(Show.ERROR);
                        }
                    } else {
                        handleVisibilities(Show.ERROR);
                    }
                } else {
                    Log.e(TAG, "success: getView() == null!");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Unlike the success path, no handleActionDialogInResult call is made here; the
                // error view is shown only if the view still exists.
                Log.d(TAG, "failure: error called. " + (error != null ? error.getMessage() : ""));
                if (getView() != null) {
                    handleVisibilities(Show.ERROR);
                }
            }
        });
    }
    
    /**
     * Each state shows exactly one of the error view, the pager and the progress bar and hides the
     * other two.
     */
    private void handleVisibilities(Show status) {
        switch (status) {
            case LOADING:
                mErrorView.setVisibility(View.GONE);
                mViewPager.setVisibility(View.GONE);

                mProgressBar.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                mErrorView.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.GONE);

                mProgressBar.setVisibility(View.GONE);
                break;
            case SHOW:
                mErrorView.setVisibility(View.GONE);
                mViewPager.setVisibility(View.VISIBLE);

                mProgressBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Builds the four page fragments once, in its constructor, and getItem returns those same
     * instances for positions 0 to 3.
     */
    public static class ViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * One expanded flag per expandable row index 0 to 3, shared by all four pages, so a row is
         * open or closed on every page at once.
         */
        private boolean[] mExpanded = new boolean[4];

        private FlatrateBookPageFragment mBaseFlatrateFragment;
        private FlatrateBookPageFragment mSmallFlatrateFragment;
        private FlatrateBookPageFragment mMediumFlatrateFragment;
        private FlatrateBookPageFragment mLargeFlatrateFragment;
        /**
         * One ScrollManager instance handed to all four pages.
         */
        private ScrollManager mScrollManager = new ScrollManager();

        public ViewPagerAdapter(FragmentManager fragmentManager, Flatrate baseFlatrate, Flatrate smallFlatrate,
                                Flatrate mediumFlatrate, Flatrate largeFlatrate, boolean dummyMSISDNInUse) {
            super(fragmentManager);
            // The booked type is checked in the order S, M, L, with Basic when none is booked; if
            // more than one reports booked, the first in that order wins. Every page gets the same
            // booked type.
            PaymentPackage.FlatrateType bookedFlatrateType = PaymentPackage.FlatrateType.Basic;
            if (smallFlatrate.isBooked()) {
                bookedFlatrateType = PaymentPackage.FlatrateType.FlatS;
            } else if (mediumFlatrate.isBooked()) {
                bookedFlatrateType = PaymentPackage.FlatrateType.FlatM;
            } else if (largeFlatrate.isBooked()) {
                bookedFlatrateType = PaymentPackage.FlatrateType.FlatL;
            }


            // mExpandClickListener is declared below, but field initializers run before the
            // constructor body, so it is already set when passed here.
            mBaseFlatrateFragment = FlatrateBookPageFragment.getNewInstance(mScrollManager, baseFlatrate, bookedFlatrateType, dummyMSISDNInUse, mExpandClickListener);
            mSmallFlatrateFragment = FlatrateBookPageFragment.getNewInstance(mScrollManager, smallFlatrate, bookedFlatrateType, dummyMSISDNInUse, mExpandClickListener);
            mMediumFlatrateFragment = FlatrateBookPageFragment.getNewInstance(mScrollManager, mediumFlatrate, bookedFlatrateType, dummyMSISDNInUse, mExpandClickListener);
            mLargeFlatrateFragment = FlatrateBookPageFragment.getNewInstance(mScrollManager, largeFlatrate, bookedFlatrateType, dummyMSISDNInUse, mExpandClickListener);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return mBaseFlatrateFragment;
                case 1:
                    return mSmallFlatrateFragment;
                case 2:
                    return mMediumFlatrateFragment;
                case 3:
                    return mLargeFlatrateFragment;
            }
            return null;
        }

        /**
         * Maps the clicked view's id to a row index: the feature expander is 0, relv_row_1 to
         * relv_row_3 are 1 to 3, and any other id falls back to 0. The row's flag is flipped and
         * the new state sent to all four pages; a click on relv_row_2 while mExpanded[2] is false
         * sets it true and calls toggleExpand(true, 2) on each page.
         */
        View.OnClickListener mExpandClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = 0;
                switch (v.getId()) {
                    case R.id.txtv_flat_features_expand:
                        index = 0;
                        break;
                    case R.id.relv_row_1:
                        index = 1;
                        break;
                    case R.id.relv_row_2:
                        index = 2;
                        break;
                    case R.id.relv_row_3:
                        index = 3;
                        break;
                }
                mExpanded[index] = !mExpanded[index];
                mBaseFlatrateFragment.toggleExpand(mExpanded[index], index);
                mSmallFlatrateFragment.toggleExpand(mExpanded[index], index);
                mMediumFlatrateFragment.toggleExpand(mExpanded[index], index);
                mLargeFlatrateFragment.toggleExpand(mExpanded[index], index);
            }

        };
    }
}
