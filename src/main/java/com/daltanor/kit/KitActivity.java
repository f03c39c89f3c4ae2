/*
 * The app's one screen: a WebView on the page in assets, with a bridge through which that page sets
 * the reminders and the widget's lines. A notification tap names a page in the "page" extra, which
 * opens as the URL's fragment, also when the activity is already on top.
 */
package com.daltanor.kit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** Launcher activity: the asset page, coloured from Kit.color. */
public class KitActivity extends Activity {
    private WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Kit.color(this, "top"));
        web = new WebView(this);
        web.setBackgroundColor(Kit.color(this, "bg"));
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(this), "Kit");
        setContentView(web);
        open(getIntent());
        // Reminders show only with the permission, so ask for it when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Kit.canNotify(this))
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        open(i);
    }

    private void open(Intent i) {
        String page = i.getStringExtra("page");
        web.loadUrl("file:///android_asset/index.html" + (page != null ? "#" + page : ""));
    }

    /** What the page calls as window.Kit. */
    static class Bridge {
        private final Context c;

        Bridge(Context c) { this.c = c.getApplicationContext(); }

        @JavascriptInterface public void setReminders(String json) { Kit.setReminders(c, json); }

        @JavascriptInterface public String reminders() {
            return Kit.prefs(c).getString("reminders", "[]");
        }

        @JavascriptInterface public void setWidget(String json) {
            Kit.prefs(c).edit().putString("widget", json).apply();
            InfoWidget.refresh(c);
        }

        @JavascriptInterface public String version() { return Kit.version(c); }

        @JavascriptInterface public boolean canNotify() { return Kit.canNotify(c); }
    }
}
