/*
 * Runs after a crash caught by the CustomActivityOnCrash library. It reads the saved log file
 * "error.txt", keeps only the text after the first "Z" separator, adds the stack trace carried by
 * the intent, and sends the report with the phone model through a NetworkTask. If the intent
 * carries no library config, the activity just finishes. Otherwise the button schedules
 * MainActivity through AlarmManager about 100 ms ahead and then ends the process.
 */
package scratch.hex.net;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CrashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);

        Button restartButton = findViewById(R.id.restart_button);

        //get crash-report message
        Hexapp.setAppContext( getApplicationContext() );
        CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());
        //get report from disk, send report to server
        String errorReport = "";
        // A missing or unreadable file leaves errorReport empty; the exception is swallowed, so a
        // report is still sent.
        try {
            InputStream inputStream = getLocalContext().openFileInput("error.txt");
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                // readLine strips line endings, so "\n" is added back after each line.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString + "\n");
                }
                inputStream.close();
                errorReport = stringBuilder.toString();
            }
        }
        catch (IOException e) {
        }
        //remove separator tags and the text before the first one
        final String delim = "Z";
        // For "headZpart1Zpart2" the split gives ["head", "part1", "part2"], and the loop from
        // index 1 joins them to "part1part2" without separators. With no "Z" there is only index
        // 0, and stackTrace stays empty.
        String[] logs = errorReport.split(delim);
        String phoneModel = Jutil.getPhoneModel();
        String stackTrace = "";
        for (int i=1; i < logs.length; i++) {
            stackTrace = stackTrace + logs[i];
        }
        String errorStacktrace = CustomActivityOnCrash.getStackTraceFromIntent(getIntent());
        stackTrace = "ERROR" + stackTrace  + errorStacktrace + " Auto crash: error stack VERSION " + "2.2.0";
        NetworkTask ntask = new NetworkTask("crash", stackTrace, phoneModel);
        // The report is sent before the config check, so it goes out even when the activity
        // finishes at once.
        ntask.execute();

        if (config == null) {
            //Just finish the activity
            finish();
            return;
        }

        restartButton.setText("restart...");
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jutil.log3("Hexapp", "we try to restart....");


                final Intent intent = new Intent(getLocalContext(), MainActivity.class);

                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
                // code.
                PendingIntent mPendingIntent = PendingIntent.getActivity(getLocalContext(), 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                AlarmManager mgr = (AlarmManager) getLocalContext().getSystemService(Context.ALARM_SERVICE);
                // The RTC alarm fires on wall-clock time 100 ms from now; it has to be set before
                // System.exit, because the process ends at that call.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);

                System.exit(0);
            }
        });
    }

    /**
     * Inside the anonymous click listener, this refers to the listener, so the outer activity is
     * returned here.
     */
    private Activity getLocalContext() {
        return CrashActivity.this;
    }
}
