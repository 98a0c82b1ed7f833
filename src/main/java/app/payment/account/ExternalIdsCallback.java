/*
 * Receives loaded external id records, or nulls with any request error.
 */
package app.payment.account;

import org.json.JSONArray;

import app.model.ApiResponse;

public interface ExternalIdsCallback
{
    void onExternalIds(JSONArray externalIds, ApiResponse error);
}
