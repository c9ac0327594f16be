/*
 * Drives MainActivity under Robolectric against the stub server that AppTest starts. Each test
 * makes users on the server, logs in through the login screen or stays a guest, and builds the
 * main screen from the intent the login started or from MainActivity.upNavigation. It then clicks
 * drawers, buttons and dialog buttons and checks which fragment and tag fill the main content
 * area. Replies land on the main looper, so every check waits through idleUntil, settle or
 * content. The server's request log is the evidence that a screen fetched its data, and call acts
 * as a second user without going through the app.
 */
package de.seltato.meinchatportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import de.seltato.meinchatportal.constants.RequestConstants.RequestMethods;
import de.seltato.meinchatportal.dialogfragments.ActionDialog;
import de.seltato.meinchatportal.fragments.AddEditListFragment;
import de.seltato.meinchatportal.fragments.ChatPagesFragment;
import de.seltato.meinchatportal.fragments.FlatrateBookFragment;
import de.seltato.meinchatportal.fragments.PurchaseFragment;
import de.seltato.meinchatportal.helper.RequestHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.interfaces.RetrofitRequestInterface;
import de.seltato.meinchatportal.json.MainResponse;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/** Issue 7: the main screen's drawers, left-menu buttons, counters and server dialogs. */
public class MainScreenTest extends AppTest {

    /**
     * Password for every user created here; logIn gets the same value, so each login succeeds.
     */
    private static final String PW = "geheim12";

    /**
     * Only used to build the intents that start the screens.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Another user's request, sent the way the app sends it. */
    private static MainResponse call(long userId, RequestMethods method, String... keyValues) {
        // user_id always goes in, so the server treats the request as that user's. Pairs from
        // keyValues follow, and a repeated key keeps its last value.
        Map<String, String> values = new HashMap<>();
        values.put("user_id", String.valueOf(userId));
        // keyValues is read in key/value pairs, so its length must be even; an odd count throws at
        // keyValues[i + 1]. For example, (5, FAVORITES_CREATE, "favorite_id", "3") sends user_id=5
        // and favorite_id=3.
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        // Builds a new adapter for each call and sends the request synchronously on the test
        // thread, so the server has its effect before the next line runs.
        return new RestAdapter.Builder().setEndpoint(server.getEndpoint()).setConverter(new GsonConverter(new Gson()))
                .build().create(RetrofitRequestInterface.class)
                .startSyncRequest(method.getMethodStringRetrofit(), RequestHelper.getRequestValuesMap(values));
    }

    /** Waits until the server had no request for a while (the screens' own loading is over). */
    private static void settle() throws Exception {
        // One-element arrays let the lambda change these values between rounds, since it can
        // capture only effectively final locals. A start of -1 never equals a log size, so the
        // first round always records a time.
        int[] seen = {-1};
        long[] since = {0};
        idleUntil(() -> {
            int n = server.requestLog().size();
            if (n != seen[0]) {
                seen[0] = n;
                since[0] = System.currentTimeMillis();
            }
            // Done once the log size has stayed the same for more than 400 ms. For example, 12
            // requests at t=1000 and still 12 at t=1420 ends the wait. If requests never stop,
            // idleUntil fails after its timeout.
            return System.currentTimeMillis() - since[0] > 400;
        });
    }

    /**
     * The tag tells apart screens that share a class, such as AddEditListFragment under "1", "4",
     * "7", "8" and "9".
     */
    private static void assertContent(ABaseActivity activity, Class<?> fragmentClass, String tag) {
        Fragment shown = content(activity);
        // The check is on the exact class, so a subclass would fail it.
        assertEquals(fragmentClass, shown.getClass());
        assertEquals(tag, shown.getTag());
    }

    private static boolean requested(String method) {
        // Log lines start with the method name and a space, so a method whose name only begins
        // with the given one does not match.
        return server.requestLog().stream().anyMatch(line -> line.startsWith(method + " "));
    }

    @Test
    public void drawerItemShowsItsScreenAndClosesTheDrawer() throws Exception {
        server.createUser("Schublade", PW);
        // logIn returns the closed login screen; the intent it started builds the main screen the
        // way the app would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(logIn("Schublade", PW)).getNextStartedActivity()).setup().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerLayout);

        main.findViewById(R.id.ibLeft).performClick();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView menu = (ListView) main.findViewById(R.id.lvLeftMenu);
        // Row 7 is the entry whose screen carries the tag "7" and loads favourites.
        shadowOf(menu).performItemClick(7);

        assertContent(main, AddEditListFragment.class, "7");
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(menu.isItemChecked(7));
        // Passing only after getFavorites was logged shows that the screen loaded its data.
        idleUntil(() -> requested("app.favorite.getFavorites"));
    }

