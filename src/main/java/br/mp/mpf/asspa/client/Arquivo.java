/*
 * Keeps a UTF-8 text file of chave=valor lines and also offers general file work: a SHA-256 hash,
 * zip extraction, recursive deletion and sorted listing. getConfig and setConfig reread the whole
 * file through linhas on every call, so two Arquivo objects on the same path see each other's
 * writes, and setConfig rewrites the entire file. escreve is separate from them: it opens an
 * appending writer on first use and keeps it in escritor until fecha closes it, so text written
 * with escreve may stay buffered until fecha is called.
 */
package br.mp.mpf.asspa.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Arquivo texto de linhas chave=valor, e opera&ccedil;&otilde;es sobre arquivos e pastas.
 */
public class Arquivo {

	private final File arquivo;
	private Writer escritor;

	public Arquivo(File arquivo) {
		this.arquivo = arquivo;
	}

	public Arquivo(String caminho) {
		this(new File(caminho));
	}

	public String getConfig(String chave) {
		for (String linha : linhas()) {
			// Matching on chave plus "=" means "CPF" does not match a line such as "CPFX=1". The
			// first matching line wins, and the value is everything after that "=", so for "a=b=c"
			// the key "a" gives "b=c". A file that does not exist gives null.
			if (linha.startsWith(chave + "=")) {
				return linha.substring(chave.length() + 1);
			}
		}
		return null;
	}

	public void setConfig(String chave, String valor) {
		List<String> linhas = linhas();
		String novaLinha = chave + "=" + valor;
		int i = 0;
		// Stops at the first line carrying the key, so only that line is replaced if the key
		// appears twice. A new key goes to the end. For example, setting CPF to 2 in "publica=a:b,
		// CPF=1, privada=c:d" keeps that order with CPF=2.
		while (i < linhas.size() && !linhas.get(i).startsWith(chave + "=")) {
			i++;
		}
		if (i < linhas.size()) {
			linhas.set(i, novaLinha);
		} else {
			linhas.add(novaLinha);
		}
		try {
			// Creates or truncates the file and writes each line followed by the platform line
			// separator.
			Files.write(arquivo.toPath(), linhas, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private List<String> linhas() {
		if (!arquivo.exists()) {
			// A missing file counts as empty, which lets setConfig create the file with its first
			// key.
			return new ArrayList<String>();
		}
		try {
			// Copied into an ArrayList so that setConfig can call set and add on the result.
			return new ArrayList<String>(Files.readAllLines(arquivo.toPath(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void escreve(String linha) {
		try {
			if (escritor == null) {
				// Opened in append mode, so earlier file content is kept.
				escritor = new FileWriter(arquivo, StandardCharsets.UTF_8, true);
			}
			escritor.write(linha + System.lineSeparator());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void fecha() {
		if (escritor == null) {
			return;
		}
		try {
			escritor.close();
			// Cleared only after a successful close, so the next escreve opens a new appending
			// writer.
			escritor = null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String obterHashArquivo() throws IOException {
		try (DigestInputStream in = new DigestInputStream(new FileInputStream(arquivo), MessageDigest.getInstance("SHA-256"))) {
			// The DigestInputStream feeds every byte it reads into the SHA-256 digest, so reading
			// the file to the end into a null stream is enough; the result is 64 lowercase hex
			// characters.
			in.transferTo(OutputStream.nullOutputStream());
			return HexFormat.of().formatHex(in.getMessageDigest().digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void unZipArquivos(File pasta) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(arquivo))) {
			ZipEntry entrada;
			while ((entrada = zip.getNextEntry()) != null) {
				File destino = new File(pasta, entrada.getName());
				// Any entry whose normalized path falls outside pasta, such as "../x", stops the
				// extraction with an IOException. Entries extracted before it stay on disk.
				if (!destino.toPath().normalize().startsWith(pasta.toPath().normalize())) {
					throw new IOException("Entrada fora da pasta de destino: " + entrada.getName());
				}
				if (entrada.isDirectory()) {
					destino.mkdirs();
				} else {
					// Parent folders are created here because an entry may come before, or
					// without, its directory entry.
					destino.getParentFile().mkdirs();
					// Files.copy reads from the zip stream only up to the end of the current
					// entry.
					Files.copy(zip, destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * Deletes depth-first, because a folder that still has children cannot be deleted. listFiles
	 * gives null for a plain file, which ends the recursion. Returns true when the path is gone
	 * afterwards, including when it never existed.
	 */
	public static boolean apaga(File arquivo) {
		File[] filhos = arquivo.listFiles();
		if (filhos != null) {
			for (File filho : filhos) {
				apaga(filho);
			}
		}
		arquivo.delete();
		return !arquivo.exists();
	}

	/**
	 * Gives bare names sorted in case-sensitive String order, or an empty list when the folder is
	 * missing; somentePastas keeps only directories.
	 */
	public static List<String> listar(String pasta, boolean somentePastas) {
		List<String> nomes = new ArrayList<String>();
		File[] arquivos = new File(pasta).listFiles();
		if (arquivos != null) {
			for (File arquivo : arquivos) {
				if (!somentePastas || arquivo.isDirectory()) {
					nomes.add(arquivo.getName());
				}
			}
		}
		Collections.sort(nomes);
		return nomes;
	}
}
