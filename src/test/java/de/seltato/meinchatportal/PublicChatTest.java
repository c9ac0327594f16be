/*
 * Robolectric tests of the public chat: entering as a guest, the room list in the right drawer,
 * reading and writing messages, colour and phone markers, the price label and message polling, all
 * against the `server` object inherited from AppTest. The helpers look up the content fragment and
 * the right-menu fragment afresh on each call and wait through `waitFor`, which keeps the paused
 * main looper moving so delayed polls and callbacks can run. Several tests add rooms and accounts
 * to that server, and `seq` keeps their nicknames apart.
 */
package de.seltato.meinchatportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import de.seltato.meinchatportal.adapter.ChatPagesAdapter;
import de.seltato.meinchatportal.fragments.ChatPagesFragment;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.json.ChatPageMessage;
import de.seltato.meinchatportal.stubserver.Portal;

public class PublicChatTest extends AppTest {

    /**
     * Only ever incremented and appended to nicknames, so every account this class creates gets a
     * new name even though the static counter is shared by all its tests.
     */
    private static int seq;

    /** Moves the paused clock on while waiting, so the delayed polls run. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Every wait in this class goes through this one call, so all of them use the same first
        // argument to the inherited `idleUntil`.
        idleUntil(500, condition);
    }

    /** A new account (no free coins, so each message costs its price), logged in through the login screen. */
    private static long newWriter(String msisdn) throws Exception {
        // The price tests rely on this account: with free coins set to zero, a 2-coin message
        // lowers `balance` to 8, and a refused message leaves it at 10.
        long id = server.createUser("Schreiber" + (++seq), "geheim123");
        server.user(id).balanceFree = 0;
        // The phone marker is replaced by this number when the message is sent, so "Ruf an☎"
        // reaches the room as "Ruf an01711234567"; a null number suits tests that never send that
        // marker.
        server.user(id).msisdn = msisdn;
        logIn(server.user(id).nickname, "geheim123");
        // Set before any test builds MainActivity for this account.
        UserStatusHelper.setFirstTimeAfterLoginOver(app());
        return id;
    }

    /** The guest path of the start screen. */
    private static MainActivity openAsGuest() {
        StartLoginActivity start = Robolectric.buildActivity(StartLoginActivity.class).setup().get();
        start.findViewById(R.id.btnStartGuest).performClick();
        // Robolectric only records the start request, so the guest intent is taken from the shadow
        // and used to build MainActivity by hand, keeping whatever extras the start screen put on
        // it.
        Intent next = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static View chat(MainActivity activity) {
        // Not cached, because the tests call it again after a room switch to read the header and
        // list of the room now shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent).getView();
    }

    private static ListView messages(MainActivity activity) throws Exception {
        ListView list = (ListView) chat(activity).findViewById(R.id.lvChatMessages);
        // The adapter is only attached after the first load, so returning earlier would give
        // callers a list whose `getAdapter()` is still null.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static String rowText(ListView list, int pos, int id) {
        // Builds a fresh row through the adapter instead of reading a laid-out child, so any
        // position can be read even if it is not on screen.
        return text(list.getAdapter().getView(pos, null, list), id);
    }

    private static String lastMessage(ListView list) {
        // Gives null for a missing adapter or an empty list, so a wait comparing
        // `"text".equals(lastMessage(list))` simply stays false until the message arrives.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        return count == 0 ? null : rowText(list, count - 1, R.id.row_chat_message_text);
    }

    private static ListView rooms(MainActivity activity) throws Exception {
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutRightMenu).getView();
        ListView list = (ListView) view.findViewById(R.id.chat_pages_list);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static int position(ListView rooms, int number) {
        // Returns -1 when the room is not in the current list; the tests assert exactly that to
        // check which tab is showing.
        return ((ChatPagesAdapter) rooms.getAdapter()).getPositionForChatPage(number);
    }

    @Test
    public void roomListSwitchesTheRoomAndRemembersRoomAndTab() throws Exception {
        // The third argument splits the rooms between the two tabs: after the devil button, 960
        // (with "0") is gone while 961 (with "1") can be chosen.
        server.addChatPage(960, "Flirtecke", "0");
        server.addChatPage(961, "Nachtschicht", "1");
        long author = server.createUser("Eule" + (++seq), "geheim123");
        server.addChatMessage(961, author, "Gute Nacht");
        MainActivity activity = openAsGuest();
        // A guest starts in room 942, and the header shows that room's name in capitals.
        assertEquals("PARTNERSUCHE", text(chat(activity), R.id.txtHead));
        assertEquals(942, ChatPagesFragment.getLastChatRoomNr(activity));

        ListView rooms = rooms(activity);
        assertTrue(position(rooms, 942) >= 0 && position(rooms, 960) >= 0);
        assertEquals(-1, position(rooms, 944));
        // Switches the list to the other tab; 942 and 960 are listed before, 944 never is.
        activity.findViewById(R.id.chatPageDevilButton).performClick();
        assertEquals(-1, position(rooms, 960));
        int pos = position(rooms, 961);
        rooms.performItemClick(null, pos, rooms.getAdapter().getItemId(pos));
        // Runs the work posted by the item click before the header and drawer are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NACHTSCHICHT", text(chat(activity), R.id.txtHead));
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.END));
        ListView list = messages(activity);
        waitFor(() -> list.getAdapter() != null && "Gute Nacht".equals(lastMessage(list)));

