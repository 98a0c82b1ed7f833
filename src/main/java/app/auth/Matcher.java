/*
 * Single-method test of whether an ApiResponse meets a condition.
 */
package app.auth;

import app.model.ApiResponse;

public interface Matcher
{
	boolean matches(ApiResponse response);
}
