/*
 * Drives the drawing screen: picking a content from the grid, scratching a horizontal stroke,
 * pinch zoom, swatch taps, the double-tap menu and its buttons. The helpers read the current
 * content and brush codes from activity.bctrl and turn them into expected colours through resource
 * names. Each pixel assertion therefore follows whatever content and style are current. Strokes
 * are checked in stencil() as well as in frame(). Many tests end by pausing the controller and
 * waiting with waitReceived for the usage record that the step should have produced on "surf".
 */
package scratch.hex.net;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import aux.hex.net.TwoWayGridView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Jobs 3 to 9, 12 and 13: picking a content, scratching, zooming, the style bar and the menu. */
public class DrawingTest extends AppTest {

    /**
     * Every stroke runs along this row, so assertions look for scratching at y 800 and for an
     * untouched picture at y 300.
     */
    private static final int Y_STROKE = 800;

    private String content() {
        return activity.bctrl.getContentCode();
    }

    private int conto() {
        // The clean colour is looked up by a resource name built from the content code; content
        // "sea", for example, gives "i_sea_conto".
        return colourOf("i_" + content() + "_conto");
    }

    private int style() {
        // The current style's colour, named like the clean one but with the brush code in place of
        // "conto".
        return colourOf("i_" + content() + "_" + activity.bctrl.getBrushCode());
    }

    private void pick(int position) {
        GridView grid = activity.findViewById(R.id.contentGridView);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        idle();
    }

    private TwoWayGridView styleBar() {
        return activity.findViewById(R.id.styleGridView);
    }

    private void tapSwatch(int position) {
        TwoWayGridView bar = styleBar();
        // The gap between the first two swatches' left edges is the spacing, so swatch n is
        // touched at pitch * n + 20; with a pitch of 100, swatch 2 is hit at x 220. The bar needs
        // at least two children.
        int pitch = bar.getChildAt(1).getLeft() - bar.getChildAt(0).getLeft();
        touch(bar, 60, pitch * position + 20, 20);
    }

