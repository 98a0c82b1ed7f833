package base;

/**
 * Credentials a login screen hands to the start flow: user id, token (password or Google id
 * token) and login type (0 none, 1 password, 2 Google).
 */
public final class AuthResult {

    private final String userId;
    private final String token;
    private final int type;

    private AuthResult(String userId, String token, int type) {
        this.userId = userId;
        this.token = token;
        this.type = type;
    }

    public static AuthResult empty() {
        return new AuthResult("", "", 0);
    }

    public static AuthResult create(String userId, String token, int type) {
        return new AuthResult(userId, token, type);
    }

    public static AuthResult copyOf(AuthResult other) {
        return other == null ? empty() : new AuthResult(other.userId, other.token, other.type);
    }

    public boolean hasCredentials() {
        return userId != null && !userId.isEmpty() && token != null && !token.isEmpty();
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }
}
