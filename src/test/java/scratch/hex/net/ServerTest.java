/*
 * Exercises what the app sends to the test server and what it gets back: feedback text, the shared
 * picture, batched usage records, crash reports and MotchActivity's image rating. Results are read
 * per endpoint name with received and waitReceived, and ratings from marks.properties in
 * serverData. launchDrawing opens the first content and its menu so that menuButton can reach the
 * upper row. The failure test takes the server down, answers 503 from a local HttpServer on the
 * same port and then brings the server back.
 */
package scratch.hex.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10, 11, 14, 15 and 17: what reaches the server, and what comes back from it. */
public class ServerTest extends AppTest {

    private void launchDrawing() {
        launch();
        android.widget.GridView grid = activity.findViewById(R.id.contentGridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        // The double tap opens the menu, which the feedback and share tests press into.
        doubleTap(activity.sv, 540, 1200);
    }

    /**
     * Depth-first search returning the first EditText in the view tree, or null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void job10_feedbackTextReachesTheServer() throws Exception {
        launchDrawing();
        // Upper button 2 opens the feedback dialog, found as the latest AlertDialog.
        press(menuButton("menuButtonsUpper", 2), 60);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("more colours please");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The text arrives followed by a line ending in " V92".
        waitReceived("feedback", "more colours please\n V92");
        // The report opens with the same "== " + phone model header as the usage records in job14.
        assertTrue(received("feedback").startsWith("== " + Jutil.getPhoneModel() + Jutil.DELIM_FN));
        assertEquals("thanks!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job11_shareHandsAWatermarkedPictureToAChooser() throws Exception {
        launchDrawing();
        press(menuButton("menuButtonsUpper", 3), 60);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The receiving app can read the picture only through this URI grant.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        Bitmap shared;
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            shared = BitmapFactory.decodeStream(in);
        }
        int conto = colourOf("i_" + activity.bctrl.getContentCode() + "_conto");
        assertColour("picture", conto, shared.getPixel(540, 900));
        // A pixel 60 by 40 in from the bottom-right corner must differ from the clean colour,
        // showing the watermark.
        assertTrue("watermark", distance(shared.getPixel(1080 - 60, 1920 - 40), conto) > 60);
    }

    @Test
    public void job14_usageRecordsArePostedPast75RecordsAndOnPause() throws Exception {
        launch();
        // 76 appends go past 75 records, so one batch is posted ending with T76 and holding
        // nothing later.
        for (int i = 1; i <= 76; i++) {
            activity.surfctrl.append("T" + i, "x");
        }
        waitReceived("surf", "~T76~x\n");
        assertTrue(received("surf").startsWith("== " + Jutil.getPhoneModel() + Jutil.DELIM_FN));
        assertFalse(received("surf").contains("~T77~"));
        // These three fall below the threshold and are posted only when the activity pauses.
        activity.surfctrl.append("P1", "x");
        activity.surfctrl.append("P2", "x");
        activity.surfctrl.append("P3", "x");
        controller.pause();
        waitReceived("surf", "~P3~x\n");
    }

    @Test
    public void job14_theEmulatorPostsNoUsageRecords() throws Exception {
        asEmulator();
        launch();
        for (int i = 1; i <= 80; i++) {
            activity.surfctrl.append("T" + i, "x");
        }
        controller.pause();
        waitForNetworkTasks();
        // Nothing at all reaches "surf" from the emulator, even after 80 appends and a pause.
        assertEquals("", received("surf"));
    }

    @Test
    public void job15_crashWritesTheLogAndCrashActivitySendsItWithTheStackTrace() throws Exception {
        launch();
        Jutil.log3("Test", "just before the crash");
        // Runs the crash library's listener directly, without a real crash, so the log is written
        // to error.txt.
        CustomActivityOnCrash.getConfig().getEventListener().onLaunchErrorActivity();
        String saved = new String(Files.readAllBytes(new File(app().getFilesDir(), "error.txt").toPath()));
        assertTrue(saved.contains("Z") && saved.contains("just before the crash"));

        // CrashActivity is built with the crash library's own extra keys, holding the stack trace
        // and config.
        Intent crash = new Intent(app(), CrashActivity.class)
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE", "java.lang.IllegalStateException: boom")
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_CONFIG", CustomActivityOnCrash.getConfig());
        CrashActivity crashActivity = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        Button restart = crashActivity.findViewById(R.id.restart_button);
        assertEquals("restart...", restart.getText().toString());
        assertTrue(restart.hasOnClickListeners());
        waitReceived("crash", "java.lang.IllegalStateException: boom");
        String report = received("crash");
        // The sent report holds the stack trace, an ERROR line and the log line written before the
        // crash.
        assertTrue(report.contains("\nERROR") && report.contains("just before the crash"));

    }

    @Test
    public void job17_motchShowsServerImagesUntilAllAreRated() throws Exception {
        MotchActivity motch = Robolectric.buildActivity(MotchActivity.class).setup().get();
        TextView name = motch.findViewById(R.id.nameId);
        ImageView image = motch.findViewById(R.id.mainImageView);
        waitFor("first image", () -> "motch_1.png".equals(name.getText().toString()));
        // The toast counts the images left to rate, 3 at the start and 2 after the first rating.
        assertEquals("3remain", ShadowToast.getTextOfLatestToast());
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        motch.onLikeClick(image);
        waitFor("second image", () -> "motch_2.png".equals(name.getText().toString()));
        assertEquals("2remain", ShadowToast.getTextOfLatestToast());
        motch.onDislikeClick(image);
        waitFor("third image", () -> "motch_3.png".equals(name.getText().toString()));
        motch.onBlackClick(image);
        waitFor("all done", () -> "all done!".equals(ShadowToast.getTextOfLatestToast()));
        String marks = new String(Files.readAllBytes(new File(serverData, "marks.properties").toPath()));
        // Like, dislike and black are stored as 2, 4 and "black" for the three images.
        assertTrue(marks, marks.contains("motch_1.png=2") && marks.contains("motch_2.png=4") && marks.contains("motch_3.png=black"));

        // A rating after the last image changes nothing on the server and does not finish the
        // activity.
        motch.onLikeClick(image);
        waitForNetworkTasks();
        assertEquals(marks, new String(Files.readAllBytes(new File(serverData, "marks.properties").toPath())));
        assertFalse(motch.isFinishing());
    }

    private static boolean logged(String text) {
        // Matches a substring in the NetworkTask log messages, where the failures below are
        // reported.
        return ShadowLog.getLogsForTag("NetworkTask").stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void job17_aRatingThatFailsKeepsTheImageToBeRatedAgain() throws Exception {
        MotchActivity motch = Robolectric.buildActivity(MotchActivity.class).setup().get();
        TextView name = motch.findViewById(R.id.nameId);
        ImageView image = motch.findViewById(R.id.mainImageView);
        waitFor("first image", () -> "motch_1.png".equals(name.getText().toString()));

        serverDown();
        motch.onLikeClick(image);
        waitFor("connection refused", () -> logged("IOException"));
        waitForNetworkTasks();
        // Binds the port taken from R.string.server_url and answers every request with 503 and no
        // body.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Uri.parse(app().getString(R.string.server_url)).getPort()), 0);
        busy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        busy.start();
        try {
            motch.onDislikeClick(image);
            waitFor("status 503", () -> logged("NOT 200"));
            waitForNetworkTasks();
        } finally {
            // Stopped in finally so that the port is free again for serverUp.
            busy.stop(0);
        }
        serverUp();
        // Neither failed rating advanced the image, so it is still the first one.
        assertEquals("motch_1.png", name.getText().toString());

        motch.onLikeClick(image);
        waitFor("second image", () -> "motch_2.png".equals(name.getText().toString()));
        String marks = new String(Files.readAllBytes(new File(serverData, "marks.properties").toPath()));
        // The repeated like is stored as 2 for the first image once the server answers.
        assertTrue(marks, marks.contains("motch_1.png=2"));
    }
}
