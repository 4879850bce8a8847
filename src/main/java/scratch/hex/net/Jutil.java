package scratch.hex.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.io.IOUtils;

/**
 * The app's helpers: logging, time, numbers, display metrics, files, threads, dialogs and the
 * menu's round buttons.
 */
public class Jutil {

    // One character each, and none a regex metacharacter: NetworkTask drops origin + DELIM_METADATA
    // with substring(2), and dbreadarr splits on it with String.split. They also travel in an HTTP
    // header (the multipart filename), so they stay ASCII.
    public static final String DELIM_METADATA = "~";
    public static final String DELIM_EXTRA = "&";
    public static final String DELIM_SURFDATA = ";";
    public static final String DELIM_FN = "_";
    public static final int BUTTON_DEFAULTWHITE = Color.WHITE;
    /** The name of the marker file that makes a phone a developer's (see README). */
    public static final String ADMIN_FILE = "scratch.hex.net.admin";
    public static Boolean preFlightCheckListHalal = true;

    private static final Random RANDOM = new Random();
    private static final float FINGER_SIZE_MM = 5.5f;

    public interface GeneralCommand { void execute(); }
    public interface GeneralStringCommand { void execute(String str); }
    public interface GeneralStringBitmapCommand { void execute(String str1, String str2, Bitmap bmp); }
    public interface GeneralEditTextCommand { void execute(EditText editText); }

    // ---------- logging

    public static void log1(String tag, String msg) { log(Log.VERBOSE, tag, msg); }
    public static void log2(String tag, String msg) { log(Log.DEBUG, tag, msg); }
    public static void log3(String tag, String msg) { log(Log.INFO, tag, msg); }
    public static void log5(String tag, String msg) { log(Log.ERROR, tag, msg); }
    public static void log6(String tag, String msg) { log(Log.ASSERT, tag, msg); }

    private static void log(int level, String tag, String msg) {
        Log.println(level, tag, String.valueOf(msg));
        Hexapp.appendLogStr(tag + ": " + msg);
    }

    /** User log: kept apart from the debug log, in Hexapp's ulog string. */
    public static void ulog(String tag, String msg) {
        Hexapp.appendULogStr(tag + ": " + msg);
    }

    /** Short temporary log, to logcat only. */
    public static void tlog(String msg) {
        Log.d("tlog", String.valueOf(msg));
    }

    // ---------- time

    public static long getTimeMs() {
        return System.currentTimeMillis();
    }

