/*
 * Sends files to a remote computer in two HTTP posts and turns the answer into a PDF delivery
 * receipt. The first post asks for a code, and the server's numero value is signed with the client
 * certificate. That signed code and the user's registration data are added to the same parameter
 * list, which the second post then sends with the files. A successful reply is parsed for tagged
 * fields, rendered as HTML, converted to PDF and saved in a folder the user picks. Errors end as
 * warning dialogs or log entries and a false result, and subclasses can replace the endpoint,
 * error display and receipt through the protected methods.
 */
package br.mp.mpf.spea.simba.transmissor.http;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.client.http.MensagemErroBuilder;
import br.mp.mpf.pgr.client.http.PostToUrl;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.util.Html2Pdf;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.pgr.util.progress.ProgressConsumer;
import br.mp.mpf.spea.simba.cmd.GetDadosUsuarioChavesAsbCmd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Papel:</b> Transmissor de arquivos via http<br>
 */
public class EnviarArquivos {
    private static final Logger log = LoggerFactory.getLogger(EnviarArquivos.class);
    
    @Inject protected Configurador configurador;
    @Inject private PostToUrl postToUrl;
    @Inject GetDadosUsuarioChavesAsbCmd asbCmd;

    /**
     * Relative endpoint for the second post; the same value is printed as the destination address
     * in the receipt.
     */
    protected String getServletUrl(){
    	return "upload";
    }

