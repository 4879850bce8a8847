/*
 * Covers start-up: the content grid and its order, the first-run story with the storage
 * permission, failures of the expansion file, and logging of a local broadcast. Tests that need
 * the story or a broken expansion file arrange permissions, the story flag or the file and then
 * call start(), while the rest call launch(). Outcomes are read from view visibility, shared
 * preferences, isFinishing() and the records the server receives.
 */
package scratch.hex.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Jobs 1, 2, 18 and 19: launch, first-run story, expansion file errors, local broadcast. */
public class LaunchTest extends AppTest {

    private List<String> contentOrder() {
        List<String> order = new ArrayList<>();
        // Reads the codes at the first three grid positions, the number of contents the test
        // expects.
        for (int i = 0; i < 3; i++) {
            order.add(activity.bctrl.getContentCode(i));
        }
        return order;
    }

    @Test
    public void job1_launchShowsEveryContentInTheGridInAnOrderKeptAcrossLaunches() throws Exception {
        launch();
        GridView grid = activity.findViewById(R.id.contentGridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getChildCount());
        List<String> order = contentOrder();
        // The three codes are compared as sets, since the grid may hold them in any order.
        assertEquals(new HashSet<>(Arrays.asList("sea", "hill", "city")), new HashSet<>(order));
        for (int i = 0; i < 3; i++) {
            Bitmap thumb = ((BitmapDrawable) ((ImageView) grid.getChildAt(i)).getDrawable()).getBitmap();
            // Each thumbnail's centre must show the clean colour of the content at the same
            // position, so the grid matches the order read from bctrl.
            assertColour("thumbnail " + i, colourOf("i_" + order.get(i) + "_conto"), thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
        }
        // The surface is released and the activity fully torn down, so the second order comes from
        // a fresh activity; equality shows the order is kept.
        releaseSurface();
        controller.pause().stop().destroy();
        launch();
        assertEquals(order, contentOrder());
    }

    private ViewPager swipeStoryPastPageOne() {
        ViewPager pager = activity.findViewById(R.id.storyPager);
        assertEquals(4, pager.getAdapter().getCount());
        // Jumps to page 1 without animation; a fake drag of -200, to the left, then moves past it,
        // which triggers the next step of the story.
        pager.setCurrentItem(1, false);
        idle();
        pager.beginFakeDrag();
        pager.fakeDragBy(-200);
        pager.endFakeDrag();
        idle();
        return pager;
    }

    @Test
    public void job2_firstRunStoryAsksForStorageAndStartsTheAppWhenGranted() throws Exception {
        // Storage is denied up front so the story has to ask for it.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storyLayout).getVisibility());
        // activity.sv stays null until the permission is granted below.
        assertNull(activity.sv);
        TextView page0 = activity.findViewById(R.id.storyTextView);
        assertTrue(page0.getText().toString().contains("Swipe left"));
        swipeStoryPastPageOne();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is applied to the host before the result is delivered by hand, so both agree.
        Host.grantStoragePermission();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(activity.sv);
        // A granted story stores story_shown as 1, so later starts can skip it.
        assertEquals(1, app().getSharedPreferences(MainActivity.SH_PREF, 0).getInt("story_shown", -1));
        waitReceived("surf", "~DA~Y");
    }

    @Test
    public void job2_deniedStoragePermissionClosesTheApp() throws Exception {
        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start();
        swipeStoryPastPageOne();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        waitReceived("surf", "~DA~N");
    }

    @Test
    public void job2_onTheEmulatorTheStoryLeadsToTheGrid() throws Exception {
        asEmulator();
        start();
        // On the emulator, start() attaches no surface, so a 1080 by 1920 holder is handed in by
        // hand before the story is swiped.
        holder = new Host.BitmapSurfaceHolder(1080, 1920);
        activity.sv.surfaceCreated(holder);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storyLayout).getVisibility());
        swipeStoryPastPageOne();
        assertEquals(1, app().getSharedPreferences(MainActivity.SH_PREF, 0).getInt("story_shown", -1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contentGridView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.storyLayout).getVisibility());
    }

    @Test
    public void job18_missingExpansionFileIsReportedAndClosesTheApp() throws Exception {
        // Installing and then deleting the file leaves nothing at the expected path.
        Host.installExpansionFile().delete();
        // The story is marked as shown so that start() goes straight to loading the expansion
        // file.
        storyShown();
        start();
        assertTrue(activity.isFinishing());
        assertNull(activity.sv);
        waitReceived("surf", "~ERROR~EXPANSION_APK_NOT_FOUND");
    }

    @Test
    public void job18_expansionFileWithoutContentListIsReportedAndClosesTheApp() throws Exception {
        File obb = Host.installExpansionFile();
        // Rewrites the file as a zip whose only entry is t_sea.txt, with no content list; a STORED
        // entry needs its size and CRC set before putNextEntry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            ZipEntry entry = new ZipEntry("t_sea.txt");
            byte[] data = "ink\n".getBytes();
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data);
        }
        storyShown();
        start();
        assertTrue(activity.isFinishing());
        waitReceived("surf", "~ERROR~EXPANSION_APK_CORRUPTED");
    }

    @Test
    public void job19_localBroadcastIsLoggedWithOperatorAndData() throws Exception {
        launch();
        // The action string and the two extras are what the logged line is expected to repeat.
        Intent intent = new Intent("MainActivity").putExtra("operator", "sync").putExtra("data", "42");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        idle();
        assertTrue(Hexapp.getLogStr().contains("Incoming Broadcast, Op: sync, data: 42"));
    }
}
