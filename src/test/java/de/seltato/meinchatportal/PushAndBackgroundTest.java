/*
 * Robolectric tests for the app's background work: push token registration, status polling with
 * its interval, location upload, analytics hits, the screens that push notifications open, and
 * logouts and dialogs triggered by status responses. MainActivity's status service is only
 * recorded by Robolectric, so `runStatusService` builds it from the recorded intent. Pushes are
 * handed straight to the messaging service, and whether the app is in the background is set
 * through the shadow ActivityManager's process list. `quiet` waits until the server's request log
 * stops growing, so a test can change server state without a request still on its way reading it
 * first.
 */
package de.seltato.meinchatportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.seltato.meinchatportal.fcm.FcmHelper;
import de.seltato.meinchatportal.fcm.MyFirebaseMessagingService;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.http.CheckStatusService;
import de.seltato.meinchatportal.stubserver.Portal;

public class PushAndBackgroundTest extends AppTest {

    /**
     * Shared by all accounts here, so the token test can log in again with the same password after
     * logging out.
     */
    private static final String PW = "geheim123";
    private static int seq;

    /** A new account on the server, logged in through the app's login screen. */
    private static long newAccount() throws Exception {
        long id = server.createUser("Pusher" + (++seq), PW);
        logIn(server.user(id).nickname, PW);
        return id;
    }

