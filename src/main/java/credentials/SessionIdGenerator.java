package credentials;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * Random session id for a credentials client: 16 random bytes, URL-safe Base64 without padding or wrap.
 */
final class SessionIdGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SessionIdGenerator() {
    }

    static String generate() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
