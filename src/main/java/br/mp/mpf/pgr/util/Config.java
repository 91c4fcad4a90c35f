/*
 * Stores strings in the user Preferences node for this package, so values survive between runs;
 * get returns null when the key is absent.
 */
package br.mp.mpf.pgr.util;

import java.util.prefs.Preferences;

/**
 * Prefer&ecirc;ncias do usu&aacute;rio, guardadas entre as execu&ccedil;&otilde;es.
 */
public class Config {

	private final Preferences preferencias = Preferences.userNodeForPackage(Config.class);

	public String get(String chave) {
		return preferencias.get(chave, null);
	}

	public void set(String chave, String valor) {
		preferencias.put(chave, valor);
	}
}
