/*
 * Robolectric tests of the account entry flows against the static test server of AppTest: silent
 * log-in with the stored login, log-in, guest prompts, registration, password reset, e-mail
 * verification, log-out and the forced update. Each test builds activities directly, drives them
 * by setting text and clicking views, runs the main looper, then checks started intents, the
 * stored login and the server's request and mail logs. Because the server is static, a test that
 * changes shared server state puts it back before it ends.
 */
package de.seltato.meinchatportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;

import de.seltato.meinchatportal.dialogfragments.AlertDialogFragment;
import de.seltato.meinchatportal.dialogfragments.DatePickerDialogFragment;
import de.seltato.meinchatportal.fcm.FcmHelper;
import de.seltato.meinchatportal.fragments.LoginFragment;
import de.seltato.meinchatportal.fragments.MyAccountSettingsFragment;
import de.seltato.meinchatportal.fragments.ResetPasswordFragment;
import de.seltato.meinchatportal.fragments.WebFragment;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UpdateHelper.ComparableAppVersion;
import de.seltato.meinchatportal.models.MenuItem;
import de.seltato.meinchatportal.stubserver.Portal;

/** Issue 6: start and account entry (always-log-in, log in, guest prompt, register, new password, e-mail, log out, update). */
public class AccountEntryTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Idling the main looper after the click runs its posted work at once; replies that arrive
     * later are awaited with idleUntil in the tests.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call sees a new one; null when
     * nothing was started or the intent names no component.
     */
    private static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    /**
     * A line matches when it starts with the method and a space and contains the parameter
     * anywhere, e.g. "app.user.logout" with "token=token-karl".
     */
    private static boolean logged(String method, String param) {
        for (String line : server.requestLog()) {
            if (line.startsWith(method + " ") && line.contains(param)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks at the activity's fragments and then at the child fragments of each added one;
     * anything nested deeper is not found, and null means no match.
     */
    private static <T extends Fragment> T childFragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            // The fragment list can hold null entries, and only added fragments are asked for
            // their children.
            if (f != null && f.isAdded()) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(c)) {
                        return type.cast(c);
                    }
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- 1. always-log-in

    @Test
    public void alwaysLogInLogsInSilentlyWithTheStoredLogin() throws Exception {
        server.createUser("Anna", "geheim1");
        logIn("Anna", "geheim1");

        // setup() runs create, start and resume, so the silent log-in begins right away.
        AlwaysLogInActivity start = Robolectric.buildActivity(AlwaysLogInActivity.class).setup().get();
        // While the stored login is being tried, the fields show the stored name and are locked.
        assertEquals("Anna", text(start, R.id.edt_name));
        assertFalse(start.findViewById(R.id.edt_name).isEnabled());
        assertFalse(start.findViewById(R.id.edt_password).isEnabled());
        // Success is seen as the activity finishing and having opened the main screen.
        idleUntil(start::isFinishing);
        assertEquals(MainActivity.class.getName(), started(start));
    }

    @Test
    public void alwaysLogInRefusedUnlocksTheFieldsAndADifferentLoginClearsTheStoredOne() throws Exception {
        long id = server.createUser("Bert", "geheim1");
        logIn("Bert", "geheim1");
        // Changing the password on the server makes the stored password fail.
        server.user(id).password = "anderes1";

        AlwaysLogInActivity start = Robolectric.buildActivity(AlwaysLogInActivity.class).setup().get();
        // The refusal shows the server's message and unlocks the fields, and the screen stays
        // open.
        idleUntil(() -> start.findViewById(R.id.errorMsg).getVisibility() == View.VISIBLE);
        assertEquals("Nickname oder Passwort ist falsch.", text(start, R.id.errorMsg));
        assertTrue(start.findViewById(R.id.edt_name).isEnabled());
        assertTrue(start.findViewById(R.id.edt_password).isEnabled());
        assertFalse(start.isFinishing());

        // Choosing another login must clear the stored user id and identity and return to the
        // start screen.
        click(start, R.id.use_diffrent_login);
        assertNull(RequestHelper.getUserId(start));
        assertNull(LoginFragment.getUserIdentity(start));
        assertEquals(StartLoginActivity.class.getName(), started(start));
    }

    @Test
    public void alwaysLogInScreenStaysWhenRecreated() throws Exception {
        long id = server.createUser("Rita", "geheim1");
        logIn("Rita", "geheim1");
        server.user(id).password = "anderes1";

        // The controller is kept so the activity can be recreated once the error is visible.
        org.robolectric.android.controller.ActivityController<AlwaysLogInActivity> controller =
                Robolectric.buildActivity(AlwaysLogInActivity.class).setup();
        idleUntil(() -> controller.get().findViewById(R.id.errorMsg).getVisibility() == View.VISIBLE);
        // After recreation the screen must stay open and keep showing the form instead of
        // finishing.
        AlwaysLogInActivity start = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(start.isFinishing());
        assertTrue(start.findViewById(R.id.edt_name).isShown());
    }

    // ---------------------------------------------------------------- 2. log in

    @Test
    public void loginStoresTheLoginEncryptedRunsTheStatusAndOpensMain() throws Exception {
        long id = server.createUser("Carla", "geheim1");
        StartLoginActivity startLogin = Robolectric.buildActivity(StartLoginActivity.class).setup().get();
        click(startLogin, R.id.btnStartLogin);
        assertEquals(LoginActivity.class.getName(), started(startLogin));

        // Logged in with a lower-case name: the stored identity keeps what was typed, while the
        // user id comes from the server.
        LoginActivity login = logIn("carla", "geheim1");
        assertEquals(MainActivity.class.getName(), started(login));
        assertEquals(String.valueOf(id), RequestHelper.getUserId(login));
        assertEquals("carla", LoginFragment.getUserIdentity(login));
        // stored with the app's own key: only a value it encrypted decrypts to the password
        assertEquals("geheim1", LoginFragment.getUserPsw(login));
        // The comma after the id keeps a longer id with the same digits from matching, e.g. id 1
        // would otherwise match user_id=12.
        idleUntil(() -> logged("app.user.checkStatus", "user_id=" + id + ","));
    }

    @Test
    public void wrongPasswordShowsTheServerMessageUnderTheForm() throws Exception {
        server.createUser("Dora", "geheim1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edt_name, "Dora");
        type(login, R.id.edt_password, "falsch1");
        click(login, R.id.button_login);
        idleUntil(() -> login.findViewById(R.id.errorMsg).getVisibility() == View.VISIBLE);
        assertEquals("Nickname oder Passwort ist falsch.", text(login, R.id.errorMsg));
        // A refused log-in keeps the screen open and stores no user id.
        assertFalse(login.isFinishing());
        assertNull(RequestHelper.getUserId(login));
    }

    @Test
    public void unverifiedEmailLeadsToEmailValidationInsteadOfMain() throws Exception {
        long id = server.createUser("Emil", "geheim1");
        server.user(id).emailVerified = false;
        // A user whose address is not verified is sent to e-mail validation instead of the main
        // screen.
        assertEquals(EmailValidationActivity.class.getName(), started(logIn("Emil", "geheim1")));
    }

    // ---------------------------------------------------------------- 3. guest prompt

    @Test
    public void guestAccountActionsBringTheLoginDialogWhoseButtonsOpenLoginAndRegister() throws Exception {
        StartLoginActivity startLogin = Robolectric.buildActivity(StartLoginActivity.class).setup().get();
        click(startLogin, R.id.btnStartGuest);
        // The guest intent is kept and used for both main activities below.
        Intent guest = shadowOf(startLogin).getNextStartedActivity();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, guest).setup().get();
        // A login dialog shown at start is closed first, so the dialog checked later is the one
        // caused by the guest action.
        dismissLoginDialog(main);
        type(main, R.id.txtNachricht, "Hallo");
        // Sending a message as a guest must bring up the login dialog; the end of the test checks
        // that no message request reached the server.
        click(main, R.id.btnNachricht);
        View dialog = loginDialog(main);
        dialog.findViewById(R.id.btnLoginDialog).performClick();
        assertEquals(LoginActivity.class.getName(), started(main));

        MainActivity main2 = Robolectric.buildActivity(MainActivity.class, guest).setup().get();
        dismissLoginDialog(main2);
        // The second guest path: the account settings entry also brings up the login dialog, here
        // left through its register button.
        openAccountSettings(main2);
        loginDialog(main2).findViewById(R.id.btnRegisterLoginDialog).performClick();
        assertEquals(RegisterActivity.class.getName(), started(main2));
        assertTrue(server.requestLog().stream().noneMatch(l -> l.startsWith("app.chat.message.create")));
    }

    /** Taps the account settings in the left menu. */
    private static void openAccountSettings(Activity a) {
        ListView menu = (ListView) a.findViewById(R.id.lvLeftMenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Clicks every left menu entry whose fragment class is the account settings, passing
            // the position also as the row id.
            if (((MenuItem) menu.getAdapter().getItem(i)).getFragmentClass() == MyAccountSettingsFragment.class) {
                menu.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View loginDialog(FragmentActivity a) {
        // The dialog is found by its fragment tag "Login"; the assertion gives a named failure
        // when it is missing.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("Login");
        assertNotNull("login dialog", f);
        return f.getView();
    }

    private static void dismissLoginDialog(FragmentActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("Login");
        if (f != null) {
            // The test relies on this button removing the dialog; the assertion below checks that
            // the tag is gone, and it also holds when no dialog was shown.
            f.getView().findViewById(R.id.btnForgotPasswordDialog).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(a.getSupportFragmentManager().findFragmentByTag("Login"));
    }

    // ---------------------------------------------------------------- 4. register

    @Test
    public void registrationWithPhoneTanAndFormCreatesTheAccount() throws Exception {
        server.createUser("Frida", "geheim1");
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The next button pushes the phone step over the start screen.
        click(reg, R.id.btnRegisterNext);

        type(reg, R.id.nummer, "0151 2345678");
        click(reg, R.id.okButton);
        idleUntil(() -> reg.findViewById(R.id.p1_top_success).getVisibility() == View.VISIBLE);
        // The entered number reappears as 491512345678: the space is gone and the leading 0 is
        // replaced by 49.
        assertEquals("491512345678", text(reg, R.id.nummer));
        // The TAN is read back from the test server's record for the number.
        type(reg, R.id.tan, server.lastTan("01512345678"));
        click(reg, R.id.okButton);
        // A valid TAN replaces the phone step with the form, seen by the nickname field appearing.
        idleUntil(() -> reg.findViewById(R.id.nick_name_edit_text) != null);

        // a taken nickname brings the server's suggestion
        type(reg, R.id.nick_name_edit_text, "Frida");
        fillForm(reg, "frida2@example.org", "geheim2");
        reg.findViewById(R.id.agb_checkbox).performClick();
        reg.findViewById(R.id.user_sex_female).performClick();
        click(reg, R.id.birthday_edit_text);
        DatePickerDialogFragment picker = childFragment(reg, DatePickerDialogFragment.class);
        // OK on the date picker takes its preset date, so the birthday field must no longer be
        // empty.
        picker.getView().findViewById(R.id.btnOk).performClick();
        assertFalse(text(reg, R.id.birthday_edit_text).isEmpty());
        reg.findViewById(R.id.newsletter_checkbox).performClick();
        // the AGB link opens the terms in a web dialog
        TextView agb = (TextView) reg.findViewById(R.id.agb_checkbox);
        ((Spanned) agb.getText()).getSpans(0, agb.length(), ClickableSpan.class)[0].onClick(agb);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(childFragment(reg, WebFragment.class));
        click(reg, R.id.register_button);
        // The first attempt uses a taken nickname: the suggestion appears and no account is
        // created yet.
        idleUntil(() -> reg.findViewById(R.id.user_suggestion_container).getVisibility() == View.VISIBLE);
        assertNull(server.userByNickname("Frida1"));
        click(reg, R.id.accept_nickname_suggestion_button);
        // Accepting copies the suggestion into the nickname field, and the second attempt
        // registers.
        assertEquals("Frida1", text(reg, R.id.nick_name_edit_text));

        click(reg, R.id.register_button);
        // Success is seen as an alert dialog fragment whose view exists.
        idleUntil(() -> childFragment(reg, AlertDialogFragment.class) != null
                && childFragment(reg, AlertDialogFragment.class).getView() != null);
        Portal.User user = server.userByNickname("Frida1");
        // The server must hold the normalized number, "w" for the female choice, the address,
        // newsletter consent, a birth date and the new password, and the app must store the new
        // user id.
        assertEquals("491512345678", user.msisdn);
        assertEquals("w", user.sex);
        assertEquals("frida2@example.org", user.email);
        assertTrue(user.allowNewsletter);
        assertNotNull(user.birthdate);
        assertEquals("geheim2", user.password);
        assertEquals(String.valueOf(user.id), RequestHelper.getUserId(reg));
        // A mail to the new address must be the last one sent.
        assertEquals("frida2@example.org", server.mailLog().get(server.mailLog().size() - 1).to);

        // The second dialog button leads on to e-mail validation.
        childFragment(reg, AlertDialogFragment.class).getView().findViewById(R.id.btn_dialog_second).performClick();
        assertEquals(EmailValidationActivity.class.getName(), started(reg));
    }

    private static void fillForm(Activity a, String email, String password) {
        type(a, R.id.email_edit_text, email);
        type(a, R.id.email_check_edit_text, email);
        type(a, R.id.password, password);
        type(a, R.id.password_check, password);
    }

    @Test
    public void theServersRegistrationErrorsShowAtTheirFields() throws Exception {
        server.createUser("Gerd", "geheim1");
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Calls the TAN callback directly with a null nickname to skip the phone step and open an
        // empty form.
        reg.handleSuccessTanValidation(null);
        shadowOf(Looper.getMainLooper()).idle();
        type(reg, R.id.nick_name_edit_text, "G!");
        fillForm(reg, "gerd@example.org", "geheim1");
        click(reg, R.id.register_button);
        EditText nickname = (EditText) reg.findViewById(R.id.nick_name_edit_text);
        idleUntil(() -> nickname.getError() != null);
        // Each attempt fixes the previous field, so the nickname, e-mail and password errors
        // appear one after another at their own fields.
        assertTrue(nickname.getError().toString().startsWith("Der Nickname muss 3 bis 20 Zeichen"));

        type(reg, R.id.nick_name_edit_text, "Gustav");
        click(reg, R.id.register_button);
        EditText email = (EditText) reg.findViewById(R.id.email_edit_text);
        idleUntil(() -> email.getError() != null);
        assertEquals("Diese E-Mail-Adresse ist bereits registriert.", email.getError().toString());

        fillForm(reg, "gustav@example.org", "kurz");
        click(reg, R.id.register_button);
        EditText password = (EditText) reg.findViewById(R.id.password);
        idleUntil(() -> password.getError() != null);
        assertEquals("Das Passwort muss mindestens 6 Zeichen lang sein.", password.getError().toString());
        // None of the failed attempts created the account.
        assertNull(server.userByNickname("Gustav"));
    }

    // ---------------------------------------------------------------- 5. new password

    @Test
    public void newPasswordIsMailedForAKnownAddress() throws Exception {
        long id = server.createUser("Hanna", "geheim1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_new_password);
        // The reset screen is opened inside the login activity, so it is looked up among the
        // fragments.
        ResetPasswordFragment reset = childFragment(login, ResetPasswordFragment.class);
        ((EditText) reset.getView().findViewById(R.id.resetPassword_email)).setText("hanna@example.org");
        reset.getView().findViewById(R.id.resetPassword_sendButton).performClick();
        idleUntil(() -> "Das Passwort wird ihnen per Email zugeschickt".equals(toast()));
        Portal.Mail mail = server.mailLog().get(server.mailLog().size() - 1);
        assertEquals("hanna@example.org", mail.to);
        // The mail carries the server's new password, which differs from the old one.
        assertTrue(mail.text.contains(server.user(id).password));
        assertFalse("geheim1".equals(server.user(id).password));
    }

    @Test
    public void newPasswordForAnUnknownAddressShowsTheServersMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_new_password);
        ResetPasswordFragment reset = childFragment(login, ResetPasswordFragment.class);
        ((EditText) reset.getView().findViewById(R.id.resetPassword_email)).setText("niemand@example.org");
        int mails = server.mailLog().size();
        reset.getView().findViewById(R.id.resetPassword_sendButton).performClick();
        idleUntil(() -> "Diese E-Mail-Adresse ist uns nicht bekannt.".equals(toast()));
        // An unknown address sends no mail, and the reset screen stays open.
        assertEquals(mails, server.mailLog().size());
        assertNotNull(childFragment(login, ResetPasswordFragment.class));
    }

    // ---------------------------------------------------------------- 6. e-mail verification

    @Test
    public void emailValidationResendsChangesTheAddressAndChecksAgain() throws Exception {
        long id = server.createUser("Ida", "geheim1");
        server.user(id).emailVerified = false;
        logIn("Ida", "geheim1");
        EmailValidationActivity ev = Robolectric.buildActivity(EmailValidationActivity.class).setup().get();
        int mails = server.mailLog().size();

        click(ev, R.id.email_verification_send_again_button);
        // Resending adds exactly one mail, to the current address, and shows a toast.
        idleUntil(() -> server.mailLog().size() == mails + 1 && toast().startsWith("Email erneut"));
        assertEquals("ida@example.org", server.mailLog().get(mails).to);

        // The first click reveals the new-address fields and the second one submits them.
        click(ev, R.id.email_verification_change_mail_button);
        type(ev, R.id.email_verification_new_mail_edit_text, "ida.neu@example.org");
        type(ev, R.id.email_verification_new_mail_check_edit_text, "ida.neu@example.org");
        click(ev, R.id.email_verification_change_mail_button);
        idleUntil(() -> server.mailLog().size() == mails + 2);
        // Once saved, the fields hide again and the server holds the new address, to which a mail
        // was sent.
        idleUntil(() -> ev.findViewById(R.id.email_verification_new_mail_edit_text).getVisibility() == View.GONE);
        assertEquals("ida.neu@example.org", server.user(id).email);
        Portal.Mail mail = server.mailLog().get(mails + 1);
        assertEquals("ida.neu@example.org", mail.to);

        // Opening the link from the mail verifies the address on the server.
        try (InputStream in = new URL(mail.link).openStream()) {
            in.readAllBytes();
        }
        assertTrue(server.user(id).emailVerified);
        // Checking again starts AlwaysLogInActivity, which finishes into the main screen now that
        // the address is verified.
        click(ev, R.id.email_verification_check_again_button);
        Intent again = shadowOf(ev).getNextStartedActivity();
        assertEquals(AlwaysLogInActivity.class.getName(), again.getComponent().getClassName());
        AlwaysLogInActivity start = Robolectric.buildActivity(AlwaysLogInActivity.class, again).setup().get();
        idleUntil(start::isFinishing);
        assertEquals(MainActivity.class.getName(), started(start));
    }

    @Test
    public void cancellingTheRegistrationDeletesTheStoredLogin() throws Exception {
        long id = server.createUser("Jan", "geheim1");
        server.user(id).emailVerified = false;
        logIn("Jan", "geheim1");
        EmailValidationActivity ev = Robolectric.buildActivity(EmailValidationActivity.class).setup().get();
        // Cancelling the registration must clear the stored user id and return to the start
        // screen.
        click(ev, R.id.email_verification_cancel_registration_button);
        assertNull(RequestHelper.getUserId(ev));
        assertEquals(StartLoginActivity.class.getName(), started(ev));
    }

    // ---------------------------------------------------------------- 7. log out

    @Test
    public void logoutFromTheAccountSettingsClearsLoginAndPushToken() throws Exception {
        long id = server.createUser("Karl", "geheim1");
        LoginActivity login = logIn("Karl", "geheim1");
        // The push token is stored both locally and on the server, so the log-out can send it and
        // remove it.
        FcmHelper.setFcmToken(login, "token-karl");
        server.user(id).pushTokens.add("token-karl");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openAccountSettings(main);
        idleUntil(() -> main.findViewById(R.id.btn_logout) != null
                && main.findViewById(R.id.btn_logout).getVisibility() == View.VISIBLE);
        click(main, R.id.btn_logout);
        idleUntil(main::isFinishing);
        // The log-out request must carry the token, the server must drop it, and the app must
        // clear login and token before returning to the start screen.
        assertTrue(logged("app.user.logout", "token=token-karl"));
        assertFalse(server.user(id).pushTokens.contains("token-karl"));
        assertNull(RequestHelper.getUserId(main));
        assertNull(FcmHelper.getFcmToken(main));
        assertEquals(StartLoginActivity.class.getName(), started(main));
    }

    // ---------------------------------------------------------------- 8. forced update

    @Test
    public void aNewerServerVersionOpensTheUpdateDialogThatLeadsToTheStore() throws Exception {
        server.createUser("Lena", "geheim1");
        logIn("Lena", "geheim1");
        // A newer server version forces the dialog; the version is reset in finally even if the
        // wait fails, because the server is shared with later tests.
        server.setVersion("2.4.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try {
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            server.setVersion("2.3.1");
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled; its neutral button finishes the activity and opens the
        // store page of this package.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=" + main.getPackageName()));
    }

    @Test
    public void theSameServerVersionShowsNoDialog() throws Exception {
        server.createUser("Mia", "geheim1");
        logIn("Mia", "geheim1");
        // Only requests logged after this point count, so a version request from an earlier test
        // cannot satisfy the wait.
        int before = server.requestLog().size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> server.requestLog().subList(before, server.requestLog().size()).stream()
                .anyMatch(l -> l.startsWith("app.system.version")));
        // the reply may still be on its way: give it a second on the main looper
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With equal versions no dialog is shown and the main screen stays open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.isFinishing());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        ComparableAppVersion app = new ComparableAppVersion("2.3.1");
        // Parts compare as numbers, not text: 10 is above 3; an extra part makes a version
        // greater, and a missing part counts as lower.
        assertTrue(app.compareTo(new ComparableAppVersion("2.10.0")) < 0);
        assertTrue(app.compareTo(new ComparableAppVersion("2.3.1.1")) < 0);
        assertTrue(app.compareTo(new ComparableAppVersion("2.3.0")) > 0);
        assertTrue(app.compareTo(new ComparableAppVersion("2.3")) > 0);
        assertEquals(0, app.compareTo(new ComparableAppVersion("2.3.1")));
    }

    @Test
    @Config(qualifiers = "ar")
    public void registrationInAnArabicLocaleSendsTheBirthdateWithAsciiDigits() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        reg.handleSuccessTanValidation(null);
        shadowOf(Looper.getMainLooper()).idle();
        type(reg, R.id.nick_name_edit_text, "Hamid");
        fillForm(reg, "hamid@example.org", "geheim1");
        reg.findViewById(R.id.agb_checkbox).performClick();
        reg.findViewById(R.id.user_sex_female).performClick();
        click(reg, R.id.birthday_edit_text);
        childFragment(reg, DatePickerDialogFragment.class).getView().findViewById(R.id.btnOk).performClick();
        click(reg, R.id.register_button);
        idleUntil(() -> server.userByNickname("Hamid") != null);
        // The birth date must reach the server as ASCII digits in the form yyyy-mm-dd; the
        // assertion message shows the value that was sent.
        assertTrue(server.userByNickname("Hamid").birthdate, server.userByNickname("Hamid").birthdate.matches("\\d{4}-\\d{2}-\\d{2}"));
    }
}
