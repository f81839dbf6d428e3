// Stand-in for the app's remote media host (media.peldano.com and stream.peldano.com):
// serves the files of stubs/host/files, a live stream and its /7.html status page,
// directly or as an HTTP proxy. Built for the tests and the start command, not into the app.
package stubhost;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a small HTTP server on the loopback address, in which start() opens the socket and an
 * accept loop gives each accepted connection its own daemon thread. serve() reads the request line
 * and headers, keeping only a Range header, and then handle() counts the request by path, rejects
 * methods other than GET and HEAD, waits out any delay set for that path, and answers in this
 * order: a forced error code, an HTML page in place of the file, the /live stream, the /7.html
 * status line, or a file under the root folder. The test settings live in concurrent maps so that
 * a test thread can change them while connections run, and peak is read and written only inside
 * the two synchronized methods.
 */
public class StubHost {
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private static final int BLOCK = 4096;

    private final ServerSocket server;
    private final Path root;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Map<Socket, InetAddress> listeners = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private final Map<String, Integer> broken = new ConcurrentHashMap<>();
    private final Set<String> htmlInstead = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> delays = new ConcurrentHashMap<>();
    private volatile String songTitle = "Evening Tone";
    private volatile boolean sourceOn = true;
    private volatile boolean running = true;
    private int peak;

    private StubHost(ServerSocket server, File folder) {
        this.server = server;
        this.root = folder.toPath().toAbsolutePath().normalize();
    }

    public static StubHost start(int port, File folder) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        StubHost host = new StubHost(server, folder);
        daemon(host::acceptLoop, "stub-host-accept");
        return host;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/host/files");
        StubHost host = start(port, folder);
        System.out.println("stub host listening on 127.0.0.1:" + host.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        running = false;
        closeQuietly(server);
        for (Socket socket : connections) {
            closeQuietly(socket);
        }
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    public static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    public void setSongTitle(String title) {
        songTitle = title;
    }

    public void setSourceOn(boolean on) {
        sourceOn = on;
    }

    public int getRequestCount(String path) {
        return requestCounts.getOrDefault(path, new AtomicInteger()).get();
    }

    public void setBroken(String path, int code) {
        if (code == 0) {
            broken.remove(path);
        } else {
            broken.put(path, code);
        }
    }

    public void setHtmlInstead(String path) {
        htmlInstead.add(path);
    }

    /** That path answers only after the given time, as a slow server would; 0 removes it. */
    public void setDelay(String path, int millis) {
        delays.put(path, millis);
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = server.accept();
                connections.add(socket);
                if (!running) {
                    closeQuietly(socket); // stop() ran while this socket was being accepted.
                }
                daemon(() -> serve(socket), "stub-host-connection");
            } catch (IOException e) {
                // Server socket closed by stop(), or a failed accept: keep going while running.
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(10_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            String range = null;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            handle(socket, out, requestLine, range);
            out.flush();
        } catch (IOException e) {
            // Client went away or the server stopped.
        } finally {
            connections.remove(socket);
        }
    }

    private void handle(Socket socket, OutputStream out, String requestLine, String range) throws IOException {
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String path;
        try {
            path = URI.create(parts[1]).getPath(); // Absolute (proxied) or plain; the host is ignored.
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            sendError(out, 400, true);
            return;
        }
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        requestCounts.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        boolean head = method.equals("HEAD");
        if (!head && !method.equals("GET")) {
            sendError(out, 405, true);
            return;
        }
        try {
            Thread.sleep(delays.getOrDefault(path, 0));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Integer brokenCode = broken.get(path);
        if (brokenCode != null) {
            sendError(out, brokenCode, !head);
        } else if (htmlInstead.contains(path)) {
            sendPage(out, 200, "<html><head><title>Peldano</title></head>"
                    + "<body><h1>Welcome</h1><p>This is a web page, not audio.</p></body></html>", !head, "");
        } else if (path.equals("/live")) {
            serveLive(socket, out, head);
        } else if (path.equals("/7.html")) {
            sendPage(out, 200, "<html><body>" + statusLine() + "</body></html>", !head, "");
        } else {
            serveFile(out, path, range, head);
        }
    }

    private void serveFile(OutputStream out, String path, String range, boolean head) throws IOException {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (Arrays.asList(path.split("/")).contains("..") || !file.startsWith(root)) {
            sendError(out, 403, !head);
            return;
        }
        if (!Files.isRegularFile(file)) {
            sendError(out, 404, !head);
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        int total = bytes.length;
        int start = 0;
        int end = total - 1;
        int code = 200;
        String extra = "Accept-Ranges: bytes\r\n";
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    start = Math.max(0, total - Integer.parseInt(spec.substring(1)));
                } else {
                    start = Integer.parseInt(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        end = (int) Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                    }
                }
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                start = total; // Malformed range: treat as unsatisfiable.
            }
            if (start >= total || start > end) {
                sendHeaders(out, 416, "text/html", 0, extra + "Content-Range: bytes */" + total + "\r\n");
                return;
            }
            code = 206;
            extra += "Content-Range: bytes " + start + "-" + end + "/" + total + "\r\n";
        }
        sendHeaders(out, code, contentType(path), end - start + 1, extra);
        if (!head) {
            out.write(bytes, start, end - start + 1);
        }
    }

