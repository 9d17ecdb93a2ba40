/*
 * Holds the API base address as a shared static, and turns text into a SHA-256 digest written in
 * hex. baseUrl is not set here.
 */
package api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The API server's base address, set from the host config, and the hash of chat session ids.
 */
public class ApiConfig {

    public static String baseUrl;

    /** The SHA-256 of the text, in lower-case hex. */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x prints each byte as two hex digits, and a negative byte as its unsigned
                // value (-1 becomes "ff"). The result is therefore always 64 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
