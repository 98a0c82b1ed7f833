/*
 * Stores one ApiRequest as the session; ApiResponse extends it and overrides setSession.
 */
package app.model;

import api.request.ApiRequest;

public class SessionHolder {

    private ApiRequest session;

    public ApiRequest getSession() {
        return this.session;
    }

    public void setSession(ApiRequest session) {
        this.session = session;
    }
}
