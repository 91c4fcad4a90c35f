package br.mp.mpf.pgr.util;

import java.io.IOException;
import java.io.OutputStream;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

/**
 * Converte um HTML em PDF.
 */
public class Html2Pdf {

	public static void convert(String html, OutputStream out) throws IOException {
		PdfRendererBuilder builder = new PdfRendererBuilder();
		builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(html)), "file:///");
		builder.toStream(out);
		builder.run();
	}
}
