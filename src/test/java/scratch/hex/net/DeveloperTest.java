/*
 * Checks what a developer device adds, where the device is either a phone carrying the admin
 * marker file on external storage or the emulator, and compares it with a plain phone. Each test
 * arranges the device first and then launches. It then inspects three things: the checklist
 * layout's visibility, the size of the upper menu button list read by reflection, and a count of
 * white pixels in a fixed band of the rendered frame. openMenuOnContent must run before that band
 * is sampled, since the content code is drawn only once a content is open and its menu shown.
 */
package scratch.hex.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowGestureDetector;
import org.robolectric.util.ReflectionHelpers;

/** Job 16: what a developer's phone (the admin marker file) and the emulator add. */
public class DeveloperTest extends AppTest {

    private void openMenuOnContent() {
        GridView grid = activity.findViewById(R.id.contentGridView);
        // performItemClick goes straight to the grid's item listener, so no touch coordinates are
        // needed; idle lets the work it queues finish before the double tap opens the menu.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        doubleTap(activity.sv, 540, 1200);
    }

    /** A single tap; Robolectric's GestureDetector leaves its confirmation to the test. */
    private static void tapConfirmed(View view) {
        touch(view, 50, 10, 10);
        // The last active detector is the one that handled the touch just above, so the
        // confirmation has to follow that touch at once; the event it recorded is replayed into
        // onSingleTapConfirmed.
        ShadowGestureDetector detector = shadowOf(ShadowGestureDetector.getLastActiveDetector());
        detector.getOnDoubleTapListener().onSingleTapConfirmed(detector.getOnTouchEventMotionEvent());
    }

    private int whitePixelsInContentCodeRow(Bitmap frame) {
        int white = 0;
        // Samples every other pixel of a 600 by 72 band, 300 columns times 36 rows giving 10800
        // samples, and counts those within 60 of pure white.
        for (int x = 100; x < 700; x += 2) {
            for (int y = 1080; y < 1152; y += 2) {
                white += distance(frame.getPixel(x, y), Color.WHITE) < 60 ? 1 : 0;
            }
        }
        return white;
    }

    @Test
    public void job16_adminFileGivesChecklistContentCodeAndMotchButton() throws Exception {
        // The marker file is created before launch so that the starting activity already finds it.
        new File(Environment.getExternalStorageDirectory(), Jutil.ADMIN_FILE).createNewFile();
        launch();
        View checklist = activity.findViewById(R.id.halalLinearLayout);
        assertEquals(View.VISIBLE, checklist.getVisibility());
        Button item = activity.findViewById(R.id.buttonHalal);
        // Each confirmed tap moves the checklist button on to its next question, as the two text
        // checks show.
        tapConfirmed(item);
        assertEquals("releaseHalal() uptodate and from app store?", item.getText().toString());
        tapConfirmed(item);
        assertEquals("story there?", item.getText().toString());
        // This touch, unlike the confirmed taps, ends with the whole checklist hidden.
        touch(item, 800, 10, 10);
        assertEquals(View.GONE, checklist.getVisibility());

        openMenuOnContent();
        // More than 20 white samples out of 10800 counts as the content code being drawn.
        assertTrue("content code drawn", whitePixelsInContentCodeRow(frame()) > 20);
        List<Jutil.FriendlyButton> upper = ReflectionHelpers.getField(activity, "menuButtonsUpper");
        // A developer gets five upper buttons against four on a plain phone, and the fifth starts
        // MotchActivity.
        assertEquals(5, upper.size());
        press(upper.get(4), 60);
        Intent motch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MotchActivity.class.getName(), motch.getComponent().getClassName());
    }

    @Test
    public void job16_theEmulatorIsADeveloperWhoseChecklistExitButtonHidesIt() throws Exception {
        asEmulator();
        launch();
        View checklist = activity.findViewById(R.id.halalLinearLayout);
        assertEquals(View.VISIBLE, checklist.getVisibility());
        // The exit handler is called directly with the checklist as its view, not through a touch.
        activity.onHalalExitClick(checklist);
        assertEquals(View.GONE, checklist.getVisibility());
        assertEquals(5, ((List<?>) ReflectionHelpers.getField(activity, "menuButtonsUpper")).size());
    }

    @Test
    public void job16_aPlainPhoneHasNoDeveloperExtras() throws Exception {
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.halalLinearLayout).getVisibility());
        openMenuOnContent();
        assertEquals(4, ((List<?>) ReflectionHelpers.getField(activity, "menuButtonsUpper")).size());
        // Exactly zero white samples in the band, where a developer device needs more than 20.
        assertEquals("no content code", 0, whitePixelsInContentCodeRow(frame()));
    }
}
