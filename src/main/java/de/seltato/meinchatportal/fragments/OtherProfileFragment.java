/*
 * Shows a member profile, either another user's (profile type 1000) or the viewer's own (1001),
 * chosen by the "profile_type" argument. onCreate picks the id to load, onActivityCreated starts
 * the profile request, and handleActionDialogInResult stores a response and hands this fragment to
 * the base class as the dialog callback. onActionDialogFinished then fills the header, about text,
 * profile fields, search wishes and gallery, and passes control on to the stored callback.
 * mProfile, set on success, drives the options menu, which is rebuilt through
 * supportInvalidateOptionsMenu. Logged-out viewers get a reduced profile and a login prompt on
 * click, and failed loads show a retry view that sends the request again.
 */
package de.seltato.meinchatportal.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.seltato.meinchatportal.BaseApplication;
import de.seltato.meinchatportal.GalleryActivity;
import de.seltato.meinchatportal.MainActivity;
import de.seltato.meinchatportal.ProfileEditActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.helper.AnalyticsHelper;
import de.seltato.meinchatportal.helper.ProfileHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.json.AboutText;
import de.seltato.meinchatportal.json.CompleteUserProfile;
import de.seltato.meinchatportal.json.GalleryPicture;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.ProfileSearch;
import de.seltato.meinchatportal.json.User;
import de.seltato.meinchatportal.json.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens to clicks on the retry container and, when logged out, on the main scroll view. It is
 * also the action dialog callback that receives control once the base class has handled a
 * response.
 */
public class OtherProfileFragment extends BaseFragment implements View.OnClickListener, ActionDialog.IActionDialogFinishedCallback {
	private static final String TAG = OtherProfileFragment.class.getSimpleName();
	
	private TextView mSearchRadius;
	private TextView mSearchIntention;
	private TextView mSearchAge;
	private TextView mSearchZipcode;
	private TextView mSearchSize;
	private TextView mSearchWeight;
	private TextView mSearchFigur;
	private TextView mSearchHairColor;
	private TextView mSearchHairLength;
	private TextView mSearchEyesColor;
	private RadioGroup mSearchSex;
	private TextView mLocation;
	private TextView mAge;
	private TextView mSex;
	private TextView mWeight;
	private TextView mHeight;
	private TextView mFigure;
	private TextView mHairColor;
	private TextView mHairLength;
	private TextView mEyeColor;
	private TextView mNickname;
	private TextView mNicknamePrefix;
	/**
	 * Row of gallery cells; setProfileGalleryPictures empties and refills it on every load.
	 */
	private LinearLayout mGalleryPartOne;
	/**
	 * Set in onCreate from the arguments or the session, then overwritten in setProfileData with
	 * the id from the response. Requests after the first load therefore ask by user id even when
	 * the first one used a chat message id.
	 */
	private String mUserId;
	/**
	 * Stays null until a successful response arrives. The options menu is inflated only when it is
	 * non-null, and the gallery and picture click handlers read their pictures from it.
	 */
	private CompleteUserProfile mProfile;

	private TextView mAboutText;
	private ImageView mImage;
	private View mChatNaviContainer;
	private TextView mNotLoggedIn;
	private TextView mPrivateChat;
	
	private View mErrorView;

	/**
	 * The next four fields are written by handleActionDialogInResult and read by
	 * onActionDialogFinished, which forwards to the saved callback and id.
	 */
	private ActionDialog.IActionDialogFinishedCallback mActionDialogCallback;
	private int mActionDialogCallbackId;
	private MainResponse mResponse;
	private RequestConstants.RequestMethods mRequestMethod;
	/**
	 * Set only by getNewInstance, never from the arguments; when it is null, setProfileData logs
	 * an error instead of passing the profile on.
	 */
	private OtherProfileOptionsFragment mOptionsFragment;
	private String mChatMessageId; // optionally in place of the UserId.
	
	/**
	 * The type of this profile. The own profile and other users' profiles both use
	 * this class. 1000 is another user's profile, 1001 is the own profile.
	 */
	private int mThisProfileType; 
	