    /**
     * Returns true only when the upload reply has no erro tag and the receipt PDF was written;
     * every other path returns false. The caller's parametros list is changed: the signed code and
     * eleven user fields are appended, so a second call with the same list appends them again.
     */
    public boolean mandaArquivos(PublicKey chavePublicaServidor,
                                 Certificado certificadoCliente,
                                 ArrayList<String[]> parametros,
                                 ArrayList<String>  arquivos,
                                 ProgressConsumer progressConsumer,
								 Computador computador) {
    	boolean retorno = false;
        String autenticaUrl = "pedeCodigo";
        String servletUrl = getServletUrl();

		try	{
			// The first post carries no files; its reply is expected to hold either an erro
			// message or a numero challenge.
			String codigo = postToUrl.post(computador, autenticaUrl, parametros, null);
        	if (codigo == null) {
        		return retorno;
        	}
        	
        	// A server error is shown to the user, while a reply with neither tag ends with false
        	// and no message.
        	if (codigo.indexOf("<erro>") != -1) {
        		String erro = codigo.split("<erro>")[1].split("</erro>")[0];
        		exibeMensagemErro(computador, erro);
        		return false;
        	} else if (codigo.indexOf("<numero>") == -1) {
        		return retorno;
        	}

        	Map<String, String> dadosUsuario = asbCmd.get(certificadoCliente);

        	// Extracts the challenge, e.g. " <numero>123</numero> " gives 123, which is signed
        	// through the certificate and sent back as the codigo parameter.
        	codigo = codigo.trim().split("<numero>")[1];
            codigo = codigo.trim().split("</numero>")[0];

            parametros.add(new String[]{"codigo",
            		Util.arrayDeBytes2String(certificadoCliente.Assinar(codigo.getBytes()))});
            // Each user field is read from the map and trimmed, so a missing key throws
            // NullPointerException, which the generic handler below turns into false. The telefone
            // value joins phone and extension, e.g. 1234 and 56 give "1234 r:56".
            parametros.add(new String[]{"CPF", dadosUsuario.get("CPF").trim()});
			parametros.add(new String[]{"nomeCompleto", dadosUsuario.get("nomeCompleto").trim()});
			parametros.add(new String[]{"telefone", dadosUsuario.get("telefone").trim() + " r:" + dadosUsuario.get("ramal").trim()});
			parametros.add(new String[]{"ramal", dadosUsuario.get("ramal").trim()});
			parametros.add(new String[]{"numeroBanco", dadosUsuario.get("numeroBanco").trim()});
			parametros.add(new String[]{"nomeBanco", dadosUsuario.get("nomeBanco").trim()});
			parametros.add(new String[]{"email", dadosUsuario.get("email").trim()});
			parametros.add(new String[]{"cargo", dadosUsuario.get("cargo").trim()});
			parametros.add(new String[]{"setor", dadosUsuario.get("setor").trim()});
			parametros.add(new String[]{"ddd", dadosUsuario.get("ddd").trim()});
			parametros.add(new String[]{"rg", dadosUsuario.get("rg").trim()});

			// The second post sends every parameter plus the files and reports upload progress to
			// the consumer; a null reply is handled below as a connection failure.
			String resposta = postToUrl.post(computador, servletUrl, parametros, arquivos, progressConsumer);

			if ((resposta != null) && (resposta.indexOf("<erro>") == -1)) {
                // The receipt HTML is built before any folder is asked for, so a reply that lacks
                // a required tag fails before a dialog opens.
                String html = getComprovanteHtml(resposta, computador, servletUrl);

                String absolutePath = null;
                JFileChooser fc = new JFileChooser();
                fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
                fc.setDialogTitle("Selecione a pasta para salvar o comprovante de envio");
                boolean ok = false;
				// The dialog runs on the Swing event thread through invokeLater while this thread
				// blocks on get(), so this method must not run on the event thread itself or get()
				// never returns. Cancelling or closing the dialog only opens it again; the loop
				// ends on approval.
				while (!ok) {
					FutureTask<Integer> escolha = new FutureTask<Integer>(() -> fc.showDialog( null, "Selecionar Pasta" ));
					SwingUtilities.invokeLater(escolha);
					if (escolha.get() == JFileChooser.APPROVE_OPTION) {
						absolutePath = fc.getSelectedFile().getAbsolutePath();
						ok = true;
					}
				}
				
                // pasta deste computador			
				String nomeArquivoSaida = absolutePath + File.separator + "comprovante" + resposta.split("<data>")[1].split("</data>")[0].replaceAll(":",".").replaceAll(" ","_") + ".pdf";
				// The file name comes from the reply's data value with colons turned into dots and
				// spaces into underscores, e.g. "a b:c" gives comprovantea_b.c.pdf in the chosen
				// folder.
				File arquivoSaida = new File(nomeArquivoSaida);
				File pastaArquivoSaida = arquivoSaida.getCanonicalFile().getParentFile();
				// Writing is refused unless the file's canonical parent is exactly the chosen
				// folder, so a data text holding path separators or .. raises IOException, which
				// is logged and returned as false.
				if (pastaArquivoSaida == null || !pastaArquivoSaida.equals(new File(absolutePath).getCanonicalFile())) {
					throw new IOException("Nome de arquivo de comprovante inválido: " + nomeArquivoSaida);
				}
                // FileOutputStream replaces any existing receipt with the same name.
                OutputStream os =  new FileOutputStream(arquivoSaida);
				Html2Pdf.convert(html, os);
				os.close();

				StringBuilder msg = new StringBuilder();
                msg.append("Seus dados foram transferidos com sucesso. ");
                msg.append("Foi emitido um comprovante de entrega, que foi salvo na pasta: ");
                msg.append(absolutePath);
				msg.append(".");

				ViewUtil.showInfoDialog(msg.toString());

                return true;
			} else {
				// This branch is also reached when the erro tag is present, so that reply must
				// hold a full erro pair for index 1 to exist.
				if (resposta != null) {
					String erro = resposta.split("<erro>")[1].split("</erro>")[0];
					exibeMensagemErro(computador, erro);					
				} else {
					StringBuilder msg = new StringBuilder();
					msg.append("Seus dados NÃO foram enviados com êxito. Erro de Conexão. ");
					msg.append("Verifique sua configuração de rede, conexão com a internet ou a configuração de proxy. ");
					msg.append("Caso o problema persista, consulte o suporte de informática do seu setor e, por fim, o suporte do órgão requisitante do afastamento.");
	                MensagemErroBuilder.addDadosOrgaoRequisitante(msg,computador);
    				ViewUtil.showWarnDialog(msg.toString());
				}
        		return false;
        	}
        } catch (IOException e) {
        	log.error("Erro ao enviar arquivos.", e);
        	return retorno;
        } catch (Exception e) {
        	e.printStackTrace();
        	return retorno;
        }
    }

