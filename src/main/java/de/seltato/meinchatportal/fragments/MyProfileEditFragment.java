/*
 * Lets the user edit their own profile, their search preferences, their about text, their profile
 * picture and their picture gallery, all held in one CompleteUserProfile taken from the hosting
 * activity's intent. Click listeners open list, number, date and text dialogs, and the dialog
 * callbacks write the chosen values into that shared profile object; setValuesForViews then
 * redraws every field from it. Saving sends a profile update and a search update at the same time,
 * and the activity closes only after both have succeeded. A reply asking for a city shows a city
 * list and resends just that request. Pictures come from the camera or a picker and are uploaded,
 * with the reply routed back through ImageUploadResults.
 */
package de.seltato.meinchatportal.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.seltato.meinchatportal.InfoActivity;
import de.seltato.meinchatportal.R;
import de.seltato.meinchatportal.constants.RequestConstants;
import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;
import de.seltato.meinchatportal.dialogfragments.AboutTextDialogFragment;
import de.seltato.meinchatportal.dialogfragments.AboutTextDialogFragment.IAboutTextDialog;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.dialogfragments.ActionDialog.IActionDialogFinishedCallback;
import de.seltato.meinchatportal.dialogfragments.AlertDialogFragment;
import de.seltato.meinchatportal.dialogfragments.DatePickerDialogFragment;
import de.seltato.meinchatportal.dialogfragments.ProgressDialogFragment;
import de.seltato.meinchatportal.dialogfragments.ResListDialogFragment;
import de.seltato.meinchatportal.dialogfragments.SingleNumberPickerDialogFragment;
import de.seltato.meinchatportal.dialogfragments.StringListDialogFragment;
import de.seltato.meinchatportal.dialogfragments.TwoNumberPickerDialogFragment;
import de.seltato.meinchatportal.helper.DateHelper;
import de.seltato.meinchatportal.helper.KeyboardHelper;
import de.seltato.meinchatportal.helper.PriceListHelper;
import de.seltato.meinchatportal.helper.ProfileHelper;
import de.seltato.meinchatportal.helper.ProfileHelper.NumberDialogType;
import de.seltato.meinchatportal.helper.PureResizeImageHelper;
import de.seltato.meinchatportal.helper.RTLToast;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.interfaces.IAlertDialog;
import de.seltato.meinchatportal.interfaces.IDateDialog;
import de.seltato.meinchatportal.interfaces.IListDialog;
import de.seltato.meinchatportal.interfaces.INumberPickerDialog;
import de.seltato.meinchatportal.interfaces.IStringListDialogCallback;
import de.seltato.meinchatportal.json.AboutText;
import de.seltato.meinchatportal.json.Cities;
import de.seltato.meinchatportal.json.CompleteUserProfile;
import de.seltato.meinchatportal.json.GalleryPicture;
import de.seltato.meinchatportal.json.MainResponse;
import de.seltato.meinchatportal.json.ProfileSearch;
import de.seltato.meinchatportal.json.UserProfile;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * 
 * This Fragment can be used to handle profile data or search
 * information.
 * Search is managed by {@link de.seltato.meinchatportal.json.ProfileSearch} object.
 * 
 *
 */

