/*
 * Posts to computador's URL plus "/" plus caminho and returns the response as read by
 * GetString.resposta. When arquivos is null, the name/value pairs in parametros are sent as a
 * URL-encoded form. Otherwise a multipart body is built by hand: every parameter part comes first,
 * then one part named "arquivo" per file, and finally the closing boundary. File bytes are
 * streamed in 8 KB chunks, and each chunk's size is reported to the optional ProgressConsumer.
 */
package br.mp.mpf.pgr.client.http;

import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.util.progress.ProgressConsumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * POST a um computador de destino: de formul&aacute;rio, ou multipart com arquivos.
 */
@Component
public class PostToUrl {

	public String post(Computador computador, String caminho, List<String[]> parametros, List<String> arquivos)
			throws IOException {
		// A null consumer turns off progress reports.
		return post(computador, caminho, parametros, arquivos, null);
	}

	public String post(Computador computador, String caminho, List<String[]> parametros, List<String> arquivos,
			ProgressConsumer progressConsumer) throws IOException {
		HttpURLConnection conexao = (HttpURLConnection) new URL(computador.getUrl() + "/" + caminho).openConnection();
		conexao.setDoOutput(true);
		// Only null selects the plain form; an empty list still produces a multipart body with no
		// file parts.
		if (arquivos == null) {
			StringBuilder formulario = new StringBuilder();
			for (String[] parametro : parametros) {
				if (formulario.length() > 0) {
					formulario.append('&');
				}
				// Each parametro is a two-element array of name then value, and both are
				// percent-encoded in UTF-8.
				formulario.append(URLEncoder.encode(parametro[0], StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(parametro[1], StandardCharsets.UTF_8));
			}
			conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conexao.getOutputStream()) {
				out.write(formulario.toString().getBytes(StandardCharsets.UTF_8));
			}
		} else {
			// The nanoTime suffix makes the boundary differ between requests.
			String limite = "----Transmissor" + System.nanoTime();
			conexao.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + limite);
			// Chunked streaming stops HttpURLConnection from holding the whole body in memory
			// before sending it.
			conexao.setChunkedStreamingMode(8192);
			long total = 0;
			for (String arquivo : arquivos) {
				total += new File(arquivo).length();
			}
			if (progressConsumer != null) {
				// The progress range is the summed byte length of all files, so the step calls add
				// up to that total.
				progressConsumer.init(0, (int) total, 0);
			}
			try (OutputStream out = conexao.getOutputStream()) {
				for (String[] parametro : parametros) {
					// Multipart names and values are written as raw UTF-8 text, not
					// percent-encoded.
					escreve(out, "--" + limite + "\r\nContent-Disposition: form-data; name=\"" + parametro[0] + "\"\r\n\r\n"
							+ parametro[1] + "\r\n");
				}
				for (String arquivo : arquivos) {
					File file = new File(arquivo);
					escreve(out, "--" + limite + "\r\nContent-Disposition: form-data; name=\"arquivo\"; filename=\""
							+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
					try (InputStream in = new FileInputStream(file)) {
						byte[] buffer = new byte[8192];
						int lidos;
						while ((lidos = in.read(buffer)) != -1) {
							out.write(buffer, 0, lidos);
							if (progressConsumer != null) {
								progressConsumer.step(lidos);
							}
						}
					}
					// Closes the file part with CRLF before the next boundary; after the last
					// part, the boundary followed by "--" ends the body.
					escreve(out, "\r\n");
				}
				escreve(out, "--" + limite + "--\r\n");
			}
		}
		return GetString.resposta(conexao);
	}

	private void escreve(OutputStream out, String texto) throws IOException {
		out.write(texto.getBytes(StandardCharsets.UTF_8));
	}
}
