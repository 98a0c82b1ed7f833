package api.form;

import api.request.ApiRequest;
import app.exception.WrongHashException;
import app.model.ApiResponse;

/**
 * Turns the reply text of a request into an ApiResponse after checking its hash with hashKey.
 */
public interface ResponseBuilder {
    ApiResponse build(ApiRequest<?> request, String jsonString, String hashKey) throws WrongHashException;
}
