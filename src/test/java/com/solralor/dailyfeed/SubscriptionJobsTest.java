package com.solralor.dailyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.solralor.dailyfeed.activity.MainActivity;
import com.solralor.dailyfeed.api.FeedlySearchRepository;
import com.solralor.dailyfeed.api.base.ServiceApiRepositoryBase;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.base.ListFragmentBase;
import com.solralor.dailyfeed.business.event.OnSearchQueryResult;
import com.solralor.dailyfeed.business.manager.AuthenticationManager;
import com.solralor.dailyfeed.dialog.AddSubscriptionDialog;
import com.solralor.dailyfeed.dialog.ConfirmSubscribeDialog;
import com.solralor.dailyfeed.dialog.CreateCategoryDialog;
import com.solralor.dailyfeed.dialog.RenameDialog;
import com.solralor.dailyfeed.dialog.SetCategoryDialog;
import com.solralor.dailyfeed.dialog.UnsubscribeDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class SubscriptionJobsTest extends AppTestBase {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Test
    public void searchesAsYouTypeAndSubscribesToAResult() throws Exception {
        open("The Old Reader");

        ListView results = typeInAddSubscription("garden");
        waitFor("the search results", () -> findText(results, "Garden Weekly") != null);
        clickRow(results, "Garden Weekly");
        waitFor("the new feed", () -> shows("Garden Weekly"));
        assertEquals("2", countOf("Garden Weekly"));
        assertNotNull(find(serviceTree(), "Garden Weekly"));
    }

    @Test
    public void addsAFeedByUrlAndReportsAnUnknownUrl() throws Exception {
        open("The Old Reader");

        clickRow(typeInAddSubscription("http://recipes.example/feed"), "Add by URL");
        waitFor("the new feed", () -> shows("Recipe Box"));
        assertNotNull(find(serviceTree(), "Recipe Box"));

        clickRow(typeInAddSubscription("http://nowhere.example/feed"), "Add by URL");
        String error = activity.getString(R.string.error_subscribe_call_failed);
        waitFor("the error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFeedLinkFromAnotherAppAsksToSubscribe() throws Exception {
        open("The Old Reader");
        reopen(new Intent(Intent.ACTION_VIEW, Uri.parse("http://space.example/rss")));

        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirm_subscribe_dialog");
        assertTrue(confirm instanceof ConfirmSubscribeDialog);
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        waitFor("the new feed", () -> shows("Space Bulletin"));
        assertNotNull(find(serviceTree(), "Space Bulletin"));
    }

    @Test
    public void searchResultsForAnOlderQueryAreDropped() throws Exception {
        open("The Old Reader");
        ListView results = typeInAddSubscription("garden");
        waitFor("the search results", () -> findText(results, "Garden Weekly") != null);

        BusHelper.post(new OnSearchQueryResult("gard", new FeedlySearchRepository().searchFeed("recipe")));
        waitFor("the list", () -> true);
        assertNotNull(findText(results, "Garden Weekly"));
        assertNull(findText(results, "Recipe Box"));
    }

    @Test
    public void unsubscribesAFeed() throws Exception {
        open("The Old Reader");

        contextMenu("Morning Notes", R.id.menu_unsubscribe);
        press(dialog(UnsubscribeDialog.class), AlertDialog.BUTTON_POSITIVE);
        waitFor("the feed gone", () -> !shows("Morning Notes"));
        assertEquals("38", countOf("All articles"));
        assertNull(find(serviceTree(), "Morning Notes"));
    }

    @Test
    public void renamesACategoryAndAFeedOnFeedly() throws Exception {
        openWithFeedly();

        contextMenu("Tech", R.id.menu_rename);
        rename(dialog(RenameDialog.class), "Gear");
        waitFor("the new category name", () -> shows("Gear"));
        clickRow(topList(), "Gear");
        waitFor("the Gear list", () -> shows("Gadget Lab"));
        contextMenu("Gadget Lab", R.id.menu_rename);
        rename(dialog(RenameDialog.class), "Gadget World");
        waitFor("the new feed name", () -> shows("Gadget World"));

        Category tree = serviceTree();
        assertNull(find(tree, "Tech"));
        assertNotNull(find((Category) find(tree, "Gear"), "Gadget World"));
    }

    @Test
    public void setsAFeedsCategoryAndMovesItBackToTheRootOnInoReader() throws Exception {
        open("InoReader");

        setCategory("Morning Notes", "Tech");
        waitFor("the feed moved", () -> !shows("Morning Notes"));
        assertEquals("36", countOf("Tech"));
        assertNotNull(find((Category) find(serviceTree(), "Tech"), "Morning Notes"));

        clickRow(topList(), "Tech");
        waitFor("the Tech list", () -> shows("Morning Notes"));
        setCategory("Morning Notes", "No category");
        waitFor("the feed moved back", () -> !shows("Morning Notes"));
        activity.onBackPressed();
        waitFor("the root list", () -> "2".equals(countOf("Morning Notes")));
        assertEquals("34", countOf("Tech"));
        assertTrue(serviceTree().getItems().stream().anyMatch(item -> item.getName().equals("Morning Notes")));
    }

    @Test
    public void createsANewCategoryForAFeed() throws Exception {
        open("The Old Reader");
        clickRow(topList(), "Tech");
        waitFor("the Tech list", () -> shows("Gadget Lab"));

        setCategory("Gadget Lab", "Create category");
        rename(dialog(CreateCategoryDialog.class), "Reviews");
        waitFor("the feed moved", () -> !shows("Gadget Lab"));
        activity.onBackPressed();
        waitFor("the new category", () -> "2".equals(countOf("Reviews")));
        assertEquals("32", countOf("Tech"));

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
    private void reopen(Intent link) {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        activity = controller.get();
        waitFor("the categories", () -> visibleTexts(activity.getWindow().getDecorView()).contains("Tech"));
    }

    /** The browser opens Feedly's login page, whose answer sends the app link back. */
    private void openWithFeedly() throws Exception {
        controller = startApp();
        activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        findText(screen, "Feedly").performClick();
        waitFor("the login form", () -> screen.findViewById(R.id.loginForm).getAlpha() == 1f);
        screen.findViewById(R.id.loginButton).performClick();
        waitFor("the browser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        String page = shadowOf(activity).getNextStartedActivity().getData().toString();
        HttpURLConnection browser = (HttpURLConnection) new URL(service.getUrl() + "/" + page.replaceFirst("^https://", "")).openConnection();
        browser.setInstanceFollowRedirects(false);
        reopen(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
    }

    private ListView typeInAddSubscription(String text) {
        clickMenu(activity, R.id.menu_add_subscription);
        AddSubscriptionDialog dialog = dialog(AddSubscriptionDialog.class);
        EditText box = dialog.getDialog().findViewById(R.id.text);
        for (char c : text.toCharArray()) {
            box.append(String.valueOf(c));
        }
        ListView results = dialog.getDialog().findViewById(R.id.list);
        waitFor("the first row", () -> findText(results, text) != null);
        return results;
    }

    private void setCategory(String feed, String category) {
        contextMenu(feed, R.id.menu_set_category);
        ListView list = ((AlertDialog) dialog(SetCategoryDialog.class).getDialog()).getListView();
        waitFor("the categories", () -> findText(list, "Tech") != null);
        clickRow(list, category);
    }

    private static void rename(DialogFragment dialog, String name) {
        ((EditText) dialog.getDialog().findViewById(R.id.text)).setText(name);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private ListView topList() {
        ListView top = null;
        for (Fragment pane : main().getChildFragmentManager().getFragments()) {
            if (pane instanceof ListFragmentBase && !pane.isHidden()) {
                top = ((ListFragmentBase) pane).getListView();
            }
        }
        return top;
    }

    private Fragment main() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private boolean shows(String text) {
        return visibleTexts(topList()).contains(text);
    }

    private String countOf(String name) {
        List<String> texts = visibleTexts(topList());
        int at = texts.indexOf(name);
        return at < 0 || at + 1 >= texts.size() ? null : texts.get(at + 1);
    }

    private static View row(ListView list, String text) {
        View row = findText(list, text);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static void clickRow(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        waitFor("the click on " + text, () -> true);
    }

    private void contextMenu(String name, int itemId) {
        row(topList(), name).findViewById(R.id.contextButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        waitFor("the dialog", () -> true);
    }

    private <T extends DialogFragment> T dialog(Class<T> type) {
        for (Fragment fragment : main().getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog().isShowing()) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        waitFor("the dialog to close", () -> !dialog.isAdded());
    }

    /** The service's subscriptions and counts, asked through the app's own repository. */
    private static Category serviceTree() throws Exception {
        ServiceApiRepositoryBase api = AuthenticationManager.getInstance().getFeedApi();
        Category root = api.getSubscriptions();
        api.getUnreadCount(root);
        return root;
    }

    private static CategoryItem find(Category category, String name) {
        for (CategoryItem item : category.getItems()) {
            CategoryItem found = name.equals(item.getName()) ? item
                    : item instanceof Category ? find((Category) item, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
