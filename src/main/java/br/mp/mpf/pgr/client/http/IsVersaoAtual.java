/*
 * Asks the central server for a program's current version and compares it with a given version.
 * The no-argument form checks the running program and treats a missing or error response as not
 * current.
 */
package br.mp.mpf.pgr.client.http;

import br.mp.mpf.asspa.client.exception.NegocioException;
import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.util.ViewUtil;

import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Confere com o servidor central se uma vers&atilde;o &eacute; a atual.
 */
@Component
public class IsVersaoAtual {

	private static final Logger log = LoggerFactory.getLogger(IsVersaoAtual.class);

	@Inject
	private Configurador configurador;

	@Inject
	private GetString getString;

	public boolean isAtual(String versao, String codigoPrograma, boolean exibeMensagem) throws IOException {
		// Only the reply is trimmed, and the match is exact text, so '2.1' against '2.1.0' is not
		// current.
		String versaoAtual = getString.get(configurador.getUrlServidor() + "/versaoAtual?programa=" + codigoPrograma).trim();
		boolean atual = versaoAtual.equals(versao);
		// The warning appears only when requested; the no-argument form never shows it.
		if (!atual && exibeMensagem) {
			ViewUtil.showWarnDialog("A versão " + versao + " não é a atual (" + versaoAtual + ").");
		}
		return atual;
	}

	/** Esta vers&atilde;o do programa &eacute; a atual; sem resposta do servidor, n&atilde;o &eacute;. */
	public boolean isAtual() {
		try {
			return isAtual(configurador.getVersao(), configurador.getCodigoPrograma(), false);
		} catch (IOException | NegocioException e) {
			log.error("Sem resposta do servidor central à verificação de versão.", e);
			return false;
		}
	}
}
