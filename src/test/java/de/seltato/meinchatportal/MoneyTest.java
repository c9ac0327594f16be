/*
 * Robolectric tests for the app's money features: buying coin packages through in-app billing,
 * booking and managing flatrates, the paged transaction list and the price list. Each test creates
 * a user on the shared test server with a chosen coin balance and logs in. It then drives the
 * screens by clicking views and waits with idleUntil for server replies before checking the
 * server's records and its request log. Before every test the billing service is bound under the
 * Play Store's component name and emptied of owned purchases. A coin purchase needs three steps in
 * order: buyFirstPackage, payAtPlayStore, then runService on the BuyIntentService intent the app
 * started.
 */
package de.seltato.meinchatportal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;

import de.seltato.meinchatportal.fragments.FlatrateBookFragment;
import de.seltato.meinchatportal.fragments.FlatrateBookPageFragment;
import de.seltato.meinchatportal.fragments.FlatrateManageFragment;
import de.seltato.meinchatportal.helper.PriceListHelper;
import de.seltato.meinchatportal.helper.UserStatusHelper;
import de.seltato.meinchatportal.http.BuyIntentService;
import de.seltato.meinchatportal.json.PaymentPackage;

/** Issue 12: buy coins, book and manage a flatrate, transactions, price list. */
public class MoneyTest extends AppTest {

    /**
     * Client view of the same binder the app binds to, so the test can read and consume the
     * purchases the app made.
     */
    private IInAppBillingService billing;

    /** The Play Store's billing service is the stand-in; the app binds it as it binds the Play Store. */
    @Before
    public void bindBillingStandIn() throws Exception {
        // Creates the billing service through Robolectric and takes the binder returned by its
        // onBind.
        IBinder binder = Robolectric.buildService(InAppBillingService.class).create().get().onBind(null);
        // Registers that binder for the Play Store's component name, so a bindService call aimed
        // at that component connects to this service.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), binder);
        // Wraps the raw binder in the AIDL interface; its calls reach the same service object the
        // app talks to.
        billing = IInAppBillingService.Stub.asInterface(binder);
        // A fresh Play Store account: purchases an earlier test left owned are used up.
        for (String type : new String[]{"inapp", "subs"}) {
            // getPurchases with API version 3 and a null continuation token returns the owned
            // items of one type, first inapp and then subs; each INAPP_PURCHASE_DATA_LIST entry is
            // a JSON purchase record.
            for (String data : billing.getPurchases(3, app().getPackageName(), type, null)
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                // Consuming by purchaseToken removes the item, so a test that expects an empty
                // owned list or a single recorded purchase never sees one left by another test.
                billing.consumePurchase(3, app().getPackageName(), new JSONObject(data).getString("purchaseToken"));
            }
        }
    }

    /** A new user with the given coins, logged in through the login screen. */
    private long newUser(String nick, int coins) throws Exception {
        // createUser returns the server's id for the new account; every later server.user(id)
        // lookup uses it.
        long id = server.createUser(nick, "geheim123");
        // Written on the server record before logIn, so the account already holds these coins when
        // the app first sees it; the buy tests add the package's coins to this figure.
        server.user(id).balance = coins;
        logIn(nick, "geheim123");
        return id;
    }

