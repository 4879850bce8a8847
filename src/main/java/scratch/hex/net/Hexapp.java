/*
 * An Application subclass that holds process-wide static state: the application context, a token
 * and user name set by callers, and two in-memory log strings. onCreate stores the context and
 * clears the main log, and setAppContext can replace the context later. Both log strings grow by
 * appending and are cut at the front once they pass two million characters.
 */
package scratch.hex.net;

import android.app.Application;
import android.content.Context;

//custom application class in order to provide a context object

public class Hexapp extends Application {

    private static Context context;
    private static String logString = "";
    private static String spotifyToken = "";
    private static String username;


    /**
     * Holds the last minute-stamped key built by appendLogStr.
     */
    public static String lastLogString = "";      //allows to remove repeats in logString
    public static long timeLastLogStringIdentical = 0;
    public static String ulogString = "";
    public static String FILESEP = "<";    //The filesplit symbol that separates the directory & filename


    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        logString = "";
    }


    public static Boolean checkIfUserIsDev() {
        return Jutil.adminFileExists();
    }



    /**
     * A null context is stored anyway; it is only logged at error level.
     */
    public static void setAppContext(Context mContext) {
        context = mContext;
        if (context == null) {
            Jutil.log5("Hexapp", "setAppContext called with context=null!!!");
        }
        else {
            Jutil.log1("Hexapp", "setAppContext called and context is not null!");
        }
    }

    /**
     * May return null; in that case it only logs.
     */
    public static Context getAppContext() {
        if (context == null) {
            Jutil.log5("Hexapp", "getAppContext called with context=null!!!");
        }
        return Hexapp.context;
    }

    public static String getSpotifyToken() {
        return spotifyToken;
    }

    public static void setSpotifyToken(String code) {
        spotifyToken = code;
    }

    public static String getUsername() {
        Jutil.log3("Hexapp", "getUsername: called");
        return username;
    }

    public static void setUsername(String fromSpotify) {
        username = fromSpotify;
    }


    /**
     * Strings longer than 2,000,000 characters lose their first 500,000; for example, 2,000,001
     * characters become 1,500,001. Null or shorter input is returned unchanged.
     */
    public static String truncateStrBeginning(String str) {
        final int MAXSTRINGLENGTH = 2000000;
        final int CUTFRONT = 500000;

        if (str != null && str.length() > MAXSTRINGLENGTH) {
            str = str.substring(CUTFRONT);
        }
        return str;
    }


    public static void appendLogStr(String msg) {
        //checks for repeated logs, identical messages within the same minute are skipped

        String logmsg = Jutil.getTimeFormattedFastMinutes() + msg;
        // The key uses minute-precision time plus the message, so an identical message repeated
        // within the same minute is dropped, while the stored line uses the full date-time stamp.
        // Only the previous key is kept, so only back-to-back repeats are caught.
        if (!lastLogString.equals(logmsg)) {

            lastLogString = logmsg;
            // The log is truncated before the append, so the new line is never the part that is
            // cut.
            logString = truncateStrBeginning(logString);


            logString += Jutil.getDate_Time() + msg + "\n";
        }
    }



    /**
     * No repeat check here; every message is appended.
     */
    public static void appendULogStr(String msg) {
        //for use by Jutil ulog

        ulogString = truncateStrBeginning(ulogString);
        ulogString += msg + "\n";
    }

    public static String getLogStr()
    {
        return logString;
    }
}