	/**
	 * The args bundle carries "profile_type", "user_id" and "chat_message_id", read in onCreate;
	 * the options fragment is attached directly to the new instance.
	 */
	public static OtherProfileFragment getNewInstance(Bundle args, OtherProfileOptionsFragment rightMenuFragment){
		OtherProfileFragment frag = new OtherProfileFragment();
		frag.setArguments(args);
		frag.mOptionsFragment = rightMenuFragment;
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A missing "profile_type" argument falls back to 1000, i.e. another user's profile.
		mThisProfileType = getArguments().getInt("profile_type", 1000);
		if(mThisProfileType == 1000){
			mUserId = getArguments().getString("user_id");
			// The chat message id is read only when no user id was given; startUserRequest then
			// sends it in place of the user id.
			if(mUserId == null){
				mChatMessageId = getArguments().getString("chat_message_id");
			}
		}else{
			//On the own profile always pass the UserId of the current user!
			mUserId = RequestHelper.getUserId(getActivity());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_other_profile, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mNickname = (TextView) view.findViewById(R.id.tvNick);
		mNicknamePrefix = (TextView) view.findViewById(R.id.tvNickPrefix);
		mSex =  (TextView) view.findViewById(R.id.tvSex);
		mAge = (TextView) view.findViewById(R.id.tvAge);
		mLocation  =(TextView) view.findViewById(R.id.tvLocation);
		mWeight =(TextView) view.findViewById(R.id.tvWeight);
		mHeight = (TextView) view.findViewById(R.id.tvHeight);
		mFigure = (TextView) view.findViewById(R.id.tvFigure);
		mHairColor = (TextView) view.findViewById(R.id.tvHairColor);
		mHairLength = (TextView) view.findViewById(R.id.tvHairLength);
		mEyeColor = (TextView) view.findViewById(R.id.tvEyeColor);
		mAboutText = (TextView) view.findViewById(R.id.tvAboutText);
		mPrivateChat = (TextView) view.findViewById(R.id.tvPrivateMessages);
		mNotLoggedIn = (TextView) view.findViewById(R.id.tvNotLoggedIn);
		mImage = (ImageView) view.findViewById(R.id.ivImage);
		mChatNaviContainer = view.findViewById(R.id.llChatNaviContainer);
		mGalleryPartOne = (LinearLayout) view.findViewById(R.id.llGalleryRowOne);
		
		//Profile seeks
		mSearchSex = (RadioGroup) view.findViewById(R.id.rgSex);
		mSearchIntention = (TextView) view.findViewById(R.id.tvSearchIntention);
		mSearchZipcode = (TextView) view.findViewById(R.id.tvSearchZipCode);
		mSearchAge  = (TextView) view.findViewById(R.id.tvAgeSearch);
		mSearchRadius = (TextView) view.findViewById(R.id.tvSearchRadius);
		mSearchSize = (TextView) view.findViewById(R.id.tvSearchSize);
		mSearchWeight = (TextView) view.findViewById(R.id.tvSearchWeight);
		mSearchFigur = (TextView) view.findViewById(R.id.tvSearchFigur);
		mSearchHairColor = (TextView) view.findViewById(R.id.tvSearchHairColor);
		mSearchHairLength = (TextView) view.findViewById(R.id.tvSearchHairLength);
		mSearchEyesColor = (TextView) view.findViewById(R.id.tvSearchEyesColor);
		
		mErrorView = view.findViewById(R.id.rlErrorContainer);
		view.findViewById(R.id.rlRetryContainer).setOnClickListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// With neither id available, no request is sent and the empty layout is revealed right
		// away with the progress view hidden.
		if(mUserId != null || mChatMessageId != null){
			startUserRequest();
		}else{
			showMainView();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first so items from an earlier inflate do not pile up each time the
		// menu is invalidated.
		menu.clear();
		int menuResId = R.menu.fragment_profile_options;
		if(mThisProfileType == 1001){
			menuResId = R.menu.fragment_own_profile_options;
		}
		// For another user's profile the right drawer stays locked until a profile has loaded; the
		// own profile never touches the lock.
		if(mActivityCallback != null && mThisProfileType != 1001){
			Log.d(TAG, "onCreateOptionsMenu: locking = " + (mProfile == null));
			mActivityCallback.lockRightMenuDrawer(mProfile == null);
		}
		
		// Items appear only after loading because actionEdit hands mProfile to the edit screen.
		if(mProfile != null){
			inflater.inflate(menuResId,menu);
		}
		
		// A logged-out viewer gets no menu items at all, and the drawer stays locked even if a
		// profile was loaded.
		if(RequestHelper.getUserId(getActivity()) == null){
			menu.clear();
			if(mActivityCallback != null && mThisProfileType != 1001){
				Log.d(TAG, "onCreateOptionsMenu: locking = true");
				mActivityCallback.lockRightMenuDrawer(true);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			//Navigate up
			startActivity(MainActivity.upNavigation(getActivity(), -1));
			getActivity().finish();
			break;
		case R.id.actionAddRow:
			if(mActivityCallback != null){
				mActivityCallback.toggleRightMenu();
			}
			break;
		case R.id.actionEdit:
			Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
			intent.putExtra("keyProf", mProfile);
			// Request code 1001 is matched in onActivityResult, which reloads the profile whatever
			// result the edit screen returns.
			startActivityForResult(intent, 1001);
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}
		return isHandled;
	}
	
	private void startUserRequest(){
		HashMap<String, String> requestMap = new HashMap<String, String>();
		
		// The user id wins when present; with only a chat message id "abc" the map holds just
		// chat_message_id=abc.
		requestMap.put(mUserId == null ? "chat_message_id" : "user_id",
				mUserId == null ? mChatMessageId : mUserId);
		// viewer_id is sent only when a user is logged in.
		if(RequestHelper.getUserId(getActivity()) != null){
			requestMap.put("viewer_id", RequestHelper.getUserId(getActivity()));
		}
		mRetrofitRequestInterface.startRequest(RequestConstants.RequestMethods.USER_GET_PROFILE.getMethodStringRetrofit(),
				RequestHelper.getRequestValuesMap(requestMap),
				new BasicResponseHandler(RequestConstants.RequestMethods.USER_GET_PROFILE));
	}
	
	/**
	 * Strips the profile for logged-out viewers: about text, gallery, picture and search wishes
	 * become null. The user profile is replaced by a new one carrying only age, zip code, city,
	 * country and birthday, so height, weight and similar fields keep whatever a fresh UserProfile
	 * holds.
	 */
	private void modifyResponseToLoggedOutState(MainResponse response){
		CompleteUserProfile compProf = response.getCompleteProfile();
		compProf.setAboutText(null);
		compProf.setGalleryPictures(null);
		compProf.setPicture(null);
		compProf.setProfileSearch(null);
		UserProfile prof = new UserProfile();
		prof.setAge(compProf.getUserProfile().getAge());
		prof.setZipCode(compProf.getUserProfile().getZipCode());
		prof.setCity(compProf.getUserProfile().getCity());
		prof.setCountry(compProf.getUserProfile().getCountry());
		prof.setBirthday(compProf.getUserProfile().getBirthday());
		compProf.setUserProfile(prof);
	}
	
	@SuppressLint("NewApi")
	private void setProfileGalleryPictures(List<GalleryPicture> galleryPictures){
		// Old cells are removed first so a reload does not add the pictures twice.
		mGalleryPartOne.removeAllViews();
		// A null or empty list shows a single add placeholder; on another user's profile the
		// gallery dividers are hidden instead.
		if(galleryPictures == null || galleryPictures.isEmpty()){
			// Show ADD PHOTO Button
			View parent = getLayoutInflater(null).inflate(R.layout.layout_empty_gallery_image_container, mGalleryPartOne, false);
			ImageView empty = (ImageView) parent.findViewById(R.id.ivImageEmpty);
			empty.setImageResource(R.drawable.ic_add_gallery);
			mGalleryPartOne.addView(parent);
			if(mThisProfileType == 1000){
				hideView(R.id.dividerContainerGallery);
				hideView(R.id.dividerContainerGalleryMain);
			}
			return;
		}
		// One cell per picture; the index stored as the view tag is read back by the click handler
		// to open the gallery at that position.
		for (int i = 0; i < galleryPictures.size(); i++) {
			View parent = getLayoutInflater(null).inflate(R.layout.layout_empty_gallery_image_container, mGalleryPartOne, false);
			ImageView img = (ImageView) parent.findViewById(R.id.ivImageEmpty);
			img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Integer pos = (Integer) view.getTag();
					Bundle opt = ActivityOptionsCompat.makeScaleUpAnimation(view,view.getLeft(),view.getTop(),view.getMeasuredWidth(),view.getMeasuredHeight()).toBundle();
					
					// The gallery gets a copy of mProfile's list, not the list passed to this
					// method.
					Intent intent = GalleryActivity.getStartIntent(getActivity(), pos, new ArrayList<GalleryPicture>(mProfile.getGalleryPictures()));
				    ActivityCompat.startActivity(getActivity(), intent, opt);
				}
			});
			img.setClickable(true);
			img.setTag(i);
			ImageLoader.getInstance().displayImage(galleryPictures.get(i).getUrl(),img);
			mGalleryPartOne.addView(parent);
		}
	}

