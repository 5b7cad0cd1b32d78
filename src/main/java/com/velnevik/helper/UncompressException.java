/*
 * Checked exception that the zip helpers throw for archive failures, carrying a message, a cause
 * or both; ZipCompressFile wraps the underlying exception as the cause.
 */
package com.velnevik.helper;

public class UncompressException extends Exception {
	private static final long serialVersionUID = -4593391986895047974L;

	public UncompressException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UncompressException(String detailMessage) {
		super(detailMessage);
	}

	public UncompressException(Throwable throwable) {
		super(throwable);
	}
}