    /**
     * Used by both the code-request and the upload failures; the server's error text is inserted
     * as received and followed by the requesting body's contact data.
     */
    protected void exibeMensagemErro(Computador computador, String erro) {
        StringBuilder msg = new StringBuilder();
		msg.append("Seus dados NÃO foram enviados com êxito. ERRO: ");
		msg.append(erro);
		msg.append("<br>Entre em contato com o suporte do órgão requisitante do afastamento.");
        MensagemErroBuilder.addDadosOrgaoRequisitante(msg,computador);
		ViewUtil.showWarnDialog(msg.toString());
	}

    /**
     * Builds the receipt HTML by splitting the upload reply on its tags: entrega, setor, numbanco,
     * banco, caso, data, listaArquivos, assinatura, bancoatend and arquivos_entregues. Each tag
     * must be present, or index 1 throws. servletUrl is printed as the destination address.
     */
    protected String getComprovanteHtml(String resposta, Computador computador, String servletUrl) {
		String nomeOrgao = computador.getNome_orgao();
        String nomeComputador = computador.getNome_computador();
        String orgaoIndepend = computador.getOrgao_independente();
        // Computer fields holding the literal text "null" are blanked; an actual null value throws
        // NullPointerException here.
        if (orgaoIndepend.equalsIgnoreCase("null")) {
        	orgaoIndepend = "";
        }
        String setorResp = computador.getSetor_resp();
        if (setorResp.equalsIgnoreCase("null")) {
        	setorResp = "";
        }
        String siglaSetorResp = computador.getSigla_setor_resp();
        if (siglaSetorResp.equalsIgnoreCase("null")) {
        	siglaSetorResp = "";
        }

        // colocar zeros em nm_protocolo
        String protocolo = resposta.split("<entrega>")[1].split("</entrega>")[0].trim();

        // Left-pads the delivery number to five digits and then prefixes the computer name, e.g.
        // 42 on computer X becomes X-ASB-00042; longer numbers are kept unchanged.
        while (protocolo.length() < 5) {
        	protocolo = "0" + protocolo;
        }

        // colocar nomecomp e extensao em protocolo
        protocolo = nomeComputador + "-ASB-"+ protocolo;

    	// colocar lista dos arquivos entregues no html
    	String tabelaArquivos = resposta.split("<arquivos_entregues>")[1].split("</arquivos_entregues>")[0].trim();
    	// Maps the XML file list onto table rows: each arquivo element becomes a row, and its
    	// name, size and hash become three cells that match the three header columns added below.
    	tabelaArquivos = tabelaArquivos.replaceAll("<arquivo>", "<tr>");
    	tabelaArquivos = tabelaArquivos.replaceAll("<nm_arquivo>", "<td>");
    	tabelaArquivos = tabelaArquivos.replaceAll("<tam_arquivo>", "<td>");
    	tabelaArquivos = tabelaArquivos.replaceAll("<hash_arquivo>", "<td>");
    	tabelaArquivos = tabelaArquivos.replaceAll("</arquivo>", "</tr>");
    	tabelaArquivos = tabelaArquivos.replaceAll("</nm_arquivo>", "</td>");
    	tabelaArquivos = tabelaArquivos.replaceAll("</tam_arquivo>", "</td>");
    	tabelaArquivos = tabelaArquivos.replaceAll("</hash_arquivo>", "</td>");

        // montar html com o comprovante de entrega
        String html = "<html>" +
        "<head>"+
            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">" +
            "<title>Comprovante</title>" +
        "</head>" +
        "<body>";

        html = html +
        "<style type=\"text/css\">\n" +
        "<!--\n" +
        "h5 {\n" +
        "\ttext-align: center;\n" +
        "}\n" +
        "h3 {\n" +
        "\ttext-align: center;\n" +
        "}\n" +
        "p {\n" +
        "\ttext-align: justify;\n" +
        "}\n" +
        "body,td,th {\n" +
        "\tfont-family: Arial, Helvetica, sans-serif;\n" +
        "\tfont-size: 14px;\n" +
        "\ttext-align: justify;\n" +
        "}\n" +
        "-->\n" +
        "</style>";

        // The emblem image is chosen from the configured image folder by computer name and
        // embedded as a file URL.
        File brasaoFile = Util.getBrasao(this.configurador.getPastaImagens().getAbsolutePath(),nomeComputador);
        html = html + "<h3><img alt=\"\" src=\"" + Util.fileToUrl(brasaoFile) + "\" width=\"100\" height=\"100\"><br>" + orgaoIndepend.toUpperCase() + "<br>" + nomeOrgao.toUpperCase() + "<br>" + setorResp.toUpperCase() + " - " + siglaSetorResp + "</h3>";
        html = html + "<h3>SISTEMA DE INVESTIGA&Ccedil;&Atilde;O DE MOVIMENTA&Ccedil;&Atilde;O BANC&Aacute;RIA - SIMBA<br></h3>";
        // The heading shows the delivery number unpadded, while the Protocolo line below uses the
        // padded, prefixed form.
        html = html + "<H3>COMPROVANTE DE TRANSMISS&Atilde;O Nº " + resposta.split("<entrega>")[1].split("</entrega>")[0].trim() + "</h3><br>";
        html = html + "<p>Pelo presente, comprova-se a transmiss&atilde;o eletr&ocirc;nica dos registros banc&aacute;rios para " + setorResp + "/" + nomeOrgao + " - " + siglaSetorResp + ", pelo setor " + resposta.split("<setor>")[1].split("</setor>")[0].toUpperCase() + " da institui&ccedil;&atilde;o financeira: " + resposta.split("<numbanco>")[1].split("</numbanco>")[0] + " - " + resposta.split("<banco>")[1].split("</banco>")[0].toUpperCase() + ", em atendimento &agrave; ordem judicial de afastamento de sigilo bancário do caso a seguir discriminado:";
        html = html + "<div align='left'>";
        html = html + "<br><br><b>Caso: " + resposta.split("<caso>")[1].split("</caso>")[0] + "</b><br>";
        html = html + "<br><b>Protocolo: </b>"+ protocolo;
        html = html + "<br><b>Data: </b>" + resposta.split("<data>")[1].split("</data>")[0];
        html = html + "<br><b>&Oacute;rg&atilde;o destino: </b>" + nomeOrgao;
        html = html + "<br><b>Computador destino: </b>" + nomeComputador + " - Endere&ccedil;o: " + servletUrl;
        html = html + "<br><b>Arquivos enviados: </b>" + resposta.split("<listaArquivos>")[1].split("</listaArquivos>")[0];
        // A space is added after each colon in the destination signature, e.g. AB:CD is shown as
        // AB: CD.
        html = html + "<br><b>Assinatura do Computador Destino: </b><p align=\"center\">" + resposta.split("<assinatura>")[1].split("</assinatura>")[0].replaceAll(":",": ") + "</p>";
        html = html + "<br>Os seguintes arquivos foram transmitidos exclusivamente a esta institui&ccedil;&atilde;o e encontram-se em processamento, sujeitos &agrave; an&aacute;lise posterior.<br>";
        html = html + "</div>";
       	html = html + "<br><b>BANCO: " + resposta.split("<bancoatend>")[1].split("</bancoatend>")[0] + "</b><br>";
        html = html + "<table border = 1><tr><td><b>Arquivos</b></td><td><b>Nº de linhas</b></td><td><b>Hash</b></td></tr>";
        html = html + tabelaArquivos + "</table>";
        html = html + "<br>Atenciosamente,<br>" + setorResp + " - " + siglaSetorResp;
        html = html + "</body></html>";
        return html;
    }
}
