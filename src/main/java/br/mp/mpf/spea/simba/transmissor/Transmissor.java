/*
 * Entry point and Spring configuration. Scanned components are created lazily, while configurador,
 * enviarArquivos and verificarVersaoValidador are declared as beans here. main builds the context,
 * optionally points the configurator at a data folder given as the first argument, shows the
 * splash while the main window is built, then swaps the two.
 */
package br.mp.mpf.spea.simba.transmissor;

import br.mp.mpf.pgr.client.ui.frmEntrada;
import br.mp.mpf.spea.simba.transmissor.http.EnviarArquivos;

import java.io.File;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import telas.frmPrincipal;

/**
 * In&iacute;cio do Transmissor e configura&ccedil;&atilde;o do Spring. Os componentes s&atilde;o criados
 * quando pedidos (lazyInit): a tela principal, depois de escolhida a pasta dadosValidador.
 */
@Configuration
@ComponentScan(basePackages = { "br.mp.mpf", "telas" }, lazyInit = true)
public class Transmissor {

	@Bean
	public ConfiguradorTransmissor configurador() {
		return new ConfiguradorTransmissor();
	}

	@Bean
	public EnviarArquivos enviarArquivos() {
		return new EnviarArquivos();
	}

	@Bean
	public VerificarVersaoValidador verificarVersaoValidador() {
		return new VerificarVersaoValidador();
	}

	public static void main(String[] args) {
		AnnotationConfigApplicationContext app = new AnnotationConfigApplicationContext(Transmissor.class);
		ConfiguradorTransmissor configurador = app.getBean(ConfiguradorTransmissor.class);
		if (args.length > 0) {
			// Done before frmPrincipal is requested below, so the beans created on that request
			// see the chosen folder.
			configurador.setPastaDadosValidador(new File(args[0]));
		}
		frmEntrada entrada = new frmEntrada(configurador.getNomePrograma(), configurador.getSplashScreenImagePath());
		entrada.setVisible(true);
		// The splash stays visible while getBean builds the main window and its dependencies.
		frmPrincipal principal = app.getBean(frmPrincipal.class);
		entrada.dispose();
		principal.setVisible(true);
	}
}
