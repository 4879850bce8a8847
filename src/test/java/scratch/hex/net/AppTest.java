package scratch.hex.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app as Host does: a phone with the expansion file, and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static HttpServer server;
    static File serverData;

    ActivityController<MainActivity> controller;
    MainActivity activity;
    Host.BitmapSurfaceHolder holder;

    @Before
    public void setUpHost() throws IOException {
        if (server == null) {
            serverData = Files.createTempDirectory("server").toFile();
            server = Host.startServer(serverData);
        }
        for (File f : serverData.listFiles()) {
            f.delete();
        }
        Host.installExpansionFile();
        Host.grantStoragePermission();
        // Each test is a new process of the app: Glide starts anew, without jobs whose results
        // were posted to an earlier test's main looper.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
    }

    /** Ends the app's render loop as Android does: the surface is destroyed, then released. */
    @After
    public void releaseSurface() {
        if (holder != null) {
            activity.sv.setVisibility(View.VISIBLE);
            activity.sv.surfaceDestroyed(holder);
            holder.release();
            holder = null;
        }
    }

    /** Stops the server stand-in; serverUp(), or the next test, starts it again. */
    static void serverDown() {
        server.stop(0);
        server = null;
    }

    static void serverUp() throws IOException {
        server = Host.startServer(serverData);
    }

    static void asEmulator() {
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:9/PSR1/123:userdebug/dev-keys");
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void storyShown() {
        app().getSharedPreferences(MainActivity.SH_PREF, 0).edit().putInt("story_shown", 1).commit();
    }

    /** A launch after the story: MainActivity up, its surface created, the grid shown. */
    MainActivity launch() {
        storyShown();
        start();
        holder = new Host.BitmapSurfaceHolder(1080, 1920);
        activity.sv.surfaceCreated(holder);
        idle();
        return activity;
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms pass on the app's clock (the wall clock) and on the main looper's. */
    static void pass(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(what, condition.getAsBoolean());
        idle();
    }

    static String received(String operation) {
        File log = new File(serverData, operation + ".log");
        try {
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static void waitReceived(String operation, String text) throws InterruptedException {
        try {
        waitFor(operation + " with " + text, () -> received(operation).contains(text));
        } finally {
            if (!received(operation).contains(text)) {
                System.out.println(operation + " received: " + received(operation));
            }
        }
    }

    static void waitForNetworkTasks() throws InterruptedException {
        waitFor("network tasks done", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    }

    /** The frame that the app's render loop draws next. */
    Bitmap frame() throws InterruptedException {
        idle();
        assertTrue("frame drawn", holder.drawFrame());
        return holder.bitmap;
    }

    Bitmap stencil() {
        return ReflectionHelpers.getField(activity.sv, "holderStencilLayer");
    }

    /** A finger down at the first point, moved through the others, up after ms. */
    static void touch(View view, long ms, float... xy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        int moves = xy.length / 2 - 1;
        for (int i = 1; i <= moves; i++) {
            pass(ms / (moves + 1));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, xy[2 * i], xy[2 * i + 1], 0));
        }
        pass(ms / (moves + 1));
        float x = xy[xy.length - 2], y = xy[xy.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Two quick taps, well after any earlier tap, so that the first does not pair with it. */
    static void doubleTap(View view, float x, float y) {
        pass(500);
        touch(view, 60, x, y);
        pass(100);
        touch(view, 60, x, y);
    }

    Jutil.FriendlyButton menuButton(String field, int index) {
        java.util.List<Jutil.FriendlyButton> buttons = ReflectionHelpers.getField(activity, field);
        return buttons.get(index);
    }

    void press(Jutil.FriendlyButton button, long ms) {
        touch(activity.sv, ms, button.cx, button.cy);
    }

    /** The colour of a placeholder picture in the app's resources, e.g. "i_sea_conto". */
    static int colourOf(String drawable) {
        int id = app().getResources().getIdentifier(drawable, "drawable", app().getPackageName());
        Bitmap picture = android.graphics.BitmapFactory.decodeResource(app().getResources(), id);
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    static void assertColour(String what, int expected, int actual) {
        assertTrue(what + ": " + Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
                distance(expected, actual) < 24);
    }

    static int distance(int c1, int c2) {
        return Math.abs(Color.red(c1) - Color.red(c2)) + Math.abs(Color.green(c1) - Color.green(c2))
                + Math.abs(Color.blue(c1) - Color.blue(c2));
    }
}
