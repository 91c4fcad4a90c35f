/*
 * Appends an HTML block to an error message with the requesting organ, the responsible sector, the
 * computer's name and the support contacts. It works either through an instance bound to one
 * Computador or through the static form.
 */
package br.mp.mpf.pgr.client.http;

import br.mp.mpf.pgr.client.to.Computador;

/**
 * Acrescenta &agrave;s mensagens de erro os dados do &oacute;rg&atilde;o requisitante.
 */
public class MensagemErroBuilder {

	private final Computador computador;

	private MensagemErroBuilder(Computador computador) {
		this.computador = computador;
	}

	public static MensagemErroBuilder get(Computador computador) {
		return new MensagemErroBuilder(computador);
	}

	public void addDadosOrgaoRequisitante(StringBuilder msg) {
		addDadosOrgaoRequisitante(msg, computador);
	}

	public static void addDadosOrgaoRequisitante(StringBuilder msg, Computador computador) {
		// A leading line break separates the block from the existing text; absent fields print as
		// 'null' through Computador.
		msg.append("<br/>");
		msg.append("<br/><b>Órgão requisitante: </b>" + computador.getSigla_orgao() + "-" + computador.getNome_orgao() + ".");
		msg.append("<br/><b>Setor responsável: </b>" + computador.getSigla_setor_resp() + "-" + computador.getSetor_resp() + ".");
		msg.append("<br/><b>Nome do computador: </b>" + computador.getNome_computador() + ".");
		msg.append("<br/><b>Telefone de suporte: </b>" + computador.getTelefone_suporte() + ".");
		msg.append("<br/><b>E-mail de suporte: </b>" + computador.getEmail_suporte() + ".");
	}
}
