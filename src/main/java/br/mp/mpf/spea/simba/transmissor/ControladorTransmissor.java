/*
 * Drives transmission of a case: it lists case folders, reports from files in each case's "envio"
 * folder whether the case is validated or already sent, opens or creates the client key
 * certificate and uploads the zip and hash to a server computer. Two fields are shared between
 * calls: conferirAssinatura caches the server public key and the certificate, and setCertCliente
 * can set the certificate alone. enviarCaso needs the certificate set beforehand, because it reads
 * the computer's signature from it before verifying again. Each upload attempt leaves an "envios"
 * or "falhas" file, and casoJaFoiEnviado reports from the first of these.
 */
package br.mp.mpf.spea.simba.transmissor;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.client.Context;
import br.mp.mpf.pgr.client.Controlador;
import br.mp.mpf.pgr.client.http.IsVersaoAtual;
import br.mp.mpf.pgr.client.http.MensagemErroBuilder;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.util.StringUtil;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.pgr.util.progress.ProgressConsumer;
import br.mp.mpf.spea.simba.transmissor.http.BuscaAssinatura;
import br.mp.mpf.spea.simba.transmissor.http.EnviarArquivos;
import br.mp.mpf.spea.simba.transmissor.http.EnviarChave;
import br.mp.mpf.spea.simba.transmissor.http.GetChavePublicaServidor;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ControladorTransmissor extends Controlador {

	private static final Logger log = LoggerFactory.getLogger(ControladorTransmissor.class);

	/**
	 * Both fields are set together only after a successful signature check; enviarCaso uploads
	 * only when both are non-null.
	 */
	private PublicKey chavePublicaServidor;
	private Certificado certificadoCliente;

	@Inject
	private Configurador configurador;
	
	@Inject
	private Context context;

	@Inject
	private EnviarArquivos enviarArquivos;
	@Inject
	private EnviarChave enviarChave;
	@Inject
	private GetChavePublicaServidor getChavePublicaServidor;
	@Inject
	private BuscaAssinatura buscaAssinatura;
	
	@Inject protected IsVersaoAtual isAtual;
	
	/**
	 * Keeps only names containing a hyphen, e.g. "123-4" stays and "temp" is dropped; removal goes
	 * through the iterator so the list can be changed while it is walked.
	 */
	public List<String> getListaCasos() {
		List<String> listagem = Arquivo.listar(configurador.getPastaCasos().getAbsolutePath(), true);
		Iterator<String> iterator = listagem.iterator();
		while (iterator.hasNext()) {
			String string = iterator.next();
			if (string.indexOf('-') == -1) {
				iterator.remove();
			}
		}
		return listagem;
	}

	/**
	 * Index 0 is the validated flag, index 1 the already-sent flag and index 2 is always false.
	 */
	public boolean[] getPropsBoolean(String numeroCaso) {
		boolean[] propriedades = new boolean[3];
		propriedades[0] = isCasoValidado(numeroCaso);
		propriedades[1] = casoJaFoiEnviado(numeroCaso);
		propriedades[2] = false;
		return propriedades;
	}

	/**
	 * All four must hold: the envio folder, the zip, the ".zip.hash" file and a non-empty "hash"
	 * entry in it; for case "123-4" the zip is pastaCasos/123-4/envio/123-4.zip.
	 */
	public boolean isCasoValidado(String numeroCaso) {
		File pastaEnvio = getPastaEnvio(numeroCaso);
		File arquivoZip = new File(pastaEnvio, numeroCaso + ".zip");
		File arquivoHash = new File(pastaEnvio, numeroCaso + ".zip.hash");

		Arquivo arqHash = new Arquivo(arquivoHash);
		String hash = arqHash.getConfig("hash");

		boolean pastaEnvioExists = pastaEnvio.exists();
		boolean arquivoZipExists = arquivoZip.exists();
		boolean arquivoHashExists = arquivoHash.exists();
		boolean hashExists = StringUtil.isNotEmpty(hash);
		return pastaEnvioExists && arquivoZipExists && arquivoHashExists && hashExists;
	}

	/**
	 * The "envios" marker is the file enviarCaso writes after a successful upload, so its mere
	 * existence means the case has been sent at least once.
	 */
	public boolean casoJaFoiEnviado(String numeroCaso) {
		File pastaEnvio = getPastaEnvio(numeroCaso);
		File arquivoEnvios = new File(pastaEnvio, "envios");
		return arquivoEnvios.exists();
	}

	private File getPastaEnvio(String numeroCaso) {
		File pastaCasos = configurador.getPastaCasos();
		File pastaCaso = new File(pastaCasos, numeroCaso);
		File pastaEnvio = new File(pastaCaso, "envio");
		return pastaEnvio;
	}

	/**
	 * An unvalidated case gets one fixed sentence; a validated case gets a shared opening plus a
	 * clause that depends on whether it was already sent.
	 */
	public String getProps(String numeroCaso) {
		String propriedades = "";
		if (isCasoValidado(numeroCaso)) {
			propriedades = propriedades + "Estes dados já foram validados";
			if (casoJaFoiEnviado(numeroCaso)) {
				propriedades = propriedades + ", porém já foram enviados anteriormente. Envie apenas se solicitada revisão do conteúdo por motivo "
						+ "de atendimento não satisfatório de ordem judicial.";
			} else {
				propriedades = propriedades + " e ainda não foram enviados.";
			}
		} else {
			propriedades = propriedades + "Estes dados ainda não passaram pelo validador e não podem ser enviados.";
		}
		return propriedades;
	}

	/**
	 * Only the envio folder is checked here, not the zip and hash that isCasoValidado requires.
	 */
	public boolean podeEnviar(String numeroCaso) {
		File pastaEnvio = getPastaEnvio(numeroCaso);
		return pastaEnvio.exists();
	}

	/**
	 * The key file is always named "chaves.ASB" inside the given directory; the result of
	 * gerarCertificado is returned unchanged.
	 */
	public boolean gerarChave(String pathArquivoChaves, String textoAleatorio, String senhaSecreta) {
		Certificado cert = new Certificado(pathArquivoChaves + File.separator + "chaves.ASB", senhaSecreta);
		return cert.gerarCertificado(textoAleatorio);

	}

	/**
	 * A wrong password gives null instead of a certificate, so callers must check for null.
	 */
	public Certificado abrirCertificado(String pathCertificado, String senhaSeguranca) {
		Certificado cert = new Certificado(pathCertificado, senhaSeguranca);
		if (cert.verificarSenha()) {
			return cert;
		}
		return null;
	}

	/**
	 * Fetches the server key for this computer and checks the certificate's signature against the
	 * computer code; any exception is logged and reported as false, and on failure the previously
	 * cached key and certificate stay as they were.
	 */
	public boolean conferirAssinatura(Certificado chaves, Computador computador) {
		boolean ok = false;
		try {
			PublicKey chavePublicaServidor = getChavePublicaServidor.getChavePublicaServidor(computador);
			ok = chaves.verificarAssinatura(chavePublicaServidor, computador.getCodigo_computador());
			if (ok) {
				this.chavePublicaServidor = chavePublicaServidor;
				this.certificadoCliente = chaves;
			}
		} catch (Exception e) {
			log.error("Erro ao conferir assinatura do computador " + computador.getNome_computador() + ".", e);
		}
		return ok;
	}

	/**
	 * Steps run in order: version check, signature lookup, fresh signature check, signing of the
	 * stored hash, upload and then recording of the outcome; an outdated version shows a warning
	 * and ends the process.
	 */
	public boolean enviarCaso(Computador computador, ProgressConsumer progressConsumer) {
		log.debug("Verificando versão do Transmissor");
		if (!isAtual.isAtual()) {
			StringBuilder msg = new StringBuilder();
			msg.append("A versão deste transmissor não é atual.<br>");
			msg.append("Favor desinstalar esta versão e instalar a mais nova.");
			ViewUtil.showWarnDialog(msg.toString());
			System.exit(0);
			return false;
		}

		boolean enviado = false;

		// The certificate must already be set through conferirAssinatura or setCertCliente, since
		// the signature for the computer is read from it first.
		String assinatura = certificadoCliente.getAssinatura(computador.getCodigo_computador());
		if (StringUtil.isNotEmpty(assinatura)) {

			log.debug("Enviando caso {} ...", context.getNumeroCaso());
			// This call also refreshes the cached server key; if it fails, nothing is sent, no
			// envios or falhas file is written and false is returned.
			boolean verificaAssinatura = conferirAssinatura(certificadoCliente, computador);
			if (verificaAssinatura) {
				try {
					File pastaEnvio = context.getPastaEnvio();
					File arquivoHash = new File(pastaEnvio, context.getNumeroCaso() + ".zip.hash");
					Arquivo arqHash = new Arquivo(arquivoHash);
					String strHash = arqHash.getConfig("hash");
					// An empty stored hash means the validation must be redone; the error message
					// gets the requesting body's data from MensagemErroBuilder.
					if (StringUtil.isEmpty(strHash)) {
						MensagemErroBuilder mensagemErroBuilder = MensagemErroBuilder.get(computador);
						StringBuilder msg = new StringBuilder();
						msg.append("Problema ao ler atendimento. Será necessário refazer o processo de validação.");
						mensagemErroBuilder.addDadosOrgaoRequisitante(msg);
						ViewUtil.showErrorDialog(msg.toString());
						return false;
					}
					// The hash text is turned into ISO-8859-1 bytes before signing, and the
					// signature and encrypted public key are stored in the hash file under
					// "assinaturaDoHash" and "chavePublica" so they travel with the uploaded
					// .zip.hash.
					String assHash = Util.arrayDeBytes2String(certificadoCliente.Assinar(strHash.getBytes("ISO-8859-1")));
					arqHash.setConfig("chavePublica", Util.arrayDeBytes2String(certificadoCliente.getPublicaEncriptada("1234567890123456")));
					arqHash.setConfig("assinaturaDoHash", assHash);
				} catch (Exception e) {
					log.error("Erro ao buscar enviar caso.", e);
					System.exit(0);
				}

				// Each entry is a name/value pair sent along with the files.
				ArrayList<String[]> parametros = new ArrayList<String[]>();
				parametros.add(new String[] { "assinatura", assinatura });
				parametros.add(new String[] { "chavePublica", Util.arrayDeBytes2String(certificadoCliente.getPublicaEncriptada("1234567890123456")) });
				log.debug("Assinatura a ser enviada: " + assinatura);
				log.debug("Chave a ser enviada: " + Util.arrayDeBytes2String(certificadoCliente.getPublicaEncriptada("1234567890123456")));

				ArrayList<String> arquivos = new ArrayList<String>();
				File pastaEnvio = context.getPastaEnvio();
				File arquivoZip = new File(pastaEnvio, context.getNumeroCaso() + ".zip");
				File arquivoHash = new File(pastaEnvio, context.getNumeroCaso() + ".zip.hash");
				arquivos.add(arquivoZip.getAbsolutePath());
				arquivos.add(arquivoHash.getAbsolutePath());
				// Without both cached values no upload happens, enviado stays false and the
				// attempt is recorded as a failure.
				if ((this.chavePublicaServidor != null) && (this.certificadoCliente != null)) {
					enviado = this.enviarArquivos.mandaArquivos(this.chavePublicaServidor, this.certificadoCliente, parametros, arquivos, progressConsumer, computador);
				}
				Arquivo arqenvio = null;
				// The current date text is written to "envios" on success or "falhas" otherwise;
				// isCasoValidado and getProps rely on the "envios" file.
				if (enviado) {
					arqenvio = new Arquivo(new File(context.getPastaEnvio(), "envios"));
					arqenvio.escreve(new Date().toString());
					arqenvio.fecha();
				} else {
					arqenvio = new Arquivo(new File(context.getPastaEnvio(), "falhas"));
					arqenvio.escreve(new Date().toString());
					arqenvio.fecha();
				}
			}
		} else {
			// No signature for this computer in the key file means the client may not send to it,
			// so an error dialog is shown and false is returned.
			enviado = false;
			StringBuilder msg = new StringBuilder();
			msg.append("Não existe  no arquivo de chaves permissão para transmitir para o computador ");
			msg.append(computador.getNome_computador());
			msg.append(".");
			ViewUtil.showErrorDialog(msg.toString());
		}

		return enviado;
	}

	/**
	 * Resolves the computer by code with the inherited getComputador; an unknown code is logged
	 * and yields null without calling the server.
	 */
	public String buscaAssinatura(String chavePublica,  int codigoComputador) throws IOException {
		Computador computador = getComputador(codigoComputador);
		if (computador == null) {
			log.error("Computador código {} não localizado.", codigoComputador);
			return null;
		}
		return this.buscaAssinatura.buscaAssinatura(chavePublica, computador);
	}

	/**
	 * The version check comes first; an outdated version shows a warning and ends the process,
	 * otherwise the parameters and key path go to EnviarChave unchanged.
	 */
	public boolean enviarChave(ArrayList<String[]> parametros, String pathArquivoChaves, int codigoComputador) {
		boolean bRet = false;
		if (isAtual.isAtual()) {
			Computador computador = getComputador(codigoComputador);
			bRet = this.enviarChave.mandaChave(parametros, pathArquivoChaves, computador);
		} else {

			StringBuilder msg = new StringBuilder();
			msg.append("A versão deste transmissor não é atual.<br>");
			msg.append("Favor desinstalar esta versão e instalar a mais nova.");
			ViewUtil.showWarnDialog(msg.toString());
			System.exit(0);
		}
		return bRet;
	}

	/**
	 * Compares the given validator version with the current one for program code "VBMPF";
	 * VerificarVersaoValidador calls this with the version read from the case file.
	 */
	public boolean isVersaoValidador(String versaoLocal) throws IOException {
		return isAtual.isAtual(versaoLocal, "VBMPF", false);
	}

	/**
	 * Same check for the certificates file version, under the code "CERTIFICADOS".
	 */
	public boolean isVersaoCertificados() throws IOException {
		return isAtual.isAtual(configurador.getVersaoArquivoCertificados(), "CERTIFICADOS", false);
	}

	/**
	 * Sets only the certificate and leaves the cached server key as it is; enviarCaso verifies
	 * again before it uploads.
	 */
	public void setCertCliente(Certificado chavesObj) {
		this.certificadoCliente = chavesObj;
	}

}
