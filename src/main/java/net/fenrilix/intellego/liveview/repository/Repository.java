/*
 * Checks whether any Base64 ciphertext, decrypted with a fixed embedded RSA public key, equals one
 * of the expected plain strings, treating errors as false.
 */
package net.fenrilix.intellego.liveview.repository;

import android.util.Log;

import java.io.ObjectStreamException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyRep;

import javax.crypto.Cipher;

public class Repository extends KeyRep {
	private static final long serialVersionUID = -8167469843038772573L;

	private Repository(Type type, String algorithm, String format,
			byte[] encoded) {
		super(type, algorithm, format, encoded);
	}

	// Rebuilds the key from its encoded form; null if that fails.
	private Key getKey() {

		Key key = null;

		try {
			// readResolve is the KeyRep hook that turns the stored type, algorithm, format and
			// bytes into a real public key.
			key = (Key) this.readResolve();
		} catch (ObjectStreamException e) {
		}

		return key;
	}

	// True if any of the encrypted strings decrypts to one of the plain strings (case-insensitive).
	public static boolean checkString(String[] _crypts, String[] _plains,
			String _tag) {
		boolean ret = false;
		try {
			// The constructor is private, so the embedded key bytes are the only key this class
			// ever builds.
			Repository rep = new Repository(Type.PUBLIC, "RSA", "X.509",
					Base64
							.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQA7xkjGqGVnRlnRJxiGt9JhtW7dZ/45epZ59arqF2ALL+U2FhAANZ+s4lneQB6cLt5X325e3pkuzOpQx/Q87I8E6h/ggRZQJMfNO5vOjUjD4nmPBHoSXco5YTMFzaKZgI3zn7AbYeGfUW7x1F+emRdguadgtmHsbBs1SQqlQrSQIDAQAB"));

			Cipher mDecryptor = Cipher.getInstance("RSA");
			mDecryptor.init(Cipher.DECRYPT_MODE, rep.getKey());

			// The labelled break leaves both loops on the first match.
			outer: for (String plain : _plains) {
				for (String crypt : _crypts) {
					if (crypt != null) {
						// A decryption or Base64 failure throws out of both loops, so later
						// entries go untried and the result stays false.
						String output = new String(mDecryptor.doFinal(Base64
								.decode(crypt)), "UTF-8");
						if (output != null && output.equalsIgnoreCase(plain)) {
							ret = true;
							break outer;
						}
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(_tag, "Account verification error.");
		} catch (GeneralSecurityException e) {
			Log.e(_tag, "Account verification error.");
		} catch (Base64DecoderException e) {
			Log.e(_tag, "Account verification error.");
		}

		if (!ret) {
			Log.d(_tag, "Account verification failed.");
		}
		return ret;
	}

}
