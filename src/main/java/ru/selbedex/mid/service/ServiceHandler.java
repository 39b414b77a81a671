/*
 * Callback for service requests. The success methods take the reply data, optionally with a code,
 * and the failure methods take a message, optionally with a status code.
 */
package ru.selbedex.mid.service;

import org.json.JSONException;

public interface ServiceHandler {
	void success(Object data) throws JSONException;

	void success(Object data, Integer requestCode) throws JSONException;

	void failed(String message);

	void failed(String errorMessage, Integer statusCode);

}