        // A second guest session must restore both the room (header NACHTSCHICHT) and the tab (961
        // listed, 942 not), which the app has to have saved after the first session's click.
        MainActivity again = openAsGuest();
        assertEquals("NACHTSCHICHT", text(chat(again), R.id.txtHead));
        ListView roomsAgain = rooms(again);
        assertTrue(position(roomsAgain, 961) >= 0);
        assertEquals(-1, position(roomsAgain, 942));
    }

    @Test
    public void guestReadsNewestLastSeesLoginPanelAndOpensTheAuthor() throws Exception {
        long author = server.createUser("Leserin" + (++seq), "geheim123");
        server.addChatMessage(942, author, "erste");
        long second = server.addChatMessage(942, author, "zweite");
        MainActivity activity = openAsGuest();
        // A guest sees the login panel, and the send button reads "Anmelden" instead of sending.
        assertEquals(View.VISIBLE, chat(activity).findViewById(R.id.llChatpageLoginPanel).getVisibility());
        ListView list = messages(activity);
        assertEquals("Anmelden", text(chat(activity), R.id.btnNachricht));
        // `last` is fixed while "zweite" is the final row; after "dritte" arrives, that same
        // position still holds "zweite", so the click opens the author of message `second`, whose
        // id the profile intent must carry.
        int last = list.getAdapter().getCount() - 1;
        assertEquals("erste", rowText(list, last - 1, R.id.row_chat_message_text));
        assertEquals("zweite", lastMessage(list));
        assertEquals(server.user(author).nickname, rowText(list, last, R.id.row_chat_message_nickname));

        server.addChatMessage(942, author, "dritte");
        // "dritte" only shows up through polling, so this wait must move the clock on until a poll
        // picks it up.
        waitFor(() -> "dritte".equals(lastMessage(list)));

        list.performItemClick(null, last, list.getAdapter().getItemId(last));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(second), profile.getStringExtra("chat_message_id"));
        assertEquals("942", profile.getStringExtra("chat_room_id"));
    }

    @Test
    public void userWritesWithMarkersAndTheMessageReachesTheRoom() throws Exception {
        long me = newWriter("01711234567");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View chat = chat(activity);
        ListView list = messages(activity);
        EditText input = (EditText) chat.findViewById(R.id.txtNachricht);
        input.setText("Ruf an");
        // The colour button puts "§" in front and the number button puts "☎" at the end, giving
        // "§Ruf an☎"; with the phone marker the price label reads 2 coins, while the later test
        // shows 1 coin for a plain "x".
        chat.findViewById(R.id.imgBtnColor).performClick();
        chat.findViewById(R.id.imgBtnNumber).performClick();
        assertEquals("\u00a7Ruf an\u260e", input.getText().toString());
        assertEquals("Noch 139 Zeichen", text(chat, R.id.txtCharactersLeft));
        assertEquals("Kosten: 2 Coins", text(chat, R.id.txtMessagePrice));

        chat.findViewById(R.id.btnNachricht).performClick();
        // An emptied input field is the sign that the send finished, and only after that are the
        // server's lines read.
        waitFor(() -> input.getText().length() == 0);
        List<Portal.ChatLine> lines = server.chatLines(942);
        Portal.ChatLine line = lines.get(lines.size() - 1);
        assertEquals(me, line.userId);
        // The server gets the text with "§" removed and "☎" replaced by the account's number; the
        // balance drops by the 2-coin price to 8, both on the server and in the app's stored
        // status.
        assertEquals("Ruf an01711234567", line.text);
        assertEquals(8, server.user(me).balance);
        assertEquals(8, UserStatusHelper.getBalanceAsNumber(activity));
        waitFor(() -> "Ruf an01711234567".equals(lastMessage(list)));
    }

    @Test
    public void colourCodesColourNicknameAndText() throws Exception {
        // The extra arguments ("w" and a birth date) give her messages nickname colour code 5,
        // which the row must paint magenta.
        long she = server.createUser("Farbe" + (++seq), "geheim123", "w", "1992-02-02");
        server.addChatPage(962, "Bunt", "0");
        server.addChatMessage(962, she, "schlicht");
        newWriter(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messages(activity);
        ListView rooms = rooms(activity);
        int pos = position(rooms, 962);
        rooms.performItemClick(null, pos, rooms.getAdapter().getItemId(pos));
        View chat = chat(activity);
        ((EditText) chat.findViewById(R.id.txtNachricht)).setText("farbig");
        chat.findViewById(R.id.imgBtnColor).performClick();
        chat.findViewById(R.id.btnNachricht).performClick();
        ListView list = messages(activity);
        // Room 962 holds only her "schlicht" and my "farbig", so a count of 2 with "farbig" last
        // means the sent message came back from the server into the new room.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && "farbig".equals(lastMessage(list)));

        ListAdapter adapter = list.getAdapter();
        View hers = adapter.getView(0, null, list);
        View mine = adapter.getView(1, null, list);
        int magenta = ContextCompat.getColor(activity, R.color.magenta);
        int red = ContextCompat.getColor(activity, R.color.red);
        assertEquals(5, ((ChatPageMessage) adapter.getItem(0)).getColorNickname().intValue());
        assertEquals(magenta, ((TextView) hers.findViewById(R.id.row_chat_message_nickname)).getCurrentTextColor());
        // Each colour stays in its own field: her nickname code does not colour her text red, and
        // my "§" marker colours my text red but not my nickname magenta.
        assertTrue(red != ((TextView) hers.findViewById(R.id.row_chat_message_text)).getCurrentTextColor());
        assertTrue(magenta != ((TextView) mine.findViewById(R.id.row_chat_message_nickname)).getCurrentTextColor());
        assertEquals(red, ((TextView) mine.findViewById(R.id.row_chat_message_text)).getCurrentTextColor());
        assertEquals("farbig", text(mine, R.id.row_chat_message_text));
    }

    @Test
    public void costLabelFollowsThePriceListStatus() throws Exception {
        long me = newWriter("01719876543");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View chat = chat(activity);
        messages(activity);
        EditText input = (EditText) chat.findViewById(R.id.txtNachricht);
        input.setText("x");
        // The label tracks the text as it is typed: 1 coin for "x" and 0 coins for empty input.
        assertEquals("Kosten: 1 Coin", text(chat, R.id.txtMessagePrice));
        input.setText("");
        assertEquals("Kosten: 0 Coins", text(chat, R.id.txtMessagePrice));

        // Changing the second price value from 1 to -1 makes phone messages unavailable; the
        // `finally` block puts the old value back so later tests keep the normal price.
        server.setPrice("user_action_message_tel", 2, -1, 1, 1, 3);
        try {
            MainActivity refreshed = Robolectric.buildActivity(MainActivity.class).setup().get();
            View chat2 = chat(refreshed);
            EditText input2 = (EditText) chat2.findViewById(R.id.txtNachricht);
            // The text is set again on each round because the label is computed when the text
            // changes, and the new price list only reaches the freshly built activity
            // asynchronously.
            waitFor(() -> {
                input2.setText("x\u260e");
                return "Kosten: -".equals(text(chat2, R.id.txtMessagePrice));
            });
            chat2.findViewById(R.id.btnNachricht).performClick();
            waitFor(() -> refreshed.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent)
                    .getChildFragmentManager().findFragmentByTag("alert") != null);
            // The refused send shows the tariff alert as a child fragment tagged "alert", takes no
            // coins (the balance stays 10) and enables the send button again.
            assertEquals("Das ist mit deinem Tarif nicht m\u00f6glich.", refreshed.getSupportFragmentManager()
                    .findFragmentById(R.id.frameLayoutMainContent).getChildFragmentManager().findFragmentByTag("alert")
                    .getArguments().getString("msg"));
            assertEquals(10, server.user(me).balance);
            assertTrue(chat2.findViewById(R.id.btnNachricht).isEnabled());
        } finally {
            server.setPrice("user_action_message_tel", 2, 1, 1, 1, 3);
        }
    }

    /** No connection for the room list: the error view with its repeat button replaces the loading view. */
    @Test
    public void roomListOffersTheRepeatButtonAfterANetworkError() throws Exception {
        StartLoginActivity start = Robolectric.buildActivity(StartLoginActivity.class).setup().get();
        start.findViewById(R.id.btnStartGuest).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        // Port 1 on the local host cannot be reached, so the room request made while the activity
        // is set up fails; the property is put back in `finally` so only this activity is cut off.
        System.setProperty("meinchatportal.api", "http://127.0.0.1:1/api/query/json/");
        MainActivity activity;
        try {
            activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        } finally {
            System.setProperty("meinchatportal.api", server.getEndpoint());
        }
        View rooms = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutRightMenu).getView();
        waitFor(() -> rooms.findViewById(R.id.chat_pages_error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rooms.findViewById(android.R.id.progress).getVisibility());
    }

    /** A room switch while a poll is on its way leaves one poll every interval (5 s). */
    @Test
    public void roomSwitchDuringAPollKeepsOnePollChain() throws Exception {
        server.addChatPage(963, "Umzug", "0");
        MainActivity activity = openAsGuest();
        messages(activity);
        ListView rooms = rooms(activity);
        // Counts the polls already made for 942; after moving the clock 5 s, the loop waits in
        // real time (up to 500 rounds of 10 ms) until the server logs the next one, so the room
        // switch below falls while a poll chain is running.
        long sent = polls("page_number=942");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int i = 0; i < 500 && polls("page_number=942") == sent; i++) {
            Thread.sleep(10);
        }
        int pos = position(rooms, 963);
        rooms.performItemClick(null, pos, rooms.getAdapter().getItemId(pos));
        runSeconds(20);
        long polled = polls("page_number=963");
        // At one poll every 5 s, 20 s gives about 4 polls of 963; a second, leftover chain would
        // roughly double that and fail the upper bound of 5.
        assertTrue("polls in 20 s: " + polled, polled >= 3 && polled <= 5);
    }

    private static long polls(String room) {
        // Counts logged requests of the message-fetch method whose line contains the given
        // `page_number=` parameter.
        return server.requestLog().stream().filter(l -> l.startsWith("app.chat.message.getChatMessages") && l.contains(room)).count();
    }
}
