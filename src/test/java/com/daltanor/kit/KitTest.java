/*
 * Robolectric tests that drive the widget, the boot and reminder receivers, the activity and the
 * bridge through shared preferences, then check alarms, notifications, widget text and loaded URLs
 * on the framework shadows. Most tests write JSON to the "widget" or "reminders" preference,
 * trigger one component, and read the outcome back. The widget helper places a real InfoWidget
 * instance, so any later refresh shows in the view it returned.
 */
package com.daltanor.kit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private View widget(String json) {
        // A null json leaves the stored lines as they are, so a test can place the widget before
        // writing them. commit stores the value before the widget is created and reads it.
        if (json != null) Kit.prefs(app).edit().putString("widget", json).commit();
        // Creating the widget through the shadow manager gives a live view of R.layout.widget
        // whose text later refreshes update.
        org.robolectric.shadows.ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(app));
        return m.getViewFor(m.createWidget(InfoWidget.class, R.layout.widget));
    }

    private static String line(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test public void widgetShowsTodayThenFallbackThenDefaults() {
        // Today's date in the same yyyy-MM-dd form as the keys under "days", so that entry is
        // picked over the fallback.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        View v = widget("{\"days\":{\"" + today + "\":[\"a\",\"b\",\"c\"]},\"fallback\":[\"x\"]}");
        assertEquals("c", line(v, R.id.w_3));
        v = widget("{\"days\":{\"2000-01-01\":[\"a\"]},\"fallback\":[\"x\"]}");
        assertEquals("x", line(v, R.id.w_1));
        assertEquals("פותחים את האפליקציה כדי לעדכן", line(v, R.id.w_2));
        v = widget("not json");
        assertEquals("Kit", line(v, R.id.w_1));
        v.findViewById(R.id.w_root).performClick();
        assertEquals(KitActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Passes if refresh returns without throwing while no widget is placed.
     */
    @Test public void refreshWithNoWidgetPlacedDoesNothing() {
        InfoWidget.refresh(app);
    }

    @Test public void bootRearmsOnlyFutureRemindersAndRefreshesWidget() {
        long later = System.currentTimeMillis() + 60000;
        // Id 1 is already past and id 2 has no time; id 3 and ids 4 to 402 are a minute ahead.
        StringBuilder json = new StringBuilder("[{\"id\":1,\"at\":1},{\"id\":2},{\"id\":3,\"at\":" + later + "}");
        for (int i = 4; i <= 402; i++) json.append(",{\"id\":").append(i).append(",\"at\":").append(later).append('}');
        Kit.prefs(app).edit().putString("reminders", json + "]").commit();
        // The widget is placed before its lines are written, and the write below does not refresh
        // it, so "boot" can only appear if the boot receiver refreshes it.
        View v = widget(null);
        Kit.prefs(app).edit().putString("widget", "{\"fallback\":[\"boot\"]}").commit();
        new Kit.BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(398, shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertEquals("boot", line(v, R.id.w_1));
    }

    /**
     * Carries the id, title, text and page extras that the reminder receiver reads.
     */
    private Intent remind(int id, String page) {
        return new Intent().putExtra("id", id).putExtra("title", "t").putExtra("text", "x").putExtra("page", page);
    }

    @Test public void dueReminderPostsNotificationOnlyWithPermission() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new Kit.ReminderReceiver().onReceive(app, remind(7, "p"));
        assertEquals(0, shadowOf(nm).size());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new Kit.ReminderReceiver().onReceive(app, remind(7, "p"));
        // The reminder id doubles as the notification id.
        android.app.Notification n = shadowOf(nm).getNotification(7);
        assertEquals("t", shadowOf(n).getContentTitle());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(KitActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("p", open.getStringExtra("page"));
        // An empty page must leave no "page" extra, so a tap opens the plain URL.
        new Kit.ReminderReceiver().onReceive(app, remind(8, ""));
        assertFalse(shadowOf(shadowOf(nm).getNotification(8).contentIntent).getSavedIntent().hasExtra("page"));
    }

    @Test public void startLoadsPageColoursWindowAndAsksPermission() {
        // With the permission denied, onCreate requests it, but only on API 33 or later, so this
        // test needs a runner SDK of at least 33.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        KitActivity a = Robolectric.buildActivity(KitActivity.class).setup().get();
        assertEquals(Kit.color(a, "top"), a.getWindow().getStatusBarColor());
        assertEquals("file:///android_asset/index.html", shadowOf(web(a)).getLastLoadedUrl());
        assertNotNull(shadowOf(a).getLastRequestedPermission());
    }

    /**
     * setContentView(web) makes the WebView the content frame's only child.
     */
    private static WebView web(KitActivity a) {
        return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void bridgeSetsRemindersAndCancelsOldOnes() {
        KitActivity.Bridge b = new KitActivity.Bridge(app);
        long later = System.currentTimeMillis() + 60000;
        // Id 2 has "at" of 1, already past, so only id 1 gets an alarm.
        b.setReminders("[{\"id\":1,\"at\":" + later + "},{\"id\":2,\"at\":1}]");
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        // Still one alarm afterwards, so setting a new list cancels the alarm for id 1.
        b.setReminders("[{\"id\":3,\"at\":" + later + "}]");
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertEquals("[{\"id\":3,\"at\":" + later + "}]", b.reminders());
    }

    @Test public void bridgeSetsWidgetLines() {
        View v = widget(null);
        new KitActivity.Bridge(app).setWidget("{\"fallback\":[\"w\"]}");
        assertEquals("w", line(v, R.id.w_1));
    }

    @Test public void notificationTapOpensNamedPageAlsoOnTop() {
        ActivityController<KitActivity> c = Robolectric.buildActivity(KitActivity.class,
                new Intent(app, KitActivity.class).putExtra("page", "a")).setup();
        assertEquals("file:///android_asset/index.html#a", shadowOf(web(c.get())).getLastLoadedUrl());
        // newIntent goes through onNewIntent, which reloads with the new fragment instead of
        // keeping "#a".
        c.newIntent(new Intent(app, KitActivity.class).putExtra("page", "b"));
        assertEquals("file:///android_asset/index.html#b", shadowOf(web(c.get())).getLastLoadedUrl());
    }
}
