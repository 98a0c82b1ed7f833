/*
 * Read-only view of one add-account flow, plus its refresh and retry actions.
 */
package app.payment.account;

import app.model.ApiResponse;
import app.model.Credential2;

public interface AccountSession
{
    String getToken();

    ApiResponse getError();

    void refresh();

    Credential2 getLicense();

    void retry();

    int getState();
}
