package com.valvomex.miner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valvomex.miner.activities.SplashActivity;
import com.valvomex.miner.services.ChatService;
import com.valvomex.stubs.StandInServer;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric the way a user meets it: the stand-in servers up, an activity
 * started, the activities it starts followed, its window drawn into a PNG and its text read.
 */
public final class AppRunner {

    private static StandInServer server;
    /** The activities started in the current test, and the application of that test. */
    private static final List<ActivityController<?>> running = new ArrayList<>();
    private static Application application;

    private AppRunner() {
    }

    /**
     * The one stand-in of this JVM; the app reads the addresses once, when its classes load.
     * HttpURLConnection is made OkHttp's, as on Android (the JDK's drops the body of a 401 in
     * streaming mode).
     */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
            server = new StandInServer();
            server.start();
            for (Map.Entry<String, String> e : server.settings().entrySet())
                System.setProperty(e.getKey(), e.getValue());
        }
        return server;
    }

    /** Stores the account's credentials as a log-in does, so that the app starts signed in. */
    public static void signIn(StandInServer.Account account) {
        DBHelper.saveUserCredentials(account.token, account.email);
    }

    /** Runs the launcher activity and follows it to Welcome, and on to the screen Welcome opens. */
    public static Activity launch() throws Exception {
        start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity welcome = follow();
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null ? follow() : welcome;
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) throws Exception {
        server();
        // A normal permission, granted when the app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // A new test has a new application: the last test's activities end, as with the app's
        // process, so that their sockets and timers feed no later test.
        if (application != RuntimeEnvironment.getApplication()) {
            for (ActivityController<?> old : running)
                try {
                    old.pause().stop().destroy();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            running.clear();
            application = RuntimeEnvironment.getApplication();
        }
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        running.add(controller);
        idle(0);
        return controller.get();
    }

    /** The controller of an activity that the current test started, to pause, stop, recreate or destroy it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : running)
            if (controller.get() == activity)
                return (ActivityController<T>) controller;
        throw new IllegalArgumentException(activity + " was not started by this test");
    }

    /**
     * Runs the chat service that the application started and bound when it was created, as the
     * platform would (Robolectric only records the start and the bind): the service is created,
     * and its binder is handed to the application's connection.
     */
    public static ServiceController<ChatService> runChatService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class), service.get().onBind(null));
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections()))
            app.bindService(new Intent(app, ChatService.class), connection, Application.BIND_AUTO_CREATE);
        idle(0);
        return service;
    }

    /** Taps an item of the activity's drawer list (R.id.left_drawer). */
    public static void openDrawerItem(Activity activity, int position) throws InterruptedException {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        idle(0);
    }

    /** Runs the main looper for ms of its clock, letting background threads post to it. */
    public static void idle(long ms) throws InterruptedException {
        long step = 50;
        for (long t = 0; t <= ms; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** Idles until the condition holds or 20 s of wall time have passed; returns the condition. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Waits for the next activity of the app that it starts and brings it up, or returns null.
     * Intents for the system's screens (a permission request, a browser) are passed over.
     */
    public static Activity follow() throws Exception {
        final Intent[] next = new Intent[1];
        await(() -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        });
        if (next[0] == null || next[0].getComponent() == null)
            return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        return start(cls, next[0]);
    }

    /** The text of every shown TextView (buttons and fields included) in the activity's window. */
    public static String visibleText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString().trim();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
