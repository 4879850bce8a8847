// Stand-in for the app's server, which can't be had: NetworkTask's protocol as the app's code
// reads it, done for real on loopback. Start: java stubs/server/ScratchServer.java PORT DATA_DIR [IMAGES_DIR]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * Takes the app's multipart POSTs: part "file" named origin~operation holds the gzipped data, part
 * "fpath_info" the user. Keeps surf, feedback and crash reports as <operation>.log in the data
 * folder, and serves MotchActivity the images of the images folder that have no mark yet; the
 * marks (rate 2 or 4, black) go to marks.properties. Success is 200 with greenlight: allOK.
 */
public class ScratchServer {

    private static final String DELIM_METADATA = "~";

    private final File dataDir;
    private final File imagesDir;

    public ScratchServer(File dataDir, File imagesDir) {
        this.dataDir = dataDir;
        this.imagesDir = imagesDir;
    }

    public static void main(String[] args) throws IOException {
        File images = new File(args.length > 2 ? args[2] : "stubs/server/images");
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), images);
        System.out.println("server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/, data in " + args[1]);
    }

    public static HttpServer start(int port, File dataDir, File imagesDir) throws IOException {
        dataDir.mkdirs();
        ScratchServer app = new ScratchServer(dataDir, imagesDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", app::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String[]> parts = parseMultipart(exchange.getRequestBody().readAllBytes(),
                    contentType.replaceAll(".*boundary=", ""));
            String[] file = parts.get("file");
            String[] user = parts.get("fpath_info");
            if (file == null || user == null || !file[0].contains(DELIM_METADATA)) {
                reply(exchange, 400, null, new byte[0]);
                return;
            }
            String operation = file[0].substring(file[0].indexOf(DELIM_METADATA) + 1);
            String data = gunzip(file[1].getBytes(StandardCharsets.ISO_8859_1));
            String userName = new String(user[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            switch (operation) {
                case "surf":
                case "feedback":
                case "crash":
                    Files.write(new File(dataDir, operation + ".log").toPath(),
                            ("== " + userName + "\n" + data + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    reply(exchange, 200, null, new byte[0]);
                    break;
                case "giveMeMore":
                    giveMeMore(exchange);
                    break;
                case "rate":
                    mark(data.substring(data.indexOf(DELIM_METADATA) + 1), data.substring(0, data.indexOf(DELIM_METADATA)));
                    reply(exchange, 200, null, new byte[0]);
                    break;
                case "blackie":
                    mark(data, "black");
                    reply(exchange, 200, null, new byte[0]);
                    break;
                default:
                    reply(exchange, 404, null, new byte[0]);
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, null, new byte[0]);
        }
    }

    private void giveMeMore(HttpExchange exchange) throws IOException {
        Properties marks = marks();
        String[] names = imagesDir.list();
        String[] open = names == null ? new String[0]
                : Arrays.stream(names).filter(n -> !marks.containsKey(n)).sorted().toArray(String[]::new);
        Map<String, String> headers = new HashMap<>();
        headers.put("nmb_remaining", Integer.toString(open.length));
        byte[] body = new byte[0];
        if (open.length > 0) {
            headers.put("fn_img", open[0]);
            body = Files.readAllBytes(new File(imagesDir, open[0]).toPath());
        } else {
            headers.put("fn_img", "");
        }
        reply(exchange, 200, headers, body);
    }

    private Properties marks() throws IOException {
        Properties marks = new Properties();
        File file = new File(dataDir, "marks.properties");
        if (file.exists()) {
            marks.load(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        }
        return marks;
    }

    private void mark(String name, String value) throws IOException {
        Properties marks = marks();
        marks.setProperty(name, value);
        try (OutputStream out = Files.newOutputStream(new File(dataDir, "marks.properties").toPath())) {
            marks.store(out, null);
        }
    }

    private static void reply(HttpExchange exchange, int status, Map<String, String> headers, byte[] body)
            throws IOException {
        if (status == 200) {
            exchange.getResponseHeaders().add("greenlight", "allOK");
        }
        if (headers != null) {
            headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** form field name → {filename, body as ISO-8859-1 text, byte for byte} */
    static Map<String, String[]> parseMultipart(byte[] body, String boundary) {
        Map<String, String[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            String filename = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            String content = part.substring(split + 4);
            parts.put(name, new String[]{filename, content.substring(0, content.length() - 2)});
        }
        return parts;
    }

    private static String gunzip(byte[] bytes) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