    private Bitmap swatch(int position) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) styleBar().getChildAt(position)).getDrawable();
        // Null until the swatch image has loaded, which the waitFor calls below poll for.
        return d == null ? null : d.getBitmap();
    }

    private void scratch() {
        // Eight points from x 200 to 880 on one row, so x 540 lies inside the stroke, between the
        // 500 and 600 points.
        touch(activity.sv, 450, 200, Y_STROKE, 300, Y_STROKE, 400, Y_STROKE, 500, Y_STROKE, 600, Y_STROKE,
                700, Y_STROKE, 800, Y_STROKE, 880, Y_STROKE);
    }

    private void assertScratched(Bitmap picture, int x, int y) {
        int pixel = picture.getPixel(x, y);
        // A scratched pixel must differ from the clean colour by more than 40 and lie nearer the
        // style colour than the clean colour does, so a pixel that is only dimmed fails.
        assertTrue("scratched at " + x + "," + y, distance(pixel, conto()) > 40 && distance(pixel, style()) < distance(conto(), style()));
    }

    private void openMenu() {
        doubleTap(activity.sv, 540, 1200);
        // The style bar layout is visible only while the menu is open, so this also proves the
        // double tap registered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.styleInnerLinearLayout).getVisibility());
    }

    private File privateFile(String dir, String name) {
        return new File(activity.getDir(dir, Context.MODE_PRIVATE), name);
    }

    @Test
    public void job3_pickingAContentOpensItsPictureAndCopiesItsSwatches() throws Exception {
        launch();
        pick(1);
        assertEquals(1, activity.bctrl.contentIdx);
        assertEquals(View.GONE, activity.findViewById(R.id.contentGridView).getVisibility());
        assertColour("clean picture", conto(), frame().getPixel(540, 900));
        assertEquals(5, styleBar().getAdapter().getCount());
        // the last style, conto, is the clean picture: it has no swatch to copy
        for (int i = 0; i < 4; i++) {
            // Swatches are copied in the background, hence the wait for each file.
            File swatch = privateFile("swatches", "s_" + activity.bctrl.getBrushCode(i) + ".jpg");
            waitFor("swatch " + swatch, swatch::exists);
        }
        // The first back leaves the drawing for the menu and the second reaches the grid, as job7
        // shows; the awaited record is built from the content code and ends in "1".
        activity.onBackPressed();
        activity.onBackPressed();
        controller.pause();
        waitReceived("surf", "~GC~" + content() + Jutil.DELIM_EXTRA + "1");
    }

    @Test
    public void job3_onTheEmulatorThePicturesAndSwatchesComeFromTheAppsResources() throws Exception {
        asEmulator();
        launch();
        GridView grid = activity.findViewById(R.id.contentGridView);
        // the grid re-creates its children while their thumbnails load, so one view of the adapter's is watched
        ImageView thumbnail = (ImageView) grid.getAdapter().getView(2, null, grid);
        waitFor("thumbnail", () -> thumbnail.getDrawable() != null);
        assertColour("thumbnail", colourOf("i_" + activity.bctrl.getContentCode(2) + "_conto"),
                ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(10, 10));
        pick(2);
        assertColour("clean picture", conto(), frame().getPixel(540, 900));
        waitFor("swatch shown", () -> swatch(4) != null);
        // Sampled near the swatch's bottom-left corner, away from the marks drawn near its top
        // right.
        assertColour("swatch", colourOf("s_" + activity.bctrl.getBrushCode(4)), swatch(4).getPixel(2, swatch(4).getHeight() - 2));
        // On the emulator nothing is copied into the private swatches directory, unlike the phone
        // case in the test above.
        assertEquals(0, activity.getDir("swatches", Context.MODE_PRIVATE).list().length);
    }

    @Test
    public void job4_oneFingerScratchesTheStyleAlongTheStroke() throws Exception {
        launch();
        pick(0);
        waitFor("swatches shown", () -> swatch(activity.bctrl.brushIdx) != null);
        String scratchling = activity.bctrl.getScratchlingFn();
        int current = activity.bctrl.brushIdx;
        int w = swatch(current).getWidth();
        // This pixel near the top right is where an unused swatch shows its dark triangle (see
        // job6); it is kept so the change after the first stroke can be detected.
        int markBefore = swatch(current).getPixel(w * 95 / 100, w / 5);
        scratch();
        assertScratched(stencil(), 540, Y_STROKE);
        assertColour("untouched", conto(), stencil().getPixel(540, 300));
        assertScratched(frame(), 540, Y_STROKE);
        // One stroke sets the "wasused" entry for the current scratchling file to 1; -1 would mean
        // the key is missing.
        assertEquals(1, app().getSharedPreferences(MainActivity.SH_PREF, 0).getInt("wasused" + Jutil.DELIM_METADATA + scratchling, -1));
        waitFor("triangle gone", () -> distance(swatch(current).getPixel(w * 95 / 100, w / 5), markBefore) > 60);
        // (current + 1) % 4 picks another of the first four swatches, 3 giving 0, so the conto
        // style at index 4 is never chosen here.
        tapSwatch((current + 1) % 4);
        controller.pause();
        waitReceived("surf", "~SR~" + scratchling + Jutil.DELIM_SURFDATA);
    }

    private static MotionEvent twoFingers(long down, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xs = {x0, x1};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers with ids 0 and 1 sharing one y; the arguments after the coordinates set
        // meta and button state 0, precision 1 on both axes, and device, edge flags, source and
        // flags 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on a horizontal line, spread from half-span `from` to `to` around x0. */
    private void pinch(float x0, float from, float to) {
        View sv = activity.sv;
        long down = SystemClock.uptimeMillis();
        // The first finger alone goes down at x0 - from before the second pointer joins.
        sv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0 - from, 960, 0));
        // The pointer index shifted into the action marks pointer 1 as the one going down, as it
        // does for ACTION_POINTER_UP below.
        sv.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0 - from, x0 + from, 960));
        // Ten moves spread the half-span linearly; with from 300 and to 500, move 3 puts the
        // fingers 300 + 200 * 3 / 10 = 360 either side of x0.
        for (int i = 1; i <= 10; i++) {
            pass(16);
            float half = from + (to - from) * i / 10;
            sv.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, x0 - half, x0 + half, 960));
        }
        sv.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0 - to, x0 + to, 960));
        sv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x0 - to, 960, 0));
        idle();
        pass(500);
    }

    @Test
    public void job5_twoFingersZoomAndPanWithinBoundsAndStrokesLandOnThePicture() throws Exception {
        launch();
        pick(0);
        MainActivity.ScratchView.ZoomPanParams zoom = activity.sv.zoomPanParams;
        pinch(540, 300, 500);
        float scale = zoom.mScaleFactor;
        // Spreading the span from 600 to 1000 gives a ratio of about 1.67, so the test asks only
        // for more than 1.3 and less than the cap of 7.
        assertTrue("zoomed in: " + scale, scale > 1.3f && scale < 7);
        // Largest horizontal pan allowed for a 1080-wide view: at scale 2, (1 - 1 / 2) * 0.5 *
        // 1080 = 270.
        float maxX = (1 - 1 / scale) * 0.5f * 1080;
        assertTrue("panned within bounds: " + zoom.mPosX, zoom.mPosX != 0 && Math.abs(zoom.mPosX) <= maxX + 0.01f);
        scratch();
        // Maps the screen point back to picture coordinates by undoing the scale around the scale
        // point and then the pan; at scale 2 with scale point 540 and no pan, screen x 540 stays
        // 540.
        float pictureY = (Y_STROKE - zoom.scalePointY) / scale - zoom.mPosY + zoom.scalePointY;
        float pictureX = (540 - zoom.scalePointX) / scale - zoom.mPosX + zoom.scalePointX;
        assertScratched(stencil(), Math.round(pictureX), Math.round(pictureY));
        // Spreading far past any real span must clamp at 7, and the reverse pinch must clamp at 1.
        pinch(540, 260, 5000);
        assertEquals(7f, zoom.mScaleFactor, 0.001f);
        pinch(540, 3000, 260);
        assertEquals(1f, zoom.mScaleFactor, 0.001f);
    }

    @Test
    public void job6_tappingASwatchSelectsAndFramesItAndMarksLikedAndUnusedOnes() throws Exception {
        launch();
        pick(0);
        tapSwatch(2);
        assertEquals(2, activity.bctrl.brushIdx);
        scratch();
        assertScratched(frame(), 540, Y_STROKE);
        waitFor("current swatch framed green", () -> {
            Bitmap s = swatch(2);
            // x 1 at mid-height lies on the frame; a swatch that is not loaded yet gives 0, so the
            // wait keeps polling.
            int edge = s == null ? 0 : s.getPixel(1, s.getHeight() / 2);
            return Color.green(edge) > 200 && Color.red(edge) < 100;
        });
        Bitmap other = swatch(1);
        int w = other.getWidth();
        assertTrue("unused swatch has a dark triangle", distance(other.getPixel(w * 95 / 100, w / 5), Color.BLACK) < 100);
        // The same left-edge pixel that shows the frame on the current swatch shows the swatch's
        // own colour here.
        assertColour("no frame on another swatch", colourOf("s_" + activity.bctrl.getBrushCode(1)), other.getPixel(1, w / 2));

        openMenu();
        // Lower button 1 is the like button tested in job13.
        press(menuButton("menuButtonsLower", 1), 60);
        waitFor("liked swatch shows the heart", () -> {
            Bitmap s = swatch(2);
            int heart = s == null ? 0 : s.getPixel(s.getWidth() * 8 / 10, s.getWidth() / 5);
            return Color.red(heart) > 200 && Color.green(heart) < 120 && Color.blue(heart) < 140;
        });

        // The conto brush paints the clean picture back, so the stroke's distance from the clean
        // colour must drop by more than 40.
        int before = distance(stencil().getPixel(540, Y_STROKE), conto());
        tapSwatch(4);
        assertEquals("conto", activity.bctrl.getBrushCode());
        scratch();
        int after = distance(stencil().getPixel(540, Y_STROKE), conto());
        assertTrue("clean picture back over the earlier stroke: " + before + " -> " + after, after < before - 40);
        controller.pause();
        // The awaited record pairs the content code with the brush code at index 2, the swatch
        // liked above.
        waitReceived("surf", "~BS~" + content() + "_" + activity.bctrl.getBrushCode(2));
    }

    @Test
    public void job7_doubleTapOpensTheMenuATapBesideClosesItAndBackLeadsToTheGrid() throws Exception {
        launch();
        pick(0);
        openMenu();
        Bitmap menu = frame();
        // The open menu dims the picture, so the pixel moves away from the clean colour.
        assertTrue("picture dimmed", distance(menu.getPixel(540, 1100), conto()) > 40);
        Jutil.FriendlyButton grid = menuButton("menuButtonsUpper", 0);
        // The grid button's centre in the frame shows its own colour, which ties where it is drawn
        // to where it is hit.
        assertColour("grid button drawn where it is hit", colourOf("button_grid"), menu.getPixel(Math.round(grid.cx), Math.round(grid.cy)));
        // A single touch beside the buttons closes the menu.
        touch(activity.sv, 60, 540, 1100);
        assertColour("back to drawing", conto(), frame().getPixel(540, 1100));

        // With pass(100) between them, these two touches do not make a double tap, so the menu
        // stays closed.
        touch(activity.sv, 300, 540, 1100);
        pass(100);
        touch(activity.sv, 60, 540, 1100);
        assertColour("slow taps are no double tap", conto(), frame().getPixel(540, 1100));

        // Back from the drawing opens the menu, and back from the menu shows the grid and hides
        // the drawing view.
        activity.onBackPressed();
        assertTrue("menu after back", distance(frame().getPixel(540, 1100), conto()) > 40);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentGridView).getVisibility());
        assertEquals(View.GONE, activity.sv.getVisibility());
    }

    @Test
    public void job8_moreImagesSavesTheDrawingAndOpensTheGridWhereItIsRestored() throws Exception {
        launch();
        pick(0);
        scratch();
        openMenu();
        press(menuButton("menuButtonsUpper", 0), 60);
        String name = "i_" + content() + ".jpg";
        // The saved picture is named after the content and keeps the stroke; a thumbnail of the
        // same name is written too.
        assertScratched(BitmapFactory.decodeFile(privateFile("saved", name).getPath()), 540, Y_STROKE);
        assertTrue(privateFile("thumbs", name).exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentGridView).getVisibility());
        waitReceived("surf", "~BCG~X");

        pick(0);
        // The saved drawing is restored asynchronously after the pick, hence the wait.
        waitFor("saved drawing restored", () -> distance(stencil().getPixel(540, Y_STROKE), conto()) > 40);
        assertColour("restored elsewhere clean", conto(), stencil().getPixel(540, 300));

        openMenu();
        // Pressed with 700 in place of 60, the same grid button leaves the grid hidden and the
        // drawing visible, and the record sent on pause ends in a newline where it ended in "X"
        // before.
        press(menuButton("menuButtonsUpper", 0), 700);
        assertEquals(View.GONE, activity.findViewById(R.id.contentGridView).getVisibility());
        assertEquals(View.VISIBLE, activity.sv.getVisibility());
        controller.pause();
        waitReceived("surf", "~BCG~\n");
    }

    @Test
    public void job9_resetImageGivesTheCleanPicture() throws Exception {
        launch();
        pick(2);
        scratch();
        openMenu();
        // Upper button 1 resets the picture, so the stroke position is clean again in both the
        // stencil and the frame.
        press(menuButton("menuButtonsUpper", 1), 60);
        assertColour("clean again", conto(), stencil().getPixel(540, Y_STROKE));
        assertColour("drawing shown", conto(), frame().getPixel(540, Y_STROKE));
    }

    @Test
    public void job12_autoStyleFlowStepsThroughStylesUntilDoubleTapOrSwatch() throws Exception {
        launch();
        pick(0);
        openMenu();
        Jutil.FriendlyButton shuffle = menuButton("menuButtonsLower", 0);
        press(shuffle, 60);
        assertTrue(activity.bctrl.isStyleShuffleMode);
        assertTrue(shuffle.isActive);
        // Starting shuffle closes the menu as well as marking the button active.
        assertEquals(View.GONE, activity.findViewById(R.id.styleInnerLinearLayout).getVisibility());
        Set<String> styles = new HashSet<>(), reached = new HashSet<>();
        for (int i = 0; i < styleBar().getAdapter().getCount(); i++) {
            styles.add(activity.bctrl.getBrushCode(i));
        }
        // conto is left out because the shuffle round is expected to reach every other style.
        styles.remove("conto");
        for (int stroke = 0; stroke < styles.size(); stroke++) {
            int before = activity.bctrl.brushIdx;
            // The next brush is read before the stroke from styleRandomOrder at randomBrushIdx;
            // the stroke must switch to it and keep the old index as lastBrushIdxEffective.
            int next = activity.bctrl.styleRandomOrder.get(activity.bctrl.randomBrushIdx);
            scratch();
            assertEquals(next, activity.bctrl.brushIdx);
            assertEquals(before, activity.bctrl.lastBrushIdxEffective);
            reached.add(activity.bctrl.getBrushCode());
        }
        // As many strokes as there are styles reach each of them, so one round visits every style.
        assertEquals("one round reaches every style but conto", styles, reached);
        int earlier = activity.bctrl.lastBrushIdxEffective;
        openMenu();
        // Opening the menu by double tap puts back the brush last used for a stroke.
        assertEquals(earlier, activity.bctrl.brushIdx);
        // Tapping a swatch leaves shuffle mode and clears the button's active state.
        tapSwatch(3);
        assertFalse(activity.bctrl.isStyleShuffleMode);
        assertFalse(shuffle.isActive);
    }

    @Test
    public void job13_likeStyleTogglesTheHeartAndKeepsTheRating() throws Exception {
        launch();
        pick(1);
        String key = "rating" + Jutil.DELIM_METADATA + activity.bctrl.getScratchlingFn();
        openMenu();
        Jutil.FriendlyButton heart = menuButton("menuButtonsLower", 1);
        // Liking swaps in a different bitmap0 and unliking restores the very same object, while
        // the stored rating goes from 1 back to 0.
        Bitmap unliked = heart.bitmap0;
        press(heart, 60);
        assertTrue(heart.isActive);
        assertNotSame(unliked, heart.bitmap0);
        assertEquals(1, app().getSharedPreferences(MainActivity.SH_PREF, 0).getInt(key, -1));
        openMenu();
        press(heart, 60);
        assertFalse(heart.isActive);
        assertSame(unliked, heart.bitmap0);
        assertEquals(0, app().getSharedPreferences(MainActivity.SH_PREF, 0).getInt(key, -1));
        controller.pause();
        // The rating record sent on pause carries the scratchling file name and ends in "1".
        waitReceived("surf", "~RX~" + activity.bctrl.getScratchlingFn() + Jutil.DELIM_EXTRA + "1");
    }
}
