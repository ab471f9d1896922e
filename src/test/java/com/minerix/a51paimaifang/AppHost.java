package com.minerix.a51paimaifang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

/**
 * The host's part for the tests and the start: the backend stand-in on 127.0.0.1, the app pointed
 * at it, and the app's activities opened one after another as Android would open them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    /**
     * A new server for each test, started before it and stopped after it; the app's base addresses
     * are pointed at it in startServer.
     */
    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
        // The API base carries the "home/" path; api() builds its URLs on the same base, so the
        // test client and the app reach the same endpoints.
        GlobalVariable.fzBaseApi = server.baseUrl() + "home/";
        GlobalVariable.fzWebSite = server.baseUrl();
        GlobalVariable.hvCardBase = server.baseUrl();
        // the app's statics outlive a test (the splash resets only some): start as a fresh process does
        java.util.Arrays.fill(GlobalVariable.beRefreshPage, false);
        // A fixed city and position make city-based lists and distances the same on every run. The
        // position is written longitude first, then latitude.
        GlobalVariable.GPSCityName = "上海";
        GlobalVariable.myCurrentPos = "121.438088,31.191655";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, with the network and timer threads going on, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is in wall-clock time because the network and timer threads run on real
        // clocks. Looper time alone would never let their answers arrive.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idle first, so a condition already met by queued main-thread work passes without a
            // sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so one that becomes true on the last
            // pass still passes.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // A short pause lets the background threads answer without a busy spin.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper, with the network and timer threads going on, for this long: for what may still come. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Delegates to waitFor so the looper keeps draining for the whole span. waitFor's 20 s
        // limit caps the span: any millis above about 20000 fails instead of waiting.
        waitFor(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    /** Posts a form to the stand-in's API as another client would, and returns its answer. */
    public static JSONObject api(String path, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // The form is read as name and value pairs in turn, so it must have an even length.
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        Request request = new Request.Builder().url(GlobalVariable.fzBaseApi + path).post(body.build()).build();
        // A separate client outside the app, so the server sees a second caller. The try block
        // closes the response.
        try (Response r = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    /**
     * Registers a WeChat account at the stand-in, binds the phone and name when given, and keeps the
     * login where the app keeps it, for the next start; returns the user's token.
     */
    public String signIn(String account, String phone, String name) throws Exception {
        // The token from data.token is what later API calls pass as oid.
        String token = api("account/mobilewxregister", "code", "wx-" + account).getJSONObject("data").getString("token");
        if (phone != null) {
            // A code must be requested before setphone; issuedCode reads back the one the server
            // issued for that phone, and state 0 is required.
            api("vcode/vcode", "phone", phone);
            assertEquals(0, api("user/setphone", "oid", token, "phone", phone, "name", name, "vcode", server.issuedCode(phone)).getInt("state"));
        }
        // commit writes synchronously, so the login is stored under "unionid" before the activity
        // under test starts and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalVariable.g_local_cache, 0).edit().putString("unionid", token).commit();
        return token;
    }

    /** Opens the app at SplashActivity and follows it to the home screen. */
    public static MainActivity launchHome() {
        // The splash is built and then left; next() picks up the home screen from the intents the
        // app started.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return next(MainActivity.class, "the home screen");
    }

    /** Opens the activity that the app started last, which must be of the given class. */
    public static <T extends Activity> T next(Class<T> cls) {
        return next(cls, cls.getSimpleName());
    }

    private static <T extends Activity> T next(Class<T> cls, String what) {
        // Built from the app's own intent, so the extras the app put on it reach the activity.
        return Robolectric.buildActivity(cls, started(cls, what)).setup().get();
    }

    /** The intent of the next activity that the app started, which must be of the given class; the activity is not opened. */
    public static Intent started(Class<? extends Activity> cls) {
        return started(cls, cls.getSimpleName());
    }

    private static Intent started(Class<? extends Activity> cls, String what) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda pass out the intent it took. Each call consumes one
        // started intent, so an earlier unread start would be taken here and fail the class check.
        waitFor(what, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /**
     * Swipes the list up as a finger would, slowly enough not to fling, until its last row shows:
     * at least once, so a list that is all on screen is also pulled at its end.
     */
    public static void scrollToBottom(ListView list) {
        // At most 100 swipes before the test fails.
        for (int i = 0; i < 100; i++) {
            // Recomputed on every swipe. Each swipe drags from 80% to 20% of the list's height.
            float x = list.getWidth() / 2f, from = list.getHeight() * 0.8f, to = list.getHeight() * 0.2f;
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
            // Ten moves 50 ms apart over 500 ms. The up comes 500 ms after the last move at the
            // same point, so the release speed is near zero and no fling starts.
            for (int s = 1; s <= 10; s++)
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + s * 50, MotionEvent.ACTION_MOVE, x, from + (to - from) * s / 10, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, to, 0));
            shadowOf(Looper.getMainLooper()).idle();
            // For an empty list both sides are -1, so it returns after one swipe.
            if (list.getLastVisiblePosition() == list.getCount() - 1) return;
        }
        fail("the list did not reach its last row");
    }

    /** The text of the toast shown last, or null. */
    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of one TextView of the screen. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts that a user sees on the screen, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Hidden views are skipped along with all their children, since a user sees none of them.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
