/*
 * Checks a CPF: it must be eleven digits, not all the same, and its last two digits must equal the
 * check digits computed from the digits before them.
 */
package br.mp.mpf.asspa.client;

/**
 * Valida&ccedil;&atilde;o dos d&iacute;gitos verificadores do CPF.
 */
public class CPF {

	public static boolean validaCPF(String cpf) {
		if (cpf == null || !cpf.matches("\\d{11}") || cpf.chars().distinct().count() == 1) {
			return false;
		}
		return cpf.charAt(9) - '0' == digito(cpf, 9) && cpf.charAt(10) - '0' == digito(cpf, 10);
	}

	private static int digito(String cpf, int tamanho) {
		int soma = 0;
		for (int i = 0; i < tamanho; i++) {
			soma += (cpf.charAt(i) - '0') * (tamanho + 1 - i);
		}
		// Weights fall from tamanho+1 to 2: for example, 111444777 weighs to 162, and 1620 mod 11
		// gives 3.
		int resto = (soma * 10) % 11;
		return resto == 10 ? 0 : resto;
	}
}
