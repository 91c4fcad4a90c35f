/*
 * Unit tests for the rules that other work depends on: CPF check digits, a Simetrica round trip,
 * Arquivo.setConfig keeping the other lines, and Certificado separating computers it has asked for
 * keys from computers with a stored signature. Files are written in a JUnit temporary folder.
 */
package br.mp.mpf.asspa.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * As regras sobre as quais os trabalhos do Transmissor se ap&oacute;iam.
 */
class ClienteTest {

	@TempDir
	Path pasta;

	@Test
	void validaOsDigitosDoCpf() {
		assertTrue(CPF.validaCPF("52998224725"));
		assertFalse(CPF.validaCPF("52998224724"));
		// Eleven equal digits are rejected even though their check digits work out: for 1s the
		// weighted sums 54 and 65 both leave remainder 10, which gives the digit 1 each time.
		assertFalse(CPF.validaCPF("11111111111"));
	}

	@Test
	void encriptaEDecriptaComAMesmaChave() {
		String cifrado = Simetrica.encriptaSimples("José da Silva", "1234567890123456");
		assertEquals("José da Silva", Simetrica.decriptaSimples(cifrado, "1234567890123456"));
		// Decrypting with a different key must throw IllegalStateException, and encrypting null
		// gives null.
		assertThrows(IllegalStateException.class, () -> Simetrica.decriptaSimples(cifrado, "6543210987654321"));
		assertNull(Simetrica.encriptaSimples(null, "1234567890123456"));
	}

	@Test
	void setConfigMantemAsOutrasLinhas() throws Exception {
		File arquivo = pasta.resolve("chaves.ASB").toFile();
		Files.writeString(arquivo.toPath(), "publica=a:b\nCPF=1\nprivada=c:d\n");
		new Arquivo(arquivo).setConfig("CPF", "2");
		new Arquivo(arquivo).setConfig("assinatura.1", "e:f");
		assertEquals(Arrays.asList("publica=a:b", "CPF=2", "privada=c:d", "assinatura.1=e:f"), Files.readAllLines(arquivo.toPath()));
		// Reading from a file that does not exist gives null and does not throw.
		assertNull(new Arquivo(pasta.resolve("outro").toFile()).getConfig("CPF"));
	}

	@Test
	void separaOsComputadoresPedidosDosAutorizados() {
		Certificado chaves = new Certificado(pasta.resolve("chaves.ASB").toString(), "senha123senha123");
		assertTrue(chaves.gerarCertificado("um texto aleatório de trinta caracteres"));
		// Computer 1 is marked as requested with an empty signature, while computer 2 gets a
		// signature that is saved with gravarAssinatura. The test expects 1 only in the pending
		// list and 2 only in the available list.
		chaves.setAssinatura("", 1);
		chaves.marcarPedidoDeChaves(1);
		chaves.marcarPedidoDeChaves(2);
		chaves.setAssinatura("0a:0b", 2);
		chaves.gravarAssinatura(2);

		assertEquals(Arrays.asList(1), chaves.getListaComputadoresComPedidoDeAssinatura());
		assertEquals(Arrays.asList(2), chaves.getListaComputadoresComAssinaturaDisponivel());
		assertTrue(chaves.verificarSenha());
		// A second Certificado opened on the same file with another password must fail
		// verificarSenha.
		assertFalse(new Certificado(chaves.getPathArquivo(), "outrasenha123456").verificarSenha());
	}
}
