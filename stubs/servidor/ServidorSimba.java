/*
 * Runs a JDK HttpServer on the loopback address that answers the client's calls to a destination
 * computer and to the central server: public key, signature request and fetch, one-time code,
 * upload, current version and messages. Each request is handled under one lock on the class. All
 * state is stored as files under pastaDados: the RSA key pair, requests, codes, a delivery counter
 * and deliveries. A client key is accepted when the request carries this server's SHA256withRSA
 * signature over it. Upload also needs the one-time code signed by the client, and that code is
 * deleted after one use. Unknown paths get 404, and exceptions become an erro text with status
 * 200.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Substituto do computador destino (servidor de um órgão requisitante) e do servidor central do SIMBA, para
 * executar e testar o Transmissor aqui. Só JDK. Tudo o que grava fica em pastaDados.
 * Uso: java stubs/servidor/ServidorSimba.java 8585 /tmp/simba-servidor
 */
public class ServidorSimba {

	private static final byte[] CHAVE_AES = "1234567890123456".getBytes(ISO_8859_1);
	private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final HexFormat HEX = HexFormat.ofDelimiter(":");
	private static final List<String> CAMPOS = List.of("chavePublica", "CPF", "nomeCompleto", "telefone", "numeroBanco",
			"nomeBanco", "email", "cargo", "setor", "ddd", "rg");
	private static final String NAO_AUTORIZADA = "<erro>Chave não autorizada neste computador.</erro>";
	private static final SecureRandom ALEATORIO = new SecureRandom();