    /**
     * setup runs create, start and resume, and the following idle drains tasks posted to the main
     * looper before the activity is returned. A null intent starts the activity with its default
     * intent.
     */
    private static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Yields null while no fragment with that tag is attached, which lets idleUntil wait for a
     * dialog to appear.
     */
    private static Fragment dialog(ABaseActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the dialog's button that reads the given text. */
    private static void tap(Fragment dialog, int text) {
        // Both dialog buttons are checked in turn, and the first visible one whose text matches is
        // clicked; a hidden button is skipped even when its text matches.
        for (int id : new int[]{R.id.btn_dialog_first, R.id.btn_dialog_second}) {
            TextView button = (TextView) dialog.getView().findViewById(id);
            if (button.getVisibility() == View.VISIBLE && app().getString(text).equals(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        // Neither button carried the text, so the test fails here with the expected label in the
        // message.
        throw new AssertionError("no button " + app().getString(text));
    }

    /**
     * Counts request log lines for one method. The trailing space keeps out any method whose name
     * only begins with this one.
     */
    private static int requests(String method) {
        int n = 0;
        for (String line : server.requestLog()) {
            if (line.startsWith(method + " ")) {
                n++;
            }
        }
        return n;
    }

    /** Opens the credits screen, picks the first coin package and taps the purchase button. */
    private static PaymentPackage buyFirstPackage(MainActivity main, String orderId, String token) throws Exception {
        // The first left menu button opens the credits screen in the main content area.
        main.findViewById(R.id.ibLeftMenu1).performClick();
        View screen = content(main).getView();
        ListView list = (ListView) screen.findViewById(R.id.listPayment);
        // The list becomes visible only after the packages have loaded, so items read earlier
        // would be missing.
        idleUntil(() -> list.getVisibility() == View.VISIBLE);
        // A ListView puts its header views first, so the first package sits at the header count;
        // with one header that is position 1.
        int position = list.getHeaderViewsCount();
        PaymentPackage coins = (PaymentPackage) list.getItemAtPosition(position);
        // A null order id skips setPurchase, so the billing service holds no purchase for this
        // product; the unpaid test relies on that to see the buy refused.
        if (orderId != null) {
            InAppBillingService.setPurchase(coins.getMobilePayProductId(), orderId, token);
        }
        // Selecting the row only chooses the package; the click on the purchase container starts
        // the buy, and the idle lets its posted work run.
        list.performItemClick(null, position, 0);
        screen.findViewById(R.id.containerPurchase).performClick();
        shadowOf(getMainLooper()).idle();
        return coins;
    }

    /** What the Play Store does with the buy intent: its buy screen runs and its result goes back. */
    private static void payAtPlayStore(Activity activity) {
        // The app starts the buy through startIntentSenderForResult, and the shadow keeps the last
        // such request together with its request code.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The intent sender is a RoboIntentSender whose pending intent holds the buy intent the
        // app created.
        Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // Only create runs; the result code and data read next must already be set by the buy
        // activity at that point.
        Activity store = Robolectric.buildActivity(BuyActivity.class, buy).create().get();
        // Hands that result to the app's onActivityResult under the request code it asked with, as
        // the system does when the buy screen closes.
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(),
                shadowOf(store).getResultIntent());
    }

    /** The BuyIntentService start the app asked for (other started services are skipped), or null. */
    private static Intent nextBuyService() {
        Intent service;
        // Each getNextStartedService call removes one intent from the queue, so services skipped
        // here are gone for any later call.
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            if (service.getComponent() != null
                    && BuyIntentService.class.getName().equals(service.getComponent().getClassName())) {
                return service;
            }
        }
        return null;
    }

    private static void runService(Intent service) {
        // handleIntent runs the service's work synchronously on the test thread, so the purchase
        // is processed before the next statement runs.
        Robolectric.buildIntentService(BuyIntentService.class, service).create().handleIntent();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void buyCoinsRecordsThePurchaseConsumesItAndReloadsTheList() throws Exception {
        // Starts with 10 coins, so the first package, offered at 60 coins, brings the balance to
        // 70.
        long id = newUser("Muenzkauf", 10);
        // The special raises coins_50 to 60 coins and supplies the caption and text that the list
        // then shows.
        server.setSpecial("coins_50", 60, "Aktion", "Nur heute");
        MainActivity main = start(MainActivity.class, null);
        buyFirstPackage(main, "GPA.1001", "token-1001");
        ListView list = (ListView) content(main).getView().findViewById(R.id.listPayment);
        assertEquals("Aktion", ((TextView) list.findViewById(R.id.textSpecialCaption)).getText().toString());
        assertEquals("Nur heute", ((TextView) list.findViewById(R.id.textSpecialText)).getText().toString());
        // getView with no convertView builds a fresh row for the first package, showing the
        // offered 60 coins and the usual 50 in the special label.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("60 Coins", ((TextView) row.findViewById(R.id.list_item_payment_coins_label)).getText().toString());
        assertEquals("50 Coins", ((TextView) row.findViewById(R.id.list_item_special_offer_coins_label)).getText().toString());
        // The second package has no special, so its special label container stays gone.
        assertEquals(View.GONE, list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list)
                .findViewById(R.id.list_item_payment_special_label_container).getVisibility());
        payAtPlayStore(main);
        runService(nextBuyService());
        // The purchase dialog appears only after the service has handled the purchase.
        idleUntil(() -> dialog(main, "purchase_dialogmodal_message") != null);

        // 10 start coins plus 60 from the special gives 70, both on the server and in the stored
        // user status.
        assertEquals(70, server.user(id).balance);
        assertEquals("70", UserStatusHelper.getBalance(app()));
        assertEquals(1, server.transactions(id).size());
        // After recording the purchase the app consumes it, so the owned inapp list becomes empty.
        idleUntil(() -> billing.getPurchases(3, app().getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        // Closing the purchase dialog must reload the packages, giving exactly one more
        // getPaymentPackages request than before the click.
        int loads = requests("app.payment.package.getPaymentPackages");
        dialog(main, "purchase_dialogmodal_message").getView().findViewById(R.id.btn_dialog_first).performClick();
        idleUntil(() -> requests("app.payment.package.getPaymentPackages") == loads + 1);
    }

    @Test
    public void ticketUpgradeAsksThenBooksAndOpensTheFlatrateScreen() throws Exception {
        // 1000 coins are enough for the ticket upgrade to go through.
        long id = newUser("Upgrader", 1000);
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.ibLeftMenu2).performClick();
        ViewPager pager = (ViewPager) content(main).getView().findViewById(R.id.flatrate_book_view_pager);
        idleUntil(() -> pager.getVisibility() == View.VISIBLE);
        // Page 1 of the booking pager holds the FlatS packages; the book button in its first row
        // opens the booking details activity.
        Fragment flatS = ((FlatrateBookFragment.ViewPagerAdapter) pager.getAdapter()).getItem(1);
        flatS.getView().findViewById(R.id.txtv_row_1_book).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(FlatrateBookingDetailsActivity.class.getName(), details.getComponent().getClassName());

        FlatrateBookingDetailsActivity booking = start(FlatrateBookingDetailsActivity.class, details);
        // The payment button only asks: the flatrate stays Basic until yes is tapped in the alert
        // dialog.
        content(booking).getView().findViewById(R.id.btStartPayment).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Basic", server.user(id).flat);
        tap(dialog(booking, "alert"), R.string.btn_yes);
        // Waits for the upgrade toast, because the booking completes only on the server's reply.
        idleUntil(() -> ShadowToast.getLatestToast() != null && "Upgrade abgeschlossen.".equals(toast()));
        assertEquals("FlatS", server.user(id).flat);

        // After booking, the details activity starts MainActivity with an intent that opens the
        // flatrate manage view.
        Intent next = shadowOf(booking).getNextStartedActivity();
        MainActivity flatScreen = start(MainActivity.class, next);
        View manage = content(flatScreen).getView();
        // rlContainer becomes visible once the flatrate data has loaded, so the labels are read
        // after that.
        idleUntil(() -> manage.findViewById(R.id.rlContainer).getVisibility() == View.VISIBLE);
        assertEquals("Coins", ((TextView) manage.findViewById(R.id.tvAllowedPaymentProvider)).getText().toString());
        assertEquals("aktiv", ((TextView) manage.findViewById(R.id.tvFlatStatus)).getText().toString());
    }

    @Test
    public void withoutFlatrateTheManageScreenExplainsAndOffersThePhoneNumber() throws Exception {
        // 10 coins and no flatrate, so the manage screen can only show its error text.
        newUser("Ohneflat", 10);
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.ibGoToFlat).performClick();
        Fragment manage = content(main);
        assertTrue(manage instanceof FlatrateManageFragment);
        idleUntil(() -> manage.getView().findViewById(R.id.rlContainer).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, manage.getView().findViewById(R.id.tvErrorHeading).getVisibility());
        // The action under the second error message opens the dialog tagged msisdn, which takes
        // the phone number.
        manage.getView().findViewById(R.id.tvErrorSecondMessageAction).performClick();
        shadowOf(getMainLooper()).idle();
        assertNotNull(dialog(main, "msisdn"));
    }

    @Test
    public void transactionsAreListedPageByPage() throws Exception {
        long id = newUser("Kontoauszug", 0);
        // 25 transactions with amounts 1 to 25; the list shows the newest, "Buchung 25", at
        // position 0.
        for (int i = 1; i <= 25; i++) {
            server.addTransaction(id, i, "Buchung " + i);
        }
        MainActivity main = start(MainActivity.class, null);
        ListView menu = (ListView) main.findViewById(R.id.lvLeftMenu);
        // Position 14 of the left drawer list opens the transaction list.
        menu.performItemClick(null, 14, 0);
        ListView list = (ListView) content(main).getView().findViewById(R.id.list);
        // The first load gives 21 adapter items for the 25 transactions.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Buchung 25", ((TextView) first.findViewById(R.id.list_item_transaction_action_label)).getText().toString());
        // Clicking position 20, the last of those items, loads more, and the adapter then holds 26
        // items.
        list.performItemClick(null, 20, 0);
        idleUntil(() -> list.getAdapter().getCount() == 26);
    }

    @Test
    public void priceListIsLoadedAtStartAndCostsFollowTheFlatrate() throws Exception {
        long id = newUser("Preise", 10);
        start(MainActivity.class, null);
        // The price list is written to pricelist.txt in the app's files directory after it loads
        // at start.
        idleUntil(() -> app().getFileStreamPath("pricelist.txt").exists());
        // For a Basic user writing a private message costs 2, with cost status 1.
        assertEquals(2, PriceListHelper.getCost("user_action_private_message_write", app()));
        assertEquals(1, PriceListHelper.getCostStatus("user_action_private_message_write", app()));

        server.user(id).flat = "FlatS";
        // A second start picks up the FlatS flatrate set on the server; the wait covers the status
        // reply.
        start(MainActivity.class, null);
        idleUntil(() -> UserStatusHelper.getFlatrate(app()) == PaymentPackage.FlatrateType.FlatS);
        // With FlatS the same action costs 0 and its cost status becomes 3.
        assertEquals(0, PriceListHelper.getCost("user_action_private_message_write", app()));
        assertEquals(3, PriceListHelper.getCostStatus("user_action_private_message_write", app()));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void unpaidByDefaultNothingIsBooked() throws Exception {
        long id = newUser("Ohnegeld", 10);
        // Counted before the attempt, so any create request it caused would show up as a
        // difference.
        int creates = requests("app.payment.transaction.create");
        MainActivity main = start(MainActivity.class, null);
        buyFirstPackage(main, null, null);

        // The refusal appears only as a toast: no buy intent reached the activity, no
        // BuyIntentService started, and neither the balance nor the number of create requests
        // changed.
        assertEquals(app().getString(R.string.purchase_not_possible), toast());
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        assertNull(nextBuyService());
        assertEquals(10, server.user(id).balance);
        assertEquals(creates, requests("app.payment.transaction.create"));
    }

    @Test
    public void anOrderIsRecordedOnceAndALostAnswerIsRecordedAtTheNextStart() throws Exception {
        long id = newUser("Zweimal", 10);
        MainActivity main = start(MainActivity.class, null);
        // The package's coin count is read from the returned PaymentPackage instead of being fixed
        // in the test.
        PaymentPackage coins = buyFirstPackage(main, "GPA.2002", "token-2002");
        payAtPlayStore(main);
        // This service intent is held back and not run, so the app never learns that the purchase
        // was recorded.
        Intent service = nextBuyService();
        int before = requests("app.payment.transaction.create");
        // the answer is lost: the next start finds the purchase still owned and records it
        start(MainActivity.class, null);
        // The new start found the purchase still owned and started another BuyIntentService;
        // running it adds the package's coins to the 10.
        runService(nextBuyService());
        assertEquals(10 + coins.getCoins().intValue(), server.user(id).balance);
        // Running the held intent afterwards must not record the order a second time.
        runService(service);

        // Across both runs there is exactly one create request, one rise in balance and one
        // transaction.
        assertEquals(before + 1, requests("app.payment.transaction.create"));
        assertEquals(10 + coins.getCoins().intValue(), server.user(id).balance);
        assertEquals(1, server.transactions(id).size());
    }

    @Test
    public void aboGoesToThePlayStoreADeclinedUpgradeBooksNothingAndACancelledAboShowsItsDates() throws Exception {
        long id = newUser("Abo", 1000);
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.ibLeftMenu2).performClick();
        ViewPager pager = (ViewPager) content(main).getView().findViewById(R.id.flatrate_book_view_pager);
        idleUntil(() -> pager.getVisibility() == View.VISIBLE);
        // Page 2 of the pager holds the FlatM packages: row 2 is the subscription and row 1 the
        // ticket.
        Fragment flatM = ((FlatrateBookFragment.ViewPagerAdapter) pager.getAdapter()).getItem(2);

        flatM.getView().findViewById(R.id.txtv_row_2_book).performClick();
        FlatrateBookingDetailsActivity abo = start(FlatrateBookingDetailsActivity.class, shadowOf(main).getNextStartedActivity());
        // The subscription shows no coin dialog; with no purchase set, only the
        // purchase_not_possible toast appears.
        content(abo).getView().findViewById(R.id.btStartPayment).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(dialog(abo, "alert"));
        assertEquals(app().getString(R.string.purchase_not_possible), toast());

        flatM.getView().findViewById(R.id.txtv_row_1_book).performClick();
        FlatrateBookingDetailsActivity ticket = start(FlatrateBookingDetailsActivity.class, shadowOf(main).getNextStartedActivity());
        content(ticket).getView().findViewById(R.id.btStartPayment).performClick();
        shadowOf(getMainLooper()).idle();
        // Counted before the tap, so an upgrade request caused by it would raise the count.
        int upgrades = requests("app.flatrate.upgradeTicket");
        // The button labelled with the app name declines: no upgrade request is sent, and the
        // Basic flatrate and the 1000 coins stay as they were.
        tap(dialog(ticket, "alert"), R.string.app_name);
        shadowOf(getMainLooper()).idle();

        assertEquals(upgrades, requests("app.flatrate.upgradeTicket"));
        assertEquals("Basic", server.user(id).flat);
        assertEquals(1000, server.user(id).balance);

        // Sets a purchase for the subscription's product id, flatm_abo_1, so this time the billing
        // flow completes.
        InAppBillingService.setPurchase("flatm_abo_1", "GPA.3003", "token-3003");
        content(abo).getView().findViewById(R.id.btStartPayment).performClick();
        payAtPlayStore(abo);
        runService(nextBuyService());
        // Marking the flatrate cancelled on the server makes the manage screen show "gekündigt"
        // with both the next billing date and the cancellation date filled in.
        server.user(id).flatCancelled = LocalDateTime.now();
        main.findViewById(R.id.ibGoToFlat).performClick();
        View manage = content(main).getView();
        idleUntil(() -> manage.findViewById(R.id.rlContainer).getVisibility() == View.VISIBLE);
        assertEquals("gekündigt", text(manage, R.id.tvFlatStatus));
        assertFalse(text(manage, R.id.tvFlatNextBillingDate).isEmpty());
        assertFalse(text(manage, R.id.tvFlatCancelledDate).isEmpty());
    }

    @Test
    public void aTappedRowExpandsThatRowOnEveryPage() throws Exception {
        newUser("Aufklapper", 10);
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.ibLeftMenu2).performClick();
        ViewPager pager = (ViewPager) content(main).getView().findViewById(R.id.flatrate_book_view_pager);
        idleUntil(() -> pager.getVisibility() == View.VISIBLE);
        FlatrateBookFragment.ViewPagerAdapter pages = (FlatrateBookFragment.ViewPagerAdapter) pager.getAdapter();
        // The expanded row height in pixels, compared against each row's layout height.
        int expanded = (int) main.getResources().getDimension(R.dimen.flatrate_row_expanded_height);

        // Expanding row 2 on page 1 must also expand row 2 on pages 1 to 3, leave row 1 collapsed
        // and keep the feature web view hidden.
        pages.getItem(1).getView().findViewById(R.id.relv_row_2).performClick();
        for (int page = 1; page <= 3; page++) {
            View view = pages.getItem(page).getView();
            assertEquals(expanded, view.findViewById(R.id.relv_row_2).getLayoutParams().height);
            assertFalse(expanded == view.findViewById(R.id.relv_row_1).getLayoutParams().height);
            assertEquals(View.GONE, view.findViewById(R.id.webv_flat_features_expanded).getVisibility());
        }
        // The features toggle on page 3 also opens the feature view on page 0, so that state is
        // shared between pages.
        pages.getItem(3).getView().findViewById(R.id.txtv_flat_features_expand).performClick();
        assertEquals(View.VISIBLE, pages.getItem(0).getView().findViewById(R.id.webv_flat_features_expanded).getVisibility());
    }

    @Test
    public void basicChatMessagesAreFreeOnlyWhileTheFreeBalanceCoversThem() throws Exception {
        long id = newUser("Freinachricht", 10);
        start(MainActivity.class, null);
        // Waits for both the price list and a free balance of 20, which the server reports for the
        // new user without the test setting it.
        idleUntil(() -> app().getFileStreamPath("pricelist.txt").exists() && UserStatusHelper.getBalanceFreeAsNumber(app()) == 20);
        // While the free balance covers it, a chat message costs 0.
        assertEquals(0, PriceListHelper.getCost("user_action_message_write", app()));

        // With no free balance left, a restart reloads the status and the same message then costs
        // 1.
        server.user(id).balanceFree = 0;
        start(MainActivity.class, null);
        idleUntil(() -> UserStatusHelper.getBalanceFreeAsNumber(app()) == 0);
        assertEquals(1, PriceListHelper.getCost("user_action_message_write", app()));
    }

    @Test
    public void aResumedFlatrateScreenShowsOnlyTheLatestPackages() throws Exception {
        long id = newUser("Wiederkehr", 10);
        // The ActivityController is kept so the activity can be paused and resumed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.ibLeftMenu2).performClick();
        ViewPager pager = (ViewPager) content(main).getView().findViewById(R.id.flatrate_book_view_pager);
        idleUntil(() -> pager.getVisibility() == View.VISIBLE);
        // Kept to prove that resuming builds a new adapter rather than reusing this one.
        Object before = pager.getAdapter();
        assertEquals(View.VISIBLE, ((FlatrateBookFragment.ViewPagerAdapter) before).getItem(1).getView()
                .findViewById(R.id.txtv_row_1_book).getVisibility());

        // booked elsewhere: back on the screen, the S ticket is no longer offered
        server.user(id).flat = "FlatS";
        // Pause and resume reload the packages. Waiting for a different adapter makes sure the
        // check reads the fresh pages, where a FlatS user no longer gets the S ticket's book
        // button.
        controller.pause().resume();
        idleUntil(() -> pager.getAdapter() != before && pager.getVisibility() == View.VISIBLE);
        Fragment flatS = ((FlatrateBookFragment.ViewPagerAdapter) pager.getAdapter()).getItem(1);
        assertEquals(View.GONE, flatS.getView().findViewById(R.id.txtv_row_1_book).getVisibility());
    }

    @Test
    public void aFlatrateScreenLeftForAnotherLeavesNoPagesBehind() throws Exception {
        newUser("Umdreher", 10);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.ibLeftMenu2).performClick();
        ViewPager pager = (ViewPager) content(main).getView().findViewById(R.id.flatrate_book_view_pager);
        idleUntil(() -> pager.getVisibility() == View.VISIBLE);
        // Switching to the credits screen replaces the flatrate screen, and its pages must go with
        // it.
        main.findViewById(R.id.ibLeftMenu1).performClick();
        content(main);

        // the pages went with their screen: a recreated activity restores none of them
        controller.recreate();
        // After recreation, no FlatrateBookPageFragment may come back in the activity's fragment
        // manager.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof FlatrateBookPageFragment);
        }
    }
}
