/*
 * Shows one server-supplied image at a time and collects a rating for it. onCreate sets up the
 * views and display metrics and asks for the first image through giveMore. Each like, dislike or
 * black click sends the last shown image name in a NetworkTask and shows a placeholder drawable.
 * The task's callback then calls giveMore to fetch the next image. lastImgName links the two
 * paths: it is set when an image arrives, and while it is empty the clicks do nothing.
 */
package scratch.hex.net;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MotchActivity extends Activity {

    private final String SH_PREF = "curPref";
    private final String LOGTAG = "MainActivity";
    /**
     * Static, so it is overwritten by every onCreate.
     */
    public static Jutil.AllDisplayMetrics ADM;

    /**
     * Stays empty until the first callback, so clicks made before that send nothing.
     */
    private String lastImgName = "";

    TextView nameId;
    ImageView mainImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motch);

        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#000000"));
        mainImage = findViewById(R.id.mainImageView);
        nameId = findViewById(R.id.nameId);

        ADM = Jutil.getDisplayMetrics(this);
        giveMore();
    }



    @Override
    protected void onDestroy() {
        log2("activity onDestroy called");
        super.onDestroy();

    }


    public void giveMore() {
        // The callback receives a name, the number of images remaining and a bitmap. A count of
        // "0" shows the watermark instead of an image. Any other count is shown in a toast
        // followed by "remain".
        NetworkTask ntask = new NetworkTask("giveMeMore", "0", Jutil.getPhoneModel(), "m", (imgName, nmbRemaining, bmap) -> {
            // Stored at once in the callback, before the deferred UI update below runs.
            lastImgName = imgName;
            // The views are changed inside this task started by Jutil.timerRun with delay 0, not
            // directly in the callback.
            Jutil.timerRun(0, () -> {
                    if (nmbRemaining.equals("0") ) {
                        Jutil.toast("all done!");
                        mainImage.setImageBitmap( BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.watermark) );
                    }
                    else {
                        // There is no space before "remain", so a count of "5" shows "5remain".
                        Jutil.toast(nmbRemaining + "remain");
                        mainImage.setImageBitmap(bmap);
                        nameId.setText(imgName);
                        log3("giveMore: onresourceready: " + imgName);
                    } }
            );
        });
        ntask.execute();
    }



    public void onLikeClick(View view) {
        if (!lastImgName.equals("")) {
            // The like rating is "2", the metadata delimiter and the name; a dislike uses "4" in
            // the same format.
            String rating = "2" + Jutil.DELIM_METADATA + lastImgName;
            Jutil.tlog("nettask out! " + rating);
            // The callback ignores its arguments and only requests the next image.
            NetworkTask ntask = new NetworkTask("rate", rating, Jutil.getPhoneModel(), "m", (imgName, nmbRemaining, bmap) -> giveMore());
            ntask.execute();
            // The placeholder appears at once, while the request is still running.
            mainImage.setImageBitmap( BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_heartactive) );
        }
    }

    public void onDislikeClick(View view) {
        if (!lastImgName.equals("")) {
            String rating = "4" + Jutil.DELIM_METADATA + lastImgName;
            NetworkTask ntask = new NetworkTask("rate", rating, Jutil.getPhoneModel(), "m", (imgName, nmbRemaining, bmap) -> giveMore());
            ntask.execute();
            mainImage.setImageBitmap( BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.hate_jar_active) );
        }
    }

    public void onBlackClick(View view) {
        if (!lastImgName.equals("")) {
            // Sends the bare name without a rating prefix, as the "blackie" request.
            NetworkTask ntask = new NetworkTask("blackie", lastImgName, Jutil.getPhoneModel(), "m", (imgName, nmbRemaining, bmap) -> giveMore() );
            ntask.execute();
            mainImage.setImageBitmap( BitmapFactory.decodeResource(getLocalContext().getResources(), R.drawable.button_contentshuffle) );
        }
    }


    /**
     * prefPut and prefGet share the "curPref" file; apply writes in the background, and prefGet
     * returns -1 for a missing key.
     */
    private void prefPut(String identifier, int value) {
        SharedPreferences prefs = getSharedPreferences(SH_PREF, MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(identifier, value);
        editor.apply();
    }
    private int prefGet(String identifier) {
        SharedPreferences prefs = getSharedPreferences(SH_PREF, MODE_PRIVATE);
        int curPref = prefs.getInt(identifier, -1);
        return curPref;
    }

    /**
     * Wrappers that tag every message with LOGTAG, "MainActivity".
     */
    private void log1(String str)   { Jutil.log1(LOGTAG, str); }
    private void log2(String str)   { Jutil.log2(LOGTAG, str);  }
    private void log3(String str)   { Jutil.log3(LOGTAG, str);   }
    private void ulog(String str)   { Jutil.ulog(LOGTAG, str);  }
    private void elog(String str)   { Jutil.log5(LOGTAG, str); }
    private void alog(String str)   { Jutil.log6(LOGTAG, str);  }

    private Context getLocalContext() {
        return MotchActivity.this;
    }

}
