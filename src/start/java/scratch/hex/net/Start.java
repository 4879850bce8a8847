package scratch.hex.net;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches Hexapp and MainActivity on their host, Robolectric, as a 1080x1920 phone
 * (robolectric.properties), and writes what the window shows to target/start-window.png.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Kept so that finally can put it back, because the crash library's init provider installs
        // its own handler.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        HttpServer server = Host.startServer(new File("target/server-data"));
        try {
            Host.installExpansionFile();
            Host.grantStoragePermission();
            Host.installContentProviders();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs what the activity posted to the main looper during setup, so the saved window
            // shows those results.
            Host.idleMainLooper();
            write(activity.getWindow().getDecorView(), new File("target/start-window.png"));
        } finally {
            server.stop(0);
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
    }

    private static void write(View view, File png) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: the window is in " + png.getAbsolutePath());
    }
}
