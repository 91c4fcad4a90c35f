/*
 * Sends a key-activation request to the server's "pedeAssinatura" address through the injected
 * PostToUrl, then reads the reply by splitting it on XML-like tags. When the reply's resultado is
 * OK, it fills an HTML request form with the returned data, the organ's crest and the submitted
 * public key. It converts that form to a PDF saved in the key file's folder and shows an
 * information dialog. Every other outcome, including any exception, ends in an error dialog. The
 * return value tells the caller whether the PDF step was reached.
 */
package br.mp.mpf.spea.simba.transmissor.http;

import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.client.http.PostToUrl;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.util.Html2Pdf;
import br.mp.mpf.pgr.util.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Classe respons&aacute;vel por enviar o pedido de ativa&ccedil;&atilde;o de chave.
 */
@Component
public class EnviarChave {
    
    private static final Logger log = LoggerFactory.getLogger(EnviarChave.class);
    
    /**
     * Supplies the image folder in which Util.getBrasao looks for the crest placed at the top of
     * the form.
     */
    @Inject
    private Configurador configurador;
    
    /**
     * Performs the HTTP post. Its null result is treated as a communication failure, not as an
     * error reply.
     */
    @Inject
    private PostToUrl postToUrl;

    /**
     * Returns true only after the form PDF has been written and the success dialog shown; every
     * failure path shows a dialog itself and returns false. Each parametros entry is a name/value
     * pair at indices 0 and 1 and is posted as is. pathArquivoChaves must be a path whose last
     * segment is dropped to get the output folder.
     */
    public boolean mandaChave(ArrayList<String[]> parametros, String pathArquivoChaves, Computador computador) {
    	boolean retorno = false;
    	String resposta = null;     
        String servletUrl = "pedeAssinatura";
        String nomeOrgao = computador.getNome_orgao();
        String nomeComputador = computador.getNome_computador();
        String siglaOrgao = computador.getSigla_orgao();
    	String email_suporte = computador.getEmail_suporte();
    	String telefone_suporte = computador.getTelefone_suporte();
    	
        try {
            String resultado = null;
            // The assignment and null test are combined, so resposta is non-null in every branch
            // inside this if.
            if ((resposta = postToUrl.post(computador, servletUrl,	parametros, null)) != null) {
                if (resposta.indexOf("<resultado>") != -1) {
                    log.debug("Encontrado um <resultado> na resposta do servidor: " + resposta);
                    // split takes the text after the first opening tag and the next split keeps
                    // what precedes the closing tag; for "x<resultado> OK </resultado>y" this
                    // yields "OK" after trimming.
                    resultado = resposta.trim().split("<resultado>")[1];
                    resultado = resultado.trim().split("</resultado>")[0];
                    // Only a case-insensitive OK proceeds. A missing data, cpf, comprovante, nome
                    // or banco tag makes the [1] index throw, which lands in the catch block.
                    if (resultado.trim().equalsIgnoreCase("OK")) {
                        String data = resposta.trim().split("<data>")[1];
                        data = data.trim().split("</data>")[0];
                        String cpf = resposta.trim().split("<cpf>")[1];
                        cpf = cpf.trim().split("</cpf>")[0];
                        String comprovante = resposta.trim().split("<comprovante>")[1];
                        comprovante = comprovante.trim().split("</comprovante>")[0];
                        comprovante = comprovante.replace(":", ": ");
                        String nome = resposta.trim().split("<nome>")[1];
                        nome = nome.trim().split("</nome>")[0];
                        String banco = resposta.trim().split("<banco>")[1];
                        banco = banco.trim().split("</banco>")[0];

                        String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\"><title>Comprovante</title></head><body>";
                        html += "<style type=\"text/css\">\n<!--\nh5 {\n\ttext-align: center;\n}\nh2 {\n\ttext-align: center;\n}\np {\n\ttext-align: justify;\n}\nbody,td,th {\n\tfont-family: Arial, Helvetica, sans-serif;\n\tfont-size: 12px;\n\ttext-align: justify;\n}\n-->\n</style>";
                    
                        String chavePublicaString = null;
                        // Takes the value of the first parameter named "chavePublica". If none
                        // exists the variable stays null.
                        for(int i=0;i<parametros.size();i++){
                        	if(parametros.get(i)[0].equals("chavePublica")){
                        		chavePublicaString = parametros.get(i)[1];
                        		break;
                        	}
                        }
                        
                        
                        // The crest file is resolved from the image folder and the computer name
                        // and embedded as a URL, so the PDF converter loads it from disk.
                        File brasaoFile = Util.getBrasao(this.configurador.getPastaImagens().getAbsolutePath(), nomeComputador);
                        html += "<h5><img src=\"" + Util.fileToUrl(brasaoFile) + "\" width=\"100\" height=\"100\"><br><br>" + nomeOrgao + " - " + siglaOrgao + "</h5>";
                        html += "<h5>Sistema de Investiga&ccedil;&atilde;o de Movimenta&ccedil;&atilde;o Banc&aacute;ria - SIMBA<br>M&oacute;dulo Transmissor</h5>";
                        html += "<H2>Pedido de Ativa&ccedil;&atilde;o de Chave de Acesso ao Transmissor de Dados de Afastamento de Sigilo Banc&aacute;rio</h2><br>";
                        html += "<p>Pelo presente, "+nome+" pede ativa&ccedil;&atilde;o das chaves de acesso para transmiss&atilde;o de dados de afastamento de sigilo banc&aacute;rio, de forma a atender &agrave; determina&ccedil;&atilde;o judicial.</p>";
                        html += "<p>Desta forma, pede que a chave p&uacute;blica enviada por meio digital, discriminada pelos dados abaixo, seja aprovada.</p>";
                        html += "<div align='left'>";
                        html += "<br><b>Computador: </b>" + nomeComputador;
                        html += "<br><br><b>CPF: </b>" + cpf;
                        html += "<br><b>Nome Completo: </b>" + nome;
                        html += "<br><b>Institui&ccedil;&atilde;o Financeira: </b>" + banco;
                        html += "<br><b>Data: </b>" + data;
                        html += "<br><b>Comprovante: </b><br><p align=\"center\">" + comprovante + "</p>";
                        html += "Declaro-me ciente da responsabilidade legal pela utiliza&ccedil;&atilde;o deste sistema e pela guarda da chave privada correspondente &agrave; chave p&uacute;blica abaixo:<br><br>";
                        html += "</div>";
                        html += chavePublicaString.replace(":", ": ");
                        html += "<div align='left'>";
                        html += "<br><br>_____________________, _______ de ________________de 20____,<br>(local, data)<br><br><p align=\"center\">______________________________________<br>" + nome + "</p>";
                        html += "<br><br><br>Digitalize este documento assinado, bem como o CPF e o RG e envie para: " + email_suporte + "<br><br>";
                        // The phone line is omitted when the value is the literal text "null", in
                        // any letter case.
                        if(!telefone_suporte.equalsIgnoreCase("null"))
                        	html += "Telefone: "+telefone_suporte;
                        html += "</div>";
                        html += "</body></html>";

                        String nomeArquivoSaida = "";
                        String separador = File.separator;
                        // split takes a regular expression, so a backslash separator must be
                        // doubled to match itself literally; "/" needs no escaping.
                        if (separador.equals("\\")) {
                            separador = "\\" + separador;
                        }
                        // The loop below keeps every segment but the last, each followed by a
                        // separator; for "C:\pasta\chaves.ASB" it yields "C:\pasta\".
                        String[] arrString = pathArquivoChaves.split(separador);
                        for (int i = 0; i < arrString.length - 1; i++) {
                            String cam = arrString[i];
                            nomeArquivoSaida += cam + File.separator;
                        }
                        // The file name comes from the data tag with colons turned into dots and
                        // spaces into underscores; "a b:c" gives "pedidoDeAprovacaoa_b.c.pdf".
                        String nomePedido = "pedidoDeAprovacao" + resposta.split("<data>")[1].split("</data>")[0].replaceAll(":", ".").replaceAll(" ", "_") + ".pdf";
                        // File.getName keeps only the last path segment, so a name containing a
                        // separator no longer matches itself and is refused. The exception goes to
                        // the catch block below.
                        if (!new File(nomePedido).getName().equals(nomePedido)) {
                            throw new IllegalArgumentException("Nome de arquivo inválido: " + nomePedido);
                        }
                        nomeArquivoSaida += File.separator + nomePedido;
                        
                        // The PDF is written to the folder derived above; an existing file with
                        // the same name is overwritten by FileOutputStream.
                        OutputStream os = new FileOutputStream(nomeArquivoSaida);
                        Html2Pdf.convert(html, os);
                        os.close();
                        
                        StringBuilder msg = new StringBuilder();
                        msg.append("Sua chave foi enviada para ativação.<br> ");                        
                        msg.append("Foi salvo, na mesma pasta do arquivo de chaves, ");
                        msg.append("um formulário de pedido de ativação.");
                        ViewUtil.showInfoDialog(msg.toString());
                        
                        retorno = true;
                    } else {
                    	StringBuilder msg = new StringBuilder();
                    	msg.append("Ocorreu um erro: ");
                    	msg.append(resultado);
                    	msg.append(". Será necessário gerar um novo arquivo de chaves.");
                    	ViewUtil.showErrorDialog(msg.toString());
                    }
                } else if (resposta.indexOf("<erro>") != -1) {
                    resultado = resposta.trim().split("<erro>")[1];
                    resultado = resultado.trim().split("</erro>")[0];
                    ViewUtil.showErrorDialog(resultado);
                } else {
                    // Neither tag was found, so the reply cannot be interpreted.
                    log.debug("Não foi encontrado um <resultado> na resposta do servidor " + servletUrl);
                    ViewUtil.showErrorDialog("Ocorreu um erro no envio das chaves ao servidor. Será necessário gerar um novo arquivo de chaves.");
                }
            } else {
                
                // Reached when post returned null. The message lists the organ, sector, computer
                // and support contacts so the user can report the failure.
                StringBuilder msg = new StringBuilder();
                msg.append("Ocorreu um erro na solicitação de ativação.");
                msg.append("Entre em contato com o suporte de TI do seu setor para verificar configuração no ");
                msg.append("computador ou na rede que impeça a comunicação com o órgão requisitante do afastamento, ");
                msg.append("caso não resolva, entre em contato com o suporte técnico do órgão requisitante do ");
                msg.append("afastamento para verificar a comunicação com o endereço ");
                msg.append(servletUrl);
                msg.append("<br/>");
                msg.append("<br/><b>Órgão requisitantes: </b>" + computador.getSigla_orgao() + "-" + computador.getNome_orgao() + ".");
                msg.append("<br/><b>Setor responsável: </b>" + computador.getSigla_setor_resp() + "-" + computador.getSetor_resp() + ".");
                msg.append("<br/><b>Nome do computador: </b>" + computador.getNome_computador() + ".");
                msg.append("<br/><b>Telefone de suporte: </b>" + computador.getTelefone_suporte() + ".");
                msg.append("<br/><b>E-mail de suporte: </b>" + computador.getEmail_suporte() + ".");

                ViewUtil.showErrorDialog(msg.toString());

            }
        } catch (Exception e) {
            // Any exception, from posting, tag parsing, the name check or PDF writing, ends here
            // with the same support guidance and a false result.
            log.error("Erro ao enviar chave.", e);
            
            StringBuilder msg = new StringBuilder();
            msg.append("Entre em contato com o suporte de TI do seu setor para verificar configuração no ");
            msg.append("computador ou na rede que impeça a comunicação com o órgão requisitante do afastamento, ");
            msg.append("caso não resolva, entre em contato com o suporte técnico do órgão requisitante do ");
            msg.append("afastamento para verificar a comunicação com o endereço ");
            msg.append(servletUrl);
            msg.append("<br/>");
            msg.append("<br/><b>Órgão requisitantes: </b>" + computador.getSigla_orgao() + "-" + computador.getNome_orgao() + ".");
            msg.append("<br/><b>Setor responsável: </b>" + computador.getSigla_setor_resp() + "-" + computador.getSetor_resp() + ".");
            msg.append("<br/><b>Nome do computador: </b>" + computador.getNome_computador() + ".");
            msg.append("<br/><b>Telefone de suporte: </b>" + computador.getTelefone_suporte() + ".");
            msg.append("<br/><b>E-mail de suporte: </b>" + computador.getEmail_suporte() + ".");

            ViewUtil.showErrorDialog(msg.toString());
            
        }
        return retorno;
    }
}
