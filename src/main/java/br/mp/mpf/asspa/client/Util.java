/*
 * Converts bytes to and from colon-separated hex, picks a computer's image with a fallback, and
 * strips slashes from text.
 */
package br.mp.mpf.asspa.client;

import java.io.File;
import java.util.HexFormat;

/**
 * Convers&otilde;es e caminhos usados pelo Transmissor.
 */
public class Util {

	public static String arrayDeBytes2String(byte[] bytes) {
		// Gives lowercase hex; for example, bytes 0x0A and 0xFF become '0a:ff'.
		return HexFormat.ofDelimiter(":").formatHex(bytes);
	}

	public static byte[] string2ArrayDeBytes(String texto) {
		// Spaces are removed first, so '0a: FF' also parses.
		return HexFormat.ofDelimiter(":").parseHex(texto.replace(" ", ""));
	}

	public static File getBrasao(String pastaImagens, String nomeComputador) {
		File brasao = new File(pastaImagens, nomeComputador + ".jpg");
		if (brasao.exists()) {
			return brasao;
		}
		// The fallback is returned without checking that it exists.
		return new File(pastaImagens, "brasao.jpg");
	}

	public static String fileToUrl(File arquivo) {
		return arquivo.toURI().toString();
	}

	public static String tiraBarra(String texto) {
		return texto.replace("/", "").replace("\\", "");
	}
}
