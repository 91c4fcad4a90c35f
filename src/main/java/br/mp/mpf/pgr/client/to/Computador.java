/*
 * Read-only view of one destination computer: each getter looks up '<code>.<field>' in the shared
 * Properties, so code 12 with 'url' reads '12.url'.
 */
package br.mp.mpf.pgr.client.to;

import java.util.Properties;

/**
 * Um computador de destino (servidor de um &oacute;rg&atilde;o requisitante), lido do arquivo
 * certificados.properties; um campo ausente vale o texto "null".
 */
public class Computador {

	private final int codigo_computador;
	/**
	 * Shared with every Computador from the same load, so a change to it shows in all their
	 * getters.
	 */
	private final Properties certificados;

	public Computador(int codigo_computador, Properties certificados) {
		this.codigo_computador = codigo_computador;
		this.certificados = certificados;
	}

	private String get(String campo) {
		// String.valueOf turns a missing key into the text 'null', never a null reference, so
		// callers cannot test for null.
		return String.valueOf(certificados.getProperty(codigo_computador + "." + campo));
	}

	public int getCodigo_computador() {
		return codigo_computador;
	}

	public String getNome_computador() {
		return get("nome_computador");
	}

	public String getUrl() {
		return get("url");
	}

	public String getSigla_orgao() {
		return get("sigla_orgao");
	}

	public String getNome_orgao() {
		return get("nome_orgao");
	}

	public String getOrgao_independente() {
		return get("orgao_independente");
	}

	public String getSetor_resp() {
		return get("setor_resp");
	}

	public String getSigla_setor_resp() {
		return get("sigla_setor_resp");
	}

	public String getEmail_suporte() {
		return get("email_suporte");
	}

	public String getTelefone_suporte() {
		return get("telefone_suporte");
	}
}