    private void serveLive(Socket socket, OutputStream out, boolean head) throws IOException {
        if (!sourceOn) {
            sendError(out, 503, !head);
            return;
        }
        sendHeaders(out, 200, "audio/mpeg", -1, "icy-name: Twice Live\r\nicy-br: " + BITRATE + "\r\n");
        out.flush();
        if (head) {
            return;
        }
        Path liveFile = root.resolve("audio/live.mp3");
        boolean haveFile = Files.isRegularFile(liveFile) && Files.size(liveFile) > 0;
        byte[] data = haveFile ? Files.readAllBytes(liveFile) : new byte[BLOCK]; // Else blocks of zeros.
        addListener(socket);
        try {
            int position = 0;
            while (running && sourceOn) {
                int n = Math.min(BLOCK, data.length - position);
                out.write(data, position, n);
                out.flush();
                position = (position + n) % data.length;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listeners.remove(socket);
        }
    }

    private synchronized void addListener(Socket socket) {
        listeners.put(socket, socket.getInetAddress());
        peak = Math.max(peak, listeners.size());
    }

    private synchronized String statusLine() {
        int current = listeners.size();
        int unique = new HashSet<>(listeners.values()).size();
        return current + "," + (sourceOn ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                + unique + "," + BITRATE + "," + songTitle;
    }

    private static void sendError(OutputStream out, int code, boolean withBody) throws IOException {
        String text = code + " " + reason(code);
        String html = "<html><head><title>" + text + "</title></head><body><h1>" + text + "</h1></body></html>";
        sendPage(out, code, html, withBody, code == 405 ? "Allow: GET, HEAD\r\n" : "");
    }

    private static void sendPage(OutputStream out, int code, String html, boolean withBody, String extra)
            throws IOException {
        byte[] page = html.getBytes(StandardCharsets.UTF_8);
        sendHeaders(out, code, "text/html", page.length, extra);
        if (withBody) {
            out.write(page);
        }
    }

    private static void sendHeaders(OutputStream out, int code, String type, long length, String extra)
            throws IOException {
        String headers = "HTTP/1.1 " + code + " " + reason(code) + "\r\n" + "Content-Type: " + type + "\r\n"
                + (length >= 0 ? "Content-Length: " + length + "\r\n" : "") + extra
                + "Connection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String contentType(String path) {
        String name = path.toLowerCase();
        switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "m3u": return "audio/x-mpegurl";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "html": case "htm": return "text/html";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default: return code >= 500 ? "Server Error" : "Error";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return c < 0 && line.length() == 0 ? null : line.toString();
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // Nothing to do.
        }
    }
}
