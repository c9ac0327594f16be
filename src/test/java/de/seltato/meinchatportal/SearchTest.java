/*
 * Robolectric tests that drive the search screen as a guest and check the results screen against
 * the test server inherited from AppTest. Each test creates its users on the server, opens the
 * search through the left menu, fills the filters and captures the intent the start button fires.
 * That intent's "map" extra carries the filters as strings; the tests either read that map
 * directly or build SearchResultActivity from the intent. The tests then poll the result list
 * until pages, totals, sort order or section headers match.
 */
package de.seltato.meinchatportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import de.seltato.meinchatportal.json.SearchResultUsers;
import de.seltato.meinchatportal.views.PickerViewGroup;

public class SearchTest extends AppTest {

    /**
     * Grows with every user() call and is never reset, so each nickname made here is unique across
     * the tests of this class; the last test uses it to name its first-created user.
     */
    private static int seq;

    /** Moves the paused clock on while waiting, so the delayed polls run. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        idleUntil(100, condition);
    }

    /** A user on the server with a unique nickname starting with the prefix. */
    private static long user(String prefix, String sex, String zipcode) {
        // The nickname gets the next counter value, e.g. prefix "Plz" with seq at 4 gives "Plz5";
        // zipcode and city are then set straight on the server's record.
        long id = server.createUser(prefix + (++seq), "geheim123", sex, "1990-01-01");
        server.user(id).zipcode = zipcode;
        server.user(id).city = "Stadt";
        return id;
    }

    /** The search screen, reached as a guest through the left menu. */
    private static MainActivity openSearch() {
        // Starts as a guest: the start screen's guest button fires an intent, and MainActivity is
        // built from it.
        StartLoginActivity start = Robolectric.buildActivity(StartLoginActivity.class).setup().get();
        start.findViewById(R.id.btnStartGuest).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        ListView menu = (ListView) main.findViewById(R.id.lvLeftMenu);
        menu.performItemClick(null, 2, 2);
        // Runs the queued main-thread work so the search fragment's views exist before the caller
        // looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Starts the search and returns the intent for the results screen. */
    private static Intent search(MainActivity main) {
        main.findViewById(R.id.startButton).performClick();
        // The results screen is not launched here; the intent is returned so tests can read its
        // map or build SearchResultActivity from it.
        return shadowOf(main).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, String> map(Intent intent) {
        return (HashMap<String, String>) intent.getSerializableExtra("map");
    }

    private static ListView results(SearchResultActivity activity) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.searchresults_list);
        // More than one row is required because the adapter can also hold a loading row, so a
        // count of 1 may mean nothing has arrived yet.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return list;
    }

