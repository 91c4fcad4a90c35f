/*
 * Base for each program's settings. Subclasses supply version, code, name and splash image, and
 * each instance loads configuracao.properties from the classpath as UTF-8. Every folder derives
 * from dadosValidador in the user's home; getPastaCasos and getPastaImagens build on
 * getPastaDadosValidador, so overriding it moves them too.
 */
package br.mp.mpf.pgr.client;

import br.mp.mpf.asspa.client.Arquivo;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Configura&ccedil;&otilde;es do programa: as dele (vers&atilde;o, c&oacute;digo, nome, imagem) e as do
 * arquivo configuracao.properties que acompanha o programa.
 */
public abstract class Configurador {

	private final Properties configuracao = new Properties();

	public Configurador() {
		// A missing resource gives a null stream, which fails here with a NullPointerException
		// rather than the IOException path.
		try (Reader leitor = new InputStreamReader(getClass().getResourceAsStream("/configuracao.properties"),
				StandardCharsets.UTF_8)) {
			configuracao.load(leitor);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public abstract String getVersao();

	public abstract String getCodigoPrograma();

	public abstract String getNomePrograma();

	public abstract String getSplashScreenImagePath();

	public File getPastaDadosValidador() {
		return new File(System.getProperty("user.home"), "dadosValidador");
	}

	public File getPastaCasos() {
		return getPastaDadosValidador();
	}

	public File getPastaImagens() {
		return new File(getPastaDadosValidador(), "imagens");
	}

	public String getTextoAmbiente() {
		return configuracao.getProperty("ambiente");
	}

	public String getUrlServidor() {
		// A url.servidor system property overrides the file's value.
		return System.getProperty("url.servidor", configuracao.getProperty("url.servidor"));
	}

	public String getVersaoArquivoCertificados() {
		// Reads the file again from the data folder on each call.
		return new Arquivo(new File(getPastaDadosValidador(), "certificados.properties")).getConfig("versao");
	}
}
