package scratch.hex.net;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import cat.ereza.customactivityoncrash.provider.CaocInitProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.ScratchServer;

/**
 * The host's part of a run under Robolectric, as a phone, Google Play and Android would do it:
 * the expansion file in the obb folder, storage permission, the app's content providers, a surface
 * for ScratchView, and the app's server (the stand-in) where the app's setting points.
 */
final class Host {

    static final File EXPANSION_FILE = new File("target/main.88.scratch.hex.net.obb");
    static final File SERVER_IMAGES = new File("stubs/server/images");

    private Host() {
    }

    /** Puts the expansion file where Google Play would, on mounted external storage. */
    static File installExpansionFile() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/scratch.hex.net/" + EXPANSION_FILE.getName());
        obb.getParentFile().mkdirs();
        Files.copy(EXPANSION_FILE.toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return obb;
    }

    static void grantStoragePermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** As Android does at process start: customactivityoncrash's init provider installs its handler. */
    static void installContentProviders() {
        Robolectric.setupContentProvider(CaocInitProvider.class,
                "scratch.hex.net.customactivityoncrashinitprovider");
    }

    /** Starts the server stand-in on the port of the app's server setting. */
    static HttpServer startServer(File dataDir) throws IOException {
        Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        return ScratchServer.start(url.getPort(), dataDir, SERVER_IMAGES);
    }

    static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A surface whose canvas is a bitmap. Like a display, it hands out a canvas once per frame:
     * lockCanvas waits for drawFrame(); after release() it hands out no canvas, and a post fails.
     */
    static class BitmapSurfaceHolder implements SurfaceHolder {
        final Bitmap bitmap;
        private final Semaphore frameDue = new Semaphore(0);
        private final Semaphore framePosted = new Semaphore(0);
        private volatile boolean released;
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };

        BitmapSurfaceHolder(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        /** Lets the render loop draw one frame and waits until it is posted. */
        boolean drawFrame() throws InterruptedException {
            frameDue.release();
            return framePosted.tryAcquire(10, TimeUnit.SECONDS);
        }

        void release() {
            released = true;
            frameDue.release();
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            frameDue.acquireUninterruptibly();
            return released ? null : new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            if (released) {
                throw new IllegalStateException("surface released");
            }
            framePosted.release();
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
