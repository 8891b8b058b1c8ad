/*
 * Runs the orders list and the order screen against the PanelServer: filters, search, paging and
 * pull-to-refresh, the paired card layout on a wide screen, opening an order from a scanned code,
 * saving a status, and assignment alerts both in the foreground and as notifications. Tests that
 * change panel data start from a fresh panel, while the others reuse the shared one.
 */
package pl.eltetor.servicekomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pl.eltetor.servicekomp.stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockPrompt.class)
public class OrdersTest {
    @Test
    public void ordersListFiltersSearchesPagesAndRefreshes() throws Exception {
        PanelServer panel = Host.freshPanel();
        MainActivity app = Host.signedIn(panel);
        String shown = Host.screen(app);
        // The first page shows the shop name and the chip counts, and the order checked next
        // appears only after Next.
        assertTrue(shown, shown.contains("Example Workshop") && shown.contains("Mine · 2") && shown.contains("Express · 1"));
        assertFalse(shown.contains("ProBook 12"));
        Host.tap(app, "Next");
        Host.waitFor(app, "ProBook 12");
        Host.tap(app, "←  Previous");
        Host.waitFor(app, "Page 1");
        Host.tap(app, "Mine");
        shown = Host.waitFor(app, "Mine · 2");
        assertTrue(shown.contains("Does not charge") && !shown.contains("Broken hinge"));
        Host.tap(app, "Status");
        Host.choose("Diagnosis");
        // The chosen status shows as a chip with a × to clear it, and after that only Broken hinge
        // of the two is listed.
        shown = Host.waitFor(app, "Diagnosis   ×");
        assertTrue(shown.contains("Broken hinge") && !shown.contains("Does not charge"));
        Host.type(app, 0, "kowalski");
        Host.tap(app, "Search");
        shown = Host.waitFor(app, "No picture");
        assertFalse(shown.contains("Broken hinge"));

        // The new order is assigned to tech, so a reload should count three under Mine.
        panel.order("laptop", "Asus", "Zenbook", "Olga Wrona", "Fan noise", "SN5005", "new", 0, "tech");
        // This text is typed but never submitted, so the refresh must not search for it.
        Host.type(app, 0, "zenbook");
        SwipeRefreshLayout pull = (SwipeRefreshLayout) Host.first(app.getWindow().getDecorView(), v -> v instanceof SwipeRefreshLayout);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Calling setRefreshing from code only shows the spinner, so the private listener is
        // called directly to act as the pull gesture.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // The refresh reloads the submitted search and keeps the text typed since.
        shown = Host.waitFor(app, "Mine · 3");
        // The field still reads zenbook, while the list keeps the results of the submitted
        // kowalski search.
        assertTrue(shown.contains("zenbook\nSearch") && shown.contains("No picture"));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void wideScreenPairsCardsAndShowsRecentOrdersBesideTheDetail() throws Exception {
        MainActivity app = Host.signedIn(Host.panel());
        String shown = Host.screen(app);
        // At this width each row holds two cards, so the parent of SK/101's card also holds
        // SK/102.
        android.view.View first = Host.first(Host.top(app), v -> v.hasOnClickListeners() && Host.screen(v).startsWith("SK/101"));
        android.view.ViewGroup row = (android.view.ViewGroup) first.getParent();
        assertEquals(2, row.getChildCount());
        assertTrue(Host.screen(row.getChildAt(1)).startsWith("SK/102"));
        Host.tap(app, "SK/102");
        shown = Host.waitFor(app, "Change status");
        // The detail screen of SK/102 lists the recent orders, including SK/101, beside the
        // detail.
        assertTrue(shown, shown.contains("Laptop Lenovo ThinkPad T14\nSK/101") && shown.contains("SK/102  ·  2026-12-01 10:00"));
    }

    @Test
    public void scannedOrderCodeOpensItsOrderAndUnknownTextIsRefused() throws Exception {
        MainActivity app = Host.signedIn(Host.panel());
        Host.tap(app, "Scan");
        // Two letters match nothing, so a toast appears and no order opens.
        Host.scanned(app, "ab");
        assertEquals("Number not recognized. Try again.", ShadowToast.getTextOfLatestToast());
        Host.tap(app, "Scan");
        // The "SN: " prefix is dropped and the order with that serial opens.
        Host.scanned(app, "SN: SN2002");
        Host.waitFor(app, "Change status");
        assertTrue(Host.screen(app).contains("Sony PlayStation 5"));
    }

    @Test
    public void statusChangeNeedsANewStatusAndShowsTheSavedOne() throws Exception {
        PanelServer panel = Host.freshPanel();
        MainActivity app = Host.order(panel, "SK/103");
        // Saving before a new status is chosen is refused.
        Host.tap(app, "Save status");
        assertEquals("Choose a new status.", ShadowToast.getTextOfLatestToast());
        Host.tap(app, "Change status");
        Host.choose("Ready");
        Host.type(app, 0, "Parts ordered");
        Host.tap(app, "Save status");
        Host.confirm();
        Host.waitFor(app, "Ready\nChange status");
        // Panel key "3" is order SK/103, stored with the lower-case status value.
        assertEquals("ready", panel.orders.get("3").getString("status"));
    }

    @Test
    public void assignmentShowsAnAlertThatOpensTheOrderAndANotificationTapOpensIt() throws Exception {
        PanelServer panel = Host.freshPanel();
        MainActivity app = Host.signedIn(panel);
        panel.assign("4", "tech");
        // Moves the main looper's clock 45 seconds ahead so timed work, including the check that
        // finds the new assignment, runs.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        Host.waitFor(app, "View the repair details now.");
        Host.confirm();
        Host.waitFor(app, "HP ProBook 4");

        Host.tap(app, "Orders");
        Host.waitFor(app, "Page 1");
        // With the app marked as not in the foreground, the background check is expected to post a
        // notification on the assignments channel.
        Updates.foreground = false;
        panel.assign("5", "tech");
        Assignments.background(app);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("assignments", notice.getChannelId());
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        Updates.foreground = true;
        // The notification's saved intent is delivered as a new intent, as a tap would while the
        // activity is open.
        app.onNewIntent(tap);
        Host.waitFor(app, "HP ProBook 5");
    }
}
