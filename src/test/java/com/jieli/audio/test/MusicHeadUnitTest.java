/*
 * Round-trip run for MusicHead: it writes a header with a content length and ETag into an int
 * buffer through an anonymous OutputStream, then parses it back through an InputStream over the
 * same buffer and prints the header length. Nothing is asserted, so the test fails only if writing
 * or reading throws.
 */
package com.jieli.audio.test;

import com.jieli.audio.media_player.proxy.MusicHead;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class MusicHeadUnitTest {
    /**
     * Both anonymous streams share this buffer, and index serves as the cursor for both writing
     * and reading.
     */
    int[] buffer = new int[1024];
    int index = 0;
    @Test
    public void test(){
        MusicHead musicHead = new MusicHead();
        musicHead.contentLength = 10000L;
        musicHead.ETag = "\"9c38e0-55c1b887821c0\"";
        musicHead.writeToOutputStream(new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                buffer[index++] = value;
            }
        });
        // One more value is appended after the written header, and index is then reset to 0 so
        // that reading starts at the first written value.
        buffer[index++] = 10;
        index = 0;
        musicHead = MusicHead.readFromInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                return buffer[index++];
            }
        });
        System.out.println(musicHead.getHeadLen());

    }
}
