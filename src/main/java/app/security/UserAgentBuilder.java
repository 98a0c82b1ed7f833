/*
 * Produces an alphanumeric signature by encrypting prefix followed by suffix with PasswordCipher.
 * The salt is the current time in milliseconds as decimal text, or 20 random characters from
 * SecureRandom when that time is 0. All characters outside a-z, A-Z and 0-9 are removed from the
 * result.
 */
package app.security;

import java.security.SecureRandom;

public class UserAgentBuilder {
    private PasswordCipher passwordCipher;

    public UserAgentBuilder() {
        passwordCipher = new PasswordCipher();
    }

    /**
     * Each character is drawn uniformly from the 62 digits and letters.
     */
    private String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; ++i)
            sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(random.nextInt((int) "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".length())));
        return sb.toString();
    }

    public String generateSignature(String prefix, String reserved, String suffix) {
        long currentTime = TimeProvider
                .getInstance()
                .getCurrentTime();
        String salt;
        if (currentTime != 0) {
            salt = String.valueOf(currentTime);
        } else {
            salt = randomString(20);
        }
        String payload = prefix + suffix;

        String signature = passwordCipher.encrypt(
                payload,
                salt
        );
        return signature.replaceAll("[^a-zA-Z0-9]", "");
    }

    static SecureRandom random = new SecureRandom();

}
