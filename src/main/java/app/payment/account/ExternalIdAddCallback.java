/*
 * Reports whether adding an external id succeeded, with any request error.
 */
package app.payment.account;

import app.model.ApiResponse;

public interface ExternalIdAddCallback
{
    void onResult(boolean success, ApiResponse error);
}