    @Test
    public void menuButtonsAndButtonIntentOpenTheirScreensAndHeaderButtonGoesBack() throws Exception {
        server.createUser("Knopf", PW);
        // This user exists only to give the profile screen an id to show.
        long other = server.createUser("Knopfnachbar", PW);
        logIn("Knopf", PW);

        // The button id passed here picks the first screen; ibLeftMenu1 gives the purchase screen,
        // tag "12".
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.upNavigation(ctx, R.id.ibLeftMenu1)).setup().get();
        assertContent(main, PurchaseFragment.class, "12");
        main.findViewById(R.id.ibLeftMenu2).performClick();
        assertContent(main, FlatrateBookFragment.class, "13");
        main.findViewById(R.id.ibLeftMenu3).performClick();
        assertContent(main, AddEditListFragment.class, "1");
        main.findViewById(R.id.ibLeftMenu4).performClick();
        assertContent(main, AddEditListFragment.class, "8");
        main.findViewById(R.id.ibPrivateChat).performClick();
        assertContent(main, AddEditListFragment.class, "4");
        main.findViewById(R.id.ibGoToFlat).performClick();
        assertEquals("FlatrateManageFragment", content(main).getClass().getSimpleName());

        OtherProfileActivity profile = Robolectric.buildActivity(OtherProfileActivity.class,
                OtherProfileActivity.getOtherProfileIntent(ctx, String.valueOf(other))).setup().get();
        // ibLeft is the profile's header button, and finishing the screen is what going back means
        // here.
        profile.findViewById(R.id.ibLeft).performClick();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void countersShowTheStoredStatusAndTheServersUnreadNews() throws Exception {
        long me = server.createUser("Zaehler", PW);
        long other = server.createUser("Zaehlerfreund", PW);
        // Both requests are made as the other user before the login, so the status stored at login
        // already reflects them.
        call(other, RequestMethods.FAVORITES_CREATE, "favorite_id", String.valueOf(me));
        call(other, RequestMethods.PRIVATE_MESSAGE_START_CHAT, "receiver_id", String.valueOf(me), "message", "Hallo");
        logIn("Zaehler", PW);

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.upNavigation(ctx, R.id.ibLeftMenu1)).setup().get();
        TextView news = (TextView) main.findViewById(R.id.tvLeftMenuNewsCount);
        // The balance shown must equal the server's value for this user.
        assertEquals(String.valueOf(server.user(me).balance), ((TextView) main.findViewById(R.id.tvLeftMenuBalance)).getText().toString());
        assertEquals("2", news.getText().toString());
        assertEquals(View.VISIBLE, news.getVisibility());
        assertEquals("1", ((TextView) main.findViewById(R.id.tvLeftMenuPrivateChatCount)).getText().toString());
        ListView menu = (ListView) main.findViewById(R.id.lvLeftMenu);
        // Row 4 of the left menu is the private-chat entry, and its badge must match the header
        // count.
        View privateChats = menu.getAdapter().getView(4, null, menu);
        assertEquals("1", ((TextView) privateChats.findViewById(R.id.menu_element_nr)).getText().toString());

