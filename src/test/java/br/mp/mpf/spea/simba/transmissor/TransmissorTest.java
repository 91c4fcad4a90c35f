/*
 * Integration tests that run the program's beans, as wired by the Spring configuration in
 * Transmissor, against ServidorSimba. The server starts on a free loopback port with a temporary
 * data folder, and the system property url.servidor points at it. The server, the Spring context
 * and the beans inside it are shared by every test, while each test gets a new dadosValidador
 * folder holding certificados.properties for computer 1 and the case's zip and hash files. Mockito
 * static and construction mocks replace ViewUtil dialogs and JFileChooser, so the tests need no
 * user input.
 */
package br.mp.mpf.spea.simba.transmissor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Simetrica;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.asspa.client.exception.NegocioException;
import br.mp.mpf.pgr.client.Context;
import br.mp.mpf.pgr.client.http.IsVersaoAtual;
import br.mp.mpf.pgr.client.http.PostToUrl;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.pgr.util.progress.ProgressConsumer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.sun.net.httpserver.HttpServer;

import servidor.ServidorSimba;

/**
 * Os trabalhos do Transmissor, pelas classes do programa como a configura&ccedil;&atilde;o do Spring
 * as junta, contra o servidor substituto de stubs/servidor.
 */
class TransmissorTest {

	/**
	 * The part before the first "-" parses to 1 in Context.getNumeroComputador, which matches
	 * computer 1 in certificados.properties.
	 */
	private static final String CASO = "001-MPF-000001-01";
	/**
	 * Used both as the password of the key file and as the Simetrica key for the user fields in
	 * novaChave.
	 */
	private static final String SENHA = "senha123senha123";

	private static HttpServer servidor;
	private static AnnotationConfigApplicationContext app;

	@TempDir
	Path dadosValidador;

	private ControladorTransmissor controlador;

	@BeforeAll
	static void iniciar(@TempDir Path pastaServidor) throws Exception {
		// Port 0 lets the system choose a free port; url reads back the actual port.
		servidor = ServidorSimba.iniciar(0, pastaServidor);
		// Set before the context is built and cleared once all tests have finished.
		System.setProperty("url.servidor", url());
		app = new AnnotationConfigApplicationContext(Transmissor.class);
	}

	@AfterAll
	static void parar() {
		app.close();
		servidor.stop(0);
		System.clearProperty("url.servidor");
	}

	private static String url() {
		return "http://localhost:" + servidor.getAddress().getPort();
	}

	@BeforeEach
	void prepararDadosValidador() throws IOException {
		// The data folder is a new temporary path for each test, so the shared configurator bean
		// is pointed at it again every time.
		app.getBean(ConfiguradorTransmissor.class).setPastaDadosValidador(dadosValidador.toFile());
		controlador = app.getBean(ControladorTransmissor.class);
		// Describes one destination computer, number 1, whose url is this test's ServidorSimba.
		Files.writeString(dadosValidador.resolve("certificados.properties"), "versao=1\ncomputadores=1\n"
				+ "1.nome_computador=PGR01\n1.url=" + url() + "\n1.nome_orgao=Ministério Público Federal\n"
				+ "1.sigla_orgao=MPF\n1.setor_resp=Secretaria de Perícia\n1.sigla_setor_resp=SPPEA\n"
				+ "1.email_suporte=suporte@exemplo.mp.br\n", StandardCharsets.UTF_8);
		Path envio = Files.createDirectories(dadosValidador.resolve(CASO).resolve("envio"));
		for (String arquivo : new String[] { CASO + ".zip", CASO + ".zip.hash" }) {
			// A relative path, so the tests must run with the project root as the working
			// directory.
			Files.copy(Path.of("stubs/dadosValidador", CASO, "envio", arquivo), envio.resolve(arquivo));
		}
	}

	@Test
	void listaOsCasosComSeusEstados() throws IOException {
		// Builds three cases: CASO with zip and hash, 000002 as an empty folder, and 000003 with
		// zip, hash and an "envios" file. The extra "imagens" folder is expected to be left out of
		// the case list.
		Path enviado = Files.createDirectories(dadosValidador.resolve("001-MPF-000003-01").resolve("envio"));
		Files.copy(dadosValidador.resolve(CASO).resolve("envio").resolve(CASO + ".zip"), enviado.resolve("001-MPF-000003-01.zip"));
		Files.writeString(enviado.resolve("001-MPF-000003-01.zip.hash"), "hash=abc\n");
		Files.writeString(enviado.resolve("envios"), "ontem\n");
		Files.createDirectories(dadosValidador.resolve("001-MPF-000002-01"));
		Files.createDirectories(dadosValidador.resolve("imagens"));

		assertEquals(Arrays.asList(CASO, "001-MPF-000002-01", "001-MPF-000003-01"), controlador.getListaCasos());
		assertArrayEquals(new boolean[] { true, false, false }, controlador.getPropsBoolean(CASO));
		assertArrayEquals(new boolean[] { false, false, false }, controlador.getPropsBoolean("001-MPF-000002-01"));
		// Only 000003, the case with an "envios" file, is expected to have its second flag set.
		assertArrayEquals(new boolean[] { true, true, false }, controlador.getPropsBoolean("001-MPF-000003-01"));
		assertEquals("Estes dados já foram validados e ainda não foram enviados.", controlador.getProps(CASO));
		assertTrue(controlador.getProps("001-MPF-000003-01").contains("porém já foram enviados"));
		assertTrue(controlador.getProps("001-MPF-000002-01").contains("ainda não passaram pelo validador"));
	}

