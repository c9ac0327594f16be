/*
 * Robolectric tests for the account, push, support, web, licence and info screens, run against the
 * test server and helpers inherited from AppTest. Account tests create a fresh server user with
 * newAccount, which also logs it in through the app, then build a new MainActivity and open a menu
 * entry with openMenu. idleUntil polls until the screen shows the server's data before anything is
 * clicked. The tests then check three things: the server's user record, local state read through
 * LoginFragment, UserStatusHelper, PhoneNrFragment and RequestHelper, and the toast. Tests under
 * "jobs" cover successful changes; those under "rules" cover refused or failed ones.
 */
package de.seltato.meinchatportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;
import de.seltato.meinchatportal.dialogfragments.AlertDialogFragment;
import de.seltato.meinchatportal.fragments.LoginFragment;
import de.seltato.meinchatportal.fragments.PhoneNrFragment;
import de.seltato.meinchatportal.fragments.WebFragment;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;

public class SettingsTest extends AppTest {

    /**
     * Every account is created with this password, so the tests can type it as the old or the
     * confirming password.
     */
    private static final String PW = "geheim123";
    /**
     * Numbers nicknames and the phone number, so repeated runs within the class do not clash.
     */
    private static int seq;

    /** A new account on the server, logged in through the app's login screen. */
    private static long newAccount() throws Exception {
        long id = server.createUser("Setter" + (++seq), PW);
        logIn(server.user(id).nickname, PW);
        return id;
    }

    private static MainActivity main() {
        // setup() takes the activity through create, start and resume, so each call gives a fresh
        // screen that sees the logged-in state stored so far.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String str(int id) {
        // Expected texts come from the app's resources, so the assertions follow its wording.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Opens the password dialog from the account settings and submits the old password and the new one twice. */
    private static MainActivity changePassword(long id, String repeated) throws Exception {
        MainActivity main = main();
        // passFirst takes the old password, passSecond the new one and passThird the repeat; a
        // repeat that differs from passSecond is the refusal case.
        openAccount(main, id).findViewById(R.id.layout_edit_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.passFirst)).setText(PW);
        ((EditText) main.findViewById(R.id.passSecond)).setText("neuesPw456");
        ((EditText) main.findViewById(R.id.passThird)).setText(repeated);
        main.findViewById(R.id.btn_dlg_acc_done).performClick();
        return main;
    }

    private static View openAccount(MainActivity main, long id) throws Exception {
        View v = openMenu(main, R.string.menu_title_account_settings).getView();
        // The fragment shows the server's nickname only once its account data has loaded, so
        // callers act on loaded values.
        idleUntil(() -> server.user(id).nickname.equals(text(v, R.id.tv_nickname)));
        return v;
    }

