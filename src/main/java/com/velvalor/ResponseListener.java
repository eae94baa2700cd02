/*
 * Callback that takes a single untyped result object through handleResponse.
 */
package com.velvalor;

public interface ResponseListener {
	void handleResponse(Object obj);
}