	@Test
	void criaEAbreOArquivoDeChaves() {
		assertTrue(controlador.gerarChave(dadosValidador.toString(), "um texto aleatório de trinta caracteres", SENHA));
		String arquivo = dadosValidador.resolve("chaves.ASB").toString();
		assertNotNull(controlador.abrirCertificado(arquivo, SENHA));
		// A wrong password must make abrirCertificado return null instead of throwing.
		assertNull(controlador.abrirCertificado(arquivo, "outrasenha123456"));
	}

	@Test
	void pedeAcessoEGravaOFormularioDePedido() throws IOException {
		Certificado chaves = novaChave();
		try (MockedStatic<ViewUtil> view = mockStatic(ViewUtil.class)) {
			ArrayList<String[]> semCpf = parametros(chaves);
			semCpf.removeIf(parametro -> parametro[0].equals("CPF"));
			// Without CPF the server answers with a missing-field error, so enviarChave must
			// return false and leave no pedidoDeAprovacao file in the data folder.
			assertFalse(controlador.enviarChave(semCpf, chaves.getPathArquivo(), 1));
			assertEquals(0, pedidos());

			assertTrue(controlador.enviarChave(parametros(chaves), chaves.getPathArquivo(), 1));
		}
		// Exactly one request form is expected: the one from the complete submission.
		assertEquals(1, pedidos());
	}

	@Test
	void buscaEConfereAAutorizacao() throws IOException {
		Certificado chaves = novaChave();
		String publica = Util.arrayDeBytes2String(chaves.getPublicaEncriptada("1234567890123456"));
		// The server only signs keys it has a recorded request for, and this key has none yet, so
		// the answer is "indisponivel" and buscaAssinatura gives null.
		assertNull(controlador.buscaAssinatura(publica, 1));

		pedirAcesso(chaves);

		// Reopening from disk shows that gravarAssinatura saved the signature and cleared the
		// pending mark for computer 1.
		Certificado reaberto = controlador.abrirCertificado(chaves.getPathArquivo(), SENHA);
		assertEquals(Arrays.asList(1), reaberto.getListaComputadoresComAssinaturaDisponivel());
		assertTrue(reaberto.getListaComputadoresComPedidoDeAssinatura().isEmpty());
		assertTrue(controlador.conferirAssinatura(reaberto, controlador.getComputador(1)));
	}

	@Test
	void assinaturaDeOutroServidorERecusada() throws Exception {
		Certificado chaves = novaChave();
		pedirAcesso(chaves);
		KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
		gerador.initialize(2048);
		// A signature from the server must not verify against an unrelated, freshly generated RSA
		// public key.
		assertFalse(chaves.verificarAssinatura(gerador.generateKeyPair().getPublic(), 1));
	}

	@Test
	void enviaOCasoEGravaOComprovante(@TempDir Path pastaComprovante) throws Exception {
		Certificado chaves = novaChave();
		pedirAcesso(chaves);
		// The key with a stored signature and the case number must be set on the shared beans
		// before verifying and sending.
		controlador.setCertCliente(chaves);
		Context context = app.getBean(Context.class);
		context.setNumeroCaso(CASO);
		assertEquals(1, context.getNumeroComputador());

		assertTrue(app.getBean(VerificarVersaoValidador.class).verificar(CASO));
		ProgressConsumer progresso = new ProgressConsumer() {
			public void init(int minValue, int maxValue, int startValue) {
			}

			public void step(int amount) {
			}
		};
		// Every JFileChooser created inside this block approves and returns pastaComprovante, so
		// the receipt is saved there without a dialog.
		try (MockedStatic<ViewUtil> view = mockStatic(ViewUtil.class);
				MockedConstruction<JFileChooser> seletor = mockConstruction(JFileChooser.class, (mock, contexto) -> {
					when(mock.showDialog(any(), any())).thenReturn(JFileChooser.APPROVE_OPTION);
					when(mock.getSelectedFile()).thenReturn(pastaComprovante.toFile());
				})) {
			assertTrue(controlador.enviarCaso(controlador.getComputador(1), progresso));
		}
		File[] comprovantes = pastaComprovante.toFile().listFiles();
		assertEquals(1, comprovantes.length);
		assertTrue(comprovantes[0].getName().startsWith("comprovante"));
		assertTrue(controlador.casoJaFoiEnviado(CASO));
		// After sending, the hash file is expected to contain an assinaturaDoHash entry.
		assertNotNull(new Arquivo(context.getPastaEnvio().toPath().resolve(CASO + ".zip.hash").toFile()).getConfig("assinaturaDoHash"));

		// Appending one byte changes the zip's hash, so the same check must now fail with
		// NegocioException.
		Files.write(context.getPastaEnvio().toPath().resolve(CASO + ".zip"), new byte[] { 1 }, StandardOpenOption.APPEND);
		assertThrows(NegocioException.class, () -> app.getBean(VerificarVersaoValidador.class).verificar(CASO));
	}

