/*
 * Sends one gzipped text payload to a server as a multipart POST on a background thread and, on
 * success, passes the reply to a callback on the UI thread. A constructor builds the operator
 * string from origin, delimiter and operation, and this string goes out as the upload's file name.
 * doInBackground stores the reply text, the remaining-count header and a decoded bitmap in fields,
 * then returns "ok" or an error text. onPostExecute reads those fields and runs either the bitmap
 * callback or the general callback.
 */
package scratch.hex.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

import org.apache.commons.io.IOUtils;

public class NetworkTask extends AsyncTask<Void, byte[], String> {

    /**
     * Origin, delimiter and operation joined together; sent as the multipart file name, then cut
     * back to the bare operation after a successful reply.
     */
    String operator;
    String data;
    String user = null;
    String str_response = "";
    /**
     * Stays "" unless the operation is giveMeMore, so other callbacks receive an empty count.
     */
    String nmb_remaining = "";
    Jutil.GeneralStringBitmapCommand cmd;
    Jutil.GeneralCommand cmdGeneral;
    Bitmap bouncebackBitmap;

    public NetworkTask(String operation, String data, String user) {
        // The operator gets origin "s", but the origin field stays "" and no callback is set, so
        // onPostExecute runs nothing for this constructor.
        this.operator = "s"+ Jutil.DELIM_METADATA+operation;
        this.data = data;
        this.user = user;
    }

    /**
     * Compared with "m" in onPostExecute to choose which callback runs.
     */
    String origin = "";
    public NetworkTask(String operation, String data, String user, String origin, Jutil.GeneralCommand cmdGeneral) {
        this.operator = origin+Jutil.DELIM_METADATA+operation;
        this.data = data;
        this.user = user;
        this.cmdGeneral = cmdGeneral;
        this.origin = origin;
    }
    public NetworkTask(String operation, String data, String user, String origin, Jutil.GeneralStringBitmapCommand cmd) {
        this.operator = origin+Jutil.DELIM_METADATA+operation;
        this.data = data;
        this.user = user;
        this.cmd = cmd;
        this.origin = origin;
    }


