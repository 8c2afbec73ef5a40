// Stand-in for the maker's native auth library (libjl_auth): its challenge and keyed transform, shared with the stand-in speaker.
package com.jieli.host;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public final class AuthTransform {
    public static final byte[] DEFAULT_KEY = "JL-host-auth-key".getBytes(StandardCharsets.US_ASCII);
    public static final int CHALLENGE_SIZE = 17;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthTransform() {
    }

    /** A random 17-byte challenge whose first byte is 0x00. */
    public static byte[] randomChallenge() {
        byte[] data = new byte[CHALLENGE_SIZE];
        RANDOM.nextBytes(data);
        data[0] = 0;
        return data;
    }

    /** Keyed transform: each byte mixes the key, its position and all bytes before it; same length out. */
    public static byte[] encrypt(byte[] key, byte[] data) {
        byte[] out = new byte[data.length];
        int acc = 0x5A;
        for (int i = 0; i < data.length; i++) {
            int k = key[i % key.length] & 0xFF;
            int v = ((data[i] & 0xFF) ^ k) + acc + i * 29;
            v = ((v << 3) | (v >>> 5)) & 0xFF;
            out[i] = (byte) (v ^ (k >>> 1));
            acc = (acc * 31 + v + k) & 0xFF;
        }
        return out;
    }
}
