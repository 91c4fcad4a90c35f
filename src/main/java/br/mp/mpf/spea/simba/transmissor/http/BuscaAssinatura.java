/*
 * Asks a remote computer, through the injected GetString helper, for the signature linked to a
 * public key, and reduces the reply to the text between resultado tags. It returns null for a
 * business error from the call, an empty or "null" reply, and the "indisponivel" answer, which the
 * logs report as not authorized. An IOException from the call is passed on to the caller.
 */
package br.mp.mpf.spea.simba.transmissor.http;

import br.mp.mpf.asspa.client.exception.NegocioException;
import br.mp.mpf.pgr.client.http.GetString;
import br.mp.mpf.pgr.client.to.Computador;

import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <b>Papel:</b> Ler a assinatura do destino a partir da sua chave p&uacute;blica
 * <br>
 */
@Component
public class BuscaAssinatura {
	private static final Logger log = LoggerFactory.getLogger(BuscaAssinatura.class);

	@Inject private GetString getString;

	public String buscaAssinatura(String chavePublica, Computador computador) throws IOException {		
		log.debug("Verificando autorização no computador {}...",computador.getNome_computador());
		String url = "buscaAssinatura?chave=" + chavePublica;
		String assinatura = null;
		try {
			assinatura = getString.get(computador, url);
		} catch (NegocioException e) {
			log.error("Erro ao verificar assinatura no computador " + computador.getNome_computador() + ".", e);
		}			
		if ((assinatura == null) || (assinatura.equalsIgnoreCase("")) || (assinatura.equalsIgnoreCase("null"))) {
			assinatura  = null;
		} else {
			log.debug("Resposta: " + assinatura);
			// Keeps the text after the first <resultado> and before the next </resultado>, e.g.
			// x<resultado>abc</resultado>y gives abc. A reply without the opening tag makes index
			// 1 throw ArrayIndexOutOfBoundsException.
			assinatura = assinatura.split("<resultado>")[1];
			assinatura = assinatura.split("</resultado>")[0];
			if (assinatura.trim().equalsIgnoreCase("indisponivel")) {
				assinatura = null;
				log.debug("Resultado: não autorizado no computador {}.",computador.getNome_computador());
			} else {
				log.debug("Resultado: autorizado no computador {}.",computador.getNome_computador());
			}
		}
		return assinatura;		
	}
}