        // reading the news feed: the app asks the server for the unread count and the badge goes
        main.findViewById(R.id.ibLeftMenu3).performClick();
        // The badge hides only after the reply arrives, so this waits instead of asserting at
        // once.
        idleUntil(() -> news.getVisibility() == View.GONE);
        assertTrue(requested("app.news.getCountUnreadNews"));
        assertEquals("0", UserStatusHelper.getUnreadNewsCount(main));
    }

    @Test
    public void rightDrawerHoldsTheChatRoomsAndPickingOneClosesIt() throws Exception {
        // Passing -1 as the button id opens the main screen for a guest, with no login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.upNavigation(ctx, -1)).setup().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerLayout);
        Fragment right = main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutRightMenu);
        assertTrue(right instanceof ChatPagesFragment);

        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.actionOpenRightMenu));
        shadowOf(main).clickMenuItem(R.id.actionOpenRightMenu);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        ListView rooms = (ListView) right.getView().findViewById(R.id.chat_pages_list);
        // The room list fills from a server reply, so this waits until the adapter has at least
        // one row.
        idleUntil(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() > 0);
        shadowOf(rooms).performItemClick(0);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // a screen without a side menu locks the right drawer
        shadowOf((ListView) main.findViewById(R.id.lvLeftMenu)).performItemClick(19);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.END));
        // Toggling while locked must leave the drawer closed.
        main.toggleRightMenu();
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void serverDialogButtonOpensItsScreen() throws Exception {
        long me = server.createUser("Hinweis", PW);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(logIn("Hinweis", PW)).getNextStartedActivity()).setup().get();
        // Startup requests end before the notice is queued.
        settle();

        // The last argument is the button action; "visitors" must lead to the screen tagged "9".
        server.sendNotice(me, "Neue Besucher", "Schau, wer dich besucht hat.", "Ansehen", "visitors");
        main.findViewById(R.id.ibPrivateChat).performClick();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("purchase_dialogmodal_message") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("purchase_dialogmodal_message");
        // The dialog title is the notice's caption.
        assertEquals("Neue Besucher", ((TextView) dialog.getDialog().findViewById(R.id.txt_dialog_title)).getText().toString());
        dialog.getDialog().findViewById(R.id.btn_dialog_first).performClick();

        assertContent(main, AddEditListFragment.class, "9");
        idleUntil(() -> requested("app.visitor.getVisitors"));
        // The button also closes the dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("purchase_dialogmodal_message"));

        // with the chat page's poll reply: the button replaces the page before the dialog closes
        openMenu(main, R.string.menu_title_chat);
        // Startup loading of the chat page ends before the notice is queued.
        settle();
        server.sendNotice(me, "Neuigkeiten", "-", "Lesen", "news");
        // With the clock moving 500 ms per round, the chat page's delayed poll runs and its reply
        // brings the notice.
        idleUntil(500, () -> main.getSupportFragmentManager().findFragmentByTag("purchase_dialogmodal_message") != null);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("purchase_dialogmodal_message"))
                .getDialog().findViewById(R.id.btn_dialog_first).performClick();
        // The "news" action leads to the screen tagged "1", the same one ibLeftMenu3 opens.
        assertContent(main, AddEditListFragment.class, "1");
    }

    @Test
    public void guestGetsTheLoginPromptInsteadOfAnAccountScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.upNavigation(ctx, -1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the main screen as a guest shows no login prompt on its own.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Login"));

        // a server dialog's account action
        MainResponse reply = new Gson().fromJson("{\"success\":true,\"code\":0,\"result\":{\"result\":{},\"actions\":[{\"type\":"
                + "\"modal_message\",\"caption\":\"Favoriten\",\"description\":\"-\",\"button_text\":\"Zeigen\",\"button_action\":"
                + "\"favorites\"}]}}", MainResponse.class);
        ActionDialog.checkForDialog(main.getSupportFragmentManager(), reply, null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("purchase_dialogmodal_message");
        dialog.getDialog().findViewById(R.id.btn_dialog_first).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The guest gets the login prompt, and the content area keeps its old screen.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Login"));
        assertFalse(content(main) instanceof AddEditListFragment);

        // a drawer item that needs an account
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Login")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 7 is favourites, which also needs an account.
        shadowOf((ListView) main.findViewById(R.id.lvLeftMenu)).performItemClick(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Login"));
        assertFalse(content(main) instanceof AddEditListFragment);
    }

    /** Favourites as a screen: a tap on the list's last (reload) row reloads and opens nothing. */
    @Test
    public void favouritesReloadRowReloads() throws Exception {
        long me = server.createUser("Fanliste", PW);
        // The favourite is added straight into the server's state, so the list has a row besides
        // the reload row.
        server.user(me).favorites.add(server.createUser("Fanstar", PW));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(logIn("Fanliste", PW)).getNextStartedActivity()).setup().get();
        shadowOf((ListView) main.findViewById(R.id.lvLeftMenu)).performItemClick(7);
        ListView list = (ListView) content(main).getView().findViewById(R.id.list);
        idleUntil(() -> list.getAdapter() != null);
        // Counts earlier favourite requests, so the wait below sees only the one the tap causes.
        long before = server.requestLog().stream().filter(l -> l.startsWith("app.favorite.getFavorites")).count();
        // The last row is the reload row.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(last, null, list), last, list.getAdapter().getItemId(last));
        idleUntil(() -> server.requestLog().stream().filter(l -> l.startsWith("app.favorite.getFavorites")).count() > before);
        // A reload must not start any screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
