/*
 * Reports whether removing an external id succeeded; removeExternalId passes null errors.
 */
package app.payment.account;

import app.model.ApiResponse;

public interface ExternalIdRemoveCallback
{
    void onResult(boolean success, ApiResponse error);
}
