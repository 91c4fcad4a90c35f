/*
 * Fetches a destination computer's RSA public key from its 'chavePublica' path. The body is
 * trimmed, parsed as colon-separated hex and decoded as X.509.
 */
package br.mp.mpf.spea.simba.transmissor.http;

import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.http.GetString;
import br.mp.mpf.pgr.client.to.Computador;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <b>Papel:</b> Ler a chave p&uacute;blica do computador de destino
 * <br>
 */
@Component
public class GetChavePublicaServidor {
	private static final Logger log = LoggerFactory.getLogger(GetChavePublicaServidor.class);

	@Inject private GetString getString;

	public PublicKey getChavePublicaServidor(Computador computador) throws IOException, GeneralSecurityException {
		log.debug("Lendo a chave pública do computador {}...", computador.getNome_computador());
		String chave = getString.get(computador, "chavePublica");
		// Trimming drops a trailing newline before parsing. A non-hex body throws
		// IllegalArgumentException from HexFormat, and bytes that are not a valid key throw
		// InvalidKeySpecException; an error status has already become a NegocioException in
		// GetString.
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Util.string2ArrayDeBytes(chave.trim())));
	}
}
