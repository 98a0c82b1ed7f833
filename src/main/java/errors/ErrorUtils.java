package errors;

import java.io.Serializable;

import app.model.ApiResponse;

/**
 * Reads the error of a reply. A local error (internalerrcode, e.g. 1 no connection, 4 wrong hash,
 * 8194 bad reply) wins over the code the backend sends in "errcode"; the backend's
 * "description" is the message.
 */
public class ErrorUtils {

    public static ErrorInfo fromResponse(ApiResponse response) {
        ErrorInfo info = new ErrorInfo();
        if (response != null) {
            int code = response.getInternalErrorCode();
            if (code == 0) {
                code = response.getJson().optInt("errcode", 0);
            }
            info.code = code;
            info.message = response.getDescription();
            org.json.JSONArray args = response.getJson().optJSONArray("args");
            info.args = new String[args == null ? 0 : args.length()];
            for (int i = 0; i < info.args.length; i++) {
                info.args[i] = args.optString(i);
            }
        }
        return info;
    }

    public static class ErrorInfo implements Serializable {
        private int code = 0;
        private String message = "";
        private String[] args = new String[0];

        public ErrorInfo() {
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getRawMessage() {
            return message;
        }

        /** The reply's "args": for error 27 the field that clashes, e.g. consumer_str_email. */
        public String[] getArgs() {
            return args;
        }
    }
}
