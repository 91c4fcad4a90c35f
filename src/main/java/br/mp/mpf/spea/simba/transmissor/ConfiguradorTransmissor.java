/*
 * Supplies the Transmissor's fixed identity to the base Configurador (version, program code, name,
 * splash image) and lets the validator data folder be replaced at runtime.
 */
package br.mp.mpf.spea.simba.transmissor;

import br.mp.mpf.pgr.client.Configurador;

import java.io.File;

/**
 * Configuracoes gerais do programa.
 * 
 */
public class ConfiguradorTransmissor extends Configurador {

	private File pastaDadosValidador;
	
	@Override
	public String getVersao() {
		return "3.3.0";
	}

	public String getCodigoPrograma() {
		return "TBMPF";
	}

	public String getNomePrograma() {
		return "Transmissor";
	}

	public String getSplashScreenImagePath() {
		return "/telas/imagens/TransmissorMPF.jpg";
	}

	public void setPastaDadosValidador(File pastaDadosValidador) {
		this.pastaDadosValidador = pastaDadosValidador;
	}

	/**
	 * A folder given to the setter takes precedence; while none is set, or after null is set, the
	 * base class default is returned.
	 */
	@Override
	public File getPastaDadosValidador() {
		if (pastaDadosValidador != null) {
			return pastaDadosValidador;
		}
		return super.getPastaDadosValidador();
	}
	
	
}
