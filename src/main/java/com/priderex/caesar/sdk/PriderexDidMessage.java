/*
 * Plain holder for an action's outcome: a status code, message and data string, plus request
 * headers, params and a fast-make flag. Every field keeps its default (0, null or false) until
 * set; textFilter sets only the data and, on failure, the status.
 */
package com.priderex.caesar.sdk;

import java.util.Map;

public class PriderexDidMessage {

	private int status;
	private String message;
	private String data;
	private Map<String, String> headers;
	private Map<String, String> params;
	private boolean fastMake;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public boolean isFastMake() {
		return fastMake;
	}

	public void setFastMake(boolean fastMake) {
		this.fastMake = fastMake;
	}
}
