/*
 * Checks a case's validated package before sending it: the zip's hash is computed again and
 * compared with the stored one, and the zip is unpacked into a temporary "unzip" folder to read
 * VERSAO_VALIDADOR from the case's atendimento file. Once the temporary folder has been deleted,
 * the controller decides whether that validator version is current. Each failing step throws
 * NegocioException with a message asking for validation to be redone.
 */
package br.mp.mpf.spea.simba.transmissor;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.asspa.client.exception.NegocioException;
import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.util.StringUtil;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

public class VerificarVersaoValidador {

	@Inject protected Configurador configurador;
	@Inject protected ControladorTransmissor controlador;
	
	/**
	 * Protected so a subclass can change the suffix; for case "123-4" the file read is
	 * "123-4_ATENDIMENTO.txt".
	 */
	protected String getNomeArquivoAtendimento() {
		return "_ATENDIMENTO.txt";
	}
	
	public boolean verificar(String caso) throws IOException {

		File pastaCasos = configurador.getPastaCasos();
		File pastaCaso = new File(pastaCasos, caso);
		File pastaEnvio = new File(pastaCaso, "envio");

		// verifica o hash
		File arquivoZip = new File(pastaEnvio, caso + ".zip");
		File arquivoHash = new File(pastaEnvio, caso + ".zip.hash");

		Arquivo zip = new Arquivo(arquivoZip);
		String hashArquivoZip = zip.obterHashArquivo();

		Arquivo hash = new Arquivo(arquivoHash);
		String hashGravado = hash.getConfig("hash");
		
		// equals is called on the computed hash, so a missing stored hash also counts as a
		// mismatch.
		if (!hashArquivoZip.equals(hashGravado)) {
			throw new NegocioException("Arquivo de atendimento inválido. Refaça a validação deste atendimento.");
		}

		// verifica o atendimento

		File pastaUnzipTemp = new File(pastaEnvio, "unzip");
		pastaUnzipTemp.mkdirs();

		zip.unZipArquivos(pastaUnzipTemp);

		File arquivoAtendimento = new File(pastaUnzipTemp, caso + getNomeArquivoAtendimento());
		Arquivo atendimento = new Arquivo(arquivoAtendimento);

		String versaoValidador = atendimento.getConfig("VERSAO_VALIDADOR");
		if (StringUtil.isEmpty(versaoValidador)) {
			throw new NegocioException("Arquivo de atendimento incompleto. Refaça a validação deste atendimento.");
		}

		// A temporary folder that cannot be deleted is reported as an error, and no version check
		// is made.
		if (!Arquivo.apaga(pastaUnzipTemp)) {
			throw new NegocioException("Erro ao verificar estado do atendimento. Refaça a validação deste atendimento. ");
		}

		return this.controlador.isVersaoValidador(versaoValidador);
	}
	
	
	
}
