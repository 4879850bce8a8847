/*
 * Handles a tap on a style in the two-way style bar. It resizes the canvas container to the height
 * left above the style bar, leaves shuffle mode, selects the brush, and updates the tapped
 * thumbnail and the green boundary. It then logs the choice, activates the style on the view in a
 * deferred task and returns to the drawing state.
 */
package scratch.hex.net;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import aux.hex.net.TwoWayAdapterView;

class StyleItemClickListener implements TwoWayAdapterView.OnItemClickListener {
    final MainActivity mainActivity;

    StyleItemClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onItemClick(TwoWayAdapterView<?> parent, View view, final int position,
                            long id) {
        // With dpHeight 800 and a ratio of 0.25, the canvas height is round(800 * 0.75) = 600.
        int canvasHeight = Jutil.round(mainActivity.ADM.dpHeight * (1.f - mainActivity.STYLEIMAGE_YRATIO));
        mainActivity.containerLayout.setLayoutParams(
                new LinearLayout.LayoutParams(mainActivity.sv.getWidth(), canvasHeight));

        if ( mainActivity.bctrl.isStyleShuffleMode) { mainActivity.bctrl.deactivateShuffleMode(); };

        mainActivity.bctrl.newBrushSelected(position);

        mainActivity.styleImageAdapter.setBitmap(position, (ImageView) view);

        mainActivity.smartRemoveGreenBoundaryInStyleBar(position);

        mainActivity.surfctrl.append("BS", mainActivity.bctrl.getScratchlingFn() );
        // The style is set later through timerRun with delay 0; position is final, so the lambda
        // can capture it.
        Jutil.timerRun(0, () -> mainActivity.sv.setActiveStyle(position) );

        if (mainActivity.USE_AUTOHIDER) {
            // With the autohider on, the current time in milliseconds is stored in timeUp.
            mainActivity.sv.zoomPanParams.timeUp = Jutil.getTimeMs();
        }

        mainActivity.vctrl.setViewState(mainActivity.vctrl.SVS_DRAW);
    }
}