	private void setProfileSearch(ProfileSearch profileSearch){
		// The text ProfileHelper gives for the unset value "-1"; search fields whose formatted
		// text equals it count as unset.
		String defaultString = getString(ProfileHelper.getStringResId("-1"));
		boolean hideHeader = false;
		if(profileSearch == null){
			hideView(R.id.dividerContainerProfileSearch);
		}else{
			// A non-zero sex id is passed directly to RadioGroup.check as the id of the button to
			// select; zero clears the selection.
			if(profileSearch.getSexId() != 0){
				mSearchSex.check(profileSearch.getSexId());
				hideHeader = true;
			} else {
				mSearchSex.clearCheck();
				hideView(R.id.rbGerneric);
			}
			// On the own profile every search field is shown even when unset; on other profiles
			// unset fields lose their headers.
			if( (profileSearch.getIntention() != null || mThisProfileType == 1001)){
				mSearchIntention.setText(profileSearch.getIntention(getResources()));
				hideHeader = true;
			}else{
				hideView(R.id.tvSearchIntentionHeader);
			}
			if((profileSearch.getZipCode() != null || mThisProfileType == 1001)){
				mSearchZipcode.setText(profileSearch.getZipCode(getResources()));
				hideHeader = true;
			}else{
				hideView(R.id.tvZipCodeHeader);
				hideView(R.id.zipCodeSearchPart);
			}
			if(profileSearch.getRadius() != null ||mThisProfileType == 1001){
				mSearchRadius.setText(profileSearch.getRadius(getResources()));
				hideHeader = true;
			}else{
				hideView(R.id.tvRadiusHeader);
			}
			// Size and the fields below are tested by comparing their formatted text with
			// defaultString rather than by null checks.
			if(!profileSearch.getSize(getResources()).equals(defaultString) || mThisProfileType == 1001){
				mSearchSize.setText(profileSearch.getSize(getResources()));
				hideHeader = true;
			}else{
				hideView(R.id.tvSearchSizeHeader);
			}
			if(!profileSearch.getWeight(getResources()).equals(defaultString) || mThisProfileType == 1001){
				mSearchWeight.setText(profileSearch.getWeight(getResources()));
				hideHeader = true;
			}else{
				hideView(R.id.tvSearchWeightHeader);
			}
			if(!profileSearch.getAge(getResources()).equals(defaultString) || mThisProfileType == 1001){
				mSearchAge.setText(profileSearch.getAge(getResources()));
				hideHeader = true;
			}else{
				hideView(R.id.tvAgeSearchHeader);
			}
			if(!profileSearch.getFigur(getResources()).equals(defaultString) || mThisProfileType == 1001){
				mSearchFigur.setText(profileSearch.getFigur(getResources()));
				hideHeader = true;
			}else{
				hideView(R.id.tvFigurSearchHeader);
			}
			if(!profileSearch.getHairColor(getResources()).equals(defaultString) || mThisProfileType == 1001){
				mSearchHairColor.setText(profileSearch.getHairColor(getResources()));
				hideHeader = true;
			}else{
				hideView(R.id.tvHairColorSearchHeader);
			}
			if(!profileSearch.getHairLength(getResources()).equals(defaultString) || mThisProfileType == 1001){
				mSearchHairLength.setText(profileSearch.getHairLength(getResources()));
				hideHeader = true;
			}else{
				hideView(R.id.tvHairLengthSearchHeader);
			}
			if(!profileSearch.getEyeColor(getResources()).equals(defaultString) || mThisProfileType == 1001){
				mSearchEyesColor.setText(profileSearch.getEyeColor(getResources()));
				hideHeader = true;
			}else{
				hideView(R.id.tvEyeColorSearchHeader);
			}
			// hideHeader is set true whenever at least one field was shown, so false here means
			// the whole section is removed.
			if(!hideHeader){
				// everything is null so we don't need this whole header
				hideView(R.id.dividerContainerProfileSearch);
			}
		}
	}
	