    /** The main screen, and the status service it started (Robolectric only records the start). */
    private static MainActivity mainWithStatusService() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStatusService(main);
        return main;
    }

    private static void runStatusService(MainActivity main) {
        Intent started;
        // Skips other services the activity started until CheckStatusService comes up; if the
        // queue runs out first, the assertion fails instead of looping.
        do {
            started = shadowOf(main).getNextStartedService();
            assertNotNull("CheckStatusService not started", started);
        } while (started.getComponent() == null
                || !CheckStatusService.class.getName().equals(started.getComponent().getClassName()));
        // Only `create()` is called, so the service runs its setup as a freshly started instance;
        // each call builds another instance from the next recorded start.
        Robolectric.buildService(CheckStatusService.class, started).create();
    }

    private static Intent nextStarted(android.app.Activity from, Class<?> type) {
        Intent intent;
        do {
            // Works like `runStatusService` but for activities, consuming every start that was
            // recorded before the wanted one.
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " not started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Waits until the screen's own requests are answered (the server's log stays the same). */
    private static void quiet() throws Exception {
        int size;
        // Requests are answered on other threads, so a real sleep is needed as well as idling the
        // looper; the loop ends only when a full round adds no log line.
        do {
            size = server.requestLog().size();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        } while (size != server.requestLog().size());
    }

    private static void appInBackground(boolean background) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app().getApplicationInfo().processName;
        // The importance chosen here is the only field besides the process name: CACHED stands for
        // background, FOREGROUND for a visible app.
        info.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Replaces the whole process list with this one entry, so a later call with `false` undoes
        // an earlier `true`.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /** Hands a push, as the push service delivers it, to the app's service. */
    private static void push(MyFirebaseMessagingService service, String json) {
        Map<String, String> data = new HashMap<>();
        // The app's payload travels as a JSON string under "data", next to a plain "message" text,
        // as the push service delivers it.
        data.put("data", json);
        data.put("message", "Neue Nachricht");
        service.onMessageReceived(new RemoteMessage("123456", data, null));
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    private static Intent opens(Notification notification) {
        // Reads the intent wrapped in the notification's PendingIntent, which is what a tap would
        // start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    // ---------------------------------------------------------------- job 45: push registration

    @Test
    public void newPushTokenIsStoredAndRegisteredForTheUser() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        String first = FirebaseInstanceId.getInstance().getToken();
        // The token is received before anyone logs in; the login that follows must still register
        // it for the new account.
        service.onNewToken(first);
        long id = newAccount();
        idleUntil(() -> server.user(id).pushTokens.contains(first));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View settings = openMenu(main, R.string.menu_title_account_settings).getView();
        idleUntil(() -> settings.findViewById(R.id.btn_logout).getVisibility() == View.VISIBLE);
        settings.findViewById(R.id.btn_logout).performClick();
        // Logging out must remove the token on the server and clear the stored user id, and
        // logging in again must register the same token once more.
        idleUntil(() -> server.user(id).pushTokens.isEmpty() && RequestHelper.getUserId(app()) == null);
        submitLogin(server.user(id).nickname, PW);
        idleUntil(() -> server.user(id).pushTokens.contains(first));

        // A new token for a user who is already logged in is stored locally and registered without
        // a new login.
        service.onNewToken("tok-45");

        assertEquals("tok-45", FcmHelper.getFcmToken(app()));
        idleUntil(() -> server.user(id).pushTokens.contains("tok-45"));
    }

    // ---------------------------------------------------------------- job 46: status polling

    @Test
    public void mainScreenPollsTheStatusAtTheServersInterval() throws Exception {
        long id = newAccount();
        long other = server.createUser("Schreiber" + seq, PW);
        server.addPrivateMessage(other, id, "Hallo");
        // The first status response must carry both the blocked one-to-one setting and the unread
        // count; an account created without a number counts as having a dummy MSISDN.
        server.user(id).allowOneToOne = false;

        MainActivity main = mainWithStatusService();
        idleUntil(() -> "1".equals(text(main, R.id.tvLeftMenuPrivateChatCount)));
        assertFalse(UserStatusHelper.isOneToOneAllowed(main));
        assertTrue(UserStatusHelper.isDummyMSISDN(main));

        server.addPrivateMessage(other, id, "Bist du da?");
        // After 29 s plus a real pause for any request in flight, the count must still be 1; one
        // more second starts the next poll, which shows the status interval is 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(main, R.id.tvLeftMenuPrivateChatCount));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> "2".equals(text(main, R.id.tvLeftMenuPrivateChatCount)));
    }

    // ---------------------------------------------------------------- job 47: location

    @Test
    public void lastKnownLocationIsSentWhenTheStatusHasLocationOn() throws Exception {
        long id = newAccount();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        MainActivity main = mainWithStatusService();
        // While location is off, no position may be sent, even though a last-known location is
        // set.
        quiet();
        assertNull(server.user(id).lat);

        server.user(id).lbsActivated = true;
        // The next poll after 30 s reports location on, and the app then asks for the coarse
        // location permission.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idleUntil(() -> shadowOf(main).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granting the permission in the shadow is not enough, because the result callback has to
        // be delivered by hand; only then is the network location sent, as the strings "52.52" and
        // "13.405".
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idleUntil(() -> "52.52".equals(server.user(id).lat));
        assertEquals("13.405", server.user(id).lon);
    }

    // ---------------------------------------------------------------- job 50: analytics

    @Test
    public void screensGoToTheTrackerUntilTheUserOptsOut() throws Exception {
        newAccount();
        Tracker tracker = BaseApplication.getTrackerInstance(app());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the main screen records one screen view named "Neuigkeiten".
        assertEquals(1, tracker.getHits().size());
        assertEquals("screenview", tracker.getHits().get(0).get("&t"));
        assertEquals("Neuigkeiten", tracker.getHits().get(0).get("&cd"));

        CompoundButton analytics = (CompoundButton) openMenu(main, R.string.menu_title_privacy_settings)
                .getView().findViewById(R.id.permissionSync);
        assertTrue(analytics.isChecked());
        analytics.performClick();
        openMenu(main, R.string.my_news);

        // After opting out, opening "my news" adds no hit, and the app no longer hands out a
        // tracker instance.
        assertEquals(1, tracker.getHits().size());
        assertNull(BaseApplication.getTrackerInstance(app()));
    }

    // ---------------------------------------------------------------- job 44: push handling, its routes and token check

    @Test
    public void pushOpensTheScreenOfItsTypeOnlyForThisDeviceInBackground() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("tok-a");
        appInBackground(true);
        // Each row holds a push type, the activity its notification must open, and for
        // MainActivity the `button` extra naming the left-menu entry to select; profile routes
        // must carry user_id "9".
        Object[][] routes = {
                {"new_private_message", PrivateChatActivity.class, null},
                {"new_wink_message", OtherProfileActivity.class, null},
                {"new_visitor", OtherProfileActivity.class, null},
                {"new_favorite_profile_picture", OtherProfileActivity.class, null},
                {"new_favorite_gallery_picture", OtherProfileActivity.class, null},
                {"new_present", MainActivity.class, R.id.ibLeftMenu4},
                {"admin_message", MainActivity.class, R.id.ibLeftMenu3},
                {"global_message", MainActivity.class, R.id.ibLeftMenu3},
                {"gallery_picture_rejected", MainActivity.class, R.id.ibLeftMenu3},
                {"profile_picture_rejected", MainActivity.class, R.id.ibLeftMenu3},
                {"about_text_rejected", MainActivity.class, R.id.ibLeftMenu3},
        };
        for (Object[] route : routes) {
            // Cleared before each push so that `get(0)` is always the notification of the current
            // route.
            notificationManager().cancelAll();
            push(service, "{\"type\":\"" + route[0] + "\",\"nickname\":\"Anna\",\"thread_id\":5,\"user_id\":9,\"token\":\"tok-a\"}");
            Intent intent = opens(notifications().get(0));
            assertEquals(route[0].toString(), ((Class<?>) route[1]).getName(), intent.getComponent().getClassName());
            assertTrue(intent.getBooleanExtra("key_notif", false));
            if (route[2] != null) {
                assertEquals(route[2], intent.getIntExtra("button", -1));
            } else if (route[1] == OtherProfileActivity.class) {
                assertEquals("9", intent.getStringExtra("user_id"));
            }
        }
        notificationManager().cancelAll();

        // A push whose token differs from this device's "tok-a" is dropped, one without a token is
        // shown, and in the foreground no notification is added, so the count stays 1.
        push(service, "{\"type\":\"new_visitor\",\"user_id\":9,\"token\":\"tok-other-device\"}");
        assertEquals(0, notifications().size());
        push(service, "{\"type\":\"new_visitor\",\"user_id\":9}");
        assertEquals(1, notifications().size());
        appInBackground(false);
        push(service, "{\"type\":\"new_visitor\",\"user_id\":9}");
        assertEquals(1, notifications().size());
    }

    // ---------------------------------------------------------------- rules: status codes

    @Test
    public void blockedDeletedOrPasswordChangedElsewhereLogsOut() throws Exception {
        int[] messages = {R.string.status_user_blocked, R.string.deletedAccount, R.string.status_user_password_changed};
        // The index selects the cause: 0 blocks, 1 deletes, 2 changes the password on the server;
        // each case uses a new account because the previous one has been logged out.
        for (int i = 0; i < messages.length; i++) {
            long id = newAccount();
            Portal.User user = server.user(id);
            if (i == 0) {
                user.blocked = true;
            } else if (i == 1) {
                user.deleted = true;
            } else {
                user.password = "anderesPw1";
            }
            MainActivity main = mainWithStatusService();
            idleUntil(main::isFinishing);
            assertNull(RequestHelper.getUserId(app()));
            nextStarted(main, StartLoginActivity.class);
            // Each cause has to log out (clearing the stored user id), finish the main screen,
            // open the start screen and show its own toast text.
            assertEquals(app().getString(messages[i]), toast());
        }
    }

    @Test
    public void statusBringsServerDialogAndUnverifiedEmailOpensValidation() throws Exception {
        long id = newAccount();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The notice and the unverified email are set only after the screen's own requests are
        // answered, so it is the status run started next that reports both.
        quiet();
        server.sendNotice(id, "Hinweis", "Bitte lies die Regeln.", "Regeln", "rules");
        server.user(id).emailVerified = false;
        runStatusService(main);

        idleUntil(main::isFinishing);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("purchase_dialogmodal_message");
        assertEquals("Hinweis", dialog.getArguments().getString("title"));
        nextStarted(main, EmailValidationActivity.class);
        // Unlike the logout causes, an unverified email keeps the user logged in while the
        // validation screen opens and the server's dialog is shown.
        assertEquals(String.valueOf(id), RequestHelper.getUserId(app()));
    }
}
