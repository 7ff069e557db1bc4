package com.lannemex.usm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lannemex.usm.model.AppModelLocator;
import com.lannemex.usm.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the stand-in backend: launches activities the way the
 * app starts them and waits for the server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;
    /** The controllers of the activities started, the last one on top. */
    protected final Deque<ActivityController<?>> shown = new ArrayDeque<>();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
        System.setProperty("usm.base_url", server.baseUrl());
        forgetAppState();
    }

    /** Drops what the app holds in memory, as a new start of its process does. */
    protected static void forgetAppState() throws ReflectiveOperationException {
        Field instance = AppModelLocator.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main thread until the condition holds, for at most ten seconds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    /** Starts the manifest's launcher activity, as a tap on the app's icon does. */
    protected Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        return start(main.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** Creates and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.push(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Ends an activity that has finished, as Android does: pause, stop, destroy. */
    protected void leave(Activity activity) {
        assertTrue(activity.isFinishing());
        for (ActivityController<?> controller : shown) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Recreates the top activity with its saved state, as a rotation does, and returns the new one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate() {
        ActivityController<?> controller = shown.peek().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return (T) controller.get();
    }

    /** Waits for the app to start another activity, then starts it. */
    protected <T extends Activity> T next() throws ClassNotFoundException {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return start(intent[0]);
    }

    /** Logs in from the launcher with the login form, and returns the screen that follows. */
    protected <T extends Activity> T logIn(String email, String password) throws ClassNotFoundException {
        launch();
        Activity login = next();
        type(login, R.id.et_username, email);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.login_btn_login).performClick();
        return next();
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    protected static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    protected static void type(Activity activity, int id, String text) {
        TextView view = activity.findViewById(id);
        assertNotNull(view);
        view.setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
