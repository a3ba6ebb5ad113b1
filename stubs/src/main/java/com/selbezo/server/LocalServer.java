// The app's server, a small working replacement on this machine: the real one can't be
// had. It answers the requests that the app's jobs make (HttpEngine's hosts, the upload hosts, the
// cloud storage, payment and sign-in wire formats) from what it holds: the resources, users and
// user-made items put in by a seed file, the admin endpoints or the app itself. Storage is in
// memory plus a folder for files. Ads answer with none unless some are stored, billing answers
// unpaid, sign-in is a stand-in that refuses a wrong password.
// Start: LocalServer.main (README: "Start the server replacement"); tests: LocalServer.start(0, ...).
package com.selbezo.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.XorCipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalServer {

    /** A request handler: its answer is a JsonElement (sent as JSON), a String, a byte[] or a File. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final class Route {
        final String method;
        final Pattern pattern;
        final boolean plain;
        final Handler handler;

        Route(String method, String regex, boolean plain, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.plain = plain;
            this.handler = handler;
        }
    }

    /** The prefix of HttpEngine's buildUrl, userApiUrl, tiebaUrl and resourceUrl hosts. */
    static final String V6 = "/api/m/mc/v6";
    /** The prefix of HttpEngine.mcUserBase (MC_API_HOST): plain JSON answers. */
    static final String V7 = "/api/m/mc/v7";

    /**
     * The key of the app's XorCipher, which codes the answers that HttpEngine and the upload tasks
     * decode: the app's own setting (CachedValueHolder) when the app runs in this JVM, else the
     * manifest's meta-data of that name (the server started on its own, from the repo's root).
     */
    static String key() {
        String key = null;
        try {
            key = CachedValueHolder.getCachedValue();
        } catch (Throwable e) {
            // the app's classes are not started in this JVM: the manifest below tells the key
        }
        if (key == null) {
            try {
                String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("android:name=\"com.selbezo.util.CachedValueHolder\"\\s+android:value=\"([^\"]*)\"").matcher(manifest);
                key = m.find() ? m.group(1) : null;
            } catch (IOException e) {
                throw new IllegalStateException("no XorCipher key: start the server from the repo's root", e);
            }
        }
        return key;
    }

    public final Store store = new Store();
    public final File files;
    private final List<Route> routes = new ArrayList<Route>();
    private HttpServer http;
    private java.util.concurrent.ExecutorService threads;
    private String base;

    public LocalServer(File files) {
        this.files = files;
        files.mkdirs();
        Admin.register(this);
        Resources.register(this);
        Users.register(this);
        Community.register(this);
        Comments.register(this);
        Messages.register(this);
        Contribute.register(this);
        Studios.register(this);
        Uploads.register(this);
        Media.register(this);
        Billing.register(this);
        VideoSdk.register(this);
        Services.register(this);
    }

    /** Starts a server on 127.0.0.1:port (0: a free port) with the seed file's data, if given. */
    public static LocalServer start(int port, File seed, File filesDir) throws IOException {
        LocalServer s = new LocalServer(filesDir);
        if (seed != null) {
            s.store.load(new InputStreamReader(new FileInputStream(seed), StandardCharsets.UTF_8));
        }
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::serve);
        s.http.setExecutor(s.threads = Executors.newCachedThreadPool());
        s.http.start();
        s.base = "http://127.0.0.1:" + s.http.getAddress().getPort();
        return s;
    }

    /** "http://127.0.0.1:port": the value of HttpEngine.serverHost for this server. */
    public String base() {
        return base;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            threads.shutdownNow();
        }
    }

    /** java ... LocalServer [--port 8080] [--seed data.json] [--files folder] */
    public static void main(String[] args) throws Exception {
        int port = 8080;
        File seed = null;
        File dir = new File("target/server-files");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--seed")) seed = new File(args[i + 1]);
            else if (args[i].equals("--files")) dir = new File(args[i + 1]);
        }
        LocalServer s = start(port, seed, dir);
        System.out.println("server replacement at " + s.base() + " (files in " + dir + ")");
    }

    void get(String regex, Handler h) {
        routes.add(new Route("GET", regex, false, h));
    }

    void post(String regex, Handler h) {
        routes.add(new Route("POST", regex, false, h));
    }

    /** GET or POST: the app asks some paths both ways. */
    void any(String regex, Handler h) {
        routes.add(new Route(null, regex, false, h));
    }

    /** An answer that its caller reads as it is (no coding). */
    void plain(String method, String regex, Handler h) {
        routes.add(new Route(method, regex, true, h));
    }

    /** Stores bytes as a file and gives its address on this server. */
    String saveFile(String name, byte[] data) throws IOException {
        String safe = System.nanoTime() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(new File(files, safe).toPath(), data);
        return base + "/files/" + safe;
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            Route route = null;
            Matcher m = null;
            for (Route r : routes) {
                if (r.method != null && !r.method.equals(ex.getRequestMethod())) continue;
                m = r.pattern.matcher(path);
                if (m.matches()) {
                    route = r;
                    break;
                }
            }
            if (route == null) {
                status = 404;
                out = ("no such endpoint: " + path).getBytes(StandardCharsets.UTF_8);
            } else {
                Req req = new Req(this, ex, m);
                Object answer = route.handler.handle(req);
                status = req.status;
                for (String[] c : req.setCookies) {
                    ex.getResponseHeaders().add("Set-Cookie", c[0] + "=" + c[1] + "; Path=/");
                }
                if (answer instanceof File) {
                    type = "application/octet-stream";
                    out = Files.readAllBytes(((File) answer).toPath());
                } else if (answer instanceof byte[]) {
                    type = "application/octet-stream";
                    out = (byte[]) answer;
                } else {
                    String text = answer instanceof JsonElement ? new Gson().toJson((JsonElement) answer)
                            : String.valueOf(answer);
                    // stored addresses of this server's files may be relative: "/files/NAME"
                    text = text.replace("\"/files/", "\"" + base + "/files/");
                    boolean coded = !route.plain && !path.startsWith(V7) && !path.startsWith("/api/account/v1");
                    out = (coded ? XorCipher.encrypt(text, key()) : text).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        if (!ex.getResponseHeaders().containsKey("Content-Type")) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /** The admin endpoints: tests and users put data in and look at what the app sent. */
    static final class Admin {
        static void register(LocalServer s) {
            // POST /admin/TABLE with a JSON object (or array) body: stored, answered with what is kept
            s.plain("POST", "/admin/(\\w+)", r -> {
                JsonElement body = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
                if (body.isJsonArray()) {
                    for (JsonElement e : body.getAsJsonArray()) s.store.add(r.group(1), e.getAsJsonObject());
                    return body;
                }
                return s.store.add(r.group(1), body.getAsJsonObject());
            });
            s.plain("GET", "/admin/(\\w+)", r -> Json.arr(s.store.list(r.group(1))));
            // PUT a file's bytes: answered with its address
            s.plain("PUT", "/admin/files/([^/]+)", r -> s.saveFile(r.group(1), r.body));
            s.plain("GET", "/files/([^/]+)", r -> {
                File f = new File(s.files, r.group(1));
                if (!f.isFile()) r.status = 404; // the answer's HTTP status; Json.err's code is only in its body
                return f.isFile() ? f : Json.err(404, "no such file");
            });
        }
    }
}
