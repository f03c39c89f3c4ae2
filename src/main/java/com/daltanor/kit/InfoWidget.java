/*
 * Renders a three-line home-screen widget whose text comes from a JSON object stored under the
 * "widget" preference. An entry for today's date in "days" is preferred, then the "fallback"
 * array, then the built-in lines. Both the system update callback and the static refresh entry
 * point, which the reminder and boot receivers call, go through one draw routine. That routine
 * builds the lines once, pushes the same views to every placed instance, and makes each one open
 * KitActivity when tapped.
 */
package com.daltanor.kit;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home-screen widget with three text lines; tapping opens the app.
 *  Lines come from the stored "widget" JSON: today's entry under "days",
 *  otherwise "fallback", otherwise the built-in defaults. */
public class InfoWidget extends AppWidgetProvider {

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        draw(ctx, mgr, ids);
    }

    static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, InfoWidget.class));
        // When no instance is placed there is nothing to draw, so callers can invoke refresh at
        // any time.
        if (ids != null && ids.length > 0) draw(ctx, mgr, ids);
    }

    private static void draw(Context ctx, AppWidgetManager mgr, int[] ids) {
        // These defaults remain for any slot the JSON does not fill; a one-element array replaces
        // only the first line, keeping the second and blank third.
        String[] lines = { Kit.label(ctx), "פותחים את האפליקציה כדי לעדכן", "" };
        try {
            // A malformed stored value throws here, and the catch below leaves the defaults
            // untouched.
            JSONObject w = new JSONObject(
                    Kit.prefs(ctx).getString("widget", "{}"));
            // Locale.US keeps ASCII digits, so the key matches ones written in this pattern
            // whatever the device locale.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new Date());
            JSONObject days = w.optJSONObject("days");
            JSONArray stored = days != null ? days.optJSONArray(today) : null;
            if (stored == null) stored = w.optJSONArray("fallback");
            if (stored != null) {
                for (int i = 0; i < 3 && i < stored.length(); i++)
                    lines[i] = stored.optString(i);
            }
        } catch (Exception ignored) {}

        Intent open = new Intent(ctx, KitActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Fixed request code 5 with FLAG_UPDATE_CURRENT, so every redraw reuses one PendingIntent
        // shared by all instances.
        PendingIntent pi = PendingIntent.getActivity(ctx, 5, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        for (int id : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget);
            v.setTextViewText(R.id.w_1, lines[0]);
            v.setTextViewText(R.id.w_2, lines[1]);
            v.setTextViewText(R.id.w_3, lines[2]);
            v.setOnClickPendingIntent(R.id.w_root, pi);
            mgr.updateAppWidget(id, v);
        }
    }
}
