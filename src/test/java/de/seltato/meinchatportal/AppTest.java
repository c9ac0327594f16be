package de.seltato.meinchatportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.models.MenuItem;
import de.seltato.meinchatportal.stubserver.StubServer;

/** Base of the tests: the app under Robolectric, pointed at the backend replacement started in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Shared by all tests of one class: started once before the first test and stopped after the
     * last.
     */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
        server.start(0);
        // Set only after start and before any test builds a screen, so every screen the tests
        // build is pointed at this server.
        System.setProperty("meinchatportal.api", server.getEndpoint());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds (replies arrive there), for at most sixty seconds (room for a
     * slow machine); on timeout the error names the server's last three requests.
     */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        idleUntil(0, condition);
    }

    /** Like idleUntil, but moves the paused clock on by stepMillis each round, so delayed posts (polls) run. */
    protected static void idleUntil(long stepMillis, Callable<Boolean> condition) throws Exception {
        // The limit runs on the wall clock, because the looper's clock is paused and moves only
        // when told to.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // With a step of 0 this runs only what is already due, without moving the paused
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                List<String> log = server.requestLog();
                // Math.max keeps the sublist valid when fewer than three requests were logged.
                throw new AssertionError("condition not met in time; last requests: "
                        + log.subList(Math.max(0, log.size() - 3), log.size()));
            }
            // Gives the server and the reply threads real time to work before the next round.
            Thread.sleep(20);
        }
    }

    /** Runs the paused clock for the given seconds, one second a step, letting each step's replies arrive (polls). */
    protected static void runSeconds(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // Runs the posts due within this second, which may send requests.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Real time for those requests' replies to come back.
            Thread.sleep(100);
            // Runs what the replies posted, without moving the clock again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The text of the latest toast: the app's own toasts (RTLToast) carry it in their view, plain ones as their text;
     * "" when there is none.
     */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return "";
        }
        if (toast.getView() != null && toast.getView().findViewById(android.R.id.text1) != null) {
            return ((TextView) toast.getView().findViewById(android.R.id.text1)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Fills in the login screen and taps its login button; returns the screen (the reply is not waited for). */
    protected static LoginActivity submitLogin(String nickname, String password) {
        // setup() takes the screen through create, start and resume, so its views exist and take
        // clicks.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_name)).setText(nickname);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /** Logs in through the login screen; returns that screen once it has closed and the user's status is stored. */
    protected static LoginActivity logIn(String nickname, String password) throws Exception {
        LoginActivity login = submitLogin(nickname, password);
        // Both are waited for, so callers can read the stored status as soon as this returns.
        idleUntil(() -> login.isFinishing() && UserStatusHelper.getCurrentUsersSharedPreferences(login).contains("balance"));
        return login;
    }

    /** Picks the left menu entry with the given title; returns the main content fragment it shows. */
    protected static Fragment openMenu(MainActivity main, int title) {
        ListView list = (ListView) main.findViewById(R.id.lvLeftMenu);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles are string resource ids, compared as ints.
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle() == title) {
                // The row view comes from the adapter because the list may not have laid out row
                // i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Lets the fragment transaction the click started run before the lookup.
                shadowOf(Looper.getMainLooper()).idle();
                return main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The fragment in the screen's main content area, once the main looper is idle. */
    protected static Fragment content(ABaseActivity activity) {
        // Pending fragment transactions run first; without this the previous fragment could be
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent);
    }
}
