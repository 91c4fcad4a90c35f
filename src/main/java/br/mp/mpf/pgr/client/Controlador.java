/*
 * Base for program controllers. It builds the destination computer list from
 * certificados.properties in the data folder and shows the central server's messages for this
 * program. The file is re-read on every getComputadores call, and each Computador keeps the loaded
 * Properties to answer its field lookups.
 */
package br.mp.mpf.pgr.client;

import br.mp.mpf.asspa.client.exception.NegocioException;
import br.mp.mpf.pgr.client.http.GetString;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.client.to.Computadores;
import br.mp.mpf.pgr.util.StringUtil;
import br.mp.mpf.pgr.util.ViewUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base dos controladores dos programas: os computadores de destino e as mensagens do servidor central.
 */
public class Controlador {

	private static final Logger log = LoggerFactory.getLogger(Controlador.class);

	@Inject
	private Configurador configurador;

	@Inject
	private GetString getString;

	public Computadores getComputadores() {
		Properties certificados = new Properties();
		File arquivo = new File(configurador.getPastaDadosValidador(), "certificados.properties");
		try (Reader leitor = new InputStreamReader(new FileInputStream(arquivo), StandardCharsets.UTF_8)) {
			certificados.load(leitor);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Computadores computadores = new Computadores();
		// Reads a comma-separated code list: '3, 12,' yields 3 and 12, because blank pieces are
		// skipped and the rest trimmed. A missing key gives no computers, and a non-numeric code
		// throws NumberFormatException.
		for (String codigo : certificados.getProperty("computadores", "").split(",")) {
			if (StringUtil.isNotEmpty(codigo)) {
				computadores.getComputadores().add(new Computador(Integer.parseInt(codigo.trim()), certificados));
			}
		}
		return computadores;
	}

	public Computador getComputador(int codigo) {
		// Reloads the whole file for each lookup and returns null when the code is not listed.
		return getComputadores().getComputador(codigo);
	}

	public void exibeMensagens() {
		try {
			String mensagens = getString.get(configurador.getUrlServidor() + "/mensagens?programa=" + configurador.getCodigoPrograma());
			if (StringUtil.isNotEmpty(mensagens)) {
				ViewUtil.showInfoDialog(mensagens);
			}
		} catch (IOException | NegocioException e) {
			// Server failures are only logged, and a blank reply shows no dialog.
			log.error("Sem resposta do servidor central às mensagens.", e);
		}
	}
}
