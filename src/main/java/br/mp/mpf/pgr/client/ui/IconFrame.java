/*
 * A JFrame whose window icon is set when the injector calls setConfigurador, which loads the image
 * from the classpath resource path that Configurador supplies.
 */
package br.mp.mpf.pgr.client.ui;

import br.mp.mpf.pgr.client.Configurador;

import javax.inject.Inject;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * Janela com o &iacute;cone do programa.
 */
public class IconFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	@Inject
	public void setConfigurador(Configurador configurador) {
		setIconImage(new ImageIcon(getClass().getResource(configurador.getSplashScreenImagePath())).getImage());
	}
}
