/*
 * Robolectric tests of subscription work, each followed from login to the service's own record:
 * finding and subscribing to feeds, following a feed link from another app, unsubscribing,
 * renaming, and moving feeds between categories on The Old Reader, InoReader and Feedly. A test
 * logs in with open() or openWithFeedly() and drives the app's dialogs and context menus through
 * AppTestBase helpers. It waits until the main list changes, then reads the service's tree with
 * serviceTree() to show the change reached the service and not only the screen. reopen() replaces
 * the controller and activity fields, and close() destroys whichever screen is current after each
 * test.
 */
package com.solralor.dailyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solralor.dailyfeed.activity.MainActivity;
import com.solralor.dailyfeed.api.FeedlySearchRepository;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.NameValuePair;
import com.solralor.dailyfeed.api.helper.RequestHelper;
import com.solralor.dailyfeed.business.manager.AuthenticationManager;
import com.solralor.dailyfeed.business.event.OnSearchQueryResult;
import com.solralor.dailyfeed.dialog.AddSubscriptionDialog;
import com.solralor.dailyfeed.dialog.ConfirmSubscribeDialog;
import com.solralor.dailyfeed.dialog.CreateCategoryDialog;
import com.solralor.dailyfeed.dialog.RenameDialog;
import com.solralor.dailyfeed.dialog.SetCategoryDialog;
import com.solralor.dailyfeed.dialog.UnsubscribeDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SubscriptionJobsTest extends AppTestBase {

    /**
     * Null until open() or openWithFeedly() runs, which lets close() skip teardown when a test
     * failed before the app started.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void searchesAsYouTypeAndSubscribesToAResult() throws Exception {
        open("The Old Reader");

        ListView results = typeInAddSubscription("garden");
        waitFor("the search results", () -> findText(results, "Garden Weekly") != null);
        clickRow(results, "Garden Weekly");
        waitFor("the new feed", () -> shows(activity, "Garden Weekly"));
        assertEquals("2", countOf(activity, "Garden Weekly"));
        assertNotNull(find(serviceTree(), "Garden Weekly"));
    }

    @Test
    public void addsAFeedByUrlAndReportsAnUnknownUrl() throws Exception {
        open("The Old Reader");

        // A URL typed into the box offers an Add by URL row, which subscribes to that address
        // directly.
        clickRow(typeInAddSubscription("http://recipes.example/feed"), "Add by URL");
        waitFor("the new feed", () -> shows(activity, "Recipe Box"));
        assertNotNull(find(serviceTree(), "Recipe Box"));

        // The service knows no feed at this address and answers with no result, and the app is
        // expected to report that with a toast.
        clickRow(typeInAddSubscription("http://nowhere.example/feed"), "Add by URL");
        String error = activity.getString(R.string.error_subscribe_call_failed);
        waitFor("the error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFeedLinkFromAnotherAppAsksToSubscribe() throws Exception {
        open("The Old Reader");
        // Coming back with a feed link, as from a browser or another app, makes the app ask before
        // it subscribes.
        reopen(Uri.parse("http://space.example/rss"));

        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirm_subscribe_dialog");
        assertTrue(confirm instanceof ConfirmSubscribeDialog);
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        waitFor("the new feed", () -> shows(activity, "Space Bulletin"));
        assertNotNull(find(serviceTree(), "Space Bulletin"));
    }

    @Test
    public void searchResultsForAnOlderQueryAreDropped() throws Exception {
        open("The Old Reader");
        ListView results = typeInAddSubscription("garden");
        waitFor("the search results", () -> findText(results, "Garden Weekly") != null);

        // gard is a prefix typed on the way to garden, so this result, which carries recipe search
        // hits, looks like a late answer to an older query; the list must keep the garden rows and
        // ignore it.
        BusHelper.post(new OnSearchQueryResult("gard", new FeedlySearchRepository().searchFeed("recipe")));
        // The condition holds at once; the test relies on that first check coming after the posted
        // event has been handled.
        waitFor("the list", () -> true);
        assertNotNull(findText(results, "Garden Weekly"));
        assertNull(findText(results, "Recipe Box"));
    }

    @Test
    public void unsubscribesAFeed() throws Exception {
        open("The Old Reader");

        contextMenu(row(topList(activity), "Morning Notes"), R.id.menu_unsubscribe);
        // The unsubscribe dialog asks for confirmation before anything is sent to the service.
        press(dialog(activity, UnsubscribeDialog.class), AlertDialog.BUTTON_POSITIVE);
        waitFor("the feed gone", () -> !shows(activity, "Morning Notes"));
        assertEquals("38", countOf(activity, "All articles"));
        assertNull(find(serviceTree(), "Morning Notes"));
    }

    @Test
    public void renamesACategoryAndAFeedOnFeedly() throws Exception {
        openWithFeedly();

        contextMenu(row(topList(activity), "Tech"), R.id.menu_rename);
        // rename() fills in and confirms the rename dialog, first for the category and then,
        // inside it, for one of its feeds.
        rename(dialog(activity, RenameDialog.class), "Gear");
        waitFor("the new category name", () -> shows(activity, "Gear"));
        clickRow(topList(activity), "Gear");
        waitFor("the Gear list", () -> shows(activity, "Gadget Lab"));
        contextMenu(row(topList(activity), "Gadget Lab"), R.id.menu_rename);
        rename(dialog(activity, RenameDialog.class), "Gadget World");
        waitFor("the new feed name", () -> shows(activity, "Gadget World"));

        Category tree = serviceTree();
        assertNull(find(tree, "Tech"));
        // Renaming a category on Feedly changes its id, so the feed is looked up under the new
        // name to show that it moved along with the category.
        assertNotNull(find((Category) find(tree, "Gear"), "Gadget World"));
    }

    @Test
    public void setsAFeedsCategoryAndMovesItBackToTheRootOnInoReader() throws Exception {
        open("InoReader");

        setCategory("Morning Notes", "Tech");
        waitFor("the feed moved", () -> !shows(activity, "Morning Notes"));
        assertEquals("36", countOf(activity, "Tech"));
        assertNotNull(find((Category) find(serviceTree(), "Tech"), "Morning Notes"));

        clickRow(topList(activity), "Tech");
        waitFor("the Tech list", () -> shows(activity, "Morning Notes"));
        // No category moves the feed back to the top level, so it drops out of the Tech list.
        setCategory("Morning Notes", "No category");
        waitFor("the feed moved back", () -> !shows(activity, "Morning Notes"));
        activity.onBackPressed();
        waitFor("the root list", () -> "2".equals(countOf(activity, "Morning Notes")));
        assertEquals("34", countOf(activity, "Tech"));
        assertTrue(serviceTree().getItems().stream().anyMatch(item -> item.getName().equals("Morning Notes")));
    }

    @Test
    public void movesAFeedFromItsCategoryBackToTheRootOnTheOldReader() throws Exception {
        open("The Old Reader");
        clickRow(topList(activity), "Tech");
        waitFor("the Tech list", () -> shows(activity, "Gadget Lab"));

        setCategory("Gadget Lab", "No category");
        waitFor("the feed moved", () -> !shows(activity, "Gadget Lab"));
        Category tree = serviceTree();
        assertTrue(tree.getItems().stream().anyMatch(item -> item.getName().equals("Gadget Lab")));
        assertNull(find((Category) find(tree, "Tech"), "Gadget Lab"));
    }

    @Test
    public void movesFeedsOutOfBothTheirCategoriesOnInoReader() throws Exception {
        open("InoReader");
        // The service's own site files both News feeds under Tech as well.
        RequestHelper.postForm(AuthenticationManager.getInstance().getFeedApi(), "subscription/edit", Arrays.asList(
                new NameValuePair("ac", "edit"), new NameValuePair("s", "feed/http://news.example/feed"),
                new NameValuePair("s", "feed/http://city.example/rss"), new NameValuePair("a", "user/-/label/Tech")), true);
        // The label was added on the service behind the app's back, so the app refreshes and the
        // test waits until Tech's count includes those feeds.
        clickMenu(activity, R.id.menu_refresh);
        waitFor("the News feeds in Tech too", () -> "38".equals(countOf(activity, "Tech")));
        clickRow(topList(activity), "News");
        waitFor("the News list", () -> shows(activity, "City Daily"));

        // Each News feed now carries two labels; moving it out must drop both of them, not just
        // the one the app is showing, and the last check tests this for Tech.
        setCategory("World Report", "No category");
        waitFor("the first feed moved", () -> !shows(activity, "World Report"));
        setCategory("City Daily", "Create category");
        rename(dialog(activity, CreateCategoryDialog.class), "Reviews");
        waitFor("the second feed moved", () -> !shows(activity, "City Daily"));

        Category tree = serviceTree();
        Category tech = (Category) find(tree, "Tech");
        assertTrue(tree.getItems().stream().anyMatch(item -> item.getName().equals("World Report")));
        assertNotNull(find((Category) find(tree, "Reviews"), "City Daily"));
        assertEquals(Arrays.asList(null, null), Arrays.asList(find(tech, "World Report"), find(tech, "City Daily")));
    }

    @Test
    public void createsANewCategoryForAFeed() throws Exception {
        open("The Old Reader");
        clickRow(topList(activity), "Tech");
        waitFor("the Tech list", () -> shows(activity, "Gadget Lab"));

        setCategory("Gadget Lab", "Create category");
        rename(dialog(activity, CreateCategoryDialog.class), "Reviews");
        waitFor("the feed moved", () -> !shows(activity, "Gadget Lab"));
        activity.onBackPressed();
        waitFor("the new category", () -> "2".equals(countOf(activity, "Reviews")));
        assertEquals("32", countOf(activity, "Tech"));

        Category tree = serviceTree();
        assertNotNull(find((Category) find(tree, "Reviews"), "Gadget Lab"));
        assertNull(find((Category) find(tree, "Tech"), "Gadget Lab"));
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open(String serviceName) {
        controller = startApp();
        activity = controller.get();
        loginAndWait(activity, serviceName);
    }

    /** Starts the app anew, as another app or the browser does with a link. */
    private void reopen(Uri link) {
        // The old screen is destroyed first, so only one MainActivity is alive when the link
        // starts a new one.
        controller.pause().stop().destroy();
        controller = startWithLink(link);
        activity = controller.get();
    }

    /** The browser opens Feedly's login page, whose answer sends the app link back. */
    private void openWithFeedly() throws Exception {
        controller = startApp();
        activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        findText(screen, "Feedly").performClick();
        // The login form fades in; the button is clicked only once the form is fully shown.
        waitFor("the login form", () -> screen.findViewById(R.id.loginForm).getAlpha() == 1f);
        screen.findViewById(R.id.loginButton).performClick();
        waitFor("the browser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent's data is the https login page; it is fetched from the test service
        // by putting the page's host and path after the service URL, where the host picks the
        // service.
        String page = shadowOf(activity).getNextStartedActivity().getData().toString();
        HttpURLConnection browser = (HttpURLConnection) new URL(service.getUrl() + "/" + page.replaceFirst("^https://", "")).openConnection();
        // Redirects are not followed, because the Location header of this answer is the app link
        // that carries the login code.
        browser.setInstanceFollowRedirects(false);
        reopen(Uri.parse(browser.getHeaderField("Location")));
    }

    private ListView typeInAddSubscription(String text) {
        clickMenu(activity, R.id.menu_add_subscription);
        AddSubscriptionDialog dialog = dialog(activity, AddSubscriptionDialog.class);
        EditText box = dialog.getDialog().findViewById(R.id.text);
        // Appending one character at a time fires the box's text listeners once per keystroke, as
        // typing does, so each prefix is searched in turn.
        for (char c : text.toCharArray()) {
            box.append(String.valueOf(c));
        }
        ListView results = dialog.getDialog().findViewById(R.id.list);
        // Returns only when a row shows the whole typed text, so the list no longer belongs to an
        // earlier prefix.
        waitFor("the first row", () -> findText(results, text) != null);
        return results;
    }

    private void setCategory(String feed, String category) {
        contextMenu(row(topList(activity), feed), R.id.menu_set_category);
        ListView list = ((AlertDialog) dialog(activity, SetCategoryDialog.class).getDialog()).getListView();
        // Categories load after the dialog opens; Tech is a category in each account these tests
        // use, so its row shows that the list is filled.
        waitFor("the categories", () -> findText(list, "Tech") != null);
        clickRow(list, category);
    }

    /**
     * Also used for the create-category dialog, whose text field has the same id.
     */
    private static void rename(DialogFragment dialog, String name) {
        ((EditText) dialog.getDialog().findViewById(R.id.text)).setText(name);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }
}
