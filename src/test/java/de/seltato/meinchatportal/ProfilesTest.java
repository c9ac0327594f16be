/*
 * Robolectric tests that drive the app's profile screens against the in-process `server` inherited
 * from AppTest. The screens covered are viewing another user's profile as a member or a guest,
 * editing your own profile and pictures, winking, favourites, blocking, visitors, reports and the
 * news feed. Each test creates fresh users with newUser and logs in through mainAs, which must
 * come first because logged-out screens behave as a guest's. It then builds each next screen from
 * the intent the previous screen started, clicks views and idles the main looper until the server
 * or UI shows the expected state. Tests that change prices write fixed values back in a finally
 * block so later tests start from those values.
 */
package de.seltato.meinchatportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDateTime;

import de.seltato.meinchatportal.adapter.AAddEditBaseAdapter;
import de.seltato.meinchatportal.fragments.AddEditListFragment;
import de.seltato.meinchatportal.helper.PriceListHelper;
import de.seltato.meinchatportal.helper.ProfileHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.stubserver.Portal;

public class ProfilesTest extends AppTest {

    /**
     * Suffix counter for nicknames; being static it keeps counting across every test in the class
     * in one JVM, so two users never get the same nickname even when tests reuse a prefix.
     */
    private static int seq;

    /**
     * Pre-increment makes the first suffix 1, so the first call with prefix "X" creates "X1" and
     * the next call with any prefix gets suffix 2; every user gets the password that mainAs logs
     * in with, and the server's user id is returned.
     */
    private static long newUser(String prefix) {
        return server.createUser(prefix + (++seq), "geheim123");
    }

