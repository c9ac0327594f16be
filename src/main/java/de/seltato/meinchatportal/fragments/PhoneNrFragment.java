package de.seltato.meinchatportal.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.seltato.meinchatportal.ABaseActivity;
import de.seltato.meinchatportal.BaseApplication;
import de.seltato.meinchatportal.LoginActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.dialogfragments.AlertDialogFragment;
import de.seltato.meinchatportal.helper.AnalyticsHelper;
import de.seltato.meinchatportal.helper.KeyboardHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.interfaces.IAccountSettings;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * A class called when validating/changing phone number
 */
public class PhoneNrFragment extends BaseFragment
    implements View.OnClickListener, ActionDialog.IActionDialogFinishedCallback {
    /**
     * Two-step flow: the number is validated first, which sends a TAN, and the TAN is checked
     * next. mPhoneNumberValid gates which step the OK button runs.
     */
    private static final String TAG = PhoneNrFragment.class.getSimpleName();
    private CheckBox mTanToggle;
    private CheckBox mPhoneToggle;
    private Button mOkButton, mTanAgainButton;
    // holds the validation in a boolean
    private boolean mPhoneNumberValid = false, mTanValid = false;
    private EditText mPhoneEditText, mTanEditText;
    private TextView mPhoneErrorText;
    private TextView mTanErrorText;
    private IPhoneNr mRegisterCallback;
    private MainResponse mResponse;
    private RequestConstants.RequestMethods mRequestMethod;
    private ActionDialog.IActionDialogFinishedCallback mActionDialogCallback;
    private int mActionDialogCallbackId;

    // preference file and keys used by this fragment
    static final String STORAGE_MSISDN = "a29269a543966584fe53f7c07b8c74bb";
    /**
     * The last well-formed number returned by the server is stored under this key. Its presence in
     * onResume skips the number step.
     */
    static final String KEY_MSISDN = "0b0957cd4cd1c9e2fb05e7c68a00b34c";
    /**
     * Argument flag: true when shown through showDialog to change the number, false for
     * registration through newInstance.
     */
    static final String KEY_CHANGEMSISDN = "1c9e2fb05e7c680b0957cd4cda00b34c";
    private IAccountSettings mCallback;
    
    @Override
    public void onAttach (Context context) {
        // Only a host activity implementing IPhoneNr is told about a successful TAN validation.
        // Other hosts attach without it.
        if (context instanceof IPhoneNr) {
            mRegisterCallback = (IPhoneNr) context;
        }
        super.onAttach(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_createaccount_phone, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mOkButton = (Button) view.findViewById(R.id.okButton);
        mOkButton.setOnClickListener(this);
        mTanAgainButton = (Button) view.findViewById(R.id.overAgainButton);
        mTanAgainButton.setOnClickListener(this);
        mPhoneEditText = (EditText) view.findViewById(R.id.nummer);
        mTanEditText = (EditText) view.findViewById(R.id.tan);
        mPhoneToggle = (CheckBox) view.findViewById(R.id.toggleButton);
        mTanToggle = (CheckBox) view.findViewById(R.id.toggleButton2);
        mPhoneErrorText = (TextView) view.findViewById(R.id.nummer_error);
        mTanErrorText = (TextView) view.findViewById(R.id.tan_error);

        // In registration mode this header and the cancel button stay hidden, so the cancel branch
        // of onClick is only reachable in change mode.
        if (getArguments() != null && getArguments().getBoolean(KEY_CHANGEMSISDN)) {
            // show the Mybox header and the cancel button when changing the number
            View myHeaderBox = view.findViewById(R.id.myboxContainer);
            myHeaderBox.setVisibility(View.VISIBLE);
            View cancelBtn = view.findViewById(R.id.createAccCancelBtn);
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setOnClickListener(this);
        }
    }

    @Override
	public void onResume() {
		super.onResume();
		// Registration mode only, and only when arguments exist. An instance built without
		// arguments tracks nothing.
		if(getArguments()!=null&&!getArguments().getBoolean(KEY_CHANGEMSISDN)) {
			AnalyticsHelper.trackScreen(BaseApplication.getTrackerInstance(getActivity()), "Registrierung-MSISDN");
		}
		String lastPhoneNr = getLastPhoneNr(getActivity());
        // A stored number counts as already validated, so OK goes straight to the TAN step. The
        // field stays editable here, unlike after a fresh validation.
        if (lastPhoneNr != null) {
            mPhoneEditText.setText(lastPhoneNr);
            mPhoneNumberValid = true;
            mPhoneToggle.setChecked(mPhoneNumberValid);
            mPhoneToggle.setEnabled(true);

            // show the success text for the phone number
            mPhoneErrorText.setText(getResources().getString(R.string.success_message));
            getView().findViewById(R.id.nummerBox)
                .setBackgroundColor(Color.TRANSPARENT);
            if(mPhoneErrorText.getVisibility()!=View.VISIBLE) {
            	mPhoneErrorText.setVisibility(View.VISIBLE);
            }
            getView().findViewById(R.id.p1_top_success).setVisibility(View.VISIBLE);
        }
	}
    
    private void handleChangeMSISDN() {
        // The stored number is cleared by the caller before this runs. This clears the dummy flag
        // and leaves the screen.
        UserStatusHelper.setIsDummyMSISDN(getContext(), false);
        // toast telling the user that the number was changed
        RTLToast.showRTLToast(getActivity(), "Nummer erfolgreich geändert!");

        // The pop is posted rather than run inline because this runs inside the action dialog
        // callback. If the activity is gone by then, the exception is only logged.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                    Log.d(TAG, "Fehler", e);

                }
            }

        });
        if (mCallback != null) {
            // Flatrate booking continues to its management screen before the callback is told the
            // number change succeeded.
            if (mCallback instanceof FlatrateBookPageFragment) {
                ((ABaseActivity) getActivity()).openManageFlatrateScreen();
            }
            Log.d(TAG, "handleChangeMSISDN: informing callback fragment about success");
            mCallback.onDialogDismiss(PhoneNrFragment.class.getSimpleName());
        }
    }

    /**
     * Handles all the possible errors     
     * @param requestMethods the request that failed
     * @param mainResponse the error response
     * */
    private boolean handleErrors (RequestConstants.RequestMethods requestMethods, MainResponse mainResponse) {
        boolean handledExceptions = false;
        int errorCode = mainResponse.getErrorCode();
		// Code 50000 shows only the login-failed toast. None of the field-specific handling below
		// runs for it.
		if(errorCode == 50000) {
            // Handle WRONG AUTH message
            RTLToast.showRTLToast(getActivity(), getString(R.string.message_error_login_failed));
            handledExceptions = true;
    	}
        // check if this error is already handled here
        if(!handledExceptions) {
	        // differentiate between the sources and handle them with different message
	        // starting with phone number errors
	        if (requestMethods == RequestConstants.RequestMethods.USER_VALIDATE_MSISDN) {
	            mPhoneErrorText.setVisibility(View.VISIBLE);
	            mPhoneToggle.setEnabled(true);
	            mPhoneToggle.setChecked(false);
	
	            // check error codes and handle messages respectively
	            if (mainResponse.getErrorCode() == 2000) {
	                mPhoneErrorText.setText(mainResponse.getErrorMessage());
	                if(getArguments()!=null && !getArguments().getBoolean(KEY_CHANGEMSISDN,false)) {
	                	getView().findViewById(R.id.okButton).setVisibility(View.GONE);
	                    getView().findViewById(R.id.headingError).setVisibility(View.VISIBLE);
	                    getView().findViewById(R.id.headingError).setOnClickListener(this);
	                }
	            } else if (mainResponse.getErrorCode() == 1000
	                || mainResponse.getErrorCode() == 4000
	                || mainResponse.getErrorCode() == 3000) {
	                mPhoneErrorText.setText(mainResponse.getErrorMessage());
	            }
	        } else //////////////////////////////////////
	        // handling TAN errors here
	        /////////////////
	        if (requestMethods == RequestConstants.RequestMethods.USER_VALIDATE_TAN
	        		||requestMethods == RequestConstants.RequestMethods.USER_CHANGE_MSISDN) {
	            mTanToggle.setChecked(false);
	            mTanToggle.setEnabled(true);

	            // for these error codes offer to request a new TAN
	            if (3000 == mainResponse.getErrorCode() || 5000 == mainResponse.getErrorCode()
	                || 10000 == mainResponse.getErrorCode()) {
	                mTanAgainButton.setVisibility(View.VISIBLE);
	                mTanErrorText.setVisibility(View.VISIBLE);
	                mTanErrorText.setText(mainResponse.getErrorMessage());
	            }
	            RTLToast.showRTLToast(getActivity(), mainResponse.getErrorMessage());
	        }
        }
        // always reported as handled
        return true;
    }

    @Override
    protected void repeatRequest () {
        // not needed here
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.okButton:
                // handle ok button click
                handleOkClick();
                break;

            case R.id.overAgainButton:
                // request a new TAN for the already validated number
                if(isStillValidatedNr()) {
                    startValidateMSISDNRequest();
                } 
                
                break;

            case R.id.headingError:
                // login here
                Intent i = new Intent(getActivity(), LoginActivity.class);
                startActivity(i);
                getActivity().finish();
                break;

            case R.id.createAccCancelBtn:
                // check if we have a saved phone number
                if(getLastPhoneNr(getActivity())!=null) {
                    AlertDialogFragment.showNewDialog(
                            getChildFragmentManager(),
                            Build.VERSION.SDK_INT==19?-1:R.string.ui_ok_button,
                            R.string.ui_cancel_button,
                            "Willst du abbrechen?",
                            this,
                            "Abbruch");
                } else {
                    clearLastPhoneNr(getActivity());
                    goBackToStartActivity();
                }
                break;
        }
    }

    /**
     * Called when the user presses OK btn (either during changing/validating MSISDN)
     * event
     */
    private void handleOkClick () {
        KeyboardHelper.hideKeyboard(getActivity());

        // The first OK validates the number, and later OKs check the TAN. Once mTanValid is true,
        // OK does nothing.
        if (!mPhoneNumberValid) {
            // hide the error text before validating
            mPhoneErrorText.setVisibility(View.GONE);
            // Only emptiness is checked locally. The format is left to the server.
            if (mPhoneEditText.getText().toString().length() > 0) {
                // validate the entered phone number
                startValidateMSISDNRequest();
                AnalyticsHelper.trackAction(
        				BaseApplication.getTrackerInstance(getActivity()), "Registrierung-MSISDN", 
        				"Button_Weiter_1", null, -1L);
            } else {
                mPhoneErrorText.setVisibility(View.VISIBLE);
                mPhoneErrorText.setText(getResources().getString(R.string.message_error_phone_number));
            }
        } else {
            if (!mTanValid) {
            	AnalyticsHelper.trackAction(
        				BaseApplication.getTrackerInstance(getActivity()), "Registrierung-MSISDN", 
        				"Button_Weiter_2", null, -1L);
                // start validations for tan here ...
                handleTan();
            } 
        }
    }
    
    /**
     * Calls retrofits with the help of sending confirmation code along with
     * MSISDN
     * */
    private void handleTan () {
        // create the request map first
        Map<String, String> userTanMap = new HashMap<>();
        userTanMap.put("msisdn", mPhoneEditText.getText()
            .toString());
        userTanMap.put("tan", mTanEditText.getText().toString());

        // retrofit
        // determine if the request is TAN validation or change msisdn
        final RequestConstants.RequestMethods requestMethod;
        // A number change also sends the user id, and uses the change method instead of plain TAN
        // validation.
        if (getArguments() != null && getArguments().getBoolean(KEY_CHANGEMSISDN)) {
            userTanMap.put("user_id",
                RequestHelper.getUserId(getActivity()));
            requestMethod = RequestConstants.RequestMethods.USER_CHANGE_MSISDN;
        } else {
            requestMethod = RequestConstants.RequestMethods.USER_VALIDATE_TAN;
        }
        mRetrofitRequestInterface.startRequest(requestMethod.getMethodStringRetrofit(),
            RequestHelper.getRequestValuesMap(userTanMap), new BasicResponseHandler(
                requestMethod, true));
    }

    /**
     * Starts the validation request for the entered phone number
     * */
    private void startValidateMSISDNRequest () {
        HashMap<String, String> hashMap = new HashMap<>();
        // create the request map with the entered phone number
        hashMap.put("msisdn", mPhoneEditText.getText()
            .toString());

        // retrofit
        final RequestConstants.RequestMethods requestMethod;
        requestMethod = RequestConstants.RequestMethods.USER_VALIDATE_MSISDN;
        mRetrofitRequestInterface.startRequest(requestMethod.getMethodStringRetrofit(),
            RequestHelper.getRequestValuesMap(hashMap), new BasicResponseHandler(
                requestMethod, true));
    }
    
    /** 
     * Checks if the MSISDN has been validated earlier and is the same Nr as currently in edittext
     * @return true if we have a saved number and it is the same as the entered number
     */
    private boolean isStillValidatedNr() {
        boolean isValidatedNr = false;
        // check if we have a previously validated number
        String validatedPhoneNr = getLastPhoneNr(getActivity());
        // Exact string match against the stored well-formed number. Any edit to the field, even
        // spacing, makes this false.
        if(validatedPhoneNr!=null) {
            // check if the user changed his number in between
            isValidatedNr = validatedPhoneNr.equals(mPhoneEditText.getText().toString());
        }
        return isValidatedNr;
    }

    /** Gets the users last saved phone number if any. 
     * @return the phone number or null if no phone number has been saved yet */
    static public String getLastPhoneNr(Activity act) {        
        SharedPreferences sharedPreferences = act.getSharedPreferences(STORAGE_MSISDN,
            Context.MODE_PRIVATE);
        return sharedPreferences.getString(KEY_MSISDN, null);
    }

    private void saveLastPhoneNr(String phoneNrToBeSaved) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(STORAGE_MSISDN, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_MSISDN, phoneNrToBeSaved);
        // commit() writes synchronously, so an onResume right after sees the new value.
        editor.commit();
    }
    
    /** Removes all the stored preferences that are in the storage for this class 
     * @param activity the activity to access the sharedpreferences*/
    public static void clearLastPhoneNr(Activity activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(STORAGE_MSISDN, Context.MODE_PRIVATE).edit();
        // Clears the whole preference file, not just the number key.
        editor.clear();
        editor.commit();
    }

    /** 
     * Shows the dialog using backstack mechanism
     * @param fm the fragment manager to operate with
     * @param callback the callback for the parent fragment/activity which called us
     * */
    public static void showDialog(FragmentManager fm, IAccountSettings callback) {
        PhoneNrFragment phoneNrFragment = new PhoneNrFragment();
        // Always opened in change mode and added to the back stack under "msisdn", so a pop
        // returns to the caller.
        phoneNrFragment.setCancelable(false);
        // since we are shown only for change msisdn - the arguments are set to true here
        phoneNrFragment.mCallback = callback;
        Bundle arg = new Bundle();
        arg.putBoolean(KEY_CHANGEMSISDN, true);
        phoneNrFragment.setArguments(arg);
        fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
            android.R.anim.fade_in, android.R.anim.fade_out)
            .add(R.id.mybox_fragment_container, phoneNrFragment, "msisdn")
            .addToBackStack("msisdn").commit();
    }
    
    /** 
     * Creates a new PhoneNrFragment instance
     * @return a new instance of PhoneNrFragment
     * */
    public static PhoneNrFragment newInstance () {
        PhoneNrFragment phoneNrFragment = new PhoneNrFragment();
        Bundle arg = new Bundle();
        arg.putBoolean(KEY_CHANGEMSISDN, false);
        phoneNrFragment.setArguments(arg);
        return phoneNrFragment;
    }
    
    private void goBackToStartActivity() {
        getActivity().getSupportFragmentManager().popBackStack();
    }
    
	@Override
	public void onClick(int which, String tag) {
		if("Abbruch".equals(tag)) {
			switch (which) {
        	case DialogInterface.BUTTON_POSITIVE:
        		// Positive answer opens the messaging app with the SMS/MMS type, so the user can
        		// read the TAN. The fragment stays open.
        		Intent intent = new Intent(Intent.ACTION_MAIN);
        		intent.addCategory(Intent.CATEGORY_DEFAULT);
        		intent.setType("vnd.android-dir/mms-sms");
        		startActivity(intent);
        		break;
        	case DialogInterface.BUTTON_NEGATIVE:
        		clearLastPhoneNr(getActivity());
                goBackToStartActivity();
                break;
         	}
		}
	}
	
	  @Override
	    protected synchronized void handleActionDialogInResult (MainResponse mainResponse,
	        RequestConstants.RequestMethods requestMethods, ActionDialog.IActionDialogFinishedCallback iActionDialogFinishedCallback,
	            int id) {
	    	// The response and the caller's callback are stored, and this fragment is passed up as
	    	// the callback with id 0. onActionDialogFinished then handles the result first and
	    	// forwards it with the original id.
	    	mResponse = mainResponse;
	    	mRequestMethod = requestMethods;
	    	mActionDialogCallback = iActionDialogFinishedCallback;
	    	mActionDialogCallbackId = id;
	        super.handleActionDialogInResult(mainResponse, requestMethods, this, 0);
	    }

		@Override
		public void onActionDialogFinished(int actionNumber) {
			// Reads the fields stored in handleActionDialogInResult, so it assumes that ran first.
			if(mResponse.isSuccess()) {
				final String wellFormedMsisdn;
				final String nickname;
				// handle responses normal
				switch (mRequestMethod) {
					case USER_VALIDATE_MSISDN:
						wellFormedMsisdn = mResponse.getMainResult().getResultObjects().getWellFormedMsisdn();
			            // A null well-formed number still gets saved and shown, but it leaves the
			            // number step unvalidated and the field editable.
			            mPhoneNumberValid = wellFormedMsisdn!=null;
			            saveLastPhoneNr(wellFormedMsisdn);
			            // show the well-formed number
			            mPhoneEditText.setText(wellFormedMsisdn);
			            // disable further editing once the number is valid
		                mPhoneEditText.setEnabled(!mPhoneNumberValid);
			            mPhoneToggle.setChecked(mPhoneNumberValid);

			            // show the success text for the phone number
			            mPhoneErrorText.setText(getResources().getString(R.string.success_message));
			            getView().findViewById(R.id.nummerBox)
			                .setBackgroundColor(Color.TRANSPARENT);
			            if(mPhoneErrorText.getVisibility()!=View.VISIBLE) {
			            	mPhoneErrorText.setVisibility(View.VISIBLE);
			            }
			            getView().findViewById(R.id.p1_top_success).setVisibility(View.VISIBLE);
						break;
					case USER_VALIDATE_TAN:
						mTanValid = mResponse.getMainResult().getResultObjects().isSuccessful();
						mTanToggle.setChecked(mTanValid);
			            // Reset right after updating the toggle, so a later OK can check a TAN
			            // again.
			            mTanValid = false;
			            // we can get registered to the portal now ..
			            if (mRegisterCallback != null) {
			            	nickname = mResponse
				                    .getMainResult()
				                    .getResultObjects()
				                    .getTeletextNickname();
			            	// Posted to the view so the host reacts after the dialog finish
			            	// completes.
			            	getView().post(new Runnable() {
								
								@Override
								public void run() {
									mRegisterCallback.handleSuccessTanValidation(nickname);
								}
							});
			            }
						break;
					case USER_CHANGE_MSISDN:
						mTanValid = mResponse.getMainResult().getResultObjects().isSuccessful();
						mTanToggle.setChecked(mTanValid);
			            // clear the sharedpreferences
			            clearLastPhoneNr(getActivity());
			            handleChangeMSISDN();
						break;
				}
			} else {
				// something happened.. handle the errors
				handleErrors(mRequestMethod,mResponse);
			}
			// forward the finish to the original callback
			if(mActionDialogCallback!=null) {
				mActionDialogCallback.onActionDialogFinished(mActionDialogCallbackId);
			}
		}

		public interface IPhoneNr {
            void handleSuccessTanValidation(String nickname);
        }

   
    
}