	@Test
	void enviaArquivosSemAcompanharOProgresso() throws IOException {
		String zip = dadosValidador.resolve(CASO).resolve("envio").resolve(CASO + ".zip").toString();
		// The four-argument post sends no progress reports. Without chavePublica and assinatura
		// fields the server cannot authorize the key and answers with its not-authorized error.
		String resposta = app.getBean(PostToUrl.class).post(controlador.getComputador(1), "upload",
				new ArrayList<String[]>(), Arrays.asList(zip));
		assertTrue(resposta.contains("Chave não autorizada"));
	}

	@Test
	void semRespostaDoServidorCentralAVersaoNaoEAtual() {
		// Nothing is expected to listen on port 1, so isAtual must give false and exibeMensagens
		// must not throw. The finally block restores the property so later tests reach the server
		// again.
		System.setProperty("url.servidor", "http://localhost:1");
		try {
			assertFalse(app.getBean(IsVersaoAtual.class).isAtual());
			controlador.exibeMensagens();
		} finally {
			System.setProperty("url.servidor", url());
		}
	}

	/** Um arquivo de chaves com os dados do usu&aacute;rio, gravados como frmDadosUsuario grava. */
	private Certificado novaChave() {
		controlador.gerarChave(dadosValidador.toString(), "um texto aleatório de trinta caracteres", SENHA);
		Certificado chaves = controlador.abrirCertificado(dadosValidador.resolve("chaves.ASB").toString(), SENHA);
		Arquivo arquivo = new Arquivo(chaves.getPathArquivo());
		for (String[] parametro : parametros(chaves)) {
			// The public key is not stored this way; every other field is encrypted with SENHA and
			// saved as chave=valor lines, plus an extra "ramal" line.
			if (!parametro[0].equals("chavePublica")) {
				arquivo.setConfig(parametro[0], Simetrica.encriptaSimples(parametro[1], SENHA));
			}
		}
		arquivo.setConfig("ramal", Simetrica.encriptaSimples("1234", SENHA));
		return chaves;
	}

	private ArrayList<String[]> parametros(Certificado chaves) {
		ArrayList<String[]> parametros = new ArrayList<String[]>();
		// The public key plus ten user fields, the same eleven names that ServidorSimba requires,
		// with a CPF that has valid check digits.
		parametros.add(new String[] { "chavePublica", Util.arrayDeBytes2String(chaves.getPublicaEncriptada("1234567890123456")) });
		parametros.add(new String[] { "CPF", "529.982.247-25" });
		parametros.add(new String[] { "nomeCompleto", "José da Silva" });
		parametros.add(new String[] { "telefone", "3105-0000" });
		parametros.add(new String[] { "numeroBanco", "001" });
		parametros.add(new String[] { "nomeBanco", "Banco do Brasil" });
		parametros.add(new String[] { "email", "jose@banco.com.br" });
		parametros.add(new String[] { "cargo", "Analista" });
		parametros.add(new String[] { "setor", "Jurídico" });
		parametros.add(new String[] { "ddd", "61" });
		parametros.add(new String[] { "rg", "1234567" });
		return parametros;
	}

	/** O pedido de acesso e a busca da autoriza&ccedil;&atilde;o, como frmDadosUsuario e frmGerenciaChaves fazem. */
	private void pedirAcesso(Certificado chaves) throws IOException {
		try (MockedStatic<ViewUtil> view = mockStatic(ViewUtil.class)) {
			// The server records the request. The computer is then marked as pending with an empty
			// signature, and the signature fetched for the now-recorded key is stored and saved.
			assertTrue(controlador.enviarChave(parametros(chaves), chaves.getPathArquivo(), 1));
		}
		chaves.setAssinatura("", 1);
		chaves.marcarPedidoDeChaves(1);
		String assinatura = controlador.buscaAssinatura(Util.arrayDeBytes2String(chaves.getPublicaEncriptada("1234567890123456")), 1);
		assertNotNull(assinatura);
		chaves.setAssinatura(assinatura, 1);
		chaves.gravarAssinatura(1);
	}

	private long pedidos() throws IOException {
		// Files.list holds the directory open, so it is closed by try-with-resources. Only names
		// starting with "pedidoDeAprovacao" are counted.
		try (var arquivos = Files.list(dadosValidador)) {
			return arquivos.filter(arquivo -> arquivo.getFileName().toString().startsWith("pedidoDeAprovacao")).count();
		}
	}
}