	private void setProfileData(CompleteUserProfile completeProfile){
		final User user = completeProfile.getUser();
		final boolean notLoggedIn = RequestHelper.getUserId(getActivity()) == null;
		// Replaces the requested id with the one from the response, which repeatRequest then uses.
		mUserId = user.getUserId().toString();
		// Another user's profile shows a prefix string and the nickname and puts the nickname into
		// the section headers; the own profile shows the nickname in the prefix view and clears
		// the nickname view.
		if(mThisProfileType == 1000){
			mNicknamePrefix.setText(getString(R.string.amadea));
			mNickname.setText(user.getNickName());
			setDividerWithNicknames(user.getNickName());
		}else{
			mNicknamePrefix.setText(user.getNickName());
			mNickname.setText("");
		}
		// The picture is clickable only when the profile has one, and the gallery then opens with
		// that single picture taken from mProfile. The image loads from getPictureToLoad either
		// way.
		if(completeProfile.getPicture() != null){
			mImage.setClickable(true);
			mImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					ArrayList<GalleryPicture> list = new ArrayList<GalleryPicture>();
					GalleryPicture pic = new GalleryPicture(mProfile.getPicture(), "");
					list.add(pic);
					Bundle opt = ActivityOptionsCompat.makeScaleUpAnimation(view,view.getLeft(),view.getTop(),view.getMeasuredWidth(),view.getMeasuredHeight()).toBundle();
					
					ActivityCompat.startActivity(getActivity(), GalleryActivity.getStartIntent(getActivity(), 0, list), opt);
				}
			});
		}
		ImageLoader.getInstance().displayImage(completeProfile.getPictureToLoad(), mImage);
		if(mOptionsFragment != null){
			mOptionsFragment.setCompleteUserObject(completeProfile);
		}else{
			Log.e(TAG, "setProfileData: OtherProfileOptionsFragment is null!");
		}
		
		// Logged in with chat enabled: container and private chat text shown. Logged out:
		// container and not-logged-in text shown. Logged in with chat disabled: neither is shown.
		if(user.isPrivateChatEnabled() || notLoggedIn){
			mChatNaviContainer.setVisibility(View.VISIBLE);
		}
		if(user.isPrivateChatEnabled() && ! notLoggedIn) {
			mPrivateChat.setVisibility(View.VISIBLE);
		}
		if(notLoggedIn) {
			mNotLoggedIn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Needs the fragment view; it is only reached from setProfileData, after onViewCreated.
	 */
	private void setDividerWithNicknames(String nickName){
		TextView galleryHeader = (TextView) getView().findViewById(R.id.dividerContainerGalleryMain);
		galleryHeader.setText("FOTOGALERIE " + nickName);
		
		TextView aboutHeader = (TextView) getView().findViewById(R.id.dividerContainerAbout);
		aboutHeader.setText("ÜBER " + nickName);
		
		TextView searchHeader = (TextView) getView().findViewById(R.id.tvDividerProfileSearch);
		searchHeader.setText(nickName+ " SUCHT");
	}
	
	
	@Override
	protected boolean handleErrors(MainResponse response) {
		// Error 1001 closes the screen after the message; every other code shows the retry view.
		// Every error is reported as handled.
		if(response.getErrorCode() == 1001){
			RTLToast.showRTLToast(getActivity(), response.getErrorMessage());
			getActivity().finish();
		} else {
			showErrorViews();
		}
		return true;
	}
	
	@Override
	protected void repeatRequest() {
		// Sends the same profile request again, using mUserId as it stands, which after one load
		// is the id from the response.
		startUserRequest();
	}
	
	private void setAboutText(AboutText aboutText){
		// A null text hides the about part on another user's profile and puts a placeholder text
		// in place on the own profile.
		if(aboutText.getText() != null){
			mAboutText.setText(aboutText.getText());
		}else{
			hideView(R.id.AboutTextPart);
			mAboutText.setText(getString(R.string.aboutTextEmpty));
		}
	}

	
	private void setProfileViews(CompleteUserProfile completeProfile){
		UserProfile userProfile = completeProfile.getUserProfile();
		User user = completeProfile.getUser();
		// The raw sex value is shown first. "m" adds the male icon, and "u" removes all icons and
		// replaces the text with the sexless string. Any other value keeps its raw text.
		mSex.setText(user.getSex());
		if ("m".equals(user.getSex())) {
			mSex.setCompoundDrawablesWithIntrinsicBounds(ContextCompat
					.getDrawable(getContext(), R.drawable.ic_male), null, null,
					null);
		} else if ("u".equals(user.getSex())) {
			mSex.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mSex.setText(getString(R.string.sexless));
		}
		// Age text plus the zodiac sign unless it is hidden or the birthday is null, e.g. the age
		// string followed by ", " and the sign.
		mAge.setText(userProfile.getAgeString()
				+ (user.hideZodiac() || user.getBirthday() == null ? "" : ", "
						+ userProfile.getZodiac(getResources())));
		mLocation.setText(userProfile.getLocation(getResources()));
		// A raw value of "-1" means unset and hides the part on another user's profile; the own
		// profile always shows the formatted value.
		if(userProfile.getHeight().equals("-1") && mThisProfileType != 1001){
			hideView(R.id.heightPart);
		}else{
			mHeight.setText(userProfile.getHeight(getResources()));
		}
		
		if(userProfile.getWeight().equals("-1") && mThisProfileType != 1001){
			hideView(R.id.weightPart);
		}else{
			mWeight.setText(userProfile.getWeight(getResources()));
		}
		
		if(userProfile.getFigure().equals("-1") && mThisProfileType != 1001){
			hideView(R.id.figurePart);
		}else{
			mFigure.setText(userProfile.getFigure(getResources()));
		}
		
		// Hair color and hair length are tested on their formatted text against the "-1" string,
		// not on the raw value.
		if(userProfile.getHairColor(getResources()).equals(getString(ProfileHelper.getStringResId("-1"))) && mThisProfileType != 1001){
			hideView(R.id.hairColorPart);
		}else{
			mHairColor.setText(userProfile.getHairColor(getResources()));
		}
		
		if(userProfile.getHairLength(getResources()).equals(getString(ProfileHelper.getStringResId("-1"))) && mThisProfileType != 1001){
			hideView(R.id.hairLengthPart);
		}else{
			mHairLength.setText(userProfile.getHairLength(getResources()));
		}
		
		if(userProfile.getEyeColor().equals("-1") && mThisProfileType != 1001){
			hideView(R.id.eyeColorPart);
		}else{
			mEyeColor.setText(userProfile.getEyeColor(getResources()));
		}

		// Reveals the filled content and hides the progress view.
		showMainView();
	}
	
	/**
	 * Only acts on another user's profile (type 1000), so on the own profile every part stays
	 * visible. Ids missing from the layout are ignored.
	 */
	private void hideView(int res){
		View hideView = getView().findViewById(res);
		
		if(hideView != null && mThisProfileType == 1000){
			hideView.setVisibility(View.GONE);
		}
	}

	/**
	 * Show main scrollview and hide progressbar
	 */
	private void showMainView(){
		View completeView = getView().findViewById(R.id.svMainView);
		View progressEmpty = getView().findViewById(R.id.rlProgressEmpty);
		// Logged out: tapping the scroll view opens the login dialog through onClick, and the own
		// profile also shows the mode switch.
		if(RequestHelper.getUserId(getActivity()) == null){
			completeView.setOnClickListener(this);
			completeView.setClickable(true);
			
			if(mThisProfileType == 1001){
				getView().findViewById(R.id.tgProfileModeSwitch).setVisibility(View.VISIBLE);
			}
		}
		// The swap from progress to content happens only while the content is still hidden, so
		// repeated calls change nothing.
		if(completeView.getVisibility() != View.VISIBLE){
			completeView.setVisibility(View.VISIBLE);
			progressEmpty.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.svMainView:
			mActivityCallback.createLogInDialog();
			break;
		case R.id.rlRetryContainer:
			// Retry hides the error view, shows the progress view again and reissues the request.
			mErrorView.setVisibility(View.GONE);
			getView().findViewById(R.id.rlProgressEmpty).setVisibility(View.VISIBLE);
			repeatRequest();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
	        Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // Only the edit screen's request code triggers a reload; other codes are ignored.
	  switch(requestCode){
	  case 1001:
		  startUserRequest();
		  break;
	  default:
		  break;
	  }
	  
	}
	
	private void showErrorViews(){
		// Hides the progress view and shows the error container with its retry button.
		getView().findViewById(R.id.rlProgressEmpty).setVisibility(View.GONE);
		mErrorView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Screen tracking happens only for the own profile, on every resume.
		if(mThisProfileType == 1001){
			AnalyticsHelper.trackScreen(BaseApplication.getTrackerInstance(getActivity()), "MeinProfil");
		}
	}

	/**
	 * Saves the caller's callback, id and response, then passes this fragment with id 0 to the
	 * base class, so onActionDialogFinished here runs first and forwards to the saved callback.
	 */
	@Override
	protected synchronized void handleActionDialogInResult(
			MainResponse response, RequestConstants.RequestMethods method,
			ActionDialog.IActionDialogFinishedCallback callback, int callbackId) {
		mActionDialogCallback = callback;
		mActionDialogCallbackId = callbackId;
		mResponse = response;
		mRequestMethod = method;
		super.handleActionDialogInResult(response, method, this, 0);
	}

	@Override
	public void onActionDialogFinished(int id) {
		//Set data based on this response
		if(mResponse.isSuccess()){
			mProfile = mResponse.getCompleteProfile();
		    getActivity().supportInvalidateOptionsMenu();
		    if(RequestHelper.getUserId(getActivity()) == null){
			    modifyResponseToLoggedOutState(mResponse);
		    }
		    setProfileData(mResponse.getCompleteProfile());
			setAboutText(mResponse.getCompleteProfile().getAboutText());
			setProfileViews(mResponse.getCompleteProfile());
			setProfileSearch(mResponse.getCompleteProfile().getProfileSearch());
			setProfileGalleryPictures(mResponse.getCompleteProfile().getGalleryPictures());
		}else{
			handleErrors(mResponse);
		}
		// The original callback is called with its own id, whether or not the response succeeded.
		if(mActionDialogCallback != null){
			mActionDialogCallback.onActionDialogFinished(mActionDialogCallbackId);
		}
	}
}
