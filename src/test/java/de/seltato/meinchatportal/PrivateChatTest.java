/*
 * Robolectric tests for private messaging: the thread list, an open conversation, starting a new
 * chat, sending presents, listing received ones, and how often the screens poll. Each test first
 * calls twoUsersFirstLoggedIn, which creates two users with nicknames made unique by a static
 * counter and logs the first one in. The ids it stores in me and other are what the later server
 * checks and request counts refer to. Replies are awaited with idleUntil, while polling is driven
 * by moving the main looper's clock forward and counting logged requests.
 */
package de.seltato.meinchatportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.concurrent.Callable;

import de.seltato.meinchatportal.fragments.AddEditListFragment;
import de.seltato.meinchatportal.helper.UserStatusHelper;

/** Issue 10: private chat list, conversations, new chat, sending and receiving presents. */
public class PrivateChatTest extends AppTest {

    /**
     * Static because JUnit makes a new instance for each test; an instance field would restart at
     * 0 and reuse nicknames. The second call in a run yields the suffix 2.
     */
    private static int sCount;

    /**
     * Ids of the logged-in user and the other user, set anew by each test's call to
     * twoUsersFirstLoggedIn.
     */
    private long me;
    private long other;
    private String otherNick;

    /** Two new users; the first one logs in through the app's login screen. */
    private void twoUsersFirstLoggedIn() throws Exception {
        sCount++;
        String myNick = "Lena" + sCount;
        otherNick = "Max" + sCount;
        // Only the logged-in user gets gender and birth date arguments; the other user is created
        // with nickname and password alone.
        me = server.createUser(myNick, "geheim123", "w", "1992-05-05");
        other = server.createUser(otherNick, "geheim123");
        logIn(myNick, "geheim123");
    }

    private static void poll(int seconds, Callable<Boolean> condition) throws Exception {
        // idleFor moves the main looper's clock forward by that many seconds and runs every task
        // that falls due, so a poll timer fires; idleUntil then waits for the reply it caused. For
        // example, poll(10, ...) lets one 10-second thread list poll happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        idleUntil(condition);
    }

    private static ListView list(Activity activity, int id) throws Exception {
        // Wraps the lookup in a Callable so the view is searched again on every check rather than
        // once.
        return list(() -> activity.findViewById(id));
    }

