/* Starts the app the way its host, Robolectric, does: mvn test -Dtest=Start */
package com.daltanor.kit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs as a single test under Robolectric to boot the app and print its state.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so whichever activity the launcher would open
        // is started.
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Activity a = Robolectric.buildActivity(
                Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
                .setup().get();
        // The first child of the content frame is the view the activity set, cast here to WebView.
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Prints the loaded URL, title, version and notification permission for a quick look at
        // startup.
        System.out.println("url: " + shadowOf(web).getLastLoadedUrl() + ", title: " + a.getTitle()
                + ", version: " + Kit.version(a) + ", notifications: " + Kit.canNotify(a));
    }
}