    /**
     * Runs the tasks already queued on the main looper, so posted UI work and committed fragment
     * transactions take effect before the test looks at views or fragments.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs the user in and opens the main screen that the login starts. */
    private static MainActivity mainAs(long userId) throws Exception {
        LoginActivity login = logIn(server.user(userId).nickname, "geheim123");
        // The main screen is built from the intent the login activity started, so it receives
        // whatever extras the login put there rather than a bare intent.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /**
     * Goes through the activity's own intent factory with the id as a string, so the extras match
     * what the app itself sends; the news test later reads the same id back from "user_id".
     */
    private static Intent profileIntent(long userId) {
        return OtherProfileActivity.getOtherProfileIntent(app(), String.valueOf(userId));
    }

    private static OtherProfileActivity openProfile(Intent intent) throws Exception {
        OtherProfileActivity a = Robolectric.buildActivity(OtherProfileActivity.class, intent).setup().get();
        // Loading is asynchronous, so the helper waits for either outcome: the activity finishing
        // (as for a deleted user) or the main scroll view becoming visible once data arrived;
        // without the isFinishing branch the deleted-user case would never satisfy the condition.
        idleUntil(() -> a.isFinishing() || a.findViewById(R.id.svMainView).getVisibility() == View.VISIBLE);
        return a;
    }

    private static Menu optionsMenu(Activity a) {
        // Idles first so data loaded after setup, which decides the items' visibility, is in place
        // before the menu is built.
        idle();
        // A fresh MenuBuilder passed to onCreatePanelMenu reproduces what the framework does when
        // it shows the options menu, including items the activity hides.
        Menu menu = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static boolean select(Activity a, int itemId) {
        MenuItem item = optionsMenu(a).findItem(itemId);
        // Short-circuit order matters: a missing or hidden item is never dispatched and yields
        // false, so assertTrue(select(...)) fails when the screen hides that action, while an
        // empty menu makes every selection false.
        return item != null && item.isVisible() && a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private static void option(OtherProfileActivity profile, int optionId) {
        View entry = profile.findViewById(optionId);
        // The option rows are only reachable after the actionAddRow menu item reveals them; the
        // menu item is selected only when the row is not shown yet.
        if (!entry.isShown()) {
            assertTrue(select(profile, R.id.actionAddRow));
        }
        // Asserting visibility before the click keeps a click on a hidden view from passing
        // silently.
        assertTrue(entry.isShown());
        entry.performClick();
    }

    private static org.robolectric.android.controller.ActivityController<ProfileEditActivity> editorController(long me) throws Exception {
        // The editor is reached the way a user reaches it: own profile, then the edit action, then
        // the intent that action started.
        OtherProfileActivity own = openProfile(profileIntent(me));
        assertTrue(select(own, R.id.actionEdit));
        org.robolectric.android.controller.ActivityController<ProfileEditActivity> controller =
                Robolectric.buildActivity(ProfileEditActivity.class, shadowOf(own).getNextStartedActivity()).setup();
        // Idles after setup so the editor's initial load and any dialogs it posts are settled; the
        // controller is returned so recreation tests can call recreate() on it.
        idle();
        return controller;
    }

    private static ProfileEditActivity openEditor(long me) throws Exception {
        // Convenience for tests that never recreate the editor.
        return editorController(me).get();
    }

    /** Taps the profile picture and picks the camera; returns the camera intent the editor started. */
    private static Intent takePictureWithCamera(ProfileEditActivity editor) {
        editor.findViewById(R.id.profile_username_icon).performClick();
        // Item 0 of the picture chooser dialog is the camera; the tests pick item 1 for choosing
        // an existing image.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return shadowOf(editor).getNextStartedActivity();
    }

    /** Picks the left menu entry with the given title; returns its list once the list has its rows. */
    private static AddEditListFragment openList(MainActivity main, int title) throws Exception {
        openMenu(main, title);
        return shownList(main);
    }

    /** The list in the main content area, once it has its rows. */
    private static AddEditListFragment shownList(MainActivity main) throws Exception {
        // content is expected to be an AddEditListFragment; the wait covers the fragment's view
        // being created and the adapter being set, so row counts read afterwards are those of the
        // loaded data.
        AddEditListFragment list = (AddEditListFragment) content(main);
        idleUntil(() -> list.getView() != null && listView(list).getAdapter() != null);
        return list;
    }

    private static ListView listView(Fragment list) {
        return (ListView) list.getView().findViewById(R.id.list);
    }

    private static AAddEditBaseAdapter adapter(Fragment list) {
        return (AAddEditBaseAdapter) listView(list).getAdapter();
    }

    private static long tap(ListView rows, int position) {
        // The id is read before the click so the caller still gets it when the click removes or
        // reorders rows.
        long id = rows.getAdapter().getItemId(position);
        // A fresh row from getView with no convert view is passed, so the click does not depend on
        // the ListView having laid out its children; performItemClick reaches the list's item
        // click listener with position and id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, id);
        // Idles so the activity start, toast or dialog dismissal the click causes has happened
        // when tap returns.
        idle();
        return id;
    }

    private static Intent opened(Activity main, Fragment list, int position) {
        tap(listView(list), position);
        // Returns null when the click started nothing, which the news test uses to check that a
        // blocked private chat does not open.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void deleteRows(Activity main, AddEditListFragment list, int checkBoxId, int... positions) {
        // Delete mode is entered through the menu, so the assertion fails when the screen hides
        // the delete action.
        assertTrue(select(main, R.id.menu_delete));
        for (int p : positions) {
            // Each checkbox sits in a newly inflated row view; the newsRowReused test checks that
            // the tick is kept per item, outside the view.
            adapter(list).getView(p, null, listView(list)).findViewById(checkBoxId).performClick();
        }
        // Drives the delete action directly on the fragment's action mode callback with a menu
        // item carrying action_delete_selected; true means the fragment handled it.
        assertTrue(list.onActionItemClicked(null, new MenuBuilder(main).add(0, R.id.action_delete_selected, 0, "")));
    }

    private static View dialog(ProfileEditActivity editor, String tag) {
        // Idles so a just-shown dialog fragment is committed; a tag that was never shown makes
        // findFragmentByTag return null and getView throws.
        idle();
        // Tags in use are "haarfarbe", the weight dialog's type string, the empty tag of the date
        // picker and "StringListDialogFragment".
        return editor.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static long pick(View dialog, int position) {
        // The chooser dialogs hold their entries in a list with the id android.R.id.list; the
        // returned item id is what the edit test maps to a hair colour value.
        return tap((ListView) dialog.findViewById(android.R.id.list), position);
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of the given size compressed as JPEG at quality 90; only its dimensions
        // matter, e.g. the 2000x1500 camera picture must arrive on the server 1000 wide.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static View addPictureTile(Activity editor) {
        // Expects the first gallery row to be empty so its only child holds the add tile; once a
        // picture is added child 0 is that picture, as the picture upload test shows.
        return ((ViewGroup) editor.findViewById(R.id.profile_photo_gallery_part_one)).getChildAt(0).findViewById(R.id.add_pic);
    }

    @Test
    public void viewProfileShowsItAndRecordsTheVisit() throws Exception {
        // Logging in as one user and opening the other's profile is what makes the server record a
        // visit.
        long me = newUser("Anna"), other = newUser("Bernd");
        mainAs(me);
        OtherProfileActivity profile = openProfile(profileIntent(other));
        assertEquals(server.user(other).nickname, text(profile, R.id.tvNick));
        // Only checks that no raw "-1" appears in the search size text; the exact text is not
        // asserted.
        assertFalse(text(profile, R.id.tvSearchSize).contains("-1"));
        assertEquals(View.GONE, profile.findViewById(R.id.tvFigurSearchHeader).getVisibility());
        // The visit is stored in the visited user's visitors map keyed by the visitor's id, and
        // the visited user's first news item is a new_visitor entry.
        assertTrue(server.user(other).visitors.containsKey(me));
        assertEquals("new_visitor", server.news(other).get(0).type);
    }

    @Test
    public void guestSeesTheProfileStrippedAndADeletedUserClosesIt() throws Exception {
        // No mainAs here, so the profile is opened while logged out and shown as a guest sees it.
        long other = newUser("Carla");
        server.user(other).aboutText = "Ich mag Katzen.";
        server.addGalleryPicture(other, jpeg(20, 20));
        OtherProfileActivity profile = openProfile(profileIntent(other));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tvNotLoggedIn).getVisibility());
        assertFalse(text(profile, R.id.tvAboutText).contains("Katzen"));
        ViewGroup gallery = (ViewGroup) profile.findViewById(R.id.llGalleryRowOne);
        // The gallery row has exactly one child although the server holds a picture for this user.
        assertEquals(1, gallery.getChildCount());
        assertEquals(0, optionsMenu(profile).size());
        // Guests leave no visit behind, unlike the logged-in case in the first test.
        assertTrue(server.user(other).visitors.isEmpty());

        server.user(other).deleted = true;
        // The same intent for a user flagged deleted makes the activity finish instead of showing
        // the profile, with a toast.
        assertTrue(openProfile(profileIntent(other)).isFinishing());
        assertEquals("Dieses Profil existiert nicht mehr.", toast());
    }

    @Test
    public void editOwnProfileSavesBothProfilesAfterTheUnknownCityIsPicked() throws Exception {
        long me = newUser("Frank");
        mainAs(me);
        ProfileEditActivity editor = openEditor(me);
        editor.findViewById(R.id.profile_sex_w).performClick();
        editor.findViewById(R.id.profile_param_hair_color_row).performClick();
        // The expected value is derived from whatever ProfileHelper maps the picked item's id to,
        // so the test does not hardcode a hair colour string.
        String hairColor = ProfileHelper.getStringForRequest((int) pick(dialog(editor, "haarfarbe"), 1));
        editor.findViewById(R.id.profile_param_weight_row).performClick();
        View number = dialog(editor, ProfileHelper.NumberDialogType.DIALOG_WEIGHT.getTypeString());
        ((EditText) number.findViewById(R.id.number_picker_text)).setText("75");
        number.findViewById(R.id.btnSubmit).performClick();
        editor.findViewById(R.id.profile_param_birthday).performClick();
        // The date picker dialog is looked up by an empty tag; only the year is typed, so the
        // birthdate check only asserts the "1985-" prefix.
        View date = dialog(editor, "");
        ((EditText) date.findViewById(R.id.pickerYear).findViewById(R.id.number_picker_text)).setText("1985");
        date.findViewById(R.id.btnOk).performClick();
        editor.findViewById(R.id.spinner_sex_item_female).performClick();
        ((EditText) editor.findViewById(R.id.profile_param_plz)).setText("01945");
        editor.findViewById(R.id.edit_profile_param_button_save).performClick();
        idleUntil(() -> editor.getSupportFragmentManager().findFragmentByTag("StringListDialogFragment") != null);
        // Picking position 1 chooses the city that the final assertion expects on the server.
        pick(dialog(editor, "StringListDialogFragment"), 1);
        idleUntil(editor::isFinishing);
        assertEquals(editor.getString(R.string.profile_saved), toast());
        Portal.User u = server.user(me);
        assertEquals("w", u.sex);
        assertEquals(hairColor, u.hairColor);
        assertEquals("75", u.weight);
        assertTrue(u.birthdate.startsWith("1985-"));
        // The female button on the searched-sex spinner stores "w" in searchSex, the same code the
        // sex radio button stores in sex.
        assertEquals("w", u.searchSex);
        assertEquals("Lindenau", u.city);
    }

    /** A camera app and the media provider's stand-in, with the right to write the pictures. */
    private static void cameraAndMediaStandIns() {
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        // Without a resolvable activity for ACTION_IMAGE_CAPTURE there would be no camera for the
        // editor to start.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The public Pictures directory is created up front so a file can be created inside it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    @Test
    public void picturesFromCameraOrPickedFileAreUploadedAndDeletedByLongPress() throws Exception {
        long me = newUser("Hanna");
        File picked = new File(app().getCacheDir(), "bild.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(300, 200));
        }
        // Set before any query runs; MediaStandIn.query returns this path for every media URI.
        MediaStandIn.picked = picked.getAbsolutePath();
        cameraAndMediaStandIns();
        mainAs(me);
        ProfileEditActivity editor = openEditor(me);

        Intent shot = takePictureWithCamera(editor);
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the picture to the EXTRA_OUTPUT location, as a camera app would, before the
        // result is delivered.
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            out.write(jpeg(2000, 1500));
        }
        // A camera writing to EXTRA_OUTPUT returns no data intent, so the result is delivered with
        // null data.
        shadowOf(editor).receiveResult(shot, Activity.RESULT_OK, null);
        idleUntil(() -> server.user(me).picture != null);
        byte[] uploaded = server.picture(server.user(me).picture);
        // The 2000 pixel wide shot is uploaded 1000 wide, half its width.
        assertEquals(1000, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
        idleUntil(() -> editor.findViewById(R.id.profile_picture_delete).getVisibility() == View.VISIBLE);
        // Deleting the profile picture takes a long press; the wait then checks the server cleared
        // it.
        editor.findViewById(R.id.profile_picture_delete).performLongClick();
        idleUntil(() -> server.user(me).picture == null);

        addPictureTile(editor).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        // The content URI is answered by MediaStandIn.query, which resolves it to the picked file
        // in the cache directory.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        idleUntil(() -> server.user(me).gallery.size() == 1);
        ViewGroup gallery = (ViewGroup) editor.findViewById(R.id.profile_photo_gallery_part_one);
        // Two children means the uploaded picture plus the add tile.
        idleUntil(() -> gallery.getChildCount() == 2);
        gallery.getChildAt(0).findViewById(R.id.gallery_pic_delete).performLongClick();
        // Both the server list and the on-screen row must shrink back, to nothing and to the add
        // tile.
        idleUntil(() -> server.user(me).gallery.isEmpty() && gallery.getChildCount() == 1);
        assertEquals(editor.getString(R.string.picture_delete_success), toast());
    }

    /** The media store: the picked image's path; the camera's output file scanned. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test writes the
         * path here and every instance reads it.
         */
        static String picked;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Always one row with only the DATA column, whatever URI, projection or selection is
            // asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picked});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the remaining overrides do nothing
            // and return null or zero.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aboutTextIsWrittenAndDeleted() throws Exception {
        long me = newUser("Jonas");
        mainAs(me);
        ProfileEditActivity editor = openEditor(me);
        editor.findViewById(R.id.profile_param_about).performClick();
        idle();
        ((EditText) editor.findViewById(R.id.edtTxt_dialog_about_text)).setText("Ich mag Katzen.");
        editor.findViewById(R.id.btn_dialog_about_done).performClick();
        // Both the server value and the editor's label must show the text, so the wait covers the
        // request and the UI update.
        idleUntil(() -> "Ich mag Katzen.".equals(server.user(me).aboutText) && text(editor, R.id.profile_param_about).equals("Ich mag Katzen."));
        editor.findViewById(R.id.profile_param_about).performClick();
        idle();
        // Reopening the dialog exposes its delete button; the wait checks the server cleared the
        // text and the confirmation toast.
        editor.findViewById(R.id.btn_dialog_about_delete).performClick();
        idleUntil(() -> server.user(me).aboutText == null && "Der About Text wurde gelöscht".equals(toast()));
    }

    @Test
    public void flatrateThatForbidsPicturesRefusesThemWithItsDialog() throws Exception {
        long me = newUser("Karl");
        // The price rows are changed on the server before login, so the app loads them with its
        // price list.
        server.setPrice("user_action_profile_image", 0, -1, 3, 3, 3);
        server.setPrice("user_action_profile_gallery", 5, -1, 1, 3, 3);
        try {
            mainAs(me);
            ProfileEditActivity editor = openEditor(me);
            // Waits until the app's loaded price list reports -1 for the image action, the value
            // set above, before clicking.
            idleUntil(() -> PriceListHelper.getCostStatus("user_action_profile_image", editor) == -1);
            editor.findViewById(R.id.profile_username_icon).performClick();
            assertEquals("Sie können mit Ihrer Flat kein Profilbild speichern.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            addPictureTile(editor).performClick();
            assertEquals("Sie können mit Ihrer Flat keine Gallerie-Bilder speichern.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Neither refusal started an activity, so no camera or picker was opened.
            assertNull(shadowOf(editor).getNextStartedActivity());
        } finally {
            // Writes back fixed values for both actions so later tests are not refused.
            server.setPrice("user_action_profile_image", 0, 3, 3, 3, 3);
            server.setPrice("user_action_profile_gallery", 5, 1, 1, 3, 3);
        }
    }

    @Test
    public void tappedGalleryPictureOpensTheGalleryThatPagesOn() throws Exception {
        long me = newUser("Lena"), other = newUser("Max");
        for (int i = 0; i < 3; i++) {
            server.addGalleryPicture(other, jpeg(20, 20));
        }
        mainAs(me);
        OtherProfileActivity profile = openProfile(profileIntent(other));
        ((ViewGroup) profile.findViewById(R.id.llGalleryRowOne)).getChildAt(1).findViewById(R.id.ivImageEmpty).performClick();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        // The pager is taken as the first child of the activity's content view.
        ViewPager pager = (ViewPager) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void winkTellsTheOtherUserAndStoresTheBalance() throws Exception {
        long me = newUser("Nina"), other = newUser("Otto");
        mainAs(me);
        // Set after login, so the balance the app reports comes from the wink response rather than
        // from the login.
        server.user(me).balance = 7;
        OtherProfileActivity profile = openProfile(profileIntent(other));
        option(profile, R.id.other_profile_options_wink);
        idleUntil(() -> ("Sie haben " + server.user(other).nickname + " angezwinkert.").equals(toast()));
        assertTrue(server.news(other).stream().anyMatch(n -> n.type.equals("new_wink_message") && n.initiatorId == me));
        // The stored balance is read back as a string.
        assertEquals("7", UserStatusHelper.getBalance(profile));
    }

    @Test
    public void favouriteIsAddedAndRemovedListedDeletedAndChosenForANewChat() throws Exception {
        long me = newUser("Paul"), other = newUser("Quirin"), a = newUser("Sven"), b = newUser("Tina");
        MainActivity main = mainAs(me);
        OtherProfileActivity profile = openProfile(profileIntent(other));
        option(profile, R.id.other_profile_options_fav);
        // Waiting for the option to be enabled again before the second click ensures the first
        // request finished.
        idleUntil(() -> server.user(me).favorites.contains(other) && profile.findViewById(R.id.other_profile_options_fav).isEnabled());
        option(profile, R.id.other_profile_options_fav);
        idleUntil(() -> !server.user(me).favorites.contains(other));
        server.user(me).favorites.addAll(java.util.Arrays.asList(a, other, b));
        AddEditListFragment list = openList(main, R.string.caption_title_favorites);
        // Four rows for the three favourites added on the server.
        assertEquals(4, adapter(list).getCount());
        // With rows 0 and 2 deleted, one favourite is left, and the chooser below shows it first.
        deleteRows(main, list, R.id.fav_checkbox, 0, 2);
        // The list must also leave edit mode after deleting.
        idleUntil(() -> server.user(me).favorites.size() == 1 && adapter(list).getCount() == 2 && !adapter(list).isInEditMode());
        NewPrivateChatActivity chat = Robolectric.buildActivity(NewPrivateChatActivity.class).setup().get();
        idle();
        chat.findViewById(R.id.choose_favorites).performClick();
        idle();
        // The favourites chooser is a child fragment tagged "favoriteChooser" inside the fragment
        // in frameLayoutMainContent.
        Fragment chooser = chat.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent)
                .getChildFragmentManager().findFragmentByTag("favoriteChooser");
        idleUntil(() -> listView(chooser).getAdapter() != null);
        tap(listView(chooser), 0);
        assertEquals(server.user(other).nickname, text(chat, R.id.chat_newchat_nick));
    }

    @Test
    public void blockAndUnblockFromOptionsMenu() throws Exception {
        long me = newUser("Vera"), other = newUser("Willi");
        mainAs(me);
        OtherProfileActivity profile = openProfile(profileIntent(other));
        option(profile, R.id.other_profile_options_block);
        // Block and unblock use the same option row; the enabled check keeps the second click from
        // racing the first request.
        idleUntil(() -> server.user(me).blocks.contains(other) && profile.findViewById(R.id.other_profile_options_block).isEnabled());
        option(profile, R.id.other_profile_options_block);
        idleUntil(() -> server.user(me).blocks.isEmpty());
    }

    @Test
    public void visitorsListShowsVisitorsWithTotalAndFlatrateHint() throws Exception {
        long me = newUser("Xaver"), a = newUser("Yvonne"), b = newUser("Zora");
        // Two visitors with current timestamps are stored on the server before login.
        server.user(me).visitors.put(a, LocalDateTime.now());
        server.user(me).visitors.put(b, LocalDateTime.now());
        // The price is changed before login so the main screen loads it; the finally block writes
        // back fixed values.
        server.setPrice("user_action_profile_visitors", 0, 1, 3, 3, 3);
        try {
            MainActivity main = mainAs(me);
            idleUntil(() -> PriceListHelper.getCostStatus("user_action_profile_visitors", main) == 1);
            AddEditListFragment list = openList(main, R.string.caption_title_visitors);
            // Three rows for two visitors, while the total line formats the count 2.
            assertEquals(3, adapter(list).getCount());
            assertEquals(String.format(main.getString(R.string.total_visitors_count), 2), text(main, R.id.total_visitors));
            assertEquals(View.VISIBLE, main.findViewById(R.id.justFlatrate).getVisibility());
            // The flatrate hint is visible at once but its image arrives later, hence the wait for
            // a drawable.
            idleUntil(() -> ((ImageView) main.findViewById(R.id.justFlatrate)).getDrawable() != null);
        } finally {
            server.setPrice("user_action_profile_visitors", 0, 3, 3, 3, 3);
        }
    }

    @Test
    public void reportStartsAMailToTheReportAddress() throws Exception {
        long me = newUser("Albert"), other = newUser("Berta");
        mainAs(me);
        // The chat room id passed as an extra must reappear in the report body as "Chatraum: 942".
        OtherProfileActivity profile = openProfile(profileIntent(other).putExtra("chat_room_id", "942"));
        option(profile, R.id.other_profile_options_report);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        idle();
        report.findViewById(R.id.send_button).performClick();
        Intent chooser = shadowOf(report).getNextStartedActivity();
        // The report starts a chooser, and the mail intent is wrapped inside it under
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(report.getString(R.string.meinchat_portal_report_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Nickname: " + server.user(other).nickname));
        assertTrue(body, body.contains("Chatraum: 942"));
        assertTrue(body, body.contains("Zeitstempel: "));
        // The report screen finishes once the mail is handed off.
        assertTrue(report.isFinishing());
    }

    @Test
    public void newsFeedShownAfterLoginOpensItemsAndDeletesInEditMode() throws Exception {
        long me = newUser("Erika"), other = newUser("Fritz");
        // The message thread id is attached to the private-message news so that tapping it opens
        // that thread.
        long thread = server.addPrivateMessage(other, me, "Hallo");
        server.addNews(me, other, "new_wink_message", "hat dir zugezwinkert.", null);
        server.addNews(me, other, "new_private_message", "hat dir geschrieben.", thread);
        server.addNews(me, other, "new_present", "hat dir ein Geschenk gemacht.", null);
        MainActivity main = mainAs(me);
        AddEditListFragment list = shownList(main);
        // Four rows for three news items.
        assertEquals(4, adapter(list).getCount());
        // Row 0 is the present, the news added last.
        assertEquals(GiftPresentActivity.class.getName(), opened(main, list, 0).getComponent().getClassName());
        assertEquals(String.valueOf(thread), opened(main, list, 1).getStringExtra("threadId"));
        Intent profile = opened(main, list, 2);
        assertEquals(OtherProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(other), profile.getStringExtra("user_id"));
        UserStatusHelper.setIsOneToOneAllowed(main, false);
        // With one-to-one chats disabled, tapping the private message row starts nothing and shows
        // a toast instead.
        assertNull(opened(main, list, 1));
        assertEquals(main.getString(R.string.private_chat_not_allowed), toast());

        deleteRows(main, list, R.id.checkbox, 0);
        // Deleting row 0 removes the present on the server: two news left and three rows.
        idleUntil(() -> server.news(me).size() == 2 && adapter(list).getCount() == 3);
        assertTrue(server.news(me).stream().noneMatch(n -> n.type.equals("new_present")));
    }

    @Test
    public void newsFeedPagesOnAsTheListScrollsToItsEnd() throws Exception {
        long me = newUser("Gisela"), other = newUser("Horst");
        // Twenty-five news are more than the first page shows.
        for (int i = 0; i < 25; i++) {
            server.addNews(me, other, "new_wink_message", "hat dir zugezwinkert.", null);
        }
        MainActivity main = mainAs(me);
        AddEditListFragment list = shownList(main);
        // 21 rows after the first load; scrolling to row 20 brings the count to 26.
        assertEquals(21, adapter(list).getCount());
        listView(list).setSelection(20);
        idleUntil(() -> adapter(list).getCount() == 26);
        listView(list).setSelection(25);
        // Scrolling to the end again requests the feed with offset=25; the request log shows it
        // was sent.
        idleUntil(() -> server.requestLog().stream().anyMatch(l -> l.startsWith("app.news.getFeed") && l.contains("offset=25")));
        idle();
        // That request adds no rows, so the count stays 26.
        assertEquals(26, adapter(list).getCount());
    }

    @Test
    public void newsRowReusedForAnotherItemShowsThatItemsSelection() throws Exception {
        long me = newUser("Ilse"), other = newUser("Jost");
        server.addNews(me, other, "new_wink_message", "hat dir zugezwinkert.", null);
        server.addNews(me, other, "new_wink_message", "hat dir zugezwinkert.", null);
        MainActivity main = mainAs(me);
        AddEditListFragment list = shownList(main);
        assertTrue(select(main, R.id.menu_delete));
        // A row view built for item 0 and ticked; the next lines pass the same view as the convert
        // view.
        View row = adapter(list).getView(0, null, listView(list));
        row.findViewById(R.id.checkbox).performClick();
        // Scrolling hands the ticked row's view to the other news item, then back.
        assertFalse(((android.widget.CheckBox) adapter(list).getView(1, row, listView(list)).findViewById(R.id.checkbox)).isChecked());
        assertTrue(((android.widget.CheckBox) adapter(list).getView(0, row, listView(list)).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void aboutTextIsSentFromTheDialogAfterTheScreenIsRecreated() throws Exception {
        long me = newUser("Lena");
        mainAs(me);
        org.robolectric.android.controller.ActivityController<ProfileEditActivity> controller = editorController(me);
        controller.get().findViewById(R.id.profile_param_about).performClick();
        idle();
        // The about dialog was open when the editor was recreated; the recreated activity's dialog
        // must still send the text.
        ProfileEditActivity editor = controller.recreate().get();
        idle();
        ((EditText) editor.findViewById(R.id.edtTxt_dialog_about_text)).setText("Ich mag Hunde.");
        editor.findViewById(R.id.btn_dialog_about_done).performClick();
        idleUntil(() -> "Ich mag Hunde.".equals(server.user(me).aboutText) && "Der About Text wurde geändert".equals(toast()));
        idle();
        // Once done, the dialog is gone, so its text field is no longer found.
        assertNull(editor.findViewById(R.id.edtTxt_dialog_about_text));
    }

    @Test
    public void cityListStaysWhenTheScreenIsRecreated() throws Exception {
        long me = newUser("Moritz");
        mainAs(me);
        org.robolectric.android.controller.ActivityController<ProfileEditActivity> controller = editorController(me);
        ((EditText) controller.get().findViewById(R.id.profile_param_plz)).setText("01945");
        controller.get().findViewById(R.id.edit_profile_param_button_save).performClick();
        idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("StringListDialogFragment") != null);
        // The city dialog opened before recreation must come back with its title and entries in
        // the recreated editor.
        View cities = dialog(controller.recreate().get(), "StringListDialogFragment");
        assertEquals("Bitte wähle deinen Ort", text(cities, R.id.title));
        assertEquals("Lindenau", ((ListView) cities.findViewById(android.R.id.list)).getAdapter().getItem(1));
    }

    @Test
    public void winkIsConfirmedThoughItsServerDialogCannotShowInTheBackground() throws Exception {
        long me = newUser("Olga"), other = newUser("Pia");
        mainAs(me);
        org.robolectric.android.controller.ActivityController<OtherProfileActivity> controller =
                Robolectric.buildActivity(OtherProfileActivity.class, profileIntent(other)).setup();
        OtherProfileActivity profile = controller.get();
        idleUntil(() -> profile.findViewById(R.id.svMainView).getVisibility() == View.VISIBLE);
        // A server notice is queued for this user and arrives with the next response.
        server.sendNotice(me, "Hinweis", "-", "Ansehen", "visitors");
        option(profile, R.id.other_profile_options_wink);
        // The activity is paused, its state saved and stopped before the wink response is handled,
        // so the notice's dialog cannot be shown, yet the confirmation toast must still appear.
        controller.pause().saveInstanceState(new Bundle()).stop();
        idleUntil(() -> ("Sie haben " + server.user(other).nickname + " angezwinkert.").equals(toast()));
    }

    @Test
    public void missingCameraPictureEndsInTheUploadErrorDialog() throws Exception {
        long me = newUser("Rita");
        cameraAndMediaStandIns();
        mainAs(me);
        ProfileEditActivity editor = openEditor(me);
        Intent shot = takePictureWithCamera(editor);
        // Deleting the output file before the result arrives simulates a camera that saved
        // nothing; the assertion shows the file existed.
        assertTrue(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete());
        shadowOf(editor).receiveResult(shot, Activity.RESULT_OK, null);
        idleUntil(() -> editor.getSupportFragmentManager().findFragmentByTag("alert") != null);
        // The error comes as a fragment tagged "alert" whose "msg" argument starts with "Leider".
        assertTrue(editor.getSupportFragmentManager().findFragmentByTag("alert").getArguments().getString("msg").startsWith("Leider"));
    }

    @Test
    public void pickedPictureThatNoProviderFindsShowsTheNotFoundToast() throws Exception {
        long me = newUser("Ida");
        // Only the permission is granted; no provider is registered for the "nowhere" authority
        // used below.
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        mainAs(me);
        ProfileEditActivity editor = openEditor(me);
        editor.findViewById(R.id.profile_username_icon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/images/1")));
        // The toast must equal the string resource with this literal id, and no picture reaches
        // the server.
        assertEquals(editor.getString(2131165363), toast());
        assertNull(server.user(me).picture);
    }
}
