package net.fenrilix.intellego.liveview.repository;

/**
 * Base64 decoding for the licence check; the platform's Base64 does the work.
 */
public class Base64 {

	public static byte[] decode(String _s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(_s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
