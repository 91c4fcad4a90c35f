/*
 * Creates and reads a user's RSA key file through Arquivo. gerarCertificado stores the public key
 * as colon-separated hex under 'publica', and the private key AES-encrypted with the 16-character
 * secret under 'privada'. verificarSenha and Assinar must decrypt the private key with that
 * secret, so a wrong secret shows up as a false check or an exception. Per-computer signatures sit
 * in an in-memory map until gravarAssinatura writes them. The two listing methods scan the file's
 * raw lines for 'assinatura.' and 'pedido.' keys.
 */
package br.mp.mpf.asspa.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Arquivo de chaves do usu&aacute;rio (chaves.ASB): o par de chaves RSA, a chave privada
 * encriptada com a senha, e as assinaturas dos computadores de destino.
 */
public class Certificado {

	private final String pathArquivo;
	/**
	 * Serves as the AES key for the 'privada' entry; Simetrica takes its ISO-8859-1 bytes, so 16
	 * characters give a 128-bit key.
	 */
	private final String chaveSecreta16carac;
	private final Arquivo arquivo;
	/**
	 * Signatures set during this session, keyed by computer code; they override the file's
	 * 'assinatura.' entries and stay in memory until gravarAssinatura writes them.
	 */
	private final Map<Integer, String> assinaturas = new HashMap<Integer, String>();

	public Certificado(String pathArquivo, String chaveSecreta16carac) {
		this.pathArquivo = pathArquivo;
		this.chaveSecreta16carac = chaveSecreta16carac;
		this.arquivo = new Arquivo(pathArquivo);
	}

	public boolean gerarCertificado(String textoAleatorio) {
		try {
			SecureRandom random = new SecureRandom();
			random.setSeed(textoAleatorio.getBytes(StandardCharsets.UTF_8));
			KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
			// Generates a 2048-bit RSA pair, drawing from a SecureRandom given the user's text as
			// seed material.
			gerador.initialize(2048, random);
			KeyPair par = gerador.generateKeyPair();
			arquivo.setConfig("publica", Util.arrayDeBytes2String(par.getPublic().getEncoded()));
			arquivo.setConfig("privada",
					Simetrica.encriptaSimples(Util.arrayDeBytes2String(par.getPrivate().getEncoded()), chaveSecreta16carac));
			return true;
		} catch (GeneralSecurityException | UncheckedIOException e) {
			return false;
		}
	}

	public boolean verificarSenha() {
		try {
			RSAPrivateCrtKey privada = (RSAPrivateCrtKey) getPrivada();
			RSAPublicKey publica = (RSAPublicKey) getPublica();
			// The keys belong together when modulus and public exponent match. A wrong secret
			// normally fails in decryption, hex parsing or key decoding, and the catch turns that
			// into false.
			return privada.getModulus().equals(publica.getModulus())
					&& privada.getPublicExponent().equals(publica.getPublicExponent());
		} catch (RuntimeException | GeneralSecurityException e) {
			return false;
		}
	}

	private PublicKey getPublica() throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(getPublicaBytes()));
	}

	private byte[] getPublicaBytes() {
		return Util.string2ArrayDeBytes(arquivo.getConfig("publica"));
	}

	private PrivateKey getPrivada() throws GeneralSecurityException {
		// Reverses gerarCertificado: the entry is hex ciphertext whose plaintext is the hex text
		// of the PKCS#8 bytes.
		String privada = Simetrica.decriptaSimples(arquivo.getConfig("privada"), chaveSecreta16carac);
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Util.string2ArrayDeBytes(privada)));
	}

	public String getPathArquivo() {
		return pathArquivo;
	}

	public String getChaveSecreta16carac() {
		return chaveSecreta16carac;
	}

	public byte[] Assinar(byte[] dados) throws GeneralSecurityException {
		Signature assinatura = Signature.getInstance("SHA256withRSA");
		// The private key is decrypted again on every call.
		assinatura.initSign(getPrivada());
		assinatura.update(dados);
		return assinatura.sign();
	}

	public byte[] getPublicaEncriptada(String chave16) {
		// Encrypts the raw X.509 bytes, not their hex text, and returns binary ciphertext.
		return Simetrica.cifra(Cipher.ENCRYPT_MODE, getPublicaBytes(), chave16);
	}

	public boolean verificarAssinatura(PublicKey chaveServidor, int codigoComputador) throws GeneralSecurityException {
		Signature assinatura = Signature.getInstance("SHA256withRSA");
		assinatura.initVerify(chaveServidor);
		// The server's signature covers this user's public key bytes. It is read through
		// getAssinatura, so an unsaved in-memory value takes precedence.
		assinatura.update(getPublicaBytes());
		return assinatura.verify(Util.string2ArrayDeBytes(getAssinatura(codigoComputador)));
	}

	public String getAssinatura(int codigoComputador) {
		if (assinaturas.containsKey(codigoComputador)) {
			return assinaturas.get(codigoComputador);
		}
		return arquivo.getConfig("assinatura." + codigoComputador);
	}

	public void setAssinatura(String assinatura, int codigoComputador) {
		assinaturas.put(codigoComputador, assinatura);
	}

	public void gravarAssinatura(int codigoComputador) {
		// Writes whatever getAssinatura resolves, so without a prior setAssinatura it rewrites the
		// file's own value.
		arquivo.setConfig("assinatura." + codigoComputador, getAssinatura(codigoComputador));
	}

	public void marcarPedidoDeChaves(int codigoComputador) {
		arquivo.setConfig("pedido." + codigoComputador, "sim");
	}

	public ArrayList<Integer> getListaComputadoresComAssinaturaDisponivel() {
		ArrayList<Integer> computadores = new ArrayList<Integer>();
		for (int codigo : getCodigos("assinatura.")) {
			// Codes come only from the file's lines, so a signature held only in memory for an
			// unlisted code is not reported.
			if (getAssinatura(codigo) != null && !getAssinatura(codigo).isEmpty()) {
				computadores.add(codigo);
			}
		}
		return computadores;
	}

	public ArrayList<Integer> getListaComputadoresComPedidoDeAssinatura() {
		ArrayList<Integer> computadores = new ArrayList<Integer>();
		for (int codigo : getCodigos("pedido.")) {
			// Keeps unanswered requests: a 'pedido.' entry whose signature is missing or empty.
			if (getAssinatura(codigo) == null || getAssinatura(codigo).isEmpty()) {
				computadores.add(codigo);
			}
		}
		return computadores;
	}

	private ArrayList<Integer> getCodigos(String prefixo) {
		ArrayList<Integer> codigos = new ArrayList<Integer>();
		try {
			for (String linha : Files.readAllLines(new File(pathArquivo).toPath(), StandardCharsets.UTF_8)) {
				if (linha.startsWith(prefixo)) {
					// Expects key=value lines: 'pedido.7=sim' with prefix 'pedido.' yields 7. A
					// non-numeric code throws NumberFormatException, and a line without '=' throws
					// StringIndexOutOfBoundsException.
					codigos.add(Integer.parseInt(linha.substring(prefixo.length(), linha.indexOf('='))));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return codigos;
	}
}