public class MyProfileEditFragment extends BaseFragment implements IDateDialog,
                                                             IListDialog, INumberPickerDialog {
 
  /**
   * Log tag used by the debug log calls in this fragment.
   */
  private static final String TAG = MyProfileEditFragment.class.getSimpleName();
  /**
   * Read-only labels that setValuesForViews fills from the profile. The ones prefixed Search show
   * the search preferences; the others show the user's own values.
   */
  private TextView mProfileHeader, 
            mSearchAge, 
            mSearchIntention,
            mSearchRadius,
            mSearchHeight,
            mSearchWeight,
            mSearchFigure,
            mSearchHairColor,
            mSearchHairLength,
            mSearchEyeColor,
            mEyeColor,
            mHairLength,
            mHairColor,
            mFigur,
            mHeight,
            mWeight,
            mAboutText;
  
  /**
   * Sex choice for the user and for the search. Their change listeners write the checked view id
   * straight into the profile.
   */
  private RadioGroup mSexGroup, mSexSearchGroup;
  /**
   * The birthday field shows the chosen date. The two zip fields are read directly when the
   * request maps are built, so what the user typed there is not copied into the profile first.
   */
  private EditText mBirthDay, mPlz, mSearchPlz;
  private ImageView mProfileImage;
  /**
   * Shared model that every dialog callback writes into and that setValuesForViews reads from. It
   * comes from the intent extra "keyProf", and the view code expects it to be non-null.
   */
  private CompleteUserProfile mProfile;
  private LinearLayout mGalleryPartOne;
  private String mCurrentPhotoPath;
  /**
   * Delete control for the profile picture. setValuesForViews shows it when the profile has a
   * picture, and a successful delete hides it again.
   */
  private View mProfilePicDelete;
  
  /**
   * Id of the gallery picture whose delete request is in flight. removePictureFromGallery uses it
   * to find the matching tile and then clears it; any error reply also clears it.
   */
  private String mPictureToDelete;
  
  /**
   * Becomes true after the first setValuesForViews. Later redraws therefore leave whatever the
   * user has typed into the two zip fields untouched.
   */
  private boolean mPlzSet = false;
  /**
   * Success flags for the two save requests. Both must be true before the activity closes, and
   * startRequests resets them so that each save starts fresh.
   */
  private boolean mChangedProfile = false;
  private boolean mChangedSearchProfile = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Holds all user and search info
    mProfile = getActivity().getIntent().getParcelableExtra("keyProf");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
      // Inflates the layout by its resource id without attaching it to the container. The views
      // are looked up later, in onViewCreated.
      return inflater.inflate(2130903101, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Assign each View Object
    mFigur = (TextView) view.findViewById(2131558909);
    mHairColor = (TextView) view.findViewById(2131558911);
    mHairLength = (TextView) view.findViewById(2131558913);
    mEyeColor = (TextView) view.findViewById(2131558915);
    mHeight = (TextView) view.findViewById(2131558905);
    mWeight = (TextView) view.findViewById(2131558907);
    mProfileHeader = (TextView) view.findViewById(R.id.profile_username);
    
    // Search preference labels, filled in setValuesForViews and refreshed after every dialog
    // answer.
    mSearchAge = (TextView) view.findViewById(2131558918);
    mSearchIntention = (TextView) view.findViewById(2131558920);
    mSearchRadius = (TextView) view.findViewById(2131558923);
    mSearchHeight = (TextView) view.findViewById(2131558925);
    mSearchWeight = (TextView) view.findViewById(2131558927);
    mSearchFigure = (TextView) view.findViewById(2131558929);
    mSearchHairColor = (TextView) view.findViewById(2131558931);
    mSearchHairLength = (TextView) view.findViewById(2131558933);
    mSearchEyeColor = (TextView) view.findViewById(2131558937);
    mAboutText = (TextView) view.findViewById(2131558691);
    
    // Views are bound here before the listeners are set and before setValuesForViews runs, because
    // both rely on these fields being assigned.
    mSexGroup = (RadioGroup) view.findViewById(R.id.profile_sex);
    mSexSearchGroup = (RadioGroup) view.findViewById(R.id.search_sex);
    mBirthDay = (EditText) view.findViewById(R.id.profile_param_birthday);
    mPlz = (EditText) view.findViewById(R.id.profile_param_plz);
    mSearchPlz = (EditText) view.findViewById(R.id.search_plz);
    mProfileImage = (ImageView) view.findViewById(R.id.profile_username_icon);
    mGalleryPartOne = (LinearLayout) view.findViewById(R.id.profile_photo_gallery_part_one);
    mProfilePicDelete = view.findViewById(R.id.profile_picture_delete);
    
    // Set OnClickListeners for User Search, the Profile and Profile Search Views
    initOnUserSearchInfoClickListeners(view);
    initOnUserInfoClickListeners(view);
    // A plain tap only shows a hint text, so the profile picture can be deleted only by a long
    // press.
    mProfilePicDelete.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // If a Picture is set, user can delete this picture with a Long Click
        RTLToast.showRTLToast(getActivity(), getString(2131165360));
      }
    });
    
    // Sends the delete request for the profile picture with only the user id. The reply reaches
    // handleProfileRequestResult as PROFILE_DELETE_PICTURE. Returning true consumes the long
    // press, so no click follows it.
    mProfilePicDelete.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        createProgressDialog();
        mRetrofitRequestInterface.startRequest(
                RequestConstants.RequestMethods.PROFILE_DELETE_PICTURE
                .getMethodStringRetrofit(), 
                RequestHelper.getRequestValuesMap(getMapForDeleteProfilePicture()),
                new ProfileRequestResults(RequestConstants.RequestMethods.PROFILE_DELETE_PICTURE));
        return true;
      }
    });

    // Set Listener for changes when user checks a Sex
    mSexGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stores the checked RadioButton's view id as the sex id. setValuesForViews, however,
        // checks this group from prof.getSex() through getCheckedId.
        mProfile.getUserProfile().setSexId(checkedId);
      }
    });

    // Set Listener for changes when user checks a Sex in his search info
    mSexSearchGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stores the checked view id for the search. setValuesForViews passes getSexId() straight
        // to check(), so the value read back must be a view id of this group.
        mProfile.getProfileSearch().setSexId(checkedId);
      }
    });
    // Set all values
    setValuesForViews();
  }  

  /**
   * Initializes all OnClickListeners for profile views.
   * @param view The view
   */
  private void initOnUserInfoClickListeners(View view) {
    // Each single-choice list dialog opens with the current value preselected. Its type id comes
    // back in onListDialogClick, where the false multiple-choice flag sends the answer to the
    // user's own profile rather than to the search.
    view.findViewById(2131558910).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hides the soft keyboard, which may still be open from the zip fields, before a dialog is
        // shown.
        KeyboardHelper.hideKeyboard(getActivity());
        ResListDialogFragment.showDialog(getFragmentManager(), 
                2131165405, false, MyProfileEditFragment.this,
                mProfile.getUserProfile().getHairColor());
      }
    });
    
    view.findViewById(2131558912).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        KeyboardHelper.hideKeyboard(getActivity());
        ResListDialogFragment.showDialog(getFragmentManager(), 
                2131165406, false, MyProfileEditFragment.this,
                mProfile.getUserProfile().getHairLength());
      }
    });
    
    view.findViewById(2131558914).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        KeyboardHelper.hideKeyboard(getActivity());
        ResListDialogFragment.showDialog(getFragmentManager(), 
                2131165381, false, MyProfileEditFragment.this,
                mProfile.getUserProfile().getEyeColor());
      }
    });
    
    view.findViewById(2131558908).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        KeyboardHelper.hideKeyboard(getActivity());
        ResListDialogFragment.showDialog(getFragmentManager(), 
                2131165382, false, MyProfileEditFragment.this,
                mProfile.getUserProfile().getFigure());
      }
    });
    
    view.findViewById(2131558906).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        KeyboardHelper.hideKeyboard(getActivity());
        // Weight and height use a single-number picker seeded with the current integer value. The
        // pick comes back as a string in onNumberClick.
        SingleNumberPickerDialogFragment.showDialog(getFragmentManager(), NumberDialogType.DIALOG_WEIGHT, 
                    MyProfileEditFragment.this, mProfile.getUserProfile().getWeightInt());
      }
    });
    
    view.findViewById(2131558904).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        KeyboardHelper.hideKeyboard(getActivity());
        SingleNumberPickerDialogFragment.showDialog(getFragmentManager(), NumberDialogType.DIALOG_HEIGHT, 
                MyProfileEditFragment.this, mProfile.getUserProfile().getHeightInt());
      }
    });
    
    view.findViewById(R.id.profile_param_birthday).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The birthday field opens a date picker seeded with the stored birthday. onCalendarClick
        // writes the picked date back in two formats.
        KeyboardHelper.hideKeyboard(getActivity());
        // Birthday is chosen via the DatePickerDialog
        DatePickerDialogFragment.showDialog(getFragmentManager(), 
                mProfile.getUserProfile().getBirthdayCalendar(),
                MyProfileEditFragment.this, 2131558820);
      }
    });
    
    // Get costs for profile gallery update
    int costs = PriceListHelper.getCost("user_action_profile_gallery", getContext());
    // Picks the gallery price text. A negative cost shows a fixed string. Otherwise the cost is
    // formatted with a singular or plural unit: 3 gives "3 Coins", 0 gives "0 Coins" and 1 gives
    // "1 Coin".
    if (costs < 0) {
        ((TextView)view.findViewById(R.id.edit_profile_text_profile_gallery)).setText(2131165632);
    } else if (costs == 0 || costs > 1) {
        String display = String.format(getString(2131165507), costs+" Coins");
        ((TextView)view.findViewById(R.id.edit_profile_text_profile_gallery)).setText(display);
    } else {
        String display = String.format(getString(2131165507), costs+" Coin");
        ((TextView)view.findViewById(R.id.edit_profile_text_profile_gallery)).setText(display);
    }
    
    // Tapping the price text opens InfoActivity with an explanatory text passed in the
    // keyContentString extra.
    view.findViewById(R.id.edit_profile_text_profile_gallery).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        KeyboardHelper.hideKeyboard(getActivity());
        Intent intent = new Intent(getActivity(), InfoActivity.class);
        intent.putExtra("keyContentString",
                getString(2131165506));
        startActivity(intent);
      }
    });
    
    // Opens the same InfoActivity with a different text as its content.
    view.findViewById(2131558692).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        KeyboardHelper.hideKeyboard(getActivity());
        Intent aboutIntent = new Intent(getActivity(), InfoActivity.class);
        aboutIntent.putExtra("keyContentString",
                getString(2131165236));
        startActivity(aboutIntent);
      }
    });
  }
  
  /**
   * Handles User Search Info Search Views
   * @param v The Clicked View
   */
  private void onUserSearchInfosClicked(View v) {
      // Single dispatcher for the search rows, the save button, the profile image and the about
      // text. It switches on the clicked view's id, so a view with no matching case does nothing.
      KeyboardHelper.hideKeyboard(getActivity());
      // Stays null when the search has no values for a list, so that dialog opens with nothing
      // preselected.
      String[] selection = null;
      ProfileSearch profSearch = mProfile.getProfileSearch();

      switch (v.getId()) {
      case R.id.edit_profile_param_button_save:
          // The save button sends both update requests with the values currently held.
          startRequests();
          break;
      
      // Opens the about text editor with the current text. Its callback updates both the label and
      // the profile.
      case 2131558691:
          // Open Fragment dialog for changing about text
          AboutTextDialogFragment.showDialog(getFragmentManager(), mProfile.getAboutText().getText(), 
                  new IAboutTextDialog() {
              
                  @Override
                  public void onNewAboutText(String newAboutText) {
                      // There is a new about text
                      if (newAboutText != null) {
                          // The AboutText object held by the profile is updated in place and then
                          // set again.
                          mAboutText.setText(newAboutText);
                          AboutText text = mProfile.getAboutText();
                          text.setText(newAboutText);
                          mProfile.setAboutText(text);
                      // No new about text
                      } else {
                          // A null answer shows a placeholder label and removes the about text
                          // from the profile.
                          mAboutText.setText(getString(2131165376));
                          mProfile.setAboutText(null);
                      }
                      // Remove Fragment
                      mAboutText.post(new Runnable() {
                          @Override
                          public void run() {
                              // Posted, so the back stack is popped after the dialog callback has
                              // returned rather than while it is still running.
                              getFragmentManager().popBackStack();
                          }
                      }); 
                  }
              });
          break;
          
      case R.id.profile_username_icon:
          // A cost status of -1 blocks profile pictures, and a dialog with a fixed message is
          // shown instead of the chooser.
          if (PriceListHelper.getCostStatus("user_action_profile_image", getContext()) == -1) {
              AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
              dialog.setTitle(2131165632);
              dialog.setMessage("Sie können mit Ihrer Flat kein Profilbild speichern.");
              dialog.setNeutralButton(getString(2131165246), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
              dialog.show();
          } else {
            // From Android 6 on, write access to external storage is a runtime permission. If it
            // is not granted, the code only requests it, and the chooser opens on a later tap made
            // while the permission is held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                } else {
                    // 100 tells openAddPhoto that the picture is for the profile, which selects
                    // request codes 1 and 10.
                    openAddPhoto(100);
                }
            } else {
                openAddPhoto(100);
            }
          }
          break;
          
      case 2131558917:
          // Age range picker seeded with the current minimum and maximum. The answer arrives in
          // onTwoNumberClick as DIALOG_AGE.
          TwoNumberPickerDialogFragment.showDialog(getFragmentManager(), NumberDialogType.DIALOG_AGE, 
                  profSearch.getAgeMin(), profSearch.getAgeMax(), this);
          break;
      
      // Intention is a multiple-choice list, preselected with the current entries.
      case 2131558919:
          if (profSearch.getIntention() != null) {
              selection = profSearch.getIntention()
                      .toArray(new String [profSearch.getIntention().size()]);
          }
          ResListDialogFragment.showDialog(getFragmentManager(), 
                  2131165409, true, MyProfileEditFragment.this,
                  selection);
          break;
      
      case 2131558922:
          // Radius uses a single-choice dialog, yet it is a search field. onListDialogClick has
          // its own case for this type, so the answer goes to the search.
          ResListDialogFragment.showDialog(getFragmentManager(), 
                  2131165410, false, MyProfileEditFragment.this, 
                  mProfile.getProfileSearch().getRadius());
          break;
          
      case 2131558924:
          // Height range for the search, answered in onTwoNumberClick.
          TwoNumberPickerDialogFragment.showDialog(getFragmentManager(), NumberDialogType.DIALOG_HEIGHT, 
                  profSearch.getHeightMin(), profSearch.getHeightMax(), this);
          break;
          
      case 2131558926:
          TwoNumberPickerDialogFragment.showDialog(getFragmentManager(), NumberDialogType.DIALOG_WEIGHT,
                  profSearch.getWeightMin(), profSearch.getWeightMax(), this);
          break;
          
      case 2131558928:
          // Figure, hair color, hair length and eye color reuse the same dialog types as the
          // profile rows, but with multiple choice turned on. That flag is what sends the answers
          // to the search.
          if (profSearch.getFigure() != null) {
              selection = profSearch.getFigure()
                      .toArray(new String [profSearch.getFigure().size()]);
          }
          ResListDialogFragment.showDialog(getFragmentManager(), 
                  2131165382, true, MyProfileEditFragment.this,
                  selection);
          break;
          
      case 2131558930:
          if (profSearch.getHairColor() != null) {
              selection = profSearch.getHairColor()
                      .toArray(new String [profSearch.getHairColor().size()]);
          }
          ResListDialogFragment.showDialog(getFragmentManager(), 
                  2131165405, true, MyProfileEditFragment.this,
                  selection);
          break;
          
      case 2131558932:
          if (profSearch.getHairLength() != null) {
              selection = profSearch.getHairLength()
                      .toArray(new String [profSearch.getHairLength().size()]);
          }
          ResListDialogFragment.showDialog(getFragmentManager(), 
                  2131165406, true, MyProfileEditFragment.this,
                  selection);
          break;
          
      case 2131558936:
          if (profSearch.getEyeColor() != null) {
              selection = profSearch.getEyeColor()
                      .toArray(new String [profSearch.getEyeColor().size()]);
          }
          ResListDialogFragment.showDialog(getFragmentManager(), 
                  2131165381, true, MyProfileEditFragment.this,
                  selection);
          break;
      }
  }

  /**
   * Starts the profile requests for profile and profile search.
   */
  private void startRequests() {
      // Both flags are cleared first. Each of the two independent replies sets one flag in
      // handleProfileRequestResult, so the order in which the replies arrive does not matter.
      mChangedProfile = false;
      mChangedSearchProfile = false;
      // One progress dialog covers both requests. Error and city replies dismiss it; the success
      // branches of the two update replies do not.
      createProgressDialog();
      mRetrofitRequestInterface.startRequest(
              RequestConstants.RequestMethods.PROFILE_UPDATE
              .getMethodStringRetrofit(), 
              RequestHelper.getRequestValuesMap(getMapForUserUpdateRequest(null)),
              new ProfileRequestResults(RequestConstants.RequestMethods.PROFILE_UPDATE));
      mRetrofitRequestInterface.startRequest(
              RequestConstants.RequestMethods.PROFILE_SEARCH_UPDATE
              .getMethodStringRetrofit(), 
              RequestHelper.getRequestValuesMap(getMapForSearchUpdateRequest(null)),
              new ProfileRequestResults(RequestConstants.RequestMethods.PROFILE_SEARCH_UPDATE));
  }

  @Override
  public void onListDialogClick(String tag, int type, boolean withMultipleChoice, int... id) {
      // Converts each picked id into its request string through ProfileHelper. With ids {a, b}
      // this yields two strings; a null id array leaves stringResIds null.
      String[] stringResIds = null;
      if (id != null) {
          stringResIds = new String [id.length];
          if (stringResIds.length > 0) {
              for (int i = 0; i < stringResIds.length; i++) {
                  stringResIds[i] = ProfileHelper.getStringForRequest(id[i]);
              }
          }
      }
      
      switch (type) {
      // Intention exists only on the search. Any answer other than a non-null multiple-choice
      // answer clears it.
      case 2131165409:
          if (withMultipleChoice && stringResIds != null) {
              mProfile.getProfileSearch().setIntention(
                        stringResIds != null ? Arrays.asList(stringResIds) : null);
          } else {
              mProfile.getProfileSearch().setIntention(null);
          }
          break;
          
      // The same type serves the profile and the search: a multiple-choice answer replaces the
      // search list, and a single-choice answer sets the user's own value.
      case 2131165405:
          if (withMultipleChoice) {
              mProfile.getProfileSearch().setHairColor(
                     stringResIds != null ?  Arrays.asList(stringResIds) : null);
          } else {
              // A single-choice answer reads only id[0], so the dialog is expected to return at
              // least one id.
              mProfile.getUserProfile().setHairColor(
                      ProfileHelper.getStringForRequest(id[0]));
          }
          
          break;
          
      case 2131165406:
          if (withMultipleChoice) {
              mProfile.getProfileSearch().setHairLength(
                      stringResIds != null ?  Arrays.asList(stringResIds) : null);
          } else {
              mProfile.getUserProfile().setHairLength(
                      ProfileHelper.getStringForRequest(id[0]));
          }
          break;
          
      case 2131165381:
          if (withMultipleChoice) {
              mProfile.getProfileSearch().setEyeColor(
                      stringResIds != null ?  Arrays.asList(stringResIds) : null);
          } else {
              mProfile.getUserProfile().setEyeColor(
                      ProfileHelper.getStringForRequest(id[0]));
          }
          break;
          
      case 2131165382:
          if (withMultipleChoice) {
              mProfile.getProfileSearch().setFigure(
                      stringResIds != null ?  Arrays.asList(stringResIds) : null);
          } else {
              mProfile.getUserProfile().setFigure(
                      ProfileHelper.getStringForRequest(id[0]));
          }
          break;
          
      case 2131165410:
          // Id 0 clears the radius. getMapForSearchUpdateRequest then sends "-1" for it.
          if (id[0] == 0) {
              mProfile.getProfileSearch().setRadius(null);
          } else {
              mProfile.getProfileSearch().setRadius(ProfileHelper.getStringForRequest(id[0]));
          }
          break;
      }
    // Every answer ends in a full redraw, so all labels show the updated model.
    setValuesForViews();
  }
  
  /**
   * Sets all values for the Views.
   */
  private void setValuesForViews() {
      // Writes every view from mProfile. It runs once from onViewCreated and again after each
      // dialog answer.
      mProfileHeader.setText(mProfile.getUser().getNickName());
      UserProfile prof = mProfile.getUserProfile();

      // Sets the Pictures for Profile + Gallery
      ImageLoader.getInstance().displayImage(mProfile.getPictureToLoad(), mProfileImage);
      // The delete control is only made visible here. Hiding it happens after a successful delete.
      if (mProfile.getPicture() != null) {
          mProfilePicDelete.setVisibility(View.VISIBLE);
      }
      // getCheckedId returns 0 for a sex other than "m" or "w".
      mSexGroup.check(getCheckedId(prof));
      mFigur.setText(prof.getFigure(getResources()));
      mHairColor.setText(prof.getHairColor(getResources()));
      mHairLength.setText(prof.getHairLength(getResources()));
      mEyeColor.setText(prof.getEyeColor(getResources()));
      mHeight.setText(prof.getHeight(getResources()));
      mWeight.setText(prof.getWeight(getResources()));
      // Here the field shows the stored yyyy-MM-dd form, while onCalendarClick writes the
      // dd.MM.yyyy form into it.
      mBirthDay.setText(DateHelper.formatDate(prof.getBirthday(), "yyyy-MM-dd"));
      // Only the first call fills the zip field from the model. Later calls would otherwise
      // overwrite what the user typed.
      if(!mPlzSet) mPlz.setText(prof.getZipCode());
      // The gallery strip is rebuilt on every redraw.
      setProfileGalleryPictures(mProfile.getGalleryPictures());
      
      // Shows the about text, or a placeholder when it has no text.
      if(mProfile.getAboutText().getText() != null) {
          mAboutText.setText(mProfile.getAboutText().getText());
      } else {
          mAboutText.setText(getString(2131165376));
      }
      
      ProfileSearch profSearch = mProfile.getProfileSearch();
      mSearchAge.setText(profSearch.getAge(getResources()));
      mSearchEyeColor.setText(profSearch.getEyeColor(getResources()));
      mSearchFigure.setText(profSearch.getFigur(getResources()));
      mSearchHairColor.setText(profSearch.getHairColor(getResources()));
      mSearchHairLength.setText(profSearch.getHairLength(getResources()));
      mSearchHeight.setText(profSearch.getSize(getResources()));
      mSearchIntention.setText(profSearch.getIntention(getResources()));
      mSearchRadius.setText(profSearch.getRadius(getResources()));
      mSearchWeight.setText(profSearch.getWeight(getResources()));
      // Checks the search group with the stored sex id.
      mSexSearchGroup.check(profSearch.getSexId());
      if(!mPlzSet) mSearchPlz.setText(profSearch.getZipCode());
      // Set after the first pass, which locks both zip fields against later refills.
      mPlzSet = true;
      
  }

  /**
   * Maps "m" and "w" to their radio button ids. Anything else, including null, gives 0.
   */
  private int getCheckedId(UserProfile prof) {
      int resId = 0;
      if ("m".equals(prof.getSex())) {
        resId = R.id.profile_sex_m;
      } else if ("w".equals(prof.getSex())) {
        resId = R.id.profile_sex_w;
      }
      return resId;
  }
  
  @Override
  public void onNumberClick(NumberDialogType type, String num) {
      // Stores the picked number as a string. Any type other than height or weight is ignored
      // here.
      switch (type) {
      case DIALOG_HEIGHT:
          mProfile.getUserProfile().setHeight(num);
          break;
          
      case DIALOG_WEIGHT:
          mProfile.getUserProfile().setWeight(num);
          break;
      }
      // Update Views
      setValuesForViews();
  }

  @Override
  public void onCalendarClick(GregorianCalendar cal) {
      // Shows the picked date as dd.MM.yyyy and stores it as yyyy-MM-dd. For example, March 5,
      // 1990 shows "05.03.1990" and is stored as "1990-03-05".
      SimpleDateFormat formatForShow = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
      mBirthDay.setText(formatForShow.format(cal.getTime()));
      SimpleDateFormat formatForObject = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
      mProfile.getUserProfile().setBirthday(formatForObject.format(cal.getTime()));
  }

  @Override
  public void onTwoNumberClick(NumberDialogType type, String from, String to) {
      // Parses both bounds separately. A bound that is not a whole number, such as "abc", stays
      // null and is stored as null, and the failure is only logged.
      ProfileSearch prof = mProfile.getProfileSearch();
      Number parsedFrom = null, parsedTo = null;
      // Get integer values if possible
      try {
          parsedFrom = Integer.parseInt(from);
      } catch (NumberFormatException e) {
          Log.d(TAG, "onTwoNumberClick", e);
      }
      
      try {
          parsedTo = Integer.parseInt(to);
      } catch (NumberFormatException e) {
          Log.d(TAG, "onTwoNumberClick", e);
      }
      
      // Writes the pair to the search field chosen by the dialog type and then redraws the views.
      switch (type) {
      case DIALOG_HEIGHT:
          prof.setHeightMin(parsedFrom);
          prof.setHeightMax(parsedTo);
          break;
          
      case DIALOG_WEIGHT:
          prof.setWeightMin(parsedFrom);
          prof.setWeightMax(parsedTo);
          break;
          
      case DIALOG_AGE:
          prof.setAgeMin(parsedFrom);
          prof.setAgeMax(parsedTo);
          break;
      }
      // Update Views
      setValuesForViews();
  }
  
  /**
   * Create map for user update request
   * @return HashMap with params for user update request
   */
  private HashMap<String, String> getMapForUserUpdateRequest(String optionalCity) {
    // Builds the profile update parameters from the model, except the zip code, which is read from
    // the text field. optionalCity is the city chosen after a city-list reply.
    UserProfile user = mProfile.getUserProfile();
    HashMap<String, String> reqMap = new HashMap<>();
    reqMap.put("user_id", RequestHelper.getUserId(getActivity()));
    reqMap.put("sex", user.getSex());
    reqMap.put("birthdate", user.getBirthday());
    // An empty zip field is sent as "-1".
    reqMap.put("zipcode", mPlz.getText().toString().isEmpty() ? "-1" : mPlz.getText().toString());
    reqMap.put("weight", user.getWeight());
    reqMap.put("height", user.getHeight());
    reqMap.put("figure", user.getFigure());
    reqMap.put("hair_color", user.getHairColor());
    reqMap.put("hair_length", user.getHairLength());
    reqMap.put("eye_color", user.getEyeColor());
    // If this params are set, then server has sent a list where user can choose an item 
    if (!TextUtils.isEmpty(optionalCity)) {
        // A city chosen from the dialog takes precedence over the city stored in the profile. When
        // neither is set, no city key is sent.
        reqMap.put("city", optionalCity);
    } else if (!TextUtils.isEmpty(user.getCity())) {
        reqMap.put("city", user.getCity());
    }
    
    return reqMap;
  }
  
  /**
   * Create map for search history update request
   * @return HashMap with params for search profile request
   */
  private Map<String, String> getMapForSearchUpdateRequest(String optionalCity) {
    // Builds the search update parameters in the same way; the zip code again comes from its text
    // field.
    ProfileSearch search = mProfile.getProfileSearch();
    Map<String, String> reqMap = new HashMap<>();
    reqMap.put("user_id", RequestHelper.getUserId(getActivity()));
    reqMap.put("sex", search.getSex());

    // An empty search zip field is sent as "-1".
    if (mSearchPlz.getText().toString().isEmpty()) {
        reqMap.put("zipcode", "-1");
    } else {
        reqMap.put("zipcode", mSearchPlz.getText().toString());
    }
    
    // The same city precedence as for the profile: the dialog choice first, then the stored search
    // city.
    if (!TextUtils.isEmpty(optionalCity)) {
        reqMap.put("city", optionalCity);
    } else if (!TextUtils.isEmpty(mProfile.getProfileSearch().getCity())) {
        reqMap.put("city", mProfile.getProfileSearch().getCity());
    }
    
    
    // A null radius, as set by the id 0 answer, is sent as "-1".
    if (search.getRadius() != null) {
        reqMap.put("radius", search.getRadius());
    } else {
        reqMap.put("radius", "-1");
    }
    
    // The six range bounds are sent as their decimal string forms.
    reqMap.put("weight_min", search.getWeightMin().toString());
    reqMap.put("weight_max", search.getWeightMax().toString());
    reqMap.put("height_min", search.getHeightMin().toString());
    reqMap.put("height_max", search.getHeightMax().toString());
    reqMap.put("age_max", search.getAgeMax().toString());
    reqMap.put("age_min", search.getAgeMin().toString());
    // RequestHelper.fromArrayToMapEntrys adds each multiple-choice list to the map under the given
    // key.
    RequestHelper.fromArrayToMapEntrys(reqMap, "figure", search.getFigure());
    RequestHelper.fromArrayToMapEntrys(reqMap, "hair_color", search.getHairColor());
    RequestHelper.fromArrayToMapEntrys(reqMap, "hair_length", search.getHairLength());
    RequestHelper.fromArrayToMapEntrys(reqMap, "eye_color", search.getEyeColor());
    RequestHelper.fromArrayToMapEntrys(reqMap, "intention", search.getIntention());
    return reqMap;
  }
  
  /**
   * Create request map for deleting a gallery picture
   * @return HashMap with Params
   */
  private HashMap<String, String> getMapForDeleteGalleryPicture(String id) {
    // Parameters for deleting one gallery picture: the user id and the picture's id string.
    HashMap<String, String> reqMap = new HashMap<>();
    reqMap.put("user_id", RequestHelper.getUserId(getActivity()));
    reqMap.put("picture_id", id);
    return reqMap;
  }
  
  /**
   * Create request map for deleting a profile picture
   * @return HashMap with Params
   */
  private HashMap<String, String> getMapForDeleteProfilePicture() {
    // Deleting the profile picture needs only the user id.
    HashMap<String, String> reqMap = new HashMap<>();
    reqMap.put("user_id", RequestHelper.getUserId(getActivity()));
    return reqMap;
  }
  
  /**
   * Handles the result of {@link RequestConstants.RequestMethods}#PROFILE 
   * and PROFILE_SEARCH.
   * If Errorcode was {@code 4000}, server is requesting  a city value, because there are 
   * multiple cities with same plz for user. These information needs to be handled by user, 
   * so cities are given to user to choose. If user confirms, the request is made a second time.
   * @param mainResponse The response from request
   * @param method The RequestMethod for which callback has taken place.
   */
  private void handleProfileRequestResult(MainResponse mainResponse,
                  final RequestMethods method) {
      // Success branch. The two update methods only raise their flags; the finish check at the end
      // acts on them.
      if (mainResponse.isSuccess()) {
        switch (method) {
        case PROFILE_UPDATE:
            mChangedProfile = true;
            
            break;
            
        case PROFILE_SEARCH_UPDATE:
            mChangedSearchProfile = true;
            
            break;
        // The reply can be successful while the action itself fails, so the result objects are
        // checked as well. On success the picture is cleared, getPictureToLoad is displayed again
        // and the delete control is hidden.
        case PROFILE_DELETE_PICTURE:
            dismissDialog();
            if (mainResponse.getMainResult().getResultObjects().isSuccessful()) {
                RTLToast.showRTLToast(getActivity(), getString(2131165362));
                mProfile.setPicture(null);
                ImageLoader.getInstance().displayImage(mProfile.getPictureToLoad(), mProfileImage);
                mProfilePicDelete.setVisibility(View.GONE);
            } else {
                RTLToast.showRTLToast(getActivity(), getString(2131165361));
            }
            break;
            
        // On success the tile whose id was kept in mPictureToDelete is removed from the strip.
        case GALLERY_PICTURE_DELETE:
            dismissDialog();
            if (mainResponse.getMainResult().getResultObjects().isSuccessful()) {
                RTLToast.showRTLToast(getActivity(), getString(2131165362));
                removePictureFromGallery();
            } else {
                RTLToast.showRTLToast(getActivity(), getString(2131165361));
            }
            break;
        }
          
      } else {
            // Error code 4000 with a non-empty city list means the server needs a city to go with
            // the zip code, so the user is asked to choose one.
            if (mainResponse.getErrorCode() == 4000
                            && mainResponse.getMainResult() != null
                            && mainResponse.getMainResult().getCities() != null
                            && mainResponse.getMainResult().getCities().size() > 0) {
                
                List<Cities> cities = mainResponse.getMainResult().getCities();
                Log.d(TAG, "handleProfileRequestResult: cities = "+cities);
                if (cities != null && cities.size() > 0) {
                    // Closes the progress dialog so the city list can be used.
                    dismissDialog();
                    // Only the city names are shown. The server's error message becomes the
                    // dialog's text.
                    String [] citiesToChoose = new String [cities.size()];
                    for (int i = 0; i < citiesToChoose.length; i++) {
                      citiesToChoose[i] = cities.get(i).getName();
                    }
                    StringListDialogFragment.showDialog(getFragmentManager(), false, 
                            mainResponse.getErrorMessage(), citiesToChoose, new IStringListDialogCallback() {
                      @Override
                      public void onListDialogClick(String... items) {
                        Log.d(TAG, "onListDialogClick: chosen items = "+Arrays.toString(items));
                        // Only the first chosen name is used. Just the request that got this reply
                        // is resent, with the chosen city; the other request's flag keeps whatever
                        // state it already had.
                        if (items != null && items.length > 0) {
                            if (method == RequestMethods.PROFILE_UPDATE) {
                                mRetrofitRequestInterface.startRequest(
                                        RequestConstants.RequestMethods.PROFILE_UPDATE
                                        .getMethodStringRetrofit(), 
                                        RequestHelper.getRequestValuesMap(getMapForUserUpdateRequest(items[0])),
                                        new ProfileRequestResults(RequestConstants.RequestMethods.PROFILE_UPDATE));
                            } 
                            if (method == RequestMethods.PROFILE_SEARCH_UPDATE) {
                                mRetrofitRequestInterface.startRequest(
                                        RequestConstants.RequestMethods.PROFILE_SEARCH_UPDATE
                                        .getMethodStringRetrofit(), 
                                        RequestHelper.getRequestValuesMap(getMapForSearchUpdateRequest(items[0])),
                                        new ProfileRequestResults(RequestConstants.RequestMethods.PROFILE_SEARCH_UPDATE));
                            }
                        }
                      }
                    });
                }
            } else {
                // Any other error clears a pending gallery delete, shows the server's message and
                // closes the progress dialog.
                mPictureToDelete = null;
                RTLToast.showRTLToast(getActivity(), 
                    mainResponse.getErrorMessage());
                dismissDialog();
            }
      }
      
      // Runs after every reply, so the activity closes on whichever of the two successes arrives
      // second. For example, a profile success gives flags (true, false) and nothing happens; the
      // search success then gives (true, true) and the activity finishes.
      if (mChangedProfile && mChangedSearchProfile) {
          RTLToast.showRTLToast(getActivity(), getString(2131165364));
          // Close the activity
         getActivity().finish();
      }
  }
  
  private void removePictureFromGallery() {
    // Looks for the tile whose delete button holds, under the image view id key, the id of the
    // picture being deleted. The first match is removed and the pending id is cleared.
    if (mPictureToDelete != null) {
        for (int i = 0; i < mGalleryPartOne.getChildCount(); i++) {
            View child = mGalleryPartOne.getChildAt(i);
            String boxId = (String)child.findViewById(R.id.gallery_pic_delete).
                    getTag(2131559011);
            if (boxId.equals(mPictureToDelete)) {
                mGalleryPartOne.removeView(child);
                mPictureToDelete = null;
                break;
            }
        }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Request codes 1 and 2 are camera shots for the profile and the gallery, whose file path is
      // already in mCurrentPhotoPath. Codes 10 and 20 are picker results, which carry a content
      // URI in the returned intent.
      if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
        handleProfilePic(true);
      }
      else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
        handleGalleryPic(true);
      }
      else if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
        // The picked content URI is turned into a file URI string. When that is not possible, an
        // error toast is shown and nothing is uploaded.
        Uri selectedImage = data.getData();
        mCurrentPhotoPath = getRealPathFromURI(getActivity(), selectedImage);
        if(mCurrentPhotoPath != null) {
          handleGalleryPic(false);
        } else {
          RTLToast.showRTLToast(getActivity(), getString(2131165363));
        }
      }
      else if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
          Uri selectedImage = data.getData();
          mCurrentPhotoPath = getRealPathFromURI(getActivity(), selectedImage);
          if(mCurrentPhotoPath != null) {
              handleProfilePic(false);
          } else {
              RTLToast.showRTLToast(getActivity(), getString(2131165363));
          }
      }
  }
  
  public String getRealPathFromURI(Context context, Uri contentUri) {
      Cursor cursor = null;
      String result = null;
      try { 
          String[] proj = { MediaStore.Images.Media.DATA };
          cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
          // -1 stands for "no usable column" and covers the case of a null cursor.
          int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
          if (column_index != -1 && cursor.moveToFirst() && cursor.getString(column_index) != null && 
                  !cursor.getString(column_index).contains("http://") && 
                  !cursor.getString(column_index).contains("https://")) {
              result = "file://"+cursor.getString(column_index);
          }
          if(result != null) {
              result = result.replace(" ", "%20");
          }
      } finally {
          // The cursor is closed on every path, including when the query or a read throws.
          if (cursor != null) {
              cursor.close();
          }
      }
      return result;

  }
  /**
   * Sends Intent to take a picture
   */
  private void dispatchTakePictureIntent(int requestType) {
      //Execute the camera app, create a file for the photo. 
      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // Ensure that there's a camera activity to handle the intent
      if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
          // Create the File where the photo should go
          File photoFile = null;
          // When the file cannot be created, the failure is logged and the camera is not started.
          try {
              photoFile = createImageFile();
          } catch (IOException ex) {
              Log.d(TAG, "createFile", ex);
          }
          // Continue only if the File was successfully created
          if (photoFile != null) {
              // The camera writes the full image into the file that was just created.
              // onActivityResult then reads the path from mCurrentPhotoPath rather than from the
              // returned intent.
              takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
              startActivityForResult(takePictureIntent, requestType);
          }
      }
  }
  
  /**
   * Starts intent to get a picture from gallery
   * @param type
   */
  private void dispatchGetPictureFromGallery(int type) {
      // Any image picker may answer. Its result comes back with the given request code, 10 or 20,
      // and the image URI in the intent data.
      Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
      photoPickerIntent.setType("image/*");
      startActivityForResult(photoPickerIntent, type); 
  }
  /**
   * Creates an empty .jpg in the public Pictures directory. Its name is JPEG_, then a
   * yyyyMMdd_HHmmss timestamp and an underscore, followed by a unique part that createTempFile
   * adds before the suffix.
   */
  private File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";
    // Writing to this public directory is why the storage permission is checked before the chooser
    // opens.
    File storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES);
    File image = File.createTempFile(
        imageFileName,  /* prefix */
        ".jpg",         /* suffix */
        storageDir      /* directory */
    );

    // Save a file: path for the later upload
    mCurrentPhotoPath = "file://" + image.getAbsolutePath();
    // mCurrentPhotoPath has already been set to the file URI of this image, and the saved-state
    // bundle keeps it while the camera is open.
    return image;
  }
  /**
   * Sets views for profile gallery
   * @param galleryPictures List with GalleryPicture.
   */
  private void setProfileGalleryPictures(List<GalleryPicture> galleryPictures) {
      // Removes all tiles first, so each call rebuilds the strip purely from the list.
      mGalleryPartOne.removeAllViews();
      if (galleryPictures != null && !galleryPictures.isEmpty()) {
          for (int i = 0; i < galleryPictures.size(); i++) {
              View view = getLayoutInflater(null).inflate(2130903175, 
                      mGalleryPartOne, false);
              ImageView img = (ImageView)view.findViewById(2131559011);
              View deleteButton = view.findViewById(R.id.gallery_pic_delete);
              // The delete button carries two tags: its position under its own id, and the picture
              // id under the image view's id, which removePictureFromGallery and the long click
              // read back.
              deleteButton.setTag(R.id.gallery_pic_delete, i);
              deleteButton.setTag(2131559011, galleryPictures.get(i).getId().toString());
              
              deleteButton.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      RTLToast.showRTLToast(getActivity(), 
                              getString(2131165360));
                      
                  }
              });
              
              // A long press stores the picture id and sends its delete request. The reply reaches
              // handleProfileRequestResult as GALLERY_PICTURE_DELETE.
              deleteButton.setOnLongClickListener(new OnLongClickListener() {
                  @Override
                  public boolean onLongClick(View v) {
                      createProgressDialog();
                      mPictureToDelete = (String)v.getTag(2131559011);
                      mRetrofitRequestInterface.startRequest(
                              RequestConstants.RequestMethods.GALLERY_PICTURE_DELETE
                              .getMethodStringRetrofit(), 
                              RequestHelper.getRequestValuesMap(
                                      getMapForDeleteGalleryPicture(mPictureToDelete)),
                              new ProfileRequestResults(RequestConstants.RequestMethods.GALLERY_PICTURE_DELETE));
                      
                      return true;
                  }
              });
              ImageLoader.getInstance().displayImage(galleryPictures.get(i).getUrl(), 
                          img);
              mGalleryPartOne.addView(view);
          }
          
      }
      // Max. 10 entrys are permitted
      if (galleryPictures != null && galleryPictures.size() < 10) {
          // The add tile appears only when the list is non-null and has fewer than 10 entries.
          // With 9 pictures it is added; with 10, or with a null list, it is not.
          View parent = getLayoutInflater(null).inflate(2130903174, 
                  mGalleryPartOne, false);
          ImageView img = (ImageView)parent.findViewById(R.id.add_pic);
          img.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                  // A cost status of -1 blocks gallery pictures. Otherwise the same storage
                  // permission check as for the profile picture applies.
                  if (PriceListHelper.getCostStatus("user_action_profile_gallery", getContext()) == -1) {
                      AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                      dialog.setTitle(2131165632);
                      dialog.setMessage("Sie können mit Ihrer Flat keine Gallerie-Bilder speichern.");
                      dialog.setNeutralButton(getString(2131165246), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
                        }
                      });
                      dialog.show();
                  } else {
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                          if (getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                              ActivityCompat.requestPermissions(getActivity(), new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                          } else {
                              // 200 tells openAddPhoto that the picture is for the gallery, which
                              // selects request codes 2 and 20.
                              openAddPhoto(200);
                          }
                      } else {
                          openAddPhoto(200);
                      }
                  }
              }
          });
          parent.findViewById(R.id.gallery_pic_info).setVisibility(View.VISIBLE);
          mGalleryPartOne.addView(parent);
      }
  }
  
  private void openAddPhoto(final int type) {
      // Item 0 takes a photo and item 1 picks one from the gallery. The type decides the request
      // code: 100 maps to 1 and 10, and 200 maps to 2 and 20. Any other type makes the choice do
      // nothing.
      String [] addPhoto = {getString(2131165358),
                      getString(2131165359)};
      
      AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
      dialog.setTitle("Bitte wählen...");
      dialog.setItems(addPhoto, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
              // 200: gallery pictures, 100: profile picture
              if (200 == type) {
                  if (id == 0)dispatchTakePictureIntent(2);
                  if (id == 1)dispatchGetPictureFromGallery(20);
              }
              else if (100 == type) {
                  if (id == 0)dispatchTakePictureIntent(1);
                  if (id == 1)dispatchGetPictureFromGallery(10);
              }
          }
      });
      dialog.setNeutralButton(getString(2131165246), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
          }
      });
      dialog.show();
  }
 
  @Override
  public void onSaveInstanceState(Bundle save) {
      super.onSaveInstanceState(save);
      // Keeps the photo path, because the fragment may be recreated while the camera or picker app
      // is in front.
      save.putString("currentPhotoPath", mCurrentPhotoPath);
  }
  
  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
      super.onViewStateRestored(savedInstanceState);
      if(savedInstanceState != null) {
        // Restores the path before onActivityResult needs it.
        mCurrentPhotoPath = savedInstanceState.getString("currentPhotoPath");
      }
  }

  private void handleProfilePic(final boolean crop) {
    // Only camera shots (crop true) go through PureResizeImageHelper, and only when the path does
    // not already contain "cropped". Picked images, and retries on a path that contains it, are
    // uploaded as they are.
    if (crop 
                       && !mCurrentPhotoPath.contains("cropped")) {
      new PureResizeImageHelper() {
        @Override
        protected void onPreExecute() {
          if (crop) {
            createProgressDialog();
          }
        }
        @Override
        protected void onPostExecute(String result) {
          super.onPostExecute(result);
          dismissDialog();
          // The helper's result replaces the path and must be a file URI string, because the
          // upload passes it to URI.create.
          mCurrentPhotoPath = result;
          startProfilePicUploadRequest(crop);
        }
      }.execute(mCurrentPhotoPath);
    } else {
      startProfilePicUploadRequest(crop);
    }
  }
  
  private void handleGalleryPic(final boolean crop) {
    if (crop 
                       && !mCurrentPhotoPath.contains("cropped")) {
      new PureResizeImageHelper() {
        @Override
        protected void onPreExecute() {
          if (crop) {
            createProgressDialog();
          }
        }
        @Override
        protected void onPostExecute(String result) {
          super.onPostExecute(result);
          dismissDialog();
          mCurrentPhotoPath = result;
          startGalleryPicUploadRequest(crop);
        }
      }.execute(mCurrentPhotoPath);
    } else {
      startGalleryPicUploadRequest(crop);
    }
  }
  
  private void startProfilePicUploadRequest(boolean crop) {
    // Turns the file URI string back into a File. This is why spaces were encoded as %20 earlier.
    TypedFile file = new TypedFile("image/jpeg", new File(URI.create(mCurrentPhotoPath)));
    Log.d(TAG, "startProfilePicUploadRequest: file = "+file+" file.exists() = "+file.file().exists()+", file().length() = "+file.file().length());
    String userId = RequestHelper.getUserId(getActivity());
    // Uploads the file together with a key string, the user id, and an MD5 string made from a
    // fixed salt, a semicolon and the user id. Building ImageUploadResults shows the progress
    // dialog straight away.
    mRetrofitRequestInterface.uploadPicture(RequestConstants.RequestMethods.PROFILE_UPLOAD_PICTURE.getMethodStringRetrofit(), 
        new TypedString("YOUR_API_KEY"), 
        new TypedString(userId), 
        file, 
        new TypedString(RequestHelper.generateMD5String("YOUR_MD5_SALT"+";"+userId)), 
        new ImageUploadResults(this, RequestConstants.RequestMethods.PROFILE_UPLOAD_PICTURE, crop, getActivity())
    );
  }
  
  private void startGalleryPicUploadRequest(boolean crop) {
    // Same upload for a gallery picture, differing only in the request method.
    TypedFile file = new TypedFile("image/jpeg", new File(URI.create(mCurrentPhotoPath)));
    String userId = RequestHelper.getUserId(getActivity());
    mRetrofitRequestInterface.uploadPicture(RequestConstants.RequestMethods.GALLERY_PICTURE_UPLOAD.getMethodStringRetrofit(), 
        new TypedString("YOUR_API_KEY"), 
        new TypedString(userId), 
        file, 
        new TypedString(RequestHelper.generateMD5String("YOUR_MD5_SALT"+";"+userId)), 
        new ImageUploadResults(this, RequestConstants.RequestMethods.GALLERY_PICTURE_UPLOAD, crop, getActivity())
    );
  }
  
  private void handleProfilePicSuccess(MainResponse mainResponse, final boolean crop) {
    // On success the image view shows a fixed drawable rather than the uploaded picture, and the
    // delete control is revealed.
    if (mainResponse.isSuccess()) {
      ImageLoader.getInstance().displayImage("drawable://2130837809", 
              mProfileImage);
      mProfilePicDelete.setVisibility(View.VISIBLE);
    } else {
      handleProfilePicFailure(mainResponse.getErrorMessage(), crop);
    }
      
  }
  
  private void handleProfilePicFailure(String errorString, final boolean crop) {
    // Shows the error text. The positive button retries the whole flow with the same crop flag and
    // the current path.
    AlertDialogFragment.showNewDialog(getFragmentManager(), 
            2131165253, 2131165246, errorString, new IAlertDialog() {
            @Override
            public void onClick(int dialogButton, String dialogType) {
              if (dialogButton == AlertDialog.BUTTON_POSITIVE) {
                handleProfilePic(crop);
              }
            }
        }, "ProfilePicture");
  }
  
  private void handleGalleryPicSuccess(MainResponse mainResponse, final boolean crop) {
    if (mainResponse.isSuccess()) {
        // Updates the balance from the reply and appends an entry with a fixed drawable URI and
        // the server's image id. The new tile can therefore be deleted by a long press without
        // reloading.
        UserStatusHelper.setCurrentBalance(getActivity(), mainResponse.getBalance().intValue());
        mProfile.getGalleryPictures().add(new GalleryPicture("drawable://2130837809", mainResponse.getImageId()));
        setProfileGalleryPictures(mProfile.getGalleryPictures());
    } else {
      handleGalleryPicError(mainResponse.getErrorMessage(), crop);
    }
      
  }
  
  private void handleGalleryPicError(String errorString, final boolean crop) {
    // Retry dialog for gallery uploads, working the same way as the one for the profile picture.
    AlertDialogFragment.showNewDialog(getFragmentManager(), 
            2131165253, 2131165246, errorString, new IAlertDialog() {
            @Override
            public void onClick(int dialogButton, String dialogType) {
              if (dialogButton == AlertDialog.BUTTON_POSITIVE) {
                handleGalleryPic(crop);
              }
            }
        }, "GalleryPicture");
    
  }
  
  /**
   * Initializes all OnClickListeners for user search info views.
   * @param view The view
   */
  private void initOnUserSearchInfoClickListeners(View view) {
    // Every row registered here forwards its view to onUserSearchInfosClicked, which switches on
    // the view id.
    view.findViewById(2131558917).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onUserSearchInfosClicked(view);
      }
    });
    view.findViewById(2131558936).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onUserSearchInfosClicked(view);
      }
    });
    view.findViewById(2131558928).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onUserSearchInfosClicked(view);
      }
    });
    view.findViewById(2131558930).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onUserSearchInfosClicked(view);
      }
    });
    view.findViewById(2131558932).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onUserSearchInfosClicked(view);
      }
    });
    view.findViewById(R.id.affair).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onUserSearchInfosClicked(view);
      }
    });
    view.findViewById(2131558926).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onUserSearchInfosClicked(view);
      }
    });
    view.findViewById(2131558924).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onUserSearchInfosClicked(view);
      }
    });
    view.findViewById(2131558922).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onUserSearchInfosClicked(view);
      }
    });
    view.findViewById(2131558919).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onUserSearchInfosClicked(view);
      }
    });
    view.findViewById(R.id.edit_profile_param_button_save).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onUserSearchInfosClicked(view);
      }
    });
    view.findViewById(R.id.profile_username_icon).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onUserSearchInfosClicked(view);
      }
    });
    view.findViewById(2131558691).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        onUserSearchInfosClicked(view);
      }
    });
  }

  /**
   * Callbacks for async request. Handles the result by
   * calling {@link de.seltato.meinchatportal.fragments.MyProfileEditFragment#handleProfileRequestResult(MainResponse, de.seltato.meinchatportal.constants.RequestConstants.RequestMethods)}.
   * On failure a response with a connection error message is passed on.
   */
  private class ProfileRequestResults implements IActionDialogFinishedCallback, 
                                                                  Callback<MainResponse> {
      
    /**
     * Holds the reply between success and onActionDialogFinished, where it is finally handled.
     */
    private MainResponse mResponse;
    private RequestMethods mRequestMethod;

    /**
     * The method tells handleProfileRequestResult which kind of request this reply belongs to.
     */
    public ProfileRequestResults(RequestMethods method) {
        mRequestMethod = method;
    }
    
    @Override
    public void success(MainResponse mainResponse, Response response) {
        // The reply is stored before ActionDialog.checkForDialog is given this object as its
        // callback, so onActionDialogFinished has the reply ready when it is called.
        mResponse = mainResponse;
        // Nothing is done when the fragment is no longer attached to an activity.
        if(getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            ActionDialog.checkForDialog(getActivity().getSupportFragmentManager(), 
                    mainResponse, ProfileRequestResults.this, 0);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // A network failure becomes a MainResponse carrying only a fixed connection message. It is
        // handled like a server reply, but only while the view still exists.
        if (getView() != null) {
          MainResponse errorResponse = new MainResponse();
          errorResponse.setErrorMessage("Leider konnte keine Verbindung zum Server aufgebaut werden. Versuche es später noch einmal.");
          handleProfileRequestResult(errorResponse, mRequestMethod);
        }
    }
    
    @Override
    public void onActionDialogFinished(int id) {
        // The stored reply is handled only while the fragment still has its view.
        if (getView() != null) {
            handleProfileRequestResult(mResponse, mRequestMethod);
        }
    }
  }
  
  /**
   * Callback class for Image upload.
   */
  private static class ImageUploadResults implements IActionDialogFinishedCallback, 
                                                                  Callback<MainResponse> {

    /**
     * A weak reference, so a pending upload does not keep a destroyed fragment alive. Each use
     * first checks that the fragment and its view still exist.
     */
    private WeakReference<MyProfileEditFragment> mWeakFrag;
    private MainResponse mResponse;
    /**
     * Progress dialog opened by the constructor and closed by dismiss on either outcome.
     */
    private ProgressDialogFragment mProgressDialogFragment;
    private RequestMethods mRequestMethods;
    private boolean mCrop;
    private FragmentActivity mActivity;
    
    public ImageUploadResults(MyProfileEditFragment frag, RequestMethods reqMethods, 
            boolean crop, FragmentActivity activity) {
        mRequestMethods = reqMethods;
        mCrop = crop;
        mWeakFrag = new WeakReference<>(frag);
        // Showing the dialog here means the wait indicator appears as soon as the upload callback
        // is built, before the request is sent.
        mProgressDialogFragment = ProgressDialogFragment.showDialog(frag.getChildFragmentManager());
        mActivity = activity;
    }
    
    @Override
    public void success(MainResponse mainResponse, Response response) {
        mResponse = mainResponse;
        // Stores the reply and lets ActionDialog.checkForDialog call onActionDialogFinished with
        // this object as its callback.
        if(mActivity != null && mActivity.getSupportFragmentManager() != null) {
            ActionDialog.checkForDialog(mActivity.getSupportFragmentManager(), 
                    mainResponse, ImageUploadResults.this, 0);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // Acts only while the fragment and its view still exist. It closes the progress dialog and
        // shows the retry dialog that matches the upload type.
        if (mWeakFrag.get() != null && mWeakFrag.get().getView() != null) {
            dismiss();
            switch (mRequestMethods) {
            case PROFILE_UPLOAD_PICTURE:
                mWeakFrag.get().handleProfilePicFailure("Leider konnte keine Verbindung zum Server aufgebaut werden. Versuche es später noch einmal.", mCrop);
                break;
              
            case GALLERY_PICTURE_UPLOAD:
                mWeakFrag.get().handleGalleryPicError("Leider konnte keine Verbindung zum Server aufgebaut werden. Versuche es später noch einmal.", mCrop);
                break;
            }
        }
    }

    private void dismiss() {
        // Dismisses allowing state loss, because the callback can arrive after the state has been
        // saved.
        mProgressDialogFragment.dismissAllowingStateLoss();
    }
    
    @Override
    public void onActionDialogFinished(int id) {
        // Closes the progress dialog and passes the stored reply to the success handler for the
        // upload type; that handler itself falls back to the error dialog when the reply reports
        // no success.
        if (mWeakFrag.get() != null && mWeakFrag.get().getView() != null) {
            dismiss();
            switch (mRequestMethods) {
              case PROFILE_UPLOAD_PICTURE:
                  mWeakFrag.get().handleProfilePicSuccess(mResponse, mCrop);
                  break;
              
              case GALLERY_PICTURE_UPLOAD:
                  mWeakFrag.get().handleGalleryPicSuccess(mResponse, mCrop);
                  break;
            }
        }
      
    }
    
  }

}
