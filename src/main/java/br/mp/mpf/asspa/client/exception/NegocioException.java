package br.mp.mpf.asspa.client.exception;

/**
 * Erro de neg&oacute;cio, com uma mensagem para o usu&aacute;rio.
 */
public class NegocioException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NegocioException(String mensagem) {
		super(mensagem);
	}
}