    /** Nicknames, or header texts in brackets, of the rows (without the loading row). */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            SearchResultUsers row = (SearchResultUsers) adapter.getItem(i);
            // Null items are skipped, which keeps the loading row out of the list.
            if (row != null) {
                // A header's text lives only in its view, so the row is rendered through getView
                // to read it, e.g. "[PLZ beginnt mit 1]".
                out.add(row.isHeaderItem() ? "[" + ((TextView) adapter.getView(i, null, list)
                        .findViewById(R.id.list_search_results_header_text)).getText() + "]" : row.getNickname());
            }
        }
        return out;
    }

    private static void sortBy(SearchResultActivity activity, int position) {
        shadowOf(activity).clickMenuItem(R.id.action_global_sort);
        // The sort action must open the right-hand drawer before its list can be clicked; as the
        // tests below expect, position 1 groups by zipcode and position 2 orders by nickname.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.END));
        ListView sort = (ListView) activity.findViewById(R.id.search_list);
        sort.performItemClick(null, position, position);
    }

    @Test
    public void searchPutsTheFiltersIntoTheMap() throws Exception {
        MainActivity main = openSearch();
        ((EditText) main.findViewById(R.id.SearchEditText)).setText("Nina");
        main.findViewById(R.id.registration_radioFemale).performClick();
        main.findViewById(R.id.Search_Age).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The age field opens a number dialog rather than taking typed input.
        assertEquals("Alter von - bis", text(main, R.id.number_dialog_header));
        ((PickerViewGroup) main.findViewById(R.id.number_dialog_picker_one)).setValue(45);
        ((PickerViewGroup) main.findViewById(R.id.number_dialog_picker_two)).setValue(30);
        ((PickerViewGroup) main.findViewById(R.id.number_dialog_picker_two)).setValue(35);
        // The assertions expect age_from 30, so lowering the second picker to 30 below the first
        // (45) must pull the first one down too; the later 35 then sets only the upper bound.
        main.findViewById(R.id.button_number_dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.ZipEdit)).setText("10");
        ((CheckBox) main.findViewById(R.id.dating)).setChecked(true);
        ((CheckBox) main.findViewById(R.id.Gay)).setChecked(true);
        ((CheckBox) main.findViewById(R.id.onLine)).setChecked(true);
        ((CheckBox) main.findViewById(R.id.Photo)).setChecked(true);

        Intent intent = search(main);
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        HashMap<String, String> map = map(intent);
        assertEquals("Nina", map.get("nickname"));
        assertEquals("w", map.get("sex"));
        assertEquals("30", map.get("age_from"));
        assertEquals("35", map.get("age_till"));
        assertEquals("10", map.get("zipcode"));
        // Intention slots keep their index: the unchecked slot [1] is sent as "-1" between the two
        // checked ones.
        assertEquals("dating", map.get("intention[0]"));
        assertEquals("-1", map.get("intention[1]"));
        assertEquals("gay", map.get("intention[2]"));
        // The online and photo boxes are sent as "1".
        assertEquals("1", map.get("user_reachable"));
        assertEquals("1", map.get("user_picture"));
    }

    @Test
    public void resultsListMatchesPagesOnShowTheTotalAndOpenTheProfile() throws Exception {
        List<Long> women = new ArrayList<>();
        for (int i = 0; i < 23; i++) {
            women.add(user("Seite", "w", "50667"));
        }
        // The male user shares the prefix but must be filtered out by the female radio button,
        // which is why the total is 23 and not 24.
        user("Seite", "m", "50667");
        MainActivity main = openSearch();
        ((EditText) main.findViewById(R.id.SearchEditText)).setText("Seite");
        main.findViewById(R.id.registration_radioFemale).performClick();
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, search(main)).setup().get();
        ListView list = results(activity);
        assertEquals("23", ((TextView) activity.findViewById(R.id.totalSearchCount)).getText().toString());
        // The list only holds the first page at first, so each poll scrolls to the last row to ask
        // for more until all 23 women are shown.
        waitFor(() -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            return rows(list).size() == 23;
        });
        List<String> expected = new ArrayList<>();
        for (long id : women) {
            expected.add(server.user(id).nickname);
        }
        // Only membership is checked, not order.
        assertTrue(rows(list).containsAll(expected));

        list.performItemClick(null, 0, 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the user id as a string extra, matched here against the
        // nickname of the clicked first row.
        assertEquals(server.userByNickname(rows(list).get(0)).id, Long.parseLong(profile.getStringExtra("user_id")));

        ((EditText) main.findViewById(R.id.SearchEditText)).setText("Niemand");
        // The same search screen is reused with a nickname no created user has; results() cannot
        // be used here because it waits for more than one row.
        SearchResultActivity none = Robolectric.buildActivity(SearchResultActivity.class, search(main)).setup().get();
        waitFor(() -> text(none, R.id.totalSearchCount).equals("0"));
        assertEquals(View.VISIBLE, none.findViewById(R.id.listEmpty).getVisibility());
    }

    @Test
    public void sortingReordersTheResults() throws Exception {
        // Zip order would give c, b, a, while nickname order gives a, b, c, so the check below
        // tells the two apart.
        user("Sortb", "w", "20095");
        user("Sorta", "w", "80331");
        user("Sortc", "w", "10115");
        MainActivity main = openSearch();
        ((EditText) main.findViewById(R.id.SearchEditText)).setText("Sort");
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, search(main)).setup().get();
        ListView list = results(activity);
        sortBy(activity, 2);
        waitFor(() -> list.getAdapter() != null && rows(list).size() == 3 && rows(list).get(0).startsWith("Sorta"));
        assertTrue(rows(list).get(1).startsWith("Sortb") && rows(list).get(2).startsWith("Sortc"));
        // Choosing a sort entry is expected to close the drawer again.
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.END));
    }

    @Test
    public void zipcodeSortingAddsSectionHeaders() throws Exception {
        // The 21 users are 19 with zipcodes starting with 1 (b, d and 12010 to 12026), one
        // starting with 2, and one with "-1", which has no zipcode group.
        long a = user("Plz", "w", "20095");
        long b = user("Plz", "w", "10115");
        long c = user("Plz", "w", "-1");
        long d = user("Plz", "w", "10117");
        List<Long> more = new ArrayList<>();
        for (int i = 0; i < 17; i++) {
            more.add(user("Plz", "w", "120" + (10 + i)));
        }
        MainActivity main = openSearch();
        ((EditText) main.findViewById(R.id.SearchEditText)).setText("Plz");
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, search(main)).setup().get();
        ListView list = results(activity);
        sortBy(activity, 1);
        // The second page starts after the 20 users of the first, with the header of its new group.
        waitFor(() -> {
            // The adapter is checked for null because it may be absent for a time after the new
            // sort is requested.
            if (list.getAdapter() != null) {
                list.setSelection(list.getAdapter().getCount() - 1);
            }
            // 24 rows are 21 users plus three headers.
            return list.getAdapter() != null && rows(list).size() == 24;
        });
        List<String> expected = new ArrayList<>();
        expected.add("[PLZ beginnt mit 1]");
        expected.add(server.user(b).nickname);
        expected.add(server.user(d).nickname);
        for (long id : more) {
            expected.add(server.user(id).nickname);
        }
        expected.add("[PLZ beginnt mit 2]");
        expected.add(server.user(a).nickname);
        expected.add("[keine Angabe]");
        // Users within a group follow ascending zipcode, and the "-1" user comes last under "keine
        // Angabe".
        expected.add(server.user(c).nickname);
        assertEquals(expected, rows(list));
    }

    @Test
    public void emptyFiltersSendTheDefaults() throws Exception {
        // With untouched fields exactly these six keys are sent: no nickname, age or zipcode keys,
        // sex "u" and every intention as "-1".
        HashMap<String, String> map = map(search(openSearch()));
        HashMap<String, String> expected = new HashMap<>();
        expected.put("sex", "u");
        expected.put("intention[0]", "-1");
        expected.put("intention[1]", "-1");
        expected.put("intention[2]", "-1");
        expected.put("user_reachable", "0");
        expected.put("user_picture", "0");
        assertEquals(expected, map);
    }

    /** A new sort while the (empty) next page is on its way: the late page is dropped, the sorted list shows. */
    @Test
    public void sortWhileTheNextPageLoadsShowsTheSortedList() throws Exception {
        // Exactly 20 users fill the first page, so the page asked for at offset 20 is empty.
        for (int i = 0; i < 20; i++) {
            user("Voll", "w", "30159");
        }
        MainActivity main = openSearch();
        ((EditText) main.findViewById(R.id.SearchEditText)).setText("Voll");
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, search(main)).setup().get();
        ListView list = results(activity);
        // scrolled to the end: the next page is asked for; its reply is not handled before the sort
        for (int i = 0; i < 100 && server.requestLog().stream().noneMatch(l -> l.startsWith("app.search.getUsers") && l.contains("offset=20")); i++) {
            list.setSelection(list.getAdapter().getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        sortBy(activity, 2);
        // Nickname order puts the first-created "Voll" user (seq - 19) on top, and 20 rows mean
        // the late page neither added to nor replaced the sorted list.
        waitFor(() -> list.getAdapter() != null && rows(list).size() == 20 && rows(list).get(0).equals("Voll" + (seq - 19)));
    }
}