    private static View pushSettings() throws Exception {
        View v = openMenu(main(), R.string.menu_title_push_settings).getView();
        // The switch container becomes visible once the server's push settings have arrived.
        idleUntil(() -> v.findViewById(R.id.mainContainer).getVisibility() == View.VISIBLE);
        return v;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void pushSettingsShowTheServersSwitchesAndSaveAChange() throws Exception {
        long id = newAccount();
        // Only the wink setting is set to 0 on the server; the info switch is left alone and is
        // expected to be on.
        server.user(id).push.put("new_wink_message", 0);
        View v = pushSettings();
        CompoundButton wink = (CompoundButton) v.findViewById(R.id.fragment_push_settings_sw_wink);
        assertFalse(wink.isChecked());
        assertTrue(((CompoundButton) v.findViewById(R.id.fragment_push_settings_sw_infos)).isChecked());

        v.findViewById(R.id.fragment_push_settings_sw_new_visitor).performClick();
        // Clicking the on-state visitor switch must save 0 on the server and then show the success
        // toast.
        idleUntil(() -> server.user(id).push.get("new_visitor") == 0);
        idleUntil(() -> toast().equals(str(R.string.fragment_push_settings_success_set_push)));
    }

    @Test
    public void accountSettingsShowTheAccountAndSwitchPrivateChats() throws Exception {
        long id = newAccount();
        View v = openAccount(main(), id);
        // A new account has no phone number, which the screen shows as "keine Angabe".
        assertEquals("keine Angabe", text(v, R.id.tv_msisdn));
        assertEquals(server.user(id).email, text(v, R.id.tv_email));
        CompoundButton privateChat = (CompoundButton) v.findViewById(R.id.switch_privat_chat);
        assertTrue(privateChat.isChecked());

        shadowOf(Looper.getMainLooper()).idle();
        privateChat.performClick();
        // Turning private chats off must reach both the server record and the locally stored
        // status.
        idleUntil(() -> !server.user(id).allowOneToOne && !UserStatusHelper.isOneToOneAllowed(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void changeNicknameTakesTheSuggestionForATakenName() throws Exception {
        long id = newAccount();
        String before = server.user(id).nickname;
        String taken = server.user(server.createUser("Vergeben" + (++seq), PW)).nickname;
        View v = openAccount(main(), id);
        v.findViewById(R.id.layout_edit_nickname).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) v.findViewById(R.id.nickname_old)).setText(taken);
        v.findViewById(R.id.btn_dlg_acc_done).performClick();
        idleUntil(() -> v.findViewById(R.id.nicknameSuggestionContainer).getVisibility() == View.VISIBLE);
        assertEquals(before, server.user(id).nickname);

        // Taking the suggestion copies it into the nickname field, which is read back before it is
        // sent.
        v.findViewById(R.id.btnTakeNicknameSuggestion).performClick();
        String suggestion = text(v, R.id.nickname_old);
        v.findViewById(R.id.btn_dlg_acc_done).performClick();
        idleUntil(() -> suggestion.equals(server.user(id).nickname));
        idleUntil(() -> suggestion.equals(text(v, R.id.tv_nickname)));
        assertEquals(str(R.string.alertNickNameAllowed), toast());
    }

    @Test
    public void changePasswordSendsBothAndStoresTheNewLogin() throws Exception {
        long id = newAccount();
        MainActivity main = changePassword(id, "neuesPw456");
        idleUntil(() -> "neuesPw456".equals(server.user(id).password));
        // The stored login must hold the new password as well, or the next automatic login would
        // use the old one.
        idleUntil(() -> "neuesPw456".equals(LoginFragment.getUserPsw(main)));
        assertEquals(str(R.string.settings_password_changed), toast());
    }

    @Test
    public void changeEmailOpensTheVerification() throws Exception {
        long id = newAccount();
        MainActivity main = main();
        View v = openAccount(main, id);
        v.findViewById(R.id.layout_edit_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) v.findViewById(R.id.email_old)).setText("neu" + id + "@example.org");
        ((EditText) v.findViewById(R.id.email_new)).setText("neu" + id + "@example.org");
        v.findViewById(R.id.btn_dlg_acc_done).performClick();
        // The screen finishes and hands over to email verification; the address is made unique
        // with the account id.
        idleUntil(main::isFinishing);
        assertEquals("neu" + id + "@example.org", server.user(id).email);
        assertEquals(EmailValidationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneNumberPendingAtRestartIsConfirmedWithTheTan() throws Exception {
        long id = newAccount();
        MainActivity main = main();
        openAccount(main, id).findViewById(R.id.layout_edit_phone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The number is made unique with seq, e.g. seq 7 gives "0151 23451007".
        String nr = "0151 2345" + (1000 + seq);
        ((EditText) main.findViewById(R.id.nummer)).setText(nr);
        main.findViewById(R.id.okButton).performClick();
        // A TAN on the server and a disabled number field mean the app is waiting for the code.
        idleUntil(() -> server.lastTan(nr) != null && !((EditText) main.findViewById(R.id.nummer)).isEnabled());

        // A new MainActivity must reopen the pending phone dialog under the tag "msisdn".
        MainActivity again = main();
        Fragment dialog = again.getSupportFragmentManager().findFragmentByTag("msisdn");
        assertTrue(dialog instanceof PhoneNrFragment);
        View v = dialog.getView();
        // The shown number is normalised: spaces removed and the leading 0 replaced by 49, e.g.
        // "015123451007" becomes "4915123451007".
        assertEquals(nr.replace(" ", "").replaceFirst("0", "49"), text(v, R.id.nummer));
        ((EditText) v.findViewById(R.id.tan)).setText(server.lastTan(nr));
        v.findViewById(R.id.okButton).performClick();
        idleUntil(() -> "Nummer erfolgreich geändert!".equals(toast()));
        assertFalse(server.user(id).isDummyMsisdn());
        assertFalse(UserStatusHelper.isDummyMSISDN(again));
        // After confirmation the account no longer has a dummy number and the locally kept pending
        // number is cleared.
        assertNull(PhoneNrFragment.getLastPhoneNr(again));
    }

    @Test
    public void deleteAccountWithThePasswordLogsOut() throws Exception {
        long id = newAccount();
        MainActivity main = main();
        openAccount(main, id).findViewById(R.id.btn_delete_account).performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        // The delete screen is built from the intent that the account screen started.
        DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class, start).setup().get();
        ((EditText) delete.findViewById(R.id.delPassword)).setText(PW);
        delete.findViewById(R.id.btnRechts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialogFragment confirm = (AlertDialogFragment) delete.getSupportFragmentManager().findFragmentByTag("alert");
        // The password alone does not delete: the confirmation dialog's second button must be
        // clicked.
        confirm.getView().findViewById(R.id.btn_dialog_second).performClick();
        idleUntil(delete::isFinishing);
        assertTrue(server.user(id).deleted);
        assertEquals(str(R.string.deletedAccount), toast());
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());

        // The delete screen's OK result is handed back to MainActivity by hand; it must then clear
        // the stored user id and go to the start screen.
        shadowOf(main).receiveResult(start, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(RequestHelper.getUserId(main));
        assertEquals(StartLoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void supportStartsAMailChooserWithSubjectAndDeviceData() {
        MainActivity main = main();
        View v = openMenu(main, R.string.menu_title_support).getView();
        ((Spinner) v.findViewById(R.id.spinner1)).setSelection(2);
        v.findViewById(R.id.buttonSend).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(str(R.string.mail_support), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(str(R.string.supportType_login), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android Version: "));
    }

    @Test
    public void webPagesLoadTheirAddressInPlaceAndAsDialogAndLinksOpenOutside() {
        MainActivity main = main();
        // Titles and pages are paired by index, so both arrays must keep the same order and
        // length.
        int[] titles = {R.string.menu_title_rules, R.string.menu_title_help, R.string.menu_title_price_list,
                R.string.menu_title_imprint, R.string.menu_title_agb, R.string.menu_title_privacy};
        RequestMethods[] pages = {RequestMethods.WEB_CHAT_RULES, RequestMethods.WEB_HELP, RequestMethods.WEB_PRICE_LIST,
                RequestMethods.WEB_IMPRESSUM, RequestMethods.WEB_AGB, RequestMethods.WEB_DATENSCHUTZ};
        for (int i = 0; i < titles.length; i++) {
            WebView web = (WebView) openMenu(main, titles[i]).getView().findViewById(R.id.webContent);
            // The main looper is advanced one second so the page load can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(pages[i].getMethodString(), shadowOf(web).getLastLoadedUrl());
        }

        // The same page shown as a dialog is found by the tag "Dialog".
        WebFragment.showAsDialog(main.getSupportFragmentManager(), RequestMethods.WEB_AGB);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("Dialog");
        WebView web = (WebView) dialog.getView().findViewById(R.id.webContent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(RequestMethods.WEB_AGB.getMethodString(), shadowOf(web).getLastLoadedUrl());

        // Returning true means the WebView does not load the link itself; the app instead starts
        // an ACTION_VIEW intent for the same address.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.webapp.example/x.html"));
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.webapp.example/x.html", link.getDataString());
    }

    @Test
    public void licencesShowTheLibrariesNotices() {
        View v = openMenu(main(), R.string.menu_title_licenses).getView();
        // handed over as it is: a data URL would end the page at its first '#' or '%'
        String html = shadowOf((WebView) v.findViewById(R.id.wv_licenses)).getLastLoadDataWithBaseURL().data;
        // The page must contain the notices of all three named libraries.
        assertTrue(html.contains("Universal Image Loader") && html.contains("Retrofit") && html.contains("Apache"));
    }

    @Test
    public void infoPopUpShowsItsTextAndReturnsOkForThePositiveButton() {
        // With these extras the right-hand button is expected to show the cut_on text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)
                .putExtra("keyContentString", "Hinweis zu den Kosten")
                .putExtra("keyWithPositiveString", true).putExtra("keySwitchDirection", true);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertEquals("Hinweis zu den Kosten", text(info.getWindow().getDecorView(), R.id.textView));
        TextView positive = (TextView) info.findViewById(R.id.btnRechts);
        assertEquals(str(R.string.cut_on), positive.getText().toString());
        positive.performClick();
        // The positive button must finish the screen with RESULT_OK.
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void passwordDialogSendsNothingWhenTheNewFieldsDiffer() throws Exception {
        long id = newAccount();
        MainActivity main = changePassword(id, "neuesPw457");
        shadowOf(Looper.getMainLooper()).idle();
        // The mismatch is reported with a toast before anything is sent.
        assertEquals(str(R.string.error_password_not_identical), toast());
        // Real time is let pass so that a request, had one been sent, would show up in the
        // server's log.
        Thread.sleep(300);
        assertFalse(server.requestLog().stream().anyMatch(l -> l.contains("changePassword")));
        assertEquals(PW, server.user(id).password);
    }

    @Test
    public void deleteAccountRefusesAWrongPassword() throws Exception {
        long id = newAccount();
        // Built without an intent; the wrong password must set an error on the field and show no
        // confirmation dialog.
        DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        EditText password = (EditText) delete.findViewById(R.id.delPassword);
        password.setText(PW + "x");
        delete.findViewById(R.id.btnRechts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(str(R.string.password_error), String.valueOf(password.getError()));
        assertNull(delete.getSupportFragmentManager().findFragmentByTag("alert"));
        assertFalse(server.user(id).deleted);
    }

    @Test
    public void pushSwitchTurnsBackWhenTheSaveFails() throws Exception {
        long id = newAccount();
        View v = pushSettings();
        CompoundButton present = (CompoundButton) v.findViewById(R.id.fragment_push_settings_sw_new_present);
        // A blocked account makes the server refuse the save.
        server.user(id).blocked = true;
        present.performClick();
        idleUntil(() -> toast().equals(str(R.string.fragment_push_settings_error_set_push)));
        // After the failed save the switch is expected to flip back to on, matching the unchanged
        // server value.
        assertTrue(present.isChecked());
        // The server stores push values as Integer, hence the boxed 1 in the comparison.
        assertEquals(Integer.valueOf(1), server.user(id).push.get("new_present"));
    }
}
