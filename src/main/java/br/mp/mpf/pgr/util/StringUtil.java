/*
 * Treats null, empty and whitespace-only text as empty.
 */
package br.mp.mpf.pgr.util;

public class StringUtil {

	public static boolean isEmpty(String texto) {
		return texto == null || texto.trim().isEmpty();
	}

	public static boolean isNotEmpty(String texto) {
		return !isEmpty(texto);
	}
}
