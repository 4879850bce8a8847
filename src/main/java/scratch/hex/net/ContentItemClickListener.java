/*
 * Reacts to a tap on a content list entry. It tells the brush controller the new position. When
 * the expansion file is in use, it also copies each style's swatch image from that file into the
 * private "swatches" directory on a background thread. It then resets the drawing state and view,
 * rebuilds the mosaic data when that is enabled, refreshes the style bar and records the change
 * with the surface controller. The copy runs alongside these UI steps, and they do not wait for
 * it.
 */
package scratch.hex.net;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ContentItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity mainActivity;

    ContentItemClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The controller is updated first; the log entry at the end of this method reads
        // bctrl.contentIdx after this call.
        mainActivity.bctrl.contentIsChanged(position);
        if (mainActivity.USE_EXPANSION_APK) {
            Jutil.threadRun( () -> {
                final int nmbStyleImages = mainActivity.bctrl.getNmbStyleImages();
                ContextWrapper cw = new ContextWrapper(mainActivity.getLocalContext());
                final File directory = cw.getDir("swatches", Context.MODE_PRIVATE);
                for (int i=0; i<nmbStyleImages; i++) {
                    String fn = "s_" + mainActivity.bctrl.getBrushCode(i, position);
                    mainActivity.log3("Moving swatches from EXPAPK... Copying " + fn + "...");
                    // Swatches already on disk are skipped, as is the name "s_conto", so tapping
                    // the same content again copies nothing new.
                    if (!Jutil.fileExists("swatches", fn, "jpg") && !fn.equals("s_conto") ) {
                        //copy the swatch from the expansion file
                        AssetFileDescriptor afd = mainActivity.expansionFilePointer.getAssetFileDescriptor( fn + ".jpg");

                        // The try-with-resources closes both streams even when copying fails; an
                        // IOException only prints its stack trace, and the loop goes on with the
                        // next swatch.
                        try (InputStream istream = afd.createInputStream();
                             OutputStream ostream = new FileOutputStream(new File(directory, fn + ".jpg"))) {
                            byte []b = new byte[4096];
                            int count;

                            // read returns -1 at end of stream; only count bytes are written,
                            // because the last chunk is usually shorter than 4096.
                            while ((count = istream.read(b)) != -1) {
                                ostream.write(b,0,count);
                            }
                            ostream.flush();
                            mainActivity.log3("Moving swatches from EXPAPK... Copying " + fn + " DONE!");

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        }

        mainActivity.bctrl.lastBrushIdxEffective = 0;
        mainActivity.vctrl.setViewState(mainActivity.vctrl.SVS_DRAW);
        mainActivity.sv.resetContent(true);

        if (mainActivity.USE_MOSAICER)
        {
            mainActivity.initSnakeMaskImage();
            mainActivity.initSnakeList();
        }

        mainActivity.initStyleButtonBar(); //make sure that BrushThumbReal is updated

        // Logs under the tag "GC" the content code and the position, joined by Jutil.DELIM_EXTRA;
        // for code "abc" at position 3 this is "abc", the delimiter, then "3".
        mainActivity.surfctrl.append("GC", mainActivity.bctrl.getContentCode(mainActivity.bctrl.contentIdx) + Jutil.DELIM_EXTRA + position);

    }
}
