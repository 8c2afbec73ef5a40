/*
 * Lets MediaPlayer play remote audio through a local HTTP server that forwards each request
 * upstream with OkHttp and can answer later requests from disk. startProxyUrl() starts the shared
 * server on first use, stores the instance's listener under the url's hex key and returns a
 * loopback url whose path is that key. Each accepted connection gets its own thread: serve() reads
 * the request line and the Range and Authorization headers, decodes the key back to the url, and
 * tries serveCache() before fetch(). Only a whole 200 response of known length is cached, written
 * to a temp file and renamed into place.
 */
package com.jieli.audio.media_player.proxy;

import com.jieli.audio.base.Logcat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loopback HTTP proxy for MediaPlayer. One shared server on 127.0.0.1 serves
 * /<hex of the upstream url>: it forwards Range and Authorization upstream and streams the body back;
 * a whole 200 body is also written to the cache directory behind a MusicHead, and later requests
 * for that url are served from the file.
 * Error codes: 1 = the server could not start, 2 = upstream request failed, else the upstream HTTP status.
 */
public class MediaPlayerProxy2 {
    private static final String TAG = "MediaPlayerProxy2";
    /**
     * Upstream headers passed on to the player; all others are dropped.
     */
    private static final String[] FORWARDED = {"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges", "ETag"};
    /**
     * One client shared by all connections: 10 s to connect and 30 s between reads.
     */
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Listener per url key; a later startProxyUrl for the same url replaces the earlier listener,
     * and error() reports only to the one stored.
     */
    private static final Map<String, ProxyListener> sListeners = new ConcurrentHashMap<>();
    /**
     * Read once per connection; null turns caching off for that request.
     */
    private static volatile File sCacheDir;
    private static ServerSocket sServer;
    private final ProxyListener mListener;

    private MediaPlayerProxy2(ProxyListener listener) {
        mListener = listener;
    }

    public static void cacheDirectory(File dir) {
        sCacheDir = dir;
    }

    /** The loopback URL for url, at once; url itself (after onError) if the server cannot start. */
    public String startProxyUrl(String url) {
        int port;
        try {
            // The first call starts the server; later calls reuse its port.
            port = server().getLocalPort();
        } catch (IOException e) {
            if (mListener != null) mListener.onError(1, "proxy not started: " + e);
            return url;
        }
        // The key is the url's UTF-8 bytes in lowercase hex, two digits per byte, so it forms a
        // path without escaping.
        String key = toHex(url.getBytes(StandardCharsets.UTF_8));
        if (mListener != null) sListeners.put(key, mListener);
        return "http://127.0.0.1:" + port + "/" + key;
    }