	public static void main(String[] args) throws Exception {
		HttpServer servidor = iniciar(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("ServidorSimba ouvindo em http://localhost:" + servidor.getAddress().getPort()
				+ " (dados em " + Path.of(args[1]).toAbsolutePath() + ")");
	}

	public static HttpServer iniciar(int porta, Path pastaDados) throws Exception {
		Files.createDirectories(pastaDados);
		for (String nome : List.of("versoes.properties", "mensagens.txt")) {
			Path origem = Path.of("stubs/servidor", nome);
			if (Files.notExists(pastaDados.resolve(nome)) && Files.exists(origem)) {
				Files.copy(origem, pastaDados.resolve(nome));
			}
		}
		KeyPair par = parDeChaves(pastaDados);
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		servidor.createContext("/", troca -> atender(troca, pastaDados, par));
		servidor.start();
		return servidor;
	}

	private static void atender(HttpExchange troca, Path pasta, KeyPair par) throws IOException {
		try (troca) {
			String resposta;
			try {
				synchronized (ServidorSimba.class) {
					resposta = responder(troca, pasta, par);
				}
			} catch (Exception e) {
				resposta = "<erro>Pedido inválido: " + e + "</erro>";
			}
			if (resposta == null) {
				troca.sendResponseHeaders(404, -1);
				return;
			}
			byte[] corpo = resposta.getBytes(UTF_8);
			troca.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			troca.sendResponseHeaders(200, corpo.length == 0 ? -1 : corpo.length);
			troca.getResponseBody().write(corpo);
		}
	}

	private static String responder(HttpExchange troca, Path pasta, KeyPair par) throws Exception {
		String caminho = troca.getRequestURI().getPath().replaceAll("^/+", "");
		Map<String, String> consulta = formulario(troca.getRequestURI().getRawQuery());
		switch (troca.getRequestMethod() + " " + caminho) {
			case "GET chavePublica":
				return HEX.formatHex(par.getPublic().getEncoded());
			case "POST pedeAssinatura":
				return pedeAssinatura(formulario(new String(troca.getRequestBody().readAllBytes(), UTF_8)), pasta, par);
			case "GET buscaAssinatura":
				byte[] chave = decriptaChave(consulta.get("chave"));
				return chave != null && Files.exists(pasta.resolve("pedidos").resolve(id(chave) + ".txt"))
						? "<resultado>" + assinar(par.getPrivate(), chave) + "</resultado>"
						: "<resultado>indisponivel</resultado>";
			case "POST pedeCodigo":
				return pedeCodigo(formulario(new String(troca.getRequestBody().readAllBytes(), UTF_8)), pasta, par);
			case "POST upload":
				return upload(troca, pasta, par);
			case "GET versaoAtual":
				Properties versoes = new Properties();
				Path arquivo = pasta.resolve("versoes.properties");
				if (Files.exists(arquivo)) {
					try (Reader leitor = Files.newBufferedReader(arquivo, UTF_8)) {
						versoes.load(leitor);
					}
				}
				return versoes.getProperty(consulta.getOrDefault("programa", ""), "").trim();
			case "GET mensagens":
				StringJoiner mensagens = new StringJoiner("<br>");
				Path arqMensagens = pasta.resolve("mensagens.txt");
				for (String linha : Files.exists(arqMensagens) ? Files.readAllLines(arqMensagens, UTF_8) : List.<String>of()) {
					int igual = linha.indexOf('=');
					if (!linha.startsWith("#") && igual > 0 && linha.substring(0, igual).trim().equals(consulta.get("programa"))) {
						mensagens.add(linha.substring(igual + 1).trim());
					}
				}
				return mensagens.toString();
			default:
				return null;
		}
	}

	private static String pedeAssinatura(Map<String, String> campos, Path pasta, KeyPair par) throws Exception {
		String faltando = campoAusente(campos);
		if (faltando != null) {
			return faltando;
		}
		byte[] chave = decriptaChave(campos.get("chavePublica"));
		if (chave == null) {
			return "<erro>Chave pública inválida.</erro>";
		}
		String data = LocalDateTime.now().format(DATA);
		StringBuilder pedido = new StringBuilder("data=" + data + "\nchaveX509=" + HEX.formatHex(chave) + "\n");
		for (String campo : CAMPOS) {
			pedido.append(campo).append('=').append(campos.get(campo)).append('\n');
		}
		Files.createDirectories(pasta.resolve("pedidos"));
		Files.writeString(pasta.resolve("pedidos").resolve(id(chave) + ".txt"), pedido, UTF_8);
		return "<resultado>OK</resultado><data>" + data + "</data><cpf>" + campos.get("CPF") + "</cpf><nome>"
				+ campos.get("nomeCompleto") + "</nome><banco>" + campos.get("numeroBanco") + " - "
				+ campos.get("nomeBanco") + "</banco><comprovante>" + assinar(par.getPrivate(), pedido.toString().getBytes(UTF_8))
				+ "</comprovante>";
	}

	private static String pedeCodigo(Map<String, String> campos, Path pasta, KeyPair par) throws Exception {
		byte[] chave = chaveAutorizada(campos, par);
		if (chave == null) {
			return NAO_AUTORIZADA;
		}
		long numero = 1 + ALEATORIO.nextLong(Long.MAX_VALUE - 1);
		Files.createDirectories(pasta.resolve("codigos"));
		Files.writeString(pasta.resolve("codigos").resolve(id(chave)), Long.toString(numero));
		return "<numero>" + numero + "</numero>";
	}

	private static String upload(HttpExchange troca, Path pasta, KeyPair par) throws Exception {
		Map<String, String> campos = new LinkedHashMap<>();
		Map<String, byte[]> arquivos = new LinkedHashMap<>();
		lerMultipart(troca, campos, arquivos);
		byte[] chave = chaveAutorizada(campos, par);
		if (chave == null) {
			return NAO_AUTORIZADA;
		}
		Path arqCodigo = pasta.resolve("codigos").resolve(id(chave));
		String numero = Files.exists(arqCodigo) ? Files.readString(arqCodigo).trim() : null;
		Files.deleteIfExists(arqCodigo);
		PublicKey chaveCliente = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(chave));
		if (numero == null || !verificar(chaveCliente, numero.getBytes(ISO_8859_1), campos.get("codigo"))) {
			return "<erro>Código de autenticação inválido ou já utilizado.</erro>";
		}
		String faltando = campoAusente(campos);
		if (faltando != null) {
			return faltando;
		}
		String nomeZip = arquivos.keySet().stream().filter(n -> n.endsWith(".zip")).findFirst().orElse(null);
		if (nomeZip == null) {
			return "<erro>Nenhum arquivo .zip foi enviado.</erro>";
		}
		StringBuilder entregues = new StringBuilder("<arquivos_entregues>");
		int quantos = 0;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(arquivos.get(nomeZip)))) {
			for (ZipEntry entrada; (entrada = zip.getNextEntry()) != null; ) {
				if (!entrada.isDirectory()) {
					byte[] conteudo = zip.readAllBytes();
					entregues.append("<arquivo><nm_arquivo>").append(entrada.getName()).append("</nm_arquivo><tam_arquivo>")
							.append(contarLinhas(conteudo)).append("</tam_arquivo><hash_arquivo>")
							.append(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(conteudo)))
							.append("</hash_arquivo></arquivo>");
					quantos++;
				}
			}
		}
		if (quantos == 0) {
			return "<erro>O arquivo " + nomeZip + " está vazio ou não é um zip.</erro>";
		}
		entregues.append("</arquivos_entregues>");
		Path contador = pasta.resolve("contador-entregas");
		long entrega = (Files.exists(contador) ? Long.parseLong(Files.readString(contador).trim()) : 0) + 1;
		Files.writeString(contador, Long.toString(entrega));
		Path destino = Files.createDirectories(pasta.resolve("entregas").resolve(Long.toString(entrega)));
		for (Map.Entry<String, byte[]> arquivo : arquivos.entrySet()) {
			Files.write(destino.resolve(arquivo.getKey()), arquivo.getValue());
		}
		String banco = campos.get("numeroBanco") + " - " + campos.get("nomeBanco");
		String recibo = "<entrega>" + entrega + "</entrega><data>" + LocalDateTime.now().format(DATA) + "</data><caso>"
				+ nomeZip.substring(0, nomeZip.length() - 4) + "</caso><setor>" + campos.get("setor") + "</setor><numbanco>"
				+ campos.get("numeroBanco") + "</numbanco><banco>" + campos.get("nomeBanco") + "</banco><bancoatend>"
				+ banco + "</bancoatend><listaArquivos>" + String.join(",", arquivos.keySet()) + "</listaArquivos>";
		String assinatura = assinar(par.getPrivate(), (recibo + entregues).getBytes(UTF_8));
		String resposta = recibo + "<assinatura>" + assinatura + "</assinatura>" + entregues;
		Files.writeString(destino.resolve("comprovante.txt"), resposta, UTF_8);
		return resposta;
	}

	/** A chave do cliente (X.509) quando "assinatura" é deste servidor sobre ela; senão null. */
	private static byte[] chaveAutorizada(Map<String, String> campos, KeyPair par) {
		byte[] chave = decriptaChave(campos.get("chavePublica"));
		return chave != null && verificar(par.getPublic(), chave, campos.get("assinatura")) ? chave : null;
	}

	private static String campoAusente(Map<String, String> campos) {
		for (String campo : CAMPOS) {
			if (campos.get(campo) == null || campos.get(campo).isBlank()) {
				return "<erro>Campo obrigatório ausente: " + campo + "</erro>";
			}
		}
		return null;
	}

	private static void lerMultipart(HttpExchange troca, Map<String, String> campos, Map<String, byte[]> arquivos)
			throws IOException {
		Matcher limite = Pattern.compile("boundary=\"?([^\";]+)\"?")
				.matcher(String.valueOf(troca.getRequestHeaders().getFirst("Content-Type")));
		if (!limite.find()) {
			throw new IOException("pedido sem multipart/form-data");
		}
		byte[] separador = ("\r\n--" + limite.group(1)).getBytes(ISO_8859_1);
		byte[] corpo = troca.getRequestBody().readAllBytes();
		byte[] dados = new byte[corpo.length + 2];
		dados[0] = '\r';
		dados[1] = '\n';
		System.arraycopy(corpo, 0, dados, 2, corpo.length);
		int pos = indice(dados, separador, 0);
		while (pos >= 0 && pos + separador.length + 2 <= dados.length && dados[pos + separador.length] != '-') {
			int inicio = indice(dados, "\r\n\r\n".getBytes(ISO_8859_1), pos + separador.length);
			int fim = inicio < 0 ? -1 : indice(dados, separador, inicio + 4);
			if (fim < 0) {
				throw new IOException("multipart incompleto");
			}
			String cabecalho = new String(dados, pos + separador.length, inicio - pos - separador.length, UTF_8);
			byte[] conteudo = Arrays.copyOfRange(dados, inicio + 4, fim);
			Matcher nome = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(cabecalho);
			Matcher arquivo = Pattern.compile("filename=\"([^\"]*)\"").matcher(cabecalho);
			if (arquivo.find()) {
				String nomeArquivo = arquivo.group(1).replaceAll(".*[/\\\\]", "");
				if (!nomeArquivo.isEmpty() && !nomeArquivo.equals(".") && !nomeArquivo.equals("..")) {
					arquivos.put(nomeArquivo, conteudo);
				}
			} else if (nome.find()) {
				campos.put(nome.group(1), new String(conteudo, UTF_8));
			}
			pos = fim;
		}
	}

	private static int indice(byte[] dados, byte[] procurado, int de) {
		for (int i = Math.max(de, 0); i <= dados.length - procurado.length; i++) {
			if (Arrays.equals(dados, i, i + procurado.length, procurado, 0, procurado.length)) {
				return i;
			}
		}
		return -1;
	}

	private static long contarLinhas(byte[] conteudo) {
		long linhas = 0;
		for (byte b : conteudo) {
			if (b == '\n') {
				linhas++;
			}
		}
		return conteudo.length > 0 && conteudo[conteudo.length - 1] != '\n' ? linhas + 1 : linhas;
	}

	private static Map<String, String> formulario(String texto) {
		Map<String, String> campos = new LinkedHashMap<>();
		for (String par : texto == null || texto.isEmpty() ? new String[0] : texto.split("&")) {
			int igual = par.indexOf('=');
			String nome = URLDecoder.decode(igual < 0 ? par : par.substring(0, igual), UTF_8);
			campos.put(nome, igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), UTF_8));
		}
		return campos;
	}

	/** A chave pública do cliente: hex, AES/ECB/PKCS5 com "1234567890123456"; null quando não decifra. */
	private static byte[] decriptaChave(String hex) {
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CHAVE_AES, "AES"));
			byte[] chave = aes.doFinal(HEX.parseHex(hex.replaceAll("\\s", "")));
			KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(chave));
			return chave;
		} catch (Exception e) {
			return null;
		}
	}

	private static String assinar(PrivateKey chave, byte[] dados) throws Exception {
		Signature assinatura = Signature.getInstance("SHA256withRSA");
		assinatura.initSign(chave);
		assinatura.update(dados);
		return HEX.formatHex(assinatura.sign());
	}

	private static boolean verificar(PublicKey chave, byte[] dados, String hexAssinatura) {
		try {
			Signature assinatura = Signature.getInstance("SHA256withRSA");
			assinatura.initVerify(chave);
			assinatura.update(dados);
			return assinatura.verify(HEX.parseHex(hexAssinatura.replaceAll("\\s", "")));
		} catch (Exception e) {
			return false;
		}
	}

	private static String id(byte[] chave) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(chave));
	}

	private static KeyPair parDeChaves(Path pasta) throws Exception {
		Path publica = pasta.resolve("servidor-publica.x509");
		Path privada = pasta.resolve("servidor-privada.pkcs8");
		KeyFactory rsa = KeyFactory.getInstance("RSA");
		if (Files.exists(publica) && Files.exists(privada)) {
			return new KeyPair(rsa.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publica))),
					rsa.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privada))));
		}
		KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
		gerador.initialize(2048);
		KeyPair par = gerador.generateKeyPair();
		Files.write(privada, par.getPrivate().getEncoded());
		Files.write(publica, par.getPublic().getEncoded());
		return par;
	}
}
