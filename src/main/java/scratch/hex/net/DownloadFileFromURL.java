package scratch.hex.net;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

/**
 * Downloads f_url[0] into a file named f_url[1] in the app's private "proto" directory, then
 * passes that name to cmd.
 */
class DownloadFileFromURL extends AsyncTask<String, String, String> {
    Jutil.GeneralStringCommand cmd;
    String SUBDIR = "proto";
    String downloadedFile = "";


    DownloadFileFromURL(Jutil.GeneralStringCommand command) {
        cmd = command;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Downloading file in background thread
     */
    @Override
    //param1: http path to file
    //param2: desired filename and extension only!
    protected String doInBackground(String... f_url) {
        // Stored before any network work. doInBackground returns null if the download throws.
        downloadedFile = f_url[1];
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(f_url[0]);
            URLConnection conection = url.openConnection();
            conection.connect();

            // input stream to read file - with 8k buffer
            input = new BufferedInputStream(url.openStream(), 8192);

            //create subdir
            ContextWrapper cw = new ContextWrapper(Hexapp.getAppContext());
            // getDir already creates the directory when needed, and the exists check repeats that.
            File directory = cw.getDir(SUBDIR, Context.MODE_PRIVATE);
            if (!directory.exists()) {
                directory.mkdir();
            }

            // Output stream to write file
            File destfile = new File(directory, f_url[1]);
            // Replaces any earlier file with the same name.
            output = new FileOutputStream(destfile);

            byte[] data = new byte[1024];

            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();
            return downloadedFile;

        } catch (Exception e) {
            // Every failure ends here and is only logged. Part of the file may already be written.
            Jutil.log5("Error: ", e.getMessage());
        } finally {
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(input);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    }

    /**
     * After completing background task
     **/
    @Override
    protected void onPostExecute(String file_url) {
        // A failed download hands on no name.
        if (file_url == null) {
            return;
        }
        Jutil.log3("Download successfull: ", downloadedFile);

        cmd.execute(downloadedFile);
    }

}
