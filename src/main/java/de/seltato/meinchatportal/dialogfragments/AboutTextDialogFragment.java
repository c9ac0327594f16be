package de.seltato.meinchatportal.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.fragments.BaseFragment;
import de.seltato.meinchatportal.helper.KeyboardHelper;
import de.seltato.meinchatportal.helper.PriceListHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.json.MainResponse;

import java.util.HashMap;

/**
 * This dialog shows a textfield where the user can enter his new about text
 */
public final class AboutTextDialogFragment
        extends BaseFragment
        implements TextWatcher, View.OnClickListener, ActionDialog.IActionDialogFinishedCallback{
    /** Debugging capabilities */
    private final static String TAG = AboutTextDialogFragment.class.getSimpleName();

    /** Components */
    private TextView    mCharactersLeftText;
    private TextView    mCostOfMessage;
    private EditText    mTextInput;
    private Button      mSendButton;
    private Button      mCancelButton;
    private Button      mDelButton;

    /** Callbacks */
    private IAboutTextDialog mCallback;
    private ActionDialog.IActionDialogFinishedCallback mActionDialogCallback;
    private int                                        mActionDialogCallbackId;
    private RequestConstants.RequestMethods mLastRequestMethod;
    private MainResponse                    mLastResponse;


    /**
     * Public static function to show the dialog fragment
     */
    public static void showDialog(FragmentManager fm, String oldAboutText, IAboutTextDialog listener){
        // The listener is kept in a field, not the bundle, so it is lost if the fragment is
        // recreated by the system; a successful change then only closes the dialog.
        AboutTextDialogFragment dialog = new AboutTextDialogFragment();
        dialog.mCallback = listener;
        Bundle arg = new Bundle();
        arg.putString("oldAboutText", oldAboutText);
        dialog.setArguments(arg);

        // Added to the main container with a back stack entry, so cancel and the back key both
        // close it via popBackStack.
        fm.beginTransaction().
                setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.frmLayt_main_activity_container, dialog, "")
                .addToBackStack("")
                .commit();
    }

    /**
     * @param savedInstanceState InstanceState
     * Sets the dialog style
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.AppTheme_MPD);
    }

    /**
     * @param inflater LayoutInflater to inflate the layout
     * @param container Current container
     * @param savedInstanceState InstanceState
     * @return View inflated layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_about_text, container, false);
    }

    /**
     * @param view View to create
     * @param savedInstanceState InstanceState
     * Initializes components and global variables
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Components
        mCharactersLeftText     = (TextView) view.findViewById( R.id.txtViw_number_of_chars_left );
        // 500 is the character limit shown; it must match the value used in afterTextChanged.
        mCharactersLeftText.setText( getResources().getString( R.string.dialog_about_text_left_characters, 500 ) );

        mCostOfMessage          = (TextView) view.findViewById(R.id.txt_viw_dlg_about_cost);
        // Starts at cost 0 until the text watcher computes the real cost.
        mCostOfMessage.setText( getResources().getQuantityString( R.plurals.dialog_rfr_time_string, 0, 0 ) );

        mSendButton             = (Button) view.findViewById( R.id.btn_dialog_about_done );
        mSendButton.setOnClickListener( this );

        mCancelButton           = ( Button ) view.findViewById(R.id.btn_dialog_about_cancel);
        mCancelButton.setOnClickListener( this );

        mDelButton              = (Button) view.findViewById(R.id.btn_dialog_about_delete);
        mDelButton.setOnClickListener( this );

        mTextInput              = (EditText) view.findViewById( R.id.edtTxt_dialog_about_text );
        // The listener is attached before setText so the prefilled text already updates buttons,
        // counter and cost.
        mTextInput.addTextChangedListener( this );
        mTextInput.setText( getArguments().getString("oldAboutText") );


    }

    /**
     * @param charSequence old content
     * @param start start position
     * @param count number of characters to be replaced
     * @param after number of new characters
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

    /**
     * @param charSequence new content
     * @param start start position
     * @param before number of replaced characters
     * @param count number of new characters
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Text identical to the stored, non-empty about text can only be deleted; any change
        // switches back to send.
        if( !charSequence.toString().isEmpty() && charSequence.toString().equals( getArguments().getString("oldAboutText") ) ){
            mDelButton.setVisibility( View.VISIBLE );
            mSendButton.setVisibility( View.INVISIBLE );

        } else {
            mDelButton.setVisibility( View.INVISIBLE );
            mSendButton.setVisibility( View.VISIBLE );
        }
    }

    /**
     * @param editable new content
     */
    @Override
    public void afterTextChanged(Editable editable) {
        mCharactersLeftText.setText(
                getResources().getString( R.string.dialog_about_text_left_characters,
                500 - editable.length() ) );


        // A negative cost means no price is known and is shown as a dash.
        int cost = PriceListHelper.getCost("user_action_profile_about", getContext());
        if (cost < 0) mCostOfMessage.setText("Kosten: -");
        else {
            // An empty text costs nothing, because the send button rejects it.
            cost = editable.length() < 1 ? 0 : cost;
            mCostOfMessage.setText(getResources().getQuantityString(R.plurals.dialog_rfr_time_string, cost, cost));
        }
    }

    /**
     * @param view All clickable views
     */
    @Override
    public void onClick(View view) {

        KeyboardHelper.hideKeyboard( getActivity() );

        //Dialog should be canceled
        switch( view.getId() ){
            case R.id.btn_dialog_about_cancel:
                // Close the dialog
                getFragmentManager().popBackStack();
                break;


            //Done Button
            case R.id.btn_dialog_about_done:

                // Check if something is in the textfield
                if( mTextInput.getText().length() > 0 ){
                    // Empty input gets a toast instead of a request.
                    updateAboutText();

                } else
                    RTLToast.showRTLToast(getActivity(), "Sie müssen eine Nachricht eingeben...");
                break;


                // The delete button is visible only while the text equals the stored about text.
                case R.id.btn_dialog_about_delete:
                    deleteAboutText();
                    break;

        }
    }

    private void deleteAboutText() {
        HashMap<String, String> map = new HashMap<>();
        map.put( "user_id", RequestHelper.getUserId(getActivity()) );

        // Both requests use BasicResponseHandler, whose result comes back through
        // handleActionDialogInResult.
        mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.PROFILE_DELETE_ABOUT_TEXT.getMethodStringRetrofit(),
                RequestHelper.getRequestValuesMap(map),
                new BasicResponseHandler( RequestConstants.RequestMethods.PROFILE_DELETE_ABOUT_TEXT, true ) );
    }

    /**
     * Sends a request to the server to update the own about entry
     */
    private void updateAboutText(){
        HashMap<String, String> reqMap = new HashMap<>();
        reqMap.put( "user_id", RequestHelper.getUserId( getActivity() ) );
        reqMap.put( "text", mTextInput.getText().toString() );

        mRetrofitRequestInterface.startRequest( RequestConstants.RequestMethods.PROFILE_UPDATE_ABOUT_TEXT.getMethodStringRetrofit(),
                RequestHelper.getRequestValuesMap(reqMap),
                new BasicResponseHandler( RequestConstants.RequestMethods.PROFILE_UPDATE_ABOUT_TEXT, true ) );
    }

    @Override
    protected void repeatRequest() {

    }

    @Override
    protected void cancelRequest() {

    }

    /**
     * This part is only to catch the returns from the action callbacks
     * @param resp resp
     * @param method req method
     * @param callback callback
     * @param callbackId id
     */
    @Override
    protected synchronized void handleActionDialogInResult( MainResponse resp,
                                                            RequestConstants.RequestMethods method,
                                                            ActionDialog.IActionDialogFinishedCallback callback,
                                                            int callbackId ) {

        // The caller's callback and the response are saved, then this fragment is passed to the
        // parent so onActionDialogFinished runs here first.
        mActionDialogCallback   = callback;
        mActionDialogCallbackId = callbackId;

        mLastResponse           = resp;
        mLastRequestMethod      = method;


        //Call the parent method and reset the callback
        super.handleActionDialogInResult(resp, method, this, callbackId);
    }

    /**
     * This is the real callback
     * @param callbackId id to determine the ActionDialog
     */
    @Override
    public void onActionDialogFinished(int callbackId) {
        // A null response shows no toast; a failed one shows the server's error message.
        if( mLastResponse == null || !mLastResponse.isSuccess() ) {
            if( mLastResponse != null )
                RTLToast.showRTLToast(getActivity(), mLastResponse.getErrorMessage());
        }

        else {
            switch (mLastRequestMethod) {

                case PROFILE_UPDATE_ABOUT_TEXT:
                    RTLToast.showRTLToast(getActivity(), "Der About Text wurde geändert");
                    // Updating the text is charged, so the balance from the response is stored.
                    UserStatusHelper.setCurrentBalance(getActivity(), mLastResponse.getBalance().intValue());
                    if( mCallback != null )
                        mCallback.onNewAboutText(mTextInput.getText().toString());
                    else
                        getFragmentManager().popBackStack();
                    break;

                case PROFILE_DELETE_ABOUT_TEXT:
                    RTLToast.showRTLToast(getActivity(), "Der About Text wurde gelöscht");
                    // Null tells the listener the about text was removed.
                    if( mCallback != null )
                        mCallback.onNewAboutText( null );
                    else
                        getFragmentManager().popBackStack();
                    break;

                default:
                    Log.w( TAG, "onActionDialogFinished: No handling for request method " + mLastRequestMethod.getMethodString() );
                    break;
            }
        }

        // The saved callback runs after this fragment has handled the result.
        if( mActionDialogCallback != null )
            mActionDialogCallback.onActionDialogFinished(mActionDialogCallbackId );
    }

    /**
     * Callback for the return value
     */
    public interface IAboutTextDialog { void onNewAboutText(String newAboutText); }
}
