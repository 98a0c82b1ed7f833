package api.request;

/**
 * Generic utility methods for request.
 */
public abstract class RequestUtils {

    /**
     * Store parameter if not null.
     * @param param Object stored in params.
     */
    public static void putIfNotNull(ApiRequest<?> request, String key, Object param) {
        // Null values are skipped, so the key stays absent instead of being stored as an empty
        // string by putParam.
        if (param != null) {
            request.putParam(key, param);
        }
    }

}