    @Override
    protected String doInBackground(Void... params) {
        String RESULT = "ok";

        Jutil.log3("NetworkTask", "init, operator="+operator);

        try {
            // An empty user is sent as "BAD" plus the phone model. A null user throws
            // NullPointerException here, which the general handler turns into "General Exception.
            // Connection lost".
            String userName = user.equals("") ? "BAD" + Jutil.getPhoneModel() : user;

            // the payload is gzipped in memory only
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OutputStream gzipOut = new GZIPOutputStream(bos);
            // getBytes uses the platform default charset.
            gzipOut.write(data.getBytes());
            // Closing writes the gzip trailer, which must happen before bos.toByteArray();
            // otherwise the server would get a truncated stream.
            gzipOut.close();

            OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

            // Two form parts: "file" holds the compressed payload under the operator as file name,
            // and "fpath_info" holds the user name under the file name "user".
            RequestBody rbody = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", operator, RequestBody.create(MediaType.parse("application/xxx"), bos.toByteArray()))
            .addFormDataPart("fpath_info", "user", RequestBody.create(MediaType.parse("application/xxx"), userName.getBytes()))
            .build();

            boolean LOCALHOST = false;
            Request request = new Request.Builder()
            .url(Jutil.getServer(LOCALHOST))
            .post(rbody)
            .build();

            try (Response response = client.newCall(request).execute()) {

                BufferedSource source = response.body().source();
                // Buffers the whole body. The two clones below then read the same bytes once as
                // UTF-8 text and once as raw bytes, without consuming the buffer.
                source.request(Long.MAX_VALUE);
                Buffer buffer = source.buffer();
                str_response = buffer.clone().readString(Charset.forName("UTF-8"));
                byte[] data_image = buffer.clone().readByteArray();

                // Read before the status check, so a non-200 reply is rejected even if it carries
                // the header.
                String greenlight = response.header("greenlight");

                int statusCode = response.code();

                Jutil.log3("NetworkTask", "received http with operator: "+operator+", statuscode="+statusCode);

                if (statusCode == 200) {

                    // Only status 200 together with the header value "allOK" counts as success.
                    // Anything else is a failed request, and no callback runs.
                    if ("allOK".equals(greenlight)) {
                        log2("NetworkTask","received greenlight header. all good.");

                        // Drops the first two characters. This gives the bare operation only when
                        // the origin and the delimiter are one character each, e.g. "m" plus a
                        // one-character delimiter plus "giveMeMore".
                        operator = operator.substring(2); // remove the origin prefix

                        if (operator.equals("giveMeMore")) {
                            // For giveMeMore the body is image bytes, so the text reply is
                            // replaced by the fn_img header. A missing header gives null.
                            str_response = response.header("fn_img");
                            nmb_remaining = response.header("nmb_remaining");

                            // decodeByteArray returns null for bytes that are not an image, and
                            // the callback then receives a null bitmap.
                            bouncebackBitmap = BitmapFactory.decodeByteArray(data_image, 0, data_image.length);

                            Jutil.log3("NetworkTask", operator+", nmb images left "+nmb_remaining);
                        }
                    } else {
                        Jutil.log5("NetworkTask","did NOT receive greenlight header. stopping further execution!");
                        RESULT = "No greenlight header";
                    }

                }
                else {
                    Jutil.log5("NetworkTask", "receives BAD status code (i.e. NOT 200)");
                    RESULT = "Bad status code " + statusCode;
                }

            }

        } catch (IOException e) {
            // Timeouts from the client settings above also land here, because OkHttp reports them
            // as IOException subclasses.
            Jutil.log5("NetworkTask", "doInBackground: " +
                    "" + "IOException: " + e.getMessage());
            // Any RESULT other than "ok" keeps onPostExecute from running the callbacks.
            RESULT = "IO Exception. Connection lost";
        }
        catch (Exception e) {
            Jutil.log5("NetworkTask", "doInBackground: " +
                    ""+"Exception: " + e.getMessage());
            e.printStackTrace();
            RESULT = "General Exception. Connection lost";
        } finally {
            log2("NetworkTask", "http task finished!");
        }

        return RESULT;
    }


    @Override
    protected void onProgressUpdate(byte[]... received) {
        Jutil.log3("NetworkTask", "onProgressUpdate");
    }

    @Override
    protected void onCancelled() {
        Jutil.log3("NetworkTask", "Cancelled.");
    }

    @Override
    protected void onPostExecute(String resstring /* result */) {
        log2("NetworkTask", "Postexecute "+resstring);

        // Fields set in doInBackground are read here on the UI thread. A failed request runs no
        // callback. Only origin "m" gets the bitmap callback.
        if (!resstring.equals("ok")) {
            return;
        }
        // With origin "m" and no bitmap callback set, nothing runs; cmdGeneral is not tried as a
        // fallback.
        if (origin.equals("m")
        ) {
            if (cmd != null) {
                cmd.execute(str_response, nmb_remaining, bouncebackBitmap);
            }
        } else if (cmdGeneral != null) {
            cmdGeneral.execute();
        }

    }

    @Override
    protected void onPreExecute() {

        log2("NetworkTask", "onPreExecute call");
    }

    /**
     * Reverses the compression in doInBackground: gunzips the whole input into memory and decodes
     * it as UTF-8. Malformed gzip data throws IOException to the caller.
     */
    public String decompress(byte[] compressed) throws IOException {

        log2("NetworkTask", "decompressing data...");

        ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
        GZIPInputStream gis = new GZIPInputStream(bis);
        byte[] rawBytes = IOUtils.toByteArray(gis);
        String response = new String(rawBytes, "UTF-8");
        Jutil.log1("NetworkTask", response);
        return response;
    }

    private void log2(String s1, String s2) {
    }
}
