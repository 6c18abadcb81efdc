package br.com.jalnomex.utils.exception;

/**
 * A REST call answered with an HTTP status other than success (e.g. 204 no content, 401,
 * 5xx). The callers act on getHttpStatus().
 */
public class HTTPResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int httpStatus;

	public HTTPResponseException(int httpStatus, String message) {
		super(message);
		this.httpStatus = httpStatus;
	}

	public int getHttpStatus() {
		return httpStatus;
	}
}
