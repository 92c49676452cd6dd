package com.example.achc.achcywapptest;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.achc.achcywapptest.utils.F;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import wtdapi.WtdApi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tests' common ground: the stand-in server, waiting for Volley's answers, and a login. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    public static final String PHONE = "13800138000";
    public static final String PWD = "abc123";

    /** utils.F as a new process has it: each test starts from there. */
    private static Map<Field, Object> fresh;

    @Before
    public void startServer() throws Exception {
        WtdApi.start();
        // F's public fields are read once, on the first test, while they still hold their initial
        // values. Later tests restore them, so a token, phone or email that one test sets does not
        // reach the next. Every public field of F must be static and non-final, or get(null) and
        // set() throw.
        if (fresh == null) {
            fresh = new HashMap<>();
            for (Field f : F.class.getFields()) {
                fresh.put(f, f.get(null));
            }
        }
        for (Map.Entry<Field, Object> e : fresh.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds (a Volley retry takes 5). */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        // The condition is checked after each idle, so one that already holds returns without
        // sleeping. The deadline is checked only after a failed check.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Volley delivers its answers on the main looper, so the looper has to be run before
            // the condition can change.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until a toast with that text shows. */
    public static void waitToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the step four times and checks that it leaves no threads behind: a request queue of its own starts five. */
    public static void assertLeavesNoThreads(Callable<?> step) throws Exception {
        step.call();
        // The first run is not counted, so threads started once, such as the app's shared queue,
        // are already there. Three runs that each left a new queue would add 15 threads.
        int before = Thread.activeCount();
        for (int i = 0; i < 3; i++) {
            step.call();
        }
        assertTrue("threads left behind", Thread.activeCount() < before + 5);
    }

    public static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent()).setup().get();
    }

    /** The activity that the given one started last, built and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started", i != null && i.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, i).setup().get();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** A finger down at the first y, moved through the next, and lifted at the last. */
    public static void drag(View v, int... ys) {
        for (int i = 0; i < ys.length; i++) {
            // With two ys there is no MOVE. With one y only DOWN is sent, since i == 0 is tested
            // first, and the finger is never lifted.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 10 ms apart (0, 10, 20 ms for three ys) at a fixed x of 5.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 10L * i, action, 5, ys[i], 0));
        }
    }

    /** Calls the server as the app does, for a test's own set-up. */
    public static String call(String pathAndQuery) throws Exception {
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://api.example:38830" + pathAndQuery).openConnection();
        con.setRequestMethod("POST");
        try (InputStream in = con.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // "\\A" makes the whole body one token. An empty body makes next() throw
            // NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    /** Logs the ready account in as loginPageActivity does, for the screens behind the login. */
    public static void login() throws Exception {
        String r = call("/wtdapi/mLogin?mobile=" + PHONE + "&password=" + PWD);
        F.phone = PHONE;
        // (?s) lets .* cross newlines. Without a hex token the pattern does not match, and the
        // whole response becomes the token.
        F.token = r.replaceAll("(?s).*\"token\":\"([0-9a-f]+)\".*", "$1");
        RuntimeEnvironment.getApplication().getSharedPreferences("default", 0).edit().putString("mobile", PHONE).commit();
    }
}
