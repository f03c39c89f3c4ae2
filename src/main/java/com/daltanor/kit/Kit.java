/*
 * Shared helpers for the widget, the activity and two broadcast receivers: the private "kit"
 * preferences file, resource lookups, one high-importance notification channel, and reminder
 * alarms. Reminders are a JSON array under "reminders" whose objects carry id, at (epoch
 * milliseconds, compared with the system clock), title, text and page. setReminders cancels the
 * stored set, saves the new one and arms it through scheduleAll, which BootReceiver also calls.
 * Each alarm goes to ReminderReceiver, which posts it through show and then refreshes the widget.
 */
package com.daltanor.kit;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared helpers: preferences, resources, notifications and reminder alarms. */
final class Kit {
    private Kit() {}

    static final String CH = "reminders";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("kit", Context.MODE_PRIVATE);
    }

    /**
     * Any role other than "top" yields the background colour.
     */
    static int color(Context c, String role) {
        return c.getResources().getColor(
                role.equals("top") ? R.color.top : R.color.bg, null);
    }

    static String label(Context c) {
        return c.getString(R.string.app_name);
    }

    static String version(Context c) {
        try {
            return c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returned when the package lookup fails.
            return "1.0.0";
        }
    }

    // --- one notification channel, created on demand ---

    static void channels(Context c) {
        // Channels exist only from API 26; re-creating one with the same id does not duplicate it,
        // so show calls this every time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CH, "תזכורות",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("התזכורות שקבעתם באפליקציה");
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /** True when the runtime permission (33+) is granted and the app's
     *  notifications are enabled. */
    static boolean canNotify(Context c) {
        // Below API 33 there is no runtime permission, so only the enabled check applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = (NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    // --- reminders ---

    private static PendingIntent alarmIntent(Context c, int id, JSONObject r) {
        Intent i = new Intent(c, ReminderReceiver.class);
        // Distinct action keeps each reminder's PendingIntent unique.
        i.setAction("com.daltanor.kit.REMIND." + id);
        // Cancelling passes null because extras take no part in PendingIntent matching; the action
        // and request code alone identify the alarm.
        if (r != null) {
            i.putExtra("id", id);
            i.putExtra("title", r.optString("title"));
            i.putExtra("text", r.optString("text"));
            i.putExtra("page", r.optString("page"));
        }
        return PendingIntent.getBroadcast(c, id, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Replace the whole set: cancel what was armed, store the new array,
     *  and arm it. */
    static void setReminders(Context c, String json) {
        SharedPreferences p = prefs(c);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        try {
            // The old set is read before being overwritten so its alarms can be cancelled; if it
            // fails to parse, nothing is cancelled but the new set is still stored.
            JSONArray old = new JSONArray(p.getString("reminders", "[]"));
            for (int i = 0; i < old.length(); i++)
                am.cancel(alarmIntent(c, old.getJSONObject(i).optInt("id"), null));
        } catch (Exception ignored) {}
        // apply writes asynchronously, but the in-memory value is updated at once, so scheduleAll
        // below already reads the new array.
        p.edit().putString("reminders", json).apply();
        scheduleAll(c);
    }

    /** Idempotent: re-arms every reminder still in the future (an already-armed
     *  one is simply replaced). At most the first 400 entries are considered. */
    static void scheduleAll(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        try {
            JSONArray list = new JSONArray(prefs(c)
                    .getString("reminders", "[]"));
            // Entries past index 399 are never armed, even if due.
            for (int i = 0; i < list.length() && i < 400; i++) {
                JSONObject r = list.getJSONObject(i);
                // A missing "at" reads as 0 and, like any past time, is skipped rather than fired
                // late.
                long at = r.optLong("at");
                // setAndAllowWhileIdle can fire during idle mode but is not exact to the
                // millisecond.
                if (at > now)
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at,
                            alarmIntent(c, r.optInt("id"), r));
            }
        } catch (Exception ignored) {}
    }

    /** One local notification; tapping opens the app on the named page. */
    static void show(Context c, int id, String title, String text, String page) {
        // Without permission or with notifications disabled, the reminder is dropped silently.
        if (!canNotify(c)) return;
        channels(c);
        Intent open = new Intent(c, KitActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The page extra is added only when non-empty, so the activity sees no extra rather than
        // an empty one.
        if (page != null && !page.isEmpty()) open.putExtra("page", page);
        // Using the notification id as request code keeps each notification's tap intent separate,
        // and a repeat with the same id replaces both.
        PendingIntent pi = PendingIntent.getActivity(c, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CH)
                : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFFF0C04F)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true);
        // Before API 26 there is no channel importance, so priority sets the alert level instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH);
        ((NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE)).notify(id, b.build());
    }

    // --- receivers ---

    /** Fires when a reminder is due: shows it and refreshes the widget. */
    public static class ReminderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            // An intent without an id extra posts under id 1.
            Kit.show(c, i.getIntExtra("id", 1), i.getStringExtra("title"),
                    i.getStringExtra("text"), i.getStringExtra("page"));
            InfoWidget.refresh(c);
        }
    }

    /** Re-arms the reminders and refreshes the widget. */
    public static class BootReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            // Re-arms alarms from the stored array, which survives even when the system has
            // dropped the alarms.
            Kit.scheduleAll(c);
            InfoWidget.refresh(c);
        }
    }
}
