/*
 * Encrypts and decrypts with AES/ECB/PKCS5Padding, using the ISO-8859-1 bytes of the 16-character
 * key. The string methods carry ciphertext as Util's colon-separated hex and plaintext as UTF-8,
 * and they pass null through unchanged.
 */
package br.mp.mpf.asspa.client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Criptografia sim&eacute;trica (AES) com uma chave de 16 caracteres.
 */
public class Simetrica {

	public static String encriptaSimples(String texto, String chave16) {
		if (texto == null) {
			return null;
		}
		return Util.arrayDeBytes2String(cifra(Cipher.ENCRYPT_MODE, texto.getBytes(StandardCharsets.UTF_8), chave16));
	}

	public static String decriptaSimples(String texto, String chave16) {
		if (texto == null) {
			return null;
		}
		return new String(cifra(Cipher.DECRYPT_MODE, Util.string2ArrayDeBytes(texto), chave16), StandardCharsets.UTF_8);
	}

	static byte[] cifra(int modo, byte[] dados, String chave16) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(modo, new SecretKeySpec(chave16.getBytes(StandardCharsets.ISO_8859_1), "AES"));
			return cipher.doFinal(dados);
		} catch (GeneralSecurityException e) {
			// A wrong key, bad padding or a key that is not 16, 24 or 32 bytes all surface as this
			// unchecked exception.
			throw new IllegalStateException("Erro de criptografia.", e);
		}
	}
}
