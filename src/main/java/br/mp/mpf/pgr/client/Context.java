package br.mp.mpf.pgr.client;

import java.io.File;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * O caso em envio.
 */
@Component
public class Context {

	@Inject
	private Configurador configurador;

	private String numeroCaso;

	public String getNumeroCaso() {
		return numeroCaso;
	}

	public void setNumeroCaso(String numeroCaso) {
		this.numeroCaso = numeroCaso;
	}

	public File getPastaEnvio() {
		return new File(new File(configurador.getPastaCasos(), numeroCaso), "envio");
	}

	/** O c&oacute;digo do computador de destino: o n&uacute;mero antes do primeiro '-' do caso. */
	public int getNumeroComputador() {
		return Integer.parseInt(numeroCaso.split("-")[0]);
	}
}
