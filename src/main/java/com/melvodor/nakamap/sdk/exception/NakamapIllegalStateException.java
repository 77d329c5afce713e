package com.melvodor.nakamap.sdk.exception;

/**
 * The community part is not set up as it needs to be, for example a manifest meta-data key is
 * missing.
 */
public class NakamapIllegalStateException extends IllegalStateException {

	public NakamapIllegalStateException(String message) {
		super(message);
	}
}
