// Stand-in for the publisher's servers (config.example, ereader-publisher.example, publish.example), run in the
// test JVM. An HTTPS server on a free loopback port answers from the data files in stubs/server/data and from the
// app's own src/main/assets/econfig.json; a small CONNECT tunnel on another free loopback port, named by the JVM's
// https proxy properties, hands it the app's connections to those three hosts and refuses every other host.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PublisherServer implements HttpHandler {

    static final String CONFIG_HOST = "config.example";
    static final String SHOP_HOST = "ereader-publisher.example";
    static final String PUBLISH_HOST = "publish.example";
    static final String PUBLISH_BASE = "https://" + PUBLISH_HOST + "/ereader/";
    private static final List<String> HOSTS = Arrays.asList(CONFIG_HOST, SHOP_HOST, PUBLISH_HOST);
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern BOOK_PART = Pattern.compile("books/([^/]+)\\.zip\\.part([a-y])");
    // Fixed entry time, so that a folder always zips to the same bytes: the size announced with a book and the
    // parts fetched later describe one zip.
    private static final long ZIP_TIME = 1483228800000L;

    private static PublisherServer running;

    private final File data;
    private final File site;
    private final File config;
    private final File feedback;
    // Purchase tokens that Google Play would confirm as paid. Play's billing service is not here, so none is, unless
    // a test's own call says so (pay).
    private final Set<String> paidTokens = Collections.synchronizedSet(new HashSet<String>());
    // The status that the config service answers with: 200 and the config, unless a test's own call says otherwise (configStatus).
    private volatile int configStatus = 200;
    private HttpsServer server;
    private ServerSocket tunnel;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "publisher-stand-in");
        t.setDaemon(true);
        return t;
    });

    /**
     * Starts the stand-in once and points this JVM's https connections at it. Call it before the app's code first
     * runs: it also loads Retrofit's platform as on a device, so that Retrofit calls back on the main looper.
     */
    public static synchronized PublisherServer start() throws Exception {
        if (running == null) {
            PublisherServer s = new PublisherServer(new File("stubs/server/data"),
                    new File("src/main/assets/econfig.json"), new File("target/feedback.jsonl"));
            s.listen();
            callbacksOnMainLooper();
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(s.tunnel.getLocalPort()));
            running = s;
        }
        return running;
    }

    PublisherServer(File data, File config, File feedback) {
        this.data = data;
        this.site = new File(data, "site");
        this.config = config;
        this.feedback = feedback;
    }

    private void listen() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store == null) {
            throw new IllegalStateException("javax.net.ssl.trustStore is not set (the pom's surefire argLine sets it)");
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        // Conscrypt, as Robolectric puts it first: a server on the JDK's own TLS breaks the JDK's TLS for the JVM.
        SSLContext tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        server.setExecutor(threads);
        server.start();

        tunnel = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        threads.execute(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    threads.execute(() -> connect(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /**
     * Retrofit 2.9 calls back on the main looper only when java.vm.name is "Dalvik" while retrofit2.Platform
     * loads; under Robolectric it is not, so the name is set for that moment only.
     */
    private static void callbacksOnMainLooper() throws Exception {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Method get = Class.forName("retrofit2.Platform").getDeclaredMethod("get");
            get.setAccessible(true);
            if (!get.invoke(null).getClass().getSimpleName().equals("Android")) {
                throw new IllegalStateException("retrofit2.Platform was loaded before PublisherServer.start()");
            }
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    // ---- the CONNECT tunnel ----

    private void connect(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String[] request = readHead(in).split("\r\n")[0].split(" ");
            String target = request.length > 1 ? request[1] : "";
            OutputStream out = client.getOutputStream();
            if (!request[0].equals("CONNECT") || !target.endsWith(":443")
                    || !HOSTS.contains(target.substring(0, target.length() - 4))) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(UTF8));
                client.close();
                return;
            }
            Socket upstream = new Socket(server.getAddress().getAddress(), server.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF8));
            out.flush();
            AtomicInteger open = new AtomicInteger(2);
            threads.execute(() -> pipe(upstream, client, open));
            pipe(client, upstream, open);
        } catch (IOException e) {
            close(client);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while (head.indexOf("\r\n\r\n") < 0 && head.length() < 8192 && (c = in.read()) != -1) {
            head.append((char) c);
        }
        return head.toString();
    }

    /** Copies until the sender half-closes, then half-closes the receiver; the last of the two closes both. */
    private static void pipe(Socket from, Socket to, AtomicInteger open) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
        if (open.decrementAndGet() == 0) {
            close(from);
            close(to);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // ---- the HTTPS server ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            boolean get = ex.getRequestMethod().equals("GET");
            boolean post = ex.getRequestMethod().equals("POST");
            String body = new String(readAll(ex.getRequestBody()), UTF8);
            Matcher part = BOOK_PART.matcher(path.startsWith("/ereader/") ? path.substring(9) : "");
            if (get && host.equals(CONFIG_HOST) && path.equals("/ereader/prd/config_android.json")) {
                send(ex, configStatus, JSON, configStatus == 200 ? Files.readAllBytes(config.toPath()) : null);
            } else if (post && host.equals(SHOP_HOST) && path.equals("/ereader/service/API_PurchasedEbooks.php")) {
                send(ex, 200, JSON, purchased(form(body)).toString().getBytes(UTF8));
            } else if (post && host.equals(PUBLISH_HOST) && path.equals("/ereader/service/API_BookList.php")) {
                JsonObject query = object(body);
                if (query == null) {
                    send(ex, 400, JSON, "{\"error\":\"the body is not a JSON object\"}".getBytes(UTF8));
                } else {
                    send(ex, 200, JSON, bookList(query).toString().getBytes(UTF8));
                }
            } else if (post && host.equals(PUBLISH_HOST) && path.equals("/ereader/service/API_Feedback.php")) {
                send(ex, 200, JSON, feedback(body).getBytes(UTF8));
            } else if (get && host.equals(PUBLISH_HOST) && part.matches()) {
                byte[] piece = bookPart(part.group(1), part.group(2).charAt(0) - 'a');
                send(ex, piece == null ? 404 : 200, "application/octet-stream", piece);
            } else if (get && host.equals(PUBLISH_HOST) && path.startsWith("/ereader/")) {
                siteFile(ex, path.substring(9));
            } else {
                send(ex, 404, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    /** The catalogue's books of the category asked for, or the one identifier, or all. */
    JsonObject bookList(JsonObject query) throws IOException {
        String identifier = string(query, "identifier");
        String category = string(query, "category");
        JsonArray books = new JsonArray();
        for (JsonElement e : catalogue()) {
            JsonObject book = e.getAsJsonObject();
            if (identifier != null ? identifier.equals(string(book, "identifier"))
                    : category == null || category.equals(string(book, "catalogType"))) {
                books.add(book);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("ebooks", books);
        return answer;
    }

    /**
     * The catalogue entries of the products named (the last segment of a book's buyLink), each paired with a paid
     * purchase token, that have content to download: with downloadURL, parts and the zip's size.
     */
    JsonObject purchased(Map<String, List<String>> form) throws IOException {
        List<String> products = form.get("product_id[]");
        List<String> tokens = form.get("data[]");
        JsonArray issues = new JsonArray();
        for (int i = 0; products != null && i < products.size(); i++) {
            if (tokens == null || i >= tokens.size() || !paidTokens.contains(tokens.get(i))) {
                continue;
            }
            JsonObject book = bookBySku(products.get(i));
            byte[] zip = book == null ? null : bookZip(string(book, "bookRefId"));
            if (zip == null) {
                continue;
            }
            JsonObject issue = new JsonObject();
            for (String key : new String[] {"identifier", "bookRefId", "isbn", "name", "description", "coverURL",
                    "sellingDate", "issueDate", "isFree", "isSubscription", "direction", "parts"}) {
                issue.add(key, book.get(key));
            }
            issue.add("category", book.get("catalogType"));
            issue.addProperty("downloadURL", PUBLISH_BASE + "books/" + string(book, "bookRefId") + ".zip");
            issue.addProperty("size", zip.length);
            issues.add(issue);
        }
        JsonObject answer = new JsonObject();
        answer.add("ebooks", issues);
        return answer;
    }

    /** For tests only: Google Play reports this purchase token as paid. */
    public void pay(String token) {
        paidTokens.add(token);
    }

    /** For tests only: the config service answers with this HTTP status, and with the config only for 200. */
    public void configStatus(int status) {
        configStatus = status;
    }

    /** Keeps the posted answers, one JSON object a line. */
    String feedback(String body) throws IOException {
        JsonObject answers = object(body);
        if (answers == null) {
            return "{\"success\":\"false\"}";
        }
        synchronized (this) {
            feedback.getParentFile().mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(feedback, true), UTF8)) {
                w.write(answers + "\n");
            }
        }
        return "{\"success\":\"true\"}";
    }

    /** Part number index (0 for .parta) of the book's zip, cut into the catalogue entry's number of parts. */
    byte[] bookPart(String bookRefId, int index) throws IOException {
        JsonObject book = null;
        for (JsonElement e : catalogue()) {
            if (bookRefId.equals(string(e.getAsJsonObject(), "bookRefId"))) {
                book = e.getAsJsonObject();
            }
        }
        byte[] zip = book == null ? null : bookZip(bookRefId);
        int parts = book == null ? 0 : book.get("parts").getAsInt();
        if (zip == null || index >= parts) {
            return null;
        }
        int size = (zip.length + parts - 1) / parts;
        int from = Math.min(zip.length, index * size);
        return Arrays.copyOfRange(zip, from, Math.min(zip.length, from + size));
    }

    /** A file of the site folder, or a folder of it zipped when the name asked for adds ".zip". */
    private void siteFile(HttpExchange ex, String relative) throws IOException {
        File file = new File(site, relative).getCanonicalFile();
        File folder = new File(site, relative.replaceFirst("\\.zip$", "")).getCanonicalFile();
        String root = site.getCanonicalPath() + File.separator;
        if (file.isFile() && file.getPath().startsWith(root)) {
            send(ex, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
        } else if (relative.endsWith(".zip") && folder.isDirectory() && folder.getPath().startsWith(root)) {
            send(ex, 200, "application/zip", zip(folder));
        } else {
            send(ex, 404, null, null);
        }
    }

    private JsonArray catalogue() throws IOException {
        String text = new String(Files.readAllBytes(new File(data, "catalogue.json").toPath()), UTF8);
        return JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("ebooks");
    }

    private JsonObject bookBySku(String sku) throws IOException {
        for (JsonElement e : catalogue()) {
            String link = string(e.getAsJsonObject(), "buyLink");
            if (link != null && link.substring(link.lastIndexOf('/') + 1).equals(sku)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The zip of data/books/<bookRefId>/ (its <bookRefId>.pdf and <bookRefId>-toc.xml), or null without it. */
    private byte[] bookZip(String bookRefId) throws IOException {
        File folder = new File(new File(data, "books"), bookRefId);
        return new File(folder, bookRefId + ".pdf").isFile() ? zip(folder) : null;
    }

    public static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                ZipEntry entry = new ZipEntry(prefix + f.getName());
                entry.setTime(ZIP_TIME);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static Map<String, List<String>> form(String body) throws IOException {
        Map<String, List<String>> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                if (!form.containsKey(name)) {
                    form.put(name, new ArrayList<String>());
                }
                form.get(name).add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static JsonObject object(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "json": return JSON;
            case "html": return "text/html; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
