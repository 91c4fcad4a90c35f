/*
 * Shows modal message dialogs and a password prompt with JOptionPane. Each message is wrapped in
 * an HTML body 350 pixels wide so long text wraps.
 */
package br.mp.mpf.pgr.util;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Di&aacute;logos do programa; as mensagens s&atilde;o trechos de HTML.
 */
public class ViewUtil {

	public static void showInfoDialog(String mensagem) {
		mostra(mensagem, "Informação", JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showWarnDialog(String mensagem) {
		mostra(mensagem, "Atenção", JOptionPane.WARNING_MESSAGE);
	}

	public static void showErrorDialog(String mensagem) {
		mostra(mensagem, "Erro", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * invokeAndWait cannot be called from the event dispatch thread, so there the dialog runs
	 * directly. From any other thread the caller blocks until the dialog closes. An interruption
	 * or an exception inside the dialog comes back as an IllegalStateException.
	 */
	private static void mostra(String mensagem, String titulo, int tipo) {
		Runnable dialogo = () -> JOptionPane.showMessageDialog(null,
				"<html><body style='width: 350px'>" + mensagem + "</body></html>", titulo, tipo);
		if (SwingUtilities.isEventDispatchThread()) {
			dialogo.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(dialogo);
		} catch (InterruptedException | InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null when the user cancels or closes the dialog. Unlike mostra, it does not switch
	 * to the event dispatch thread.
	 */
	public static String showPasswordDialog(String titulo, String mensagem) {
		JPasswordField senha = new JPasswordField();
		int opcao = JOptionPane.showConfirmDialog(null, new Object[] { mensagem, senha }, titulo,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (opcao != JOptionPane.OK_OPTION) {
			return null;
		}
		return new String(senha.getPassword());
	}
}
