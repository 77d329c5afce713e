package jp.quavalor.popinfo.sdk;

import android.util.Base64;

import java.io.IOException;

/**
 * Decodes the transport encoding (Base64) of the push message extra.
 */
final class Codec {
	static byte[] decode(String data) throws IOException {
		try {
			return Base64.decode(data, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Malformed Base64 becomes an IOException carrying only the original message.
			throw new IOException(e.getMessage());
		}
	}
}
