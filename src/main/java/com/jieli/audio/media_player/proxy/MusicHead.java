package com.jieli.audio.media_player.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Head of a proxy cache file: the upstream Content-Length and ETag, each on its own UTF-8 line
 * ending in '\n'; the audio bytes follow. The reader stops at the second '\n'.
 */
public class MusicHead {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * A head line longer than this, or no '\n' before the limit, makes the head unreadable.
     */
    private static final int MAX_LINE = 1024;
    public long contentLength;
    public String ETag;
    private int headLen;

    /** Size of the head in the file: where the audio bytes start. */
    public int getHeadLen() {
        return headLen;
    }

    /** False when the stream failed. */
    public boolean writeToOutputStream(OutputStream out) {
        // Example: length 1234 with no ETag writes "1234\n\n", 6 bytes; a null ETag is stored as
        // an empty line.
        byte[] data = (contentLength + "\n" + (ETag == null ? "" : ETag) + "\n").getBytes(UTF_8);
        try {
            out.write(data);
        } catch (IOException e) {
            return false;
        }
        // Set only after a successful write, so it matches the bytes in the file.
        headLen = data.length;
        return true;
    }

    /** The head at the start of in, or null when in holds none. */
    public static MusicHead readFromInputStream(InputStream in) {
        MusicHead head = new MusicHead();
        try {
            String length = readLine(in, head);
            // Both lines must end in '\n', or there is no head.
            String etag = length == null ? null : readLine(in, head);
            if (etag == null) return null;
            head.contentLength = Long.parseLong(length);
            // The empty line written for a null ETag reads back as null.
            head.ETag = etag.isEmpty() ? null : etag;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
        return head;
    }

    private static String readLine(InputStream in, MusicHead head) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0 || line.size() >= MAX_LINE) return null;
            line.write(b);
        }
        // Counts the line plus its '\n', so "1234\n\n" leaves headLen at 6, where the audio
        // starts.
        head.headLen += line.size() + 1;
        return new String(line.toByteArray(), UTF_8);
    }
}
