// Stand-in for the aux.hex.net helper library's APKExpansionSupport, which no registry serves:
// written from its callers in scratch.hex.net, not from its maker's code.
package aux.hex.net;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** Finds the APK expansion files where Google Play puts them. */
public class APKExpansionSupport {

    /**
     * Paths of the expansion files that exist: main.<mainVersion>.<package>.obb and, for a
     * patchVersion above 0, patch.<patchVersion>.<package>.obb, in external storage's
     * Android/obb/<package>.
     */
    public static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion) {
        String packageName = ctx.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ArrayList<String> paths = new ArrayList<>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File main = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
            if (mainVersion > 0 && main.isFile()) {
                paths.add(main.getPath());
            }
            File patch = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
            if (patchVersion > 0 && patch.isFile()) {
                paths.add(patch.getPath());
            }
        }
        return paths.toArray(new String[0]);
    }

    /** The expansion files as one ZipResourceFile (a patch overrides main), or null if none exists. */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        String[] paths = getAPKExpansionFiles(ctx, mainVersion, patchVersion);
        return paths.length == 0 ? null : new ZipResourceFile(paths);
    }
}
