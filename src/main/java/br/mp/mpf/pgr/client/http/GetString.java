/*
 * Performs an HTTP GET and returns the body decoded as UTF-8, either from a full URL or from a
 * path under a computer's url. A status of 400 or above becomes a NegocioException naming the URL
 * and status instead of a body.
 */
package br.mp.mpf.pgr.client.http;

import br.mp.mpf.asspa.client.exception.NegocioException;
import br.mp.mpf.pgr.client.to.Computador;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

/**
 * GET de um texto em um computador de destino ou no servidor central.
 */
@Component
public class GetString {

	public String get(Computador computador, String caminho) throws IOException {
		return get(computador.getUrl() + "/" + caminho);
	}

	public String get(String url) throws IOException {
		return resposta((HttpURLConnection) new URL(url).openConnection());
	}

	static String resposta(HttpURLConnection conexao) throws IOException {
		// getResponseCode sends the request and waits for the status.
		int status = conexao.getResponseCode();
		if (status >= 400) {
			throw new NegocioException("O servidor " + conexao.getURL() + " respondeu com erro " + status + ".");
		}
		try (InputStream in = conexao.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
