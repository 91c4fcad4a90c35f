/*
 * Reads eleven user fields from the key file at the certificate's path, decrypts each one with the
 * certificate's 16-character secret and returns them in a map keyed by the same field names. The
 * component keeps no state, so one instance can serve every certificate. It returns null only when
 * none of the eleven fields is present in the file.
 */
package br.mp.mpf.spea.simba.cmd;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Simetrica;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class GetDadosUsuarioChavesAsbCmd {

	public Map<String, String> get(Certificado certificadoCliente) {
		// Fields come from the file at the certificate's own path, so the same certificate object
		// supplies both the data and the key that decrypts it.
		Arquivo chavesArq = new Arquivo(certificadoCliente.getPathArquivo());

		Map<String, String> dadosUsuarioChaves = new HashMap<String, String>();

		String cpf = chavesArq.getConfig("CPF");
		String nomeCompleto = chavesArq.getConfig("nomeCompleto");
		String telefone = chavesArq.getConfig("telefone");
		String ramal = chavesArq.getConfig("ramal");
		String numeroBanco = chavesArq.getConfig("numeroBanco");
		String nomeBanco = chavesArq.getConfig("nomeBanco");
		String email = chavesArq.getConfig("email");
		String cargo = chavesArq.getConfig("cargo");
		String setor = chavesArq.getConfig("setor");
		String ddd = chavesArq.getConfig("ddd");
		String rg = chavesArq.getConfig("rg");

		// Null is returned only when all eleven reads are null; if even one field is present,
		// every field, absent ones included, is still passed to decriptaSimples and stored.
		if (cpf == null && nomeCompleto == null && telefone == null && ramal == null && numeroBanco == null && nomeBanco == null && email == null && cargo == null
				&& setor == null && ddd == null && rg == null) {
			return null;
		}

		// Each value is decrypted with the same certificate secret and stored under the name it
		// was read from, so callers look up the file's own names, e.g. "CPF" or "rg".
		dadosUsuarioChaves.put("CPF", Simetrica.decriptaSimples(cpf, certificadoCliente.getChaveSecreta16carac()));
		dadosUsuarioChaves.put("nomeCompleto", Simetrica.decriptaSimples(nomeCompleto, certificadoCliente.getChaveSecreta16carac()));
		dadosUsuarioChaves.put("telefone", Simetrica.decriptaSimples(telefone, certificadoCliente.getChaveSecreta16carac()));
		dadosUsuarioChaves.put("ramal", Simetrica.decriptaSimples(ramal, certificadoCliente.getChaveSecreta16carac()));
		dadosUsuarioChaves.put("numeroBanco", Simetrica.decriptaSimples(numeroBanco, certificadoCliente.getChaveSecreta16carac()));
		dadosUsuarioChaves.put("nomeBanco", Simetrica.decriptaSimples(nomeBanco, certificadoCliente.getChaveSecreta16carac()));
		dadosUsuarioChaves.put("email", Simetrica.decriptaSimples(email, certificadoCliente.getChaveSecreta16carac()));
		dadosUsuarioChaves.put("cargo", Simetrica.decriptaSimples(cargo, certificadoCliente.getChaveSecreta16carac()));
		dadosUsuarioChaves.put("setor", Simetrica.decriptaSimples(setor, certificadoCliente.getChaveSecreta16carac()));
		dadosUsuarioChaves.put("ddd", Simetrica.decriptaSimples(ddd, certificadoCliente.getChaveSecreta16carac()));
		dadosUsuarioChaves.put("rg", Simetrica.decriptaSimples(rg, certificadoCliente.getChaveSecreta16carac()));

		return dadosUsuarioChaves;
	}

}