    private static synchronized ServerSocket server() throws IOException {
        if (sServer == null) {
            // Port 0 lets the system pick a free port, with a backlog of 8, bound to the loopback
            // address only.
            final ServerSocket server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            // One thread per connection, so a slow download does not block other requests; an
            // accept error is logged and the loop goes on unless the socket is closed.
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> serve(socket), TAG + "-conn").start();
                    } catch (IOException e) {
                        Logcat.e(TAG, "accept: " + e);
                        if (server.isClosed()) return;
                    }
                }
            }, TAG);
            accept.setDaemon(true);
            accept.start();
            // Set inside the synchronized method only after the thread has started, so concurrent
            // first calls share one server.
            sServer = server;
        }
        return sServer;
    }

    private static void serve(Socket socket) {
        // Takes the request path without its leading slash; error() finds the listener by it.
        String key = "";
        // Try-with-resources closes the socket after one response, matching the Connection: close
        // sent in every reply.
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            if (request.length > 1 && request[1].length() > 1) key = request[1].substring(1);
            String range = null, auth = null, line;
            // Headers end at the first empty line; Range and Authorization are matched
            // case-insensitively, and lines without a colon are skipped.
            while (!(line = readLine(in)).isEmpty()) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim();
                if (name.equalsIgnoreCase("Range")) range = line.substring(colon + 1).trim();
                else if (name.equalsIgnoreCase("Authorization")) auth = line.substring(colon + 1).trim();
            }
            // hex back to bytes; the leading 1 keeps leading zero bytes
            String url = new String(new BigInteger("1" + key, 16).toByteArray(), 1, key.length() / 2, StandardCharsets.UTF_8);
            File dir = sCacheDir;
            // Named by the MD5 hex of the url, so each url has one cache file.
            File cache = dir == null ? null : new File(dir, md5(url));
            OutputStream out = s.getOutputStream();
            // Falls back to fetching when caching is off or there is no complete cache file.
            if (cache == null || !serveCache(cache, range, out)) fetch(url, range, auth, cache, out, key);
        } catch (Exception e) {
            Logcat.w(TAG, "connection closed: " + e);
        }
    }

    /** Serves a complete cache file; false when there is none. */
    private static boolean serveCache(File file, String range, OutputStream out) throws IOException {
        if (!file.isFile()) return false;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            MusicHead head = MusicHead.readFromInputStream(in);
            // A file counts only if its length equals the head length plus the recorded body
            // length: a 40-byte head recording 1000 needs a 1040-byte file. Anything else is
            // fetched again.
            if (head == null || file.length() != head.getHeadLen() + head.contentLength) return false;
            long len = head.contentLength;
            long[] r = parseRange(range, len);
            StringBuilder h = new StringBuilder();
            // With a 1000-byte body, "bytes=1500-" gives {1500, 999}; the start is past the end,
            // so the reply is 416.
            if (r != null && r[0] > r[1]) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + len
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                return true;
            } else if (r != null) {
                // With a 1000-byte body, "bytes=200-" gives 206 with Content-Range bytes
                // 200-999/1000 and Content-Length 800.
                h.append("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes ")
                        .append(r[0]).append('-').append(r[1]).append('/').append(len).append("\r\n");
            } else {
                h.append("HTTP/1.1 200 OK\r\n");
                r = new long[]{0, len - 1};
            }
            h.append("Content-Length: ").append(r[1] - r[0] + 1).append("\r\nAccept-Ranges: bytes\r\n");
            if (head.ETag != null) h.append("ETag: ").append(head.ETag).append("\r\n");
            out.write(h.append("Connection: close\r\n\r\n").toString().getBytes());
            long skip = r[0];
            while (skip > 0) {
                // skip() may move fewer bytes than asked, so it loops; a step of zero or less
                // means the file ended early.
                long n = in.skip(skip);
                if (n <= 0) throw new IOException("cache file too short");
                skip -= n;
            }
            copy(in, out, null, r[1] - r[0] + 1);
        }
        return true;
    }

    private static void fetch(String url, String range, String auth, File cache, OutputStream out, String key) throws IOException {
        // Identity encoding keeps the body bytes as sent, so their count matches Content-Length
        // and the cached size.
        Request.Builder rb = new Request.Builder().url(url).header("Accept-Encoding", "identity");
        if (range != null) rb.header("Range", range);
        if (auth != null) rb.header("Authorization", auth);
        Response resp;
        try {
            resp = sClient.newCall(rb.build()).execute();
        } catch (IOException | IllegalArgumentException e) {
            // Reported as code 2, and the player still gets a 502 reply.
            error(key, 2, url + ": " + e);
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
            return;
        }
        try (Response r = resp) {
            // A non-2xx status is reported with that status as the code, but the response is still
            // forwarded to the player as it came.
            if (!r.isSuccessful()) error(key, r.code(), url + ": " + r.message());
            StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.code()).append(' ').append(r.message()).append("\r\n");
            for (String name : FORWARDED) {
                String v = r.header(name);
                if (v != null) h.append(name).append(": ").append(v).append("\r\n");
            }
            out.write(h.append("Connection: close\r\n\r\n").toString().getBytes());
            ResponseBody body = r.body();
            if (body == null) return;
            // -1 when the length is unknown, which turns caching off.
            long len = body.contentLength();
            File tmp = null;
            // Caches only a 200 of known length whose directory exists or can be made; a 206 or
            // any other reply is only streamed.
            if (cache != null && r.code() == 200 && len >= 0 && (cache.getParentFile().isDirectory() || cache.getParentFile().mkdirs())) {
                // Created in the cache directory itself, so renameTo stays within that directory.
                tmp = File.createTempFile(cache.getName(), ".tmp", cache.getParentFile());
            }
            if (tmp == null) {
                copy(body.byteStream(), out, null, -1);
                return;
            }
            boolean whole = false;
            try (OutputStream file = new FileOutputStream(tmp)) {
                MusicHead head = new MusicHead();
                head.contentLength = len;
                head.ETag = r.header("ETag");
                boolean headOk = head.writeToOutputStream(file);
                // The body goes to the player and the file together; it is whole only if the head
                // was written and the byte count equals len, for example 1000 of 1000.
                whole = copy(body.byteStream(), out, headOk ? file : null, -1) == len && headOk;
            } finally {
                // Anything short of whole, such as a player hanging up mid-stream or a failed
                // rename, deletes the temp file, so no partial cache is left.
                if (!whole || !tmp.renameTo(cache)) tmp.delete();
            }
        }
    }

    /** Copies at most max bytes (all when max < 0) to out and, if given, to file. */
    private static long copy(InputStream in, OutputStream out, OutputStream file, long max) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        // Each read is capped at the bytes left: max 10000 reads 8192 and then 1808. With max < 0
        // it reads to the end of the stream.
        while ((max < 0 || total < max) && (n = in.read(buf, 0, max < 0 ? buf.length : (int) Math.min(buf.length, max - total))) > 0) {
            if (file != null) file.write(buf, 0, n);
            out.write(buf, 0, n);
            total += n;
        }
        out.flush();
        // The count of bytes written to out.
        return total;
    }

    /** {start, end} of "bytes=a-", "bytes=a-b" or "bytes=-n"; null for none or another form. */
    private static long[] parseRange(String range, long len) {
        if (range == null || !range.startsWith("bytes=")) return null;
        // A limit of -1 keeps empty parts, so "bytes=-500" splits into "" and "500".
        String[] p = range.substring(6).trim().split("-", -1);
        try {
            // A list of ranges splits into more than two parts and gets null.
            if (p.length != 2) return null;
            // Suffix form: "bytes=-100" with len 1000 gives {900, 999}, and a suffix longer than
            // len starts at 0.
            if (p[0].isEmpty()) return new long[]{Math.max(0, len - Long.parseLong(p[1])), len - 1};
            // An end past the body is cut to len - 1; the start is not checked here, so serveCache
            // tests for start > end.
            long end = p[1].isEmpty() ? len - 1 : Math.min(Long.parseLong(p[1]), len - 1);
            return new long[]{Long.parseLong(p[0]), end};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads byte by byte up to '\n', dropping every '\r'; if the stream ends before '\n' it
        // throws, which ends the connection.
        while ((b = in.read()) != '\n') {
            if (b < 0) throw new IOException("request ended early");
            if (b != '\r') line.write(b);
        }
        return line.toString("UTF-8");
    }

    private static void error(String key, int code, String msg) {
        Logcat.e(TAG, code + " " + msg);
        // Errors for a key with no stored listener are only logged.
        ProxyListener listener = sListeners.get(key);
        if (listener != null) listener.onError(code, msg);
    }

    private static String md5(String s) throws Exception {
        return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte: byte 10 gives "0a" and byte -1 gives "ff".
        for (byte b : data) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Builds an instance holding an optional listener; all instances share the one server.
     */
    public static class Builder {
        private ProxyListener listener;

        public Builder setOnProxyListener(ProxyListener listener) {
            this.listener = listener;
            return this;
        }

        public MediaPlayerProxy2 build() {
            return new MediaPlayerProxy2(listener);
        }
    }

    /**
     * Called on a connection thread, except code 1, which comes on the thread that called
     * startProxyUrl.
     */
    public interface ProxyListener {
        void onError(int code, String msg);
    }
}
