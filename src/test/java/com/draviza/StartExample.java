// Plays the Unity player's part (not in the plain test run): starts DraviZaActivity with the SDK server
// stand-in, runs the Unity calls of a script (-Dscript=path, one "Method [argument]" a line) and prints
// every UnitySendMessage and return value. A method that DraviZaActivity lacks is called on
// com.jh.DraviZaDataAnalytics.instance(), with its arguments as a JSON array of strings.
// Run: mvn -o -q test -Dtest=StartExample -Dscript=examples/sample.txt
package com.draviza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.draviza.stub.SdkServer;
import com.google.gson.Gson;
import com.jh.DraviZaDataAnalytics;
import com.unity3d.player.UnityPlayer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs under Robolectric, so activities, the looper and logs are simulated in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Each activity built in this run, first the DraviZaActivity. They are destroyed in reverse
     * order at the end.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * How many Unity log lines have been printed, so each settle prints only new ones.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        List<String> script = Files.readAllLines(Paths.get(System.getProperty("script", "examples/sample.txt")));
        // Started before the activity, so the SDK's first requests have a server to reach. Stopped
        // in finally.
        SdkServer.start(18765);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
            // setup takes the activity through create, start and resume.
            screens.add(Robolectric.buildActivity(DraviZaActivity.class).setup());
            DraviZaActivity activity = (DraviZaActivity) screens.get(0).get();
            // Lets the startup work finish before the first script call.
            settle();
            for (String line : script) {
                // Splits off only the method name. For example, "pay {"a":1}" gives "pay" and the
                // rest as one string.
                String[] call = line.trim().split("\\s+", 2);
                if (call[0].isEmpty() || call[0].startsWith("#")) continue;
                System.out.println("> " + line.trim());
                Object target = activity;
                // An activity method receives the rest of the line as a single String argument.
                Object[] args = call.length > 1 ? new Object[] {call[1]} : new Object[0];
                // The argument count has to match, so "login" finds a method with no parameters.
                Method m = find(DraviZaActivity.class, call[0], args.length);
                if (m == null) {
                    target = DraviZaDataAnalytics.instance();
                    // For the analytics object the rest must be a JSON array. For example, track
                    // ["a","b"] calls track with two strings.
                    args = call.length > 1 ? new Gson().fromJson(call[1], String[].class) : args;
                    m = find(DraviZaDataAnalytics.class, call[0], args.length);
                }
                if (m == null) {
                    System.out.println("! no public method " + call[0] + " with " + args.length + " argument(s)");
                    continue;
                }
                Object result = null;
                // Only exceptions thrown inside the method are printed. Other reflection errors,
                // such as an argument of the wrong type, end the run through finally.
                try {
                    result = m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    System.out.println("! " + call[0] + " threw " + e.getCause());
                }
                // Settles first, so messages caused by the call print before its return value.
                settle();
                if (m.getReturnType() != void.class) System.out.println("< " + call[0] + " returned " + result);
            }
        } finally {
            // Destroys the activities newest first, then stops the server even when the run
            // failed.
            for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).destroy();
            SdkServer.stop();
        }
    }

    /**
     * getMethods includes inherited public methods. Among overloads with the same count, the first
     * one listed wins.
     */
    private static Method find(Class<?> type, String name, int arity) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == arity) return m;
        }
        return null;
    }

    /**
     * Runs the main looper and creates the activities the code starts (as Android would) until nothing
     * has happened for a second (at most 30 s), printing each new Unity message.
     */
    private void settle() {
        // Stops after one quiet second or 30 seconds in all.
        long end = System.currentTimeMillis() + 30_000, quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            // Pending looper work counts as activity before it is run.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every started intent. Each one builds its activity with that intent, as
            // Android would.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; busy = true) {
                System.out.println("(started " + i + ")");
                try {
                    // An intent without a component is printed but no activity is created for it.
                    if (i.getComponent() != null) screens.add(Robolectric.buildActivity(
                            Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
                } catch (ReflectiveOperationException | RuntimeException e) {
                    System.out.println("! could not create it: " + e);
                }
            }
            // Unity messages are read from the log under UnityPlayer's tag; printed skips the ones
            // already shown.
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
            for (; printed < logs.size(); printed++, busy = true) System.out.println("UnitySendMessage " + logs.get(printed).msg);
            // Any work, new activity or new message restarts the quiet second.
            if (busy) quietSince = System.currentTimeMillis();
            try {
                // The pause lets background threads, such as network replies, post work to the
                // looper. An interrupt ends settle early.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
