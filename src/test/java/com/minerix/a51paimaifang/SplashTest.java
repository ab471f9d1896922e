/*
 * Robolectric tests of the splash screen: its countdown leading to home with the banners loaded, a
 * splash destroyed before the countdown ends opening nothing, and a newer version prompting an
 * update that downloads the APK.
 */
package com.minerix.a51paimaifang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

public class SplashTest extends AppHost {

    @Test
    public void splashCountsDownLoadsTheBannersThenOpensHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Button timer = splash.findViewById(R.id.btn_timer);
        // The countdown text is one digit followed by s, such as 3s.
        waitFor("the countdown", () -> timer.getText().toString().matches("\\ds"));
        assertEquals(View.VISIBLE, timer.getVisibility());

        next(MainActivity.class);
        assertTrue(GlobalVariable.g_banner_list.size() > 0);
        // Banner URLs are expected to point at the test server.
        assertTrue(GlobalVariable.g_banner_list.get(0).startsWith(server.baseUrl()));
    }

    @Test
    public void aSplashLeftBeforeItsCountdownEndsOpensNothingLater() {
        // Held answers reach the splash only after it is destroyed; neither they nor the countdown
        // may start a screen after that.
        server.hold();
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        server.release();
        runFor(4500);   // the countdown's time
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void newerVersionAsksToUpdateAndDownloads() {
        // Compared part by part, 10 is above 3; as text, 2.0.10 sorts before 2.0.3.
        server.setLatestVersion("2.0.10"); // newer than this 2.0.3, though not as text
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("APP新版发布", shadowOf(dialog).getTitle().toString());
        // The countdown is hidden while the update dialog shows.
        assertEquals(View.GONE, splash.findViewById(R.id.btn_timer).getVisibility());

        shadowOf(splash.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE));
        waitFor("the download", () -> downloads.getRequestCount() > 0);
        // The download URL is the server base, then 51apps/51paimaifang_android_v, the new version
        // and .apk.
        assertEquals(server.baseUrl() + "51apps/51paimaifang_android_v2.0.10.apk",
                shadowOf(downloads.getRequest(0)).getUri().toString());
    }
}
