/*
 * Splash window showing a classpath image, which is also its window icon, sized to the image and
 * centered on screen.
 */
package br.mp.mpf.pgr.client.ui;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Tela de abertura, exibida enquanto o programa inicia.
 */
public class frmEntrada extends JFrame {

	private static final long serialVersionUID = 1L;

	public frmEntrada(String titulo, String caminhoImagem) {
		ImageIcon imagem = new ImageIcon(getClass().getResource(caminhoImagem));
		setTitle(titulo);
		setIconImage(imagem.getImage());
		getContentPane().add(new JLabel(imagem));
		pack();
		// Passing null centers the window on the screen.
		setLocationRelativeTo(null);
	}
}