    /** The list once it has an adapter (the server's reply arrived). */
    private static ListView list(Callable<View> finder) throws Exception {
        // The view may not exist until its fragment is created, and the adapter is set only when
        // the reply arrives, so both must hold before the list is returned.
        idleUntil(() -> finder.call() != null && ((ListView) finder.call()).getAdapter() != null);
        return (ListView) finder.call();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter with no convertView, so its text can be read without
        // the list having been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** How many requests of the method the server answered with ok, with the given text among their parameters. */
    private long requests(String method, String param) {
        // A line counts only if it starts with the method and a space, contains the parameter
        // text, ends in ok and names the logged-in user's id; an empty parameter matches every
        // such line.
        return server.requestLog().stream()
                .filter(l -> l.startsWith(method + " ") && l.contains(param) && l.endsWith("ok")
                        && l.contains("user_id=" + me)).count();
    }

    /** Taps an item of the screen's options menu (it must be there). */
    private static void menu(Activity activity, int itemId) throws Exception {
        // Lets 100 ms of posted work run first, then reads the options menu from the shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The item must exist and be visible, and performIdentifierAction must report that
        // something handled it.
        assertTrue(menu.findItem(itemId) != null && menu.findItem(itemId).isVisible());
        assertTrue(menu.performIdentifierAction(itemId, 0));
    }

    /** The main screen opened at the private thread list, as its drawer button does. */
    private static MainActivity threadListScreen() {
        // The intent comes from MainActivity.upNavigation with the private chat button's id.
        return Robolectric.buildActivity(MainActivity.class,
                MainActivity.upNavigation(app(), R.id.ibPrivateChat)).setup().get();
    }

    private static Intent chatIntent(long threadId, String nick) {
        // The thread id is passed as a string.
        return PrivateChatActivity.getNewChatFromIdAndNickname(app(), String.valueOf(threadId), nick);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the activity the source started, checks its class and builds it with setup so its
        // views exist.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // ---------------------------------------------------------------- job 18: thread list

    @Test
    public void threadListShowsUnreadCountsPollsAndOpensChats() throws Exception {
        twoUsersFirstLoggedIn();
        // Both messages go into one thread, whose id is kept to check the chat intent later; the
        // list shows an unread count of 2.
        long thread = server.addPrivateMessage(other, me, "Hallo");
        server.addPrivateMessage(other, me, "Bist du da?");

        MainActivity main = threadListScreen();
        ListView threads = list(main, R.id.list);
        assertEquals(otherNick, ((TextView) row(threads, 0).findViewById(R.id.list_result_item_nickname)).getText().toString());
        assertEquals("2", ((TextView) row(threads, 0).findViewById(R.id.list_msg_threads_unread_count_label)).getText().toString());

        server.addPrivateMessage(other, me, "Hallo?");
        // A third message shows up after the list's 10-second poll and raises the count to 3.
        poll(10, () -> "3".equals(((TextView) row(threads, 0).findViewById(R.id.list_msg_threads_unread_count_label)).getText().toString()));

        // Clicking the row starts PrivateChatActivity with that thread's id, as a string, in the
        // threadId extra.
        threads.performItemClick(row(threads, 0), 0, threads.getAdapter().getItemId(0));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(thread), chat.getStringExtra("threadId"));

        // The new message item of the options menu opens NewPrivateChatActivity.
        menu(main, R.id.action_new_message);
        assertEquals(NewPrivateChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void threadsAreClosedInEditMode() throws Exception {
        twoUsersFirstLoggedIn();
        server.addPrivateMessage(other, me, "Hallo");
        MainActivity main = threadListScreen();
        ListView threads = list(main, R.id.list);
        AddEditListFragment fragment = (AddEditListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent);

        // menu_delete turns on edit mode, which shows a checkbox in each row.
        menu(main, R.id.menu_delete);
        row(threads, 0).findViewById(R.id.list_result_item_edit_checkbox).performClick();
        // The delete action goes straight to the fragment, with a null action mode and a
        // RoboMenuItem.
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.action_delete_selected));
        // The server marks the thread with closedB while closedA stays false, and the list then
        // shows its empty text.
        idleUntil(() -> server.threads(me).get(0).closedB);
        idleUntil(() -> main.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        assertFalse(server.threads(me).get(0).closedA);
    }

    // ---------------------------------------------------------------- job 19: conversation

    @Test
    public void conversationReadsWritesAndLeaves() throws Exception {
        twoUsersFirstLoggedIn();
        long thread = server.addPrivateMessage(other, me, "Hallo Lena");

        PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, chatIntent(thread, otherNick)).setup().get();
        // One message is shown on opening, and the header ends with " mit " followed by the
        // partner's nickname.
        ListView messages = list(chat, R.id.listPrivateChat);
        assertEquals(1, messages.getAdapter().getCount());
        assertTrue(((TextView) chat.findViewById(R.id.headerPrivChat)).getText().toString().endsWith(" mit " + otherNick));

        EditText input = (EditText) chat.findViewById(R.id.inputMsg);
        input.setText("Hallo Max");
        // 9 typed characters leave 104, so the counter starts from 113; the price label reads 2
        // points.
        assertEquals(app().getString(R.string.charactersLeft, 104), ((TextView) chat.findViewById(R.id.textCharactersLeft)).getText().toString());
        assertEquals(app().getResources().getQuantityString(R.plurals.plurPoints, 2, 2),
                ((TextView) chat.findViewById(R.id.txtPricePrivateMsg)).getText().toString());
        // Sending adds the message to the list and to the server, takes 2 of the 10 coins on the
        // server and in the stored balance, leaving 8, and clears the input.
        chat.findViewById(R.id.inputBtn).performClick();
        idleUntil(() -> messages.getAdapter().getCount() == 2);
        assertEquals("Hallo Max", server.privateMessages(me).get(1).text);
        assertEquals(8, server.user(me).balance);
        assertEquals(8, UserStatusHelper.getBalanceAsNumber(chat));
        assertEquals("", input.getText().toString());

        // A new message from the other user appears after the 5-second conversation poll.
        server.addPrivateMessage(other, me, "Wie geht's?");
        poll(5, () -> messages.getAdapter().getCount() == 3);

        // Leaving finishes the activity and closes the thread on the server.
        chat.findViewById(R.id.other_profile_options_leave_chatroom).performClick();
        idleUntil(chat::isFinishing);
        assertTrue(server.threads(me).get(0).closedB);
    }

    // ---------------------------------------------------------------- job 20: new private chat

    @Test
    public void newChatCompletesNicknamesTakesFavouritesAndStartsTheChat() throws Exception {
        twoUsersFirstLoggedIn();
        // The other user is put in the favourites, so the chooser list has them as its first row.
        server.user(me).favorites.add(other);
        NewPrivateChatActivity activity = Robolectric.buildActivity(NewPrivateChatActivity.class).setup().get();
        AutoCompleteTextView nick = (AutoCompleteTextView) activity.findViewById(R.id.chat_newchat_nick);

        // Typing the first 4 characters of the nickname brings completion suggestions, the first
        // being the full nickname.
        nick.setText(otherNick.substring(0, 4));
        idleUntil(() -> nick.getAdapter() != null && nick.getAdapter().getCount() > 0);
        assertEquals(otherNick, nick.getAdapter().getItem(0).toString());

        // Cleared so that the favourites pick is what fills the field.
        nick.setText("");
        activity.findViewById(R.id.choose_favorites).performClick();
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent);
        // The chooser is a child fragment of the main content fragment, tagged favoriteChooser;
        // its view and list are awaited separately.
        idleUntil(() -> host.getChildFragmentManager().findFragmentByTag("favoriteChooser") != null);
        AddEditListFragment chooser = (AddEditListFragment) host.getChildFragmentManager().findFragmentByTag("favoriteChooser");
        ListView favourites = list(() -> chooser.getView() == null ? null : chooser.getView().findViewById(R.id.list));
        // Picking the favourite writes its nickname into the field.
        favourites.performItemClick(row(favourites, 0), 0, favourites.getAdapter().getItemId(0));
        assertEquals(otherNick, nick.getText().toString());

        // Starting the chat opens PrivateChatActivity with threadType 1 and the receiver's
        // nickname, since no thread exists yet.
        activity.findViewById(R.id.button_new_chat).performClick();
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("threadType", 0));
        assertEquals(otherNick, start.getStringExtra("receiverNickname"));
    }

    // ---------------------------------------------------------------- job 21: send a present

    @Test
    public void presentIsSentFromTheProfileOptions() throws Exception {
        twoUsersFirstLoggedIn();
        OtherProfileActivity profile = Robolectric.buildActivity(OtherProfileActivity.class,
                OtherProfileActivity.getOtherProfileIntent(app(), String.valueOf(other))).setup().get();
        // Waits until the profile has loaded and shows the other user's nickname.
        idleUntil(() -> otherNick.equals(((TextView) profile.findViewById(R.id.general_nickname)).getText().toString()));
        profile.findViewById(R.id.other_profile_options_gift).performClick();
        GiftPresentActivity gift = next(profile, GiftPresentActivity.class);

        LinearLayout grids = (LinearLayout) gift.findViewById(R.id.grid_layout_container);
        // Four grids of presents are expected; the first present of grid 0 is picked once its
        // image has loaded.
        idleUntil(() -> grids.getChildCount() == 4);
        GridView five = (GridView) grids.getChildAt(0).findViewById(R.id.gridview_give_presents);
        View rose = five.getAdapter().getView(0, null, five);
        idleUntil(() -> ((ImageView) rose.findViewById(R.id.present_dialog_list_image)).getDrawable() != null);
        five.performItemClick(rose, 0, 0);
        ((EditText) gift.findViewById(R.id.give_present_coins_number)).setText("2");
        // With 2 typed coins the total reads 7, so this present counts 5.
        assertEquals("7", ((TextView) gift.findViewById(R.id.total_coins)).getText().toString());

        // Sending finishes the activity with a toast naming the receiver and leaves 10 - 7 = 3
        // coins. The server records 2 received presents and 2 new_present news items for the
        // receiver.
        gift.findViewById(R.id.button_give_presents_coins).performClick();
        idleUntil(gift::isFinishing);
        assertEquals("Sie haben " + otherNick + " beschenkt", toast());
        assertEquals(3, UserStatusHelper.getBalanceAsNumber(gift));
        assertEquals(2, server.receivedPresents(other).size());
        assertEquals(2, server.news(other).stream().filter(n -> "new_present".equals(n.type)).count());
    }

    @Test
    public void presentsAboveTheStoredBalanceAreRefused() throws Exception {
        twoUsersFirstLoggedIn();
        // Opens the gift screen directly, with the receiver's id as userIdGift and the nickname as
        // extras.
        Intent intent = new Intent(app(), GiftPresentActivity.class).putExtra("userIdGift", String.valueOf(other)).putExtra("nickname", otherNick);
        GiftPresentActivity gift = Robolectric.buildActivity(GiftPresentActivity.class, intent).setup().get();
        LinearLayout grids = (LinearLayout) gift.findViewById(R.id.grid_layout_container);
        idleUntil(() -> grids.getChildCount() == 4);

        // nothing chosen: nothing is sent, whatever amount is typed
        ((EditText) gift.findViewById(R.id.give_present_coins_number)).setText("3");
        // With no present chosen this click sends nothing, which the empty-present check at the
        // end confirms.
        gift.findViewById(R.id.button_give_presents_coins).performClick();
        // 3 typed + 5 + 10 = 18 > 10 coins
        for (int i = 0; i < 2; i++) {
            // Picks the first present of grids 0 and 1, which count 5 and 10.
            GridView grid = (GridView) grids.getChildAt(i).findViewById(R.id.gridview_give_presents);
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        }
        assertEquals("18", ((TextView) gift.findViewById(R.id.total_coins)).getText().toString());
        // 18 is above the user's 10 coins, so a toast refuses it, the screen stays open, nothing
        // reaches the server and the balance stays at 10.
        gift.findViewById(R.id.button_give_presents_coins).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.ToastChatWindowNotEnough), toast());
        assertFalse(gift.isFinishing());
        assertTrue(server.receivedPresents(other).isEmpty());
        assertEquals(10, server.user(me).balance);
    }

    // ---------------------------------------------------------------- job 22: received presents

    @Test
    public void receivedPresentsAreListedAndDeletedInEditMode() throws Exception {
        twoUsersFirstLoggedIn();
        // Two presents from the other user; the list then holds 3 items.
        server.addUserPresent(other, me, "Rose");
        server.addUserPresent(other, me, "Herz");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ibLeftMenu4).performClick();
        ListView presents = list(main, R.id.list);
        idleUntil(() -> presents.getAdapter().getCount() == 3);
        AddEditListFragment fragment = (AddEditListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent);

        // In edit mode each row shows its delete selector.
        menu(main, R.id.menu_delete);
        assertEquals(otherNick, ((TextView) row(presents, 0).findViewById(R.id.mypr_sender)).getText().toString());
        // Row 0 is the later present, Herz: deleting it leaves Rose on the server and 2 items in
        // the list.
        row(presents, 0).findViewById(R.id.mypr_select_delete).performClick();
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.action_delete_selected));
        idleUntil(() -> server.receivedPresents(me).size() == 1);
        idleUntil(() -> presents.getAdapter().getCount() == 2);
        assertEquals("Rose", server.receivedPresents(me).get(0).present.name);
    }

    // ---------------------------------------------------------------- rules

    /** Reading a thread marks its messages read: the list shows no unread count afterwards. */
    @Test
    public void readingAThreadClearsItsUnreadCount() throws Exception {
        twoUsersFirstLoggedIn();
        long thread = server.addPrivateMessage(other, me, "Hallo");
        PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, chatIntent(thread, otherNick)).setup().get();
        // Opening the conversation and waiting for its messages is what marks them read.
        list(chat, R.id.listPrivateChat);

        MainActivity main = threadListScreen();
        ListView threads = list(main, R.id.list);
        // Back on the thread list, the unread label is gone.
        assertEquals(View.GONE, row(threads, 0).findViewById(R.id.list_msg_threads_unread_count_label).getVisibility());
    }

    /** A new chat (threadType 1) with the other user, once its first message has been sent and shown. */
    private PrivateChatActivity newThreadAfterFirstSend() throws Exception {
        twoUsersFirstLoggedIn();
        // threadType 1 with only a receiver nickname, as no thread id exists yet.
        Intent intent = new Intent(app(), PrivateChatActivity.class).putExtra("threadType", 1).putExtra("receiverNickname", otherNick);
        PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
        ((EditText) chat.findViewById(R.id.inputMsg)).setText("Hallo Max");
        chat.findViewById(R.id.inputBtn).performClick();
        // Waits for the list, so the reply to the first send has been handled before returning.
        list(chat, R.id.listPrivateChat);
        return chat;
    }

    /** threadType 1: the first send starts the thread by nickname, later sends write into it. */
    @Test
    public void newThreadStartsOnFirstSendThenWritesIntoIt() throws Exception {
        PrivateChatActivity chat = newThreadAfterFirstSend();
        EditText input = (EditText) chat.findViewById(R.id.inputMsg);
        // The first send made one thread, one news item for the receiver and one startChat request
        // carrying the nickname.
        assertEquals(1, server.threads(me).size());
        assertEquals(1, server.news(other).size());
        assertEquals(1, requests("app.private.message.startChat", "receiver_nickname=" + otherNick));

        Fragment fragment = chat.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMainContent);
        // The next poll switches the fragment's arguments to threadType 2, after which a send
        // writes into the existing thread.
        poll(5, () -> fragment.getArguments().getInt("threadType") == 2);
        input.setText("Noch da?");
        chat.findViewById(R.id.inputBtn).performClick();
        idleUntil(() -> server.privateMessages(me).size() == 2);
        // The second message went through writeMessage with the new thread's id, and startChat was
        // still sent only once in total.
        assertEquals(1, requests("app.private.message.writeMessage", "thread_id=" + server.threads(me).get(0).id));
        assertEquals(1, requests("app.private.message.startChat", ""));
    }

    /** A deleted partner: the conversation shows, but input and send are off. */
    @Test
    public void deletedPartnerTurnsInputOff() throws Exception {
        twoUsersFirstLoggedIn();
        long thread = server.addPrivateMessage(other, me, "Tschüss");
        // Marked deleted on the server after the thread exists; the conversation still loads.
        server.user(other).deleted = true;
        PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, chatIntent(thread, otherNick)).setup().get();
        list(chat, R.id.listPrivateChat);
        // Both the input field and the send button are disabled.
        assertFalse(chat.findViewById(R.id.inputMsg).isEnabled());
        assertFalse(chat.findViewById(R.id.inputBtn).isEnabled());
    }

    /** An open conversation survives the system recreating its screen. */
    @Test
    public void conversationSurvivesRecreation() throws Exception {
        twoUsersFirstLoggedIn();
        long thread = server.addPrivateMessage(other, me, "Hallo");
        ActivityController<PrivateChatActivity> controller = Robolectric.buildActivity(PrivateChatActivity.class, chatIntent(thread, otherNick)).setup();
        list(controller.get(), R.id.listPrivateChat);
        // recreate destroys and rebuilds the activity, and the rebuilt one must show the same
        // single message.
        controller.recreate();
        assertEquals(1, list(controller.get(), R.id.listPrivateChat).getAdapter().getCount());
    }

    /** A second send in a new chat, before the next poll, writes into the thread just started. */
    @Test
    public void secondSendBeforeThePollWritesIntoTheNewThread() throws Exception {
        PrivateChatActivity chat = newThreadAfterFirstSend();
        EditText input = (EditText) chat.findViewById(R.id.inputMsg);
        ListView messages = list(chat, R.id.listPrivateChat);
        // Sent without advancing the clock, so no poll has changed the thread type yet; the send
        // must still go through writeMessage into the started thread, not through a second
        // startChat.
        input.setText("Noch da?");
        chat.findViewById(R.id.inputBtn).performClick();
        idleUntil(() -> messages.getAdapter().getCount() == 2);
        assertEquals(1, requests("app.private.message.startChat", ""));
        assertEquals(1, requests("app.private.message.writeMessage", "thread_id=" + server.threads(me).get(0).id));
    }

    /** One poll every interval (5 s) however many replies came, none while paused, again after resume. */
    @Test
    public void conversationPollsOnceAndNotWhilePaused() throws Exception {
        twoUsersFirstLoggedIn();
        long thread = server.addPrivateMessage(other, me, "Hallo");
        ActivityController<PrivateChatActivity> controller = Robolectric.buildActivity(PrivateChatActivity.class, chatIntent(thread, otherNick)).setup();
        PrivateChatActivity chat = controller.get();
        ListView messages = list(chat, R.id.listPrivateChat);
        ((EditText) chat.findViewById(R.id.inputMsg)).setText("Hallo Max");
        chat.findViewById(R.id.inputBtn).performClick();
        idleUntil(() -> messages.getAdapter().getCount() == 2);
        String polls = "app.private.message.getMessages";
        // Counted after the send, so only polls from here on are compared.
        long before = requests(polls, "");
        // At a 5-second interval, 20 seconds should give 4 polls; 3 to 5 are accepted.
        runSeconds(20);
        long polled = requests(polls, "") - before;
        assertTrue("polls in 20 s: " + polled, polled >= 3 && polled <= 5);

        // pause while a poll is on its way (its reply not yet handled)
        long sent = requests(polls, "");
        // Moving 5 seconds ahead makes the next poll fall due. The loop then waits in real time,
        // up to 500 × 10 ms, for the request to reach the log, because the server answers on
        // another thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int i = 0; i < 500 && requests(polls, "") == sent; i++) {
            Thread.sleep(10);
        }
        // Pausing while that reply is still outstanding, then sleeping 300 ms, lets the reply
        // arrive after the pause.
        controller.pause();
        Thread.sleep(300);
        long paused = requests(polls, "");
        // Ten steps of 2 seconds give 20 seconds of looper time, with short real sleeps, in which
        // a restarted timer would have polled.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(50);
        }
        // No request was made while paused, even after the late reply was handled, and resuming
        // must start polling again.
        assertEquals(paused, requests(polls, ""));
        controller.resume();
        idleUntil(1000, () -> requests(polls, "") > paused);
    }

    /** The thread list polls once every interval (10 s). */
    @Test
    public void threadListPollsOnce() throws Exception {
        twoUsersFirstLoggedIn();
        server.addPrivateMessage(other, me, "Hallo");
        MainActivity main = threadListScreen();
        list(main, R.id.list);
        long before = requests("app.private.message.getThreads", "");
        // 40 seconds at a 10-second interval should give 4 polls; 3 to 5 are accepted.
        runSeconds(40);
        long polled = requests("app.private.message.getThreads", "") - before;
        assertTrue("polls in 40 s: " + polled, polled >= 3 && polled <= 5);
    }
}
