package br.mp.mpf.pgr.util;

import java.io.IOException;
import java.io.OutputStream;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

/**
 * Converte um HTML em PDF.
 */
public class Html2Pdf {

	public static void convert(String html, OutputStream out) throws IOException {
		Document documento = Jsoup.parse(html);
		// como um navegador, aplica também os estilos escritos dentro do body
		for (Element estilo : documento.body().select("style")) {
			documento.head().appendChild(estilo);
		}
		PdfRendererBuilder builder = new PdfRendererBuilder();
		builder.withW3cDocument(new W3CDom().fromJsoup(documento), "file:///");
		builder.toStream(out);
		builder.run();
	}
}