    public static String getDate_Time() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.US).format(new Date(getTimeMs()));
    }

    public static String getTimeFormattedFastMinutes() {
        return new SimpleDateFormat("yyyyMMddHHmm ", Locale.US).format(new Date(getTimeMs()));
    }

    // ---------- numbers

    public static int round(double v) { return (int) Math.round(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static int clip(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    public static float clip(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }

    public static float norm(float dx, float dy) { return (float) Math.sqrt(dx * dx + dy * dy); }

    /** Where v lies between min and max, as 0..1, clipped at both ends. */
    public static float getFract(float v, float min, float max) {
        return clip((v - min) / (max - min), 0f, 1f);
    }

    /** A random int in [0, n). */
    public static int randint(int n) { return RANDOM.nextInt(n); }

    public static float randfloat(float max) { return RANDOM.nextFloat() * max; }

    /** A random permutation of 0..n-1. */
    public static ArrayList<Integer> randArrayList(int n) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < n; i++) { list.add(i); }
        Collections.shuffle(list, RANDOM);
        return list;
    }

    public static String int2str(int v) { return Integer.toString(v); }
    public static String float2str(float v) { return Float.toString(v); }
    public static String long2str(long v) { return Long.toString(v); }
    public static int str2int(String s) { return Integer.parseInt(s.trim()); }

    /** Hue in degrees, saturation and value 0..1. */
    public static int hsv(float h, float s, float v) { return Color.HSVToColor(new float[]{h, s, v}); }

    public static int dp2px(int dp) {
        return round(dp * Hexapp.getAppContext().getResources().getDisplayMetrics().density);
    }

    // ---------- display

    /** The screen in pixels (dpWidth x dpHeight, e.g. 1080x1920), and pixel/mm conversion. */
    public static class AllDisplayMetrics {
        public float dpWidth, dpHeight, aspectRatio, fingerSizePx;
        private float pxPerMm;

        public float px2mm(float px) { return px / pxPerMm; }
    }

    public static AllDisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        AllDisplayMetrics adm = new AllDisplayMetrics();
        adm.dpWidth = dm.widthPixels;
        adm.dpHeight = dm.heightPixels;
        adm.aspectRatio = adm.dpHeight / adm.dpWidth;
        adm.pxPerMm = dm.xdpi / 25.4f;
        adm.fingerSizePx = FINGER_SIZE_MM * adm.pxPerMm;
        return adm;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Centres of n buttons spread over width: n buttons and n+1 gaps, each button ratio times a gap.
     */
    public static int[] getButtonPositions(int n, float width, float ratio) {
        float gap = width / (n * ratio + n + 1);
        float button = ratio * gap;
        int[] centres = new int[n];
        for (int i = 0; i < n; i++) {
            centres[i] = round(gap + button / 2 + i * (button + gap));
        }
        return centres;
    }

    // ---------- device

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk");
    }

    public static String getPhoneModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean adminFileExists() {
        return new File(Environment.getExternalStorageDirectory(), ADMIN_FILE).exists();
    }

    public static String getServer(boolean localhost) {
        // Both point at the setting, whose default is the server stand-in on loopback.
        return Hexapp.getAppContext().getString(R.string.server_url);
    }

    // ---------- threads

    public static void threadRun(Runnable runnable) {
        new Thread(runnable).start();
    }

    /** Runs on the main thread after ms. */
    public static void timerRun(long ms, Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, ms);
    }

    // ---------- UI

    public static void toast(String msg) {
        timerRun(0, () -> Toast.makeText(Hexapp.getAppContext(), msg, Toast.LENGTH_SHORT).show());
    }

    /** onOk receives the text field (null without one); a null command does nothing. */
    public static void dialog(Context context, boolean withTextField, String title, String message, String okText,
                              String cancelText, GeneralEditTextCommand onOk, GeneralCommand onCancel) {
        final EditText editText = withTextField ? new EditText(context) : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, (d, which) -> { if (onOk != null) { onOk.execute(editText); } })
                .setNegativeButton(cancelText, (d, which) -> { if (onCancel != null) { onCancel.execute(); } });
        if (editText != null) { builder.setView(editText); }
        builder.show();
    }

    /** Hands the picture to a share chooser as a content URI that the receiving app may read. */
    public static void sharingIsCaring(Bitmap bitmap, Context context) {
        File dir = new File(context.getCacheDir(), "shared");
        dir.mkdirs();
        File file = new File(dir, "scratch.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            log5("Jutil", "sharingIsCaring: " + e.getMessage());
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "share"));
    }

    // ---------- files

    private static File privateFile(String dir, String name, String ext) {
        return new File(Hexapp.getAppContext().getDir(dir, Context.MODE_PRIVATE), name + "." + ext);
    }

    /** Writes name.jpg into the app's private dir. */
    public static void saveBitmap(Bitmap bmp, String dir, String name) {
        try (OutputStream out = new FileOutputStream(privateFile(dir, name, "jpg"))) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            log5("Jutil", "saveBitmap: " + e.getMessage());
        }
    }

    public static boolean checkBitmapExists(String dir, String name) {
        return fileExists(dir, name, "jpg");
    }

    public static boolean fileExists(String dir, String name, String ext) {
        return privateFile(dir, name, ext).exists();
    }

    public static String loadStringFromResource(Context context, int resId) {
        return new String(loadByteArrayFromResource(resId, context));
    }

    public static byte[] loadByteArrayFromResource(int resId, Context context) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            log5("Jutil", "loadByteArrayFromResource: " + e.getMessage());
            return new byte[0];
        }
    }

    /** {width, height} of a drawable, read without decoding its pixels. */
    public static int[] getActualBitmapSize(Resources res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /** Decodes a drawable, subsampled by a power of two while it stays at least reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        int[] size = getActualBitmapSize(res, resId);
        int sample = 1;
        while (size[0] / (sample * 2) >= reqWidth && size[1] / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    // ---------- drawing

    public static Path getTrianglePath(float x1, float y1, float x2, float y2, float x3, float y3) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        return path;
    }

    /** A round menu button: bitmap0 drawn centred at cx, cy, dimButton wide, on a disc of colour. */
    public static class FriendlyButton {
        public Bitmap bitmap0;
        public float cx, cy, dimButton;
        public String helpTxt = "";
        public boolean isSwitch = false;
        public boolean isActive = false;
        private final int colour;
        private final boolean withDisc;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public FriendlyButton(Bitmap bitmap, float cx, float cy, float dimButton, int colour, boolean withDisc) {
            this.bitmap0 = bitmap;
            this.cx = cx;
            this.cy = cy;
            this.dimButton = dimButton;
            this.colour = colour;
            this.withDisc = withDisc;
        }

        public void setState(boolean active) {
            isActive = active;
        }

        public void draw(Canvas canvas) {
            float r = dimButton / 2;
            if (withDisc) {
                // an active switch shows a green disc
                paint.setColor(isSwitch && isActive ? Color.GREEN : colour);
                canvas.drawCircle(cx, cy, r * 1.1f, paint);
            }
            canvas.drawBitmap(bitmap0, null, new RectF(cx - r, cy - r, cx + r, cy + r), paint);
        }
    }

    /** fract runs 0..1 and back over periodMs, smoothly (cosine) or linearly. */
    public static class Oscillator {
        public float fract = 0;
        private final int periodMs;
        private final boolean smooth;
        private final long start = getTimeMs();

        public Oscillator(int periodMs, boolean smooth) {
            this.periodMs = periodMs;
            this.smooth = smooth;
        }

        public void update() {
            float phase = ((getTimeMs() - start) % periodMs) / (float) periodMs;
            fract = smooth ? (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * phase))
                    : (phase < 0.5f ? 2 * phase : 2 - 2 * phase);
        }
    }

    /**
     * fract climbs linearly from 0 to 1 in periodMs of updates, then falls back; each turn at 1 or
     * 0 counts one more in nmbOscillations, and linearUp tells the direction.
     */
    public static class StepOscillator {
        public float fract = 0;
        public int nmbOscillations = 0;
        public boolean linearUp = true;
        private final int periodMs;
        private long last = getTimeMs();

        public StepOscillator(int periodMs) {
            this.periodMs = periodMs;
        }

        public void update() {
            long now = getTimeMs();
            float step = Math.min(now - last, periodMs) / (float) periodMs;
            last = now;
            fract += linearUp ? step : -step;
            if (fract >= 1 || fract <= 0) {
                fract = clip(fract, 0f, 1f);
                linearUp = !linearUp;
                nmbOscillations++;
            }
        }
    }
}
