/*
 * Shows a Swing form where a user fills in personal, phone and bank details to ask for access to a
 * computer with a key. The caller supplies the return form, then calls init, which sets the title
 * from the chosen computer and, when the key data already holds user details, fills and locks
 * every field. The submit button first runs the required-field checks, which re-run the CPF and
 * e-mail key handlers to refresh the two validity flags. It then stores each value encrypted in
 * the key file, sends the plain values with the public key through the injected controller, and
 * hands control back to the return form.
 */
package telas;

import br.mp.mpf.asspa.client.Arquivo;
import br.mp.mpf.asspa.client.CPF;
import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Simetrica;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.client.ui.IconFrame;
import br.mp.mpf.pgr.util.StringUtil;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.spea.simba.cmd.GetDadosUsuarioChavesAsbCmd;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;

import javax.inject.Inject;
import javax.swing.GroupLayout;
import javax.swing.JFormattedTextField;
import javax.swing.LayoutStyle;
import javax.swing.text.MaskFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a fresh instance on each request, so the fields below belong
 * to one form. The injected fields are set only after the constructor has run, so initComponents
 * must not use them; init is where they are first used.
 */
@Component
@Scope("prototype")
public class frmDadosUsuario extends IconFrame {

	private static final long serialVersionUID = -4959627306352264861L;

	private static final Logger log = LoggerFactory.getLogger(frmDadosUsuario.class);

	/**
	 * Computer code passed to init; used to look up the computer, to send the key, and to tell the
	 * return form which computer was requested.
	 */
	private int codigoComputador;

	/**
	 * Form shown again when this one closes or submits. It must be set through setFrmRetorno
	 * before either happens, because both paths call it without a null check.
	 */
	private frmGerenciaChaves frmRetorno;
	/**
	 * Public key text received in init and sent as the "chavePublica" parameter on submit.
	 */
	private String publica;
	/**
	 * Key object giving both the key file path and the secret used to encrypt each stored value.
	 */
	private Certificado chavesObj;
	/**
	 * Set only by confirmaEmailKeyReleased; true when the two e-mail fields match and look like an
	 * address.
	 */
	private boolean emailOK = false;
	/**
	 * Set only by jTextCPFKeyReleased, and only once the masked CPF is complete; it stays false
	 * until a valid number is checked.
	 */
	private boolean cpfValido = false;

	@Inject
	private ControladorTransmissor controlador;

	@Inject
	GetDadosUsuarioChavesAsbCmd asbCmd;

	/**
	 * Builds the widgets at construction time, before injection, so the form has no computer or
	 * key data until init is called.
	 */
	public frmDadosUsuario() {
		initComponents();
	}

	/**
	 * Must be called after injection and before the form is shown. It stores the three arguments
	 * for the submit step, then reads any user data already saved for these keys.
	 */
	public void init(String publica, Certificado chaves, int codigoComputador) {
		this.publica = publica;
		this.chavesObj = chaves;
		this.codigoComputador = codigoComputador;

		// A null map means no stored user data, so the fields stay empty and editable.
		Map<String, String> dadosUsuarioChaves = asbCmd.get(chaves);
		final Computador computador = controlador.getComputador(codigoComputador);

		// The label renders as HTML so the computer name and the organ name sit on two lines.
		jLabelTITULO.setText("<HTML>Pedido de acesso ao Computador " + computador.getNome_computador() + "<BR>"
				+ computador.getNome_orgao() + "</HTML>");

		Arquivo chavesArq = new Arquivo(chaves.getPathArquivo());

		log.debug("Buscando dados do usuário no arquivo de chaves..");
		if (dadosUsuarioChaves != null) {
			bloquearCampos(dadosUsuarioChaves);
		}
		chavesArq.fecha();
		log.debug("Acabou a busca de dados do usuário no arquivo de chaves.");
	}

	/**
	 * Locks every input so stored details can't be changed, then copies each map entry into its
	 * field. The map keys are the same names the submit step writes to the key file.
	 */
	private void bloquearCampos(Map<String, String> dadosUsuarioChaves) {
		confirmaEmail.setEditable(false);
		email_usuario.setEditable(false);
		jTextCargo.setEditable(false);
		jTextCPF.setEditable(false);
		jTextDDD.setEditable(false);
		jTextRG.setEditable(false);
		jTextSetor.setEditable(false);
		nome_banco_usuario.setEditable(false);
		nome_usuario.setEditable(false);
		numero_banco_usuario.setEditable(false);
		ramal_usuario.setEditable(false);
		telefone_usuario.setEditable(false);

		jTextCPF.setText(dadosUsuarioChaves.get("CPF"));

		nome_usuario.setText(dadosUsuarioChaves.get("nomeCompleto"));

		telefone_usuario.setText(dadosUsuarioChaves.get("telefone"));

		ramal_usuario.setText(dadosUsuarioChaves.get("ramal"));

		numero_banco_usuario.setText(dadosUsuarioChaves.get("numeroBanco"));

		nome_banco_usuario.setText(dadosUsuarioChaves.get("nomeBanco"));

		email_usuario.setText(dadosUsuarioChaves.get("email"));
		// The confirmation field gets the same address so the e-mail match check passes without
		// typing.
		confirmaEmail.setText(dadosUsuarioChaves.get("email"));

		jTextCargo.setText(dadosUsuarioChaves.get("cargo"));

		jTextSetor.setText(dadosUsuarioChaves.get("setor"));

		jTextDDD.setText(dadosUsuarioChaves.get("ddd"));

		jTextRG.setText(dadosUsuarioChaves.get("rg"));

	}

	/**
	 * Builds a fixed-length mask of repeated characters: '#' accepts one digit and '*' accepts any
	 * character. For example, (2, false, true) yields "##" for the area code, and (100, true,
	 * true) yields 100 '*' marks. On a ParseException the trace is printed and null is returned.
	 */
	private MaskFormatter getMascara(int quantidadeCaracteres, boolean Letras, boolean Numeros) {
		MaskFormatter mascara = null;
		String formato = "";

		char tipo = '*';

		if (Numeros && Letras) {
			tipo = '*'; /** Ambos */
		} else if (Numeros && !Letras) {
			tipo = '#'; /** Somente Números */
		} else if (!Numeros && Letras) {
			tipo = '*'; /** Somente Letras */
		}

		for (int i = 0; i < quantidadeCaracteres; i++) {
			formato += tipo;
		}

		try {
			mascara = new MaskFormatter(formato);
		} catch (ParseException ex) {
			ex.printStackTrace();
		}

		return mascara;
	}

	/**
	 * Phone mask of four digits, a hyphen and four digits; the hyphen is a literal that the user
	 * does not type.
	 */
	private MaskFormatter getMascaraTelefone() {
		MaskFormatter mascara = null;
		try {
			mascara = new javax.swing.text.MaskFormatter("####-####");
		} catch (java.text.ParseException ex) {
			ex.printStackTrace();
		}
		return mascara;
	}

	/**
	 * CPF mask with literal dots and hyphen, so a complete entry is always 14 characters long,
	 * such as "123.456.789-09".
	 */
	private MaskFormatter getMascaraCPF() {
		MaskFormatter mascara = null;
		try {
			mascara = new MaskFormatter("###.###.###-##");
		} catch (java.text.ParseException ex) {
			ex.printStackTrace();
		}
		return mascara;
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">
	// //GEN-BEGIN:initComponents
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void initComponents() {

		// Each field that needs a mask is first created as a plain text field and then replaced by
		// a formatted field with its mask. Only the second instance is kept in the field.
		jLabelTITULO = new javax.swing.JLabel();
		jLabelTEXTOINICIAL = new javax.swing.JLabel();
		jLabelCPF = new javax.swing.JLabel();
		jTextCPF = new javax.swing.JTextField();
		// Unfilled mask positions hold spaces, which is why later code trims the text or compares
		// it against the blank mask.
		jTextCPF = new JFormattedTextField(getMascaraCPF());

		jLabel1SomenteNumeros = new javax.swing.JLabel();
		jLabelRG = new javax.swing.JLabel();
		jTextRG = new javax.swing.JTextField();
		// RG accepts up to 100 characters of any kind.
		jTextRG = new JFormattedTextField(getMascara(100, true, true));

		jLabelCargo = new javax.swing.JLabel();
		jTextCargo = new javax.swing.JTextField();
		jTextCargo = new JFormattedTextField(getMascara(100, true, false));

		jTextSetor = new javax.swing.JTextField();
		jTextSetor = new JFormattedTextField(getMascara(100, true, true));

		jLabelSetor = new javax.swing.JLabel();
		nome_usuario = new javax.swing.JTextField();
		nome_usuario = new JFormattedTextField(getMascara(100, true, false));

		jLabelnome_usuario = new javax.swing.JLabel();
		jLabelDDD = new javax.swing.JLabel();
		jTextDDD = new javax.swing.JTextField();
		// Area code takes exactly two digits.
		jTextDDD = new JFormattedTextField(getMascara(2, false, true));

		jLabelTelefone = new javax.swing.JLabel();
		telefone_usuario = new javax.swing.JTextField();
		telefone_usuario = new JFormattedTextField(getMascaraTelefone());

		jLabelRamal = new javax.swing.JLabel();

		ramal_usuario = new javax.swing.JFormattedTextField();
		// Extension takes four digits.
		ramal_usuario = new JFormattedTextField(getMascara(4, false, true));

		jLabelEmail = new javax.swing.JLabel();

		email_usuario = new javax.swing.JTextField();
		email_usuario = new JFormattedTextField(getMascara(100, true, true));

		jLabelEmail1 = new javax.swing.JLabel();
		// The confirmation field has no mask, so free text typed there is compared with the masked
		// e-mail field after trimming.
		confirmaEmail = new javax.swing.JTextField();

		jLabelDadosBanco = new javax.swing.JLabel();
		jLabelNumeroBanco = new javax.swing.JLabel();

		numero_banco_usuario = new javax.swing.JTextField();
		// Bank number takes three digits, matching the "(999)" hint in its tooltip.
		numero_banco_usuario = new JFormattedTextField(getMascara(3, false, true));

		jLabelNomeBanco = new javax.swing.JLabel();

		nome_banco_usuario = new javax.swing.JTextField();
		nome_banco_usuario = new JFormattedTextField(getMascara(100, true, true));

		jBtnGravar = new javax.swing.JButton();

		// Closing disposes of this window, and the listener below shows the return form again, so
		// the user lands back on the key manager.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				getFrmRetorno().setVisible(true);
			}
		});
		setTitle("Dados do Usuário");
		setBackground(new java.awt.Color(255, 255, 255));
		setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		setForeground(Color.white);
		setLocationByPlatform(true);
		setResizable(false);

		jLabelTITULO.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 18));
		jLabelTITULO.setText("Dados do Usuário");

		jLabelTEXTOINICIAL.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		jLabelTEXTOINICIAL.setText(
				"<html>Preencha as suas informações para requisitar a aprovação da sua chave. <br>TODOS OS CAMPOS SÃO OBRIGATÓRIOS.</html>");

		jLabelCPF.setText("CPF:");

		// Rechecks the CPF after each key release so cpfValido follows what is typed.
		jTextCPF.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt) {
				jTextCPFKeyReleased();
			}
		});

		jLabel1SomenteNumeros.setText("somente números");

		jLabelRG.setText("RG:");

		jLabelCargo.setText("Cargo:");

		jLabelSetor.setText("Setor:");

		jLabelnome_usuario.setText("Nome Completo:");

		jLabelDDD.setText("DDD:");

		jLabelTelefone.setText("Telefone:");

		jLabelRamal.setText("Ramal:");

		jLabelEmail.setText("E-mail:");

		jLabelEmail1.setText("Confirmar e-mail:");

		// Only typing in the confirmation field re-runs the e-mail check; the submit step re-runs
		// it as well.
		confirmaEmail.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent evt) {
				confirmaEmailKeyReleased();
			}
		});

		jLabelDadosBanco.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 11));
		jLabelDadosBanco.setText("<html>Dados do banco onde o usuário trabalha.</html>");

		jLabelNumeroBanco.setText("Número do Banco:");

		numero_banco_usuario.setToolTipText("Número do banco responsável pela conta no formato (999).");
		numero_banco_usuario.setName("numero_banco"); // NOI18N

		jLabelNomeBanco.setText("Nome do Banco:");

		nome_banco_usuario.setToolTipText("Nome completo do banco responsável pela conta. (tamanho máximo: 200)");

		jBtnGravar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/telas/imagens/ico_send.gif"))); // NOI18N
		jBtnGravar.setText("Enviar chave para ativação");
		// Fires on any button action, including a keyboard press, despite the handler's name.
		jBtnGravar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jBtnGravarMouseReleased();
			}
		});

		// The horizontal layout stacks a label column beside a field column, with the area code,
		// phone and extension on one row and the cargo and setor fields on another.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jLabelDadosBanco, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(jLabelNumeroBanco).addComponent(jLabelNomeBanco))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(numero_banco_usuario, GroupLayout.PREFERRED_SIZE, 44,
														GroupLayout.PREFERRED_SIZE)
												.addComponent(nome_banco_usuario, GroupLayout.PREFERRED_SIZE, 280,
														GroupLayout.PREFERRED_SIZE)))
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(jLabelCPF).addComponent(jLabelRG).addComponent(jLabelCargo)
												.addComponent(jLabelnome_usuario).addComponent(jLabelEmail)
												.addComponent(jLabelDDD).addComponent(jLabelEmail1))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addGroup(layout.createSequentialGroup()
														.addComponent(jTextDDD, GroupLayout.PREFERRED_SIZE, 25,
																GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(jLabelTelefone)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(telefone_usuario, GroupLayout.PREFERRED_SIZE,
																114, GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(jLabelRamal)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(ramal_usuario, GroupLayout.PREFERRED_SIZE, 50,
																GroupLayout.PREFERRED_SIZE))
												.addComponent(jTextRG, GroupLayout.PREFERRED_SIZE, 139,
														GroupLayout.PREFERRED_SIZE)
												.addGroup(layout.createSequentialGroup()
														.addComponent(jTextCPF, GroupLayout.PREFERRED_SIZE, 102,
																GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(jLabel1SomenteNumeros))
												.addGroup(layout.createSequentialGroup()
														.addComponent(jTextCargo, GroupLayout.PREFERRED_SIZE, 145,
																GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(jLabelSetor)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(jTextSetor, GroupLayout.PREFERRED_SIZE, 138,
																GroupLayout.PREFERRED_SIZE))
												.addComponent(nome_usuario, GroupLayout.PREFERRED_SIZE, 324,
														GroupLayout.PREFERRED_SIZE)
												.addGroup(layout
														.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
														.addComponent(confirmaEmail, GroupLayout.Alignment.LEADING)
														.addComponent(email_usuario, GroupLayout.Alignment.LEADING,
																GroupLayout.PREFERRED_SIZE, 267,
																GroupLayout.PREFERRED_SIZE))))
								.addComponent(jLabelTEXTOINICIAL, GroupLayout.PREFERRED_SIZE,
										435, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelTITULO).addComponent(jBtnGravar, GroupLayout.PREFERRED_SIZE,
										222, GroupLayout.PREFERRED_SIZE))
						.addContainerGap(18, Short.MAX_VALUE)));
		// The vertical layout puts each label and its fields on one baseline row, in the same
		// order as the horizontal groups.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jLabelTITULO)
						.addGap(26, 26, 26)
						.addComponent(jLabelTEXTOINICIAL, GroupLayout.PREFERRED_SIZE, 37,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout
								.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelCPF).addComponent(
										jTextCPF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabel1SomenteNumeros))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jTextRG, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelRG))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jTextCargo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelCargo).addComponent(jTextSetor, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelSetor))
						.addGap(6, 6, 6)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabelnome_usuario)
								.addComponent(nome_usuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jTextDDD, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(telefone_usuario, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelRamal)
								.addComponent(ramal_usuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelTelefone).addComponent(jLabelDDD))
						.addGap(8, 8, 8)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(email_usuario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelEmail))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(confirmaEmail, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelEmail1))
						.addGap(15, 15, 15)
						.addComponent(jLabelDadosBanco, GroupLayout.PREFERRED_SIZE, 24,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabelNumeroBanco).addComponent(numero_banco_usuario,
										GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabelNomeBanco).addComponent(nome_banco_usuario,
										GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jBtnGravar)
						.addContainerGap(65, Short.MAX_VALUE)));

		// Centers a fixed 479 by 505 window; on a 1920 by 1080 screen, x = (1920 - 479) / 2 = 720
		// and y = (1080 - 505) / 2 = 287.
		java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		setBounds((screenSize.width - 479) / 2, (screenSize.height - 505) / 2, 479, 505);
	}// </editor-fold>
		// //GEN-END:initComponents

	private void jTextCPFKeyReleased() {// GEN-FIRST:event_jTextCPFKeyReleased
		// A blank mask trims to ".   .   -", which is 9 characters, so the check runs only when
		// all eleven digits are present. Otherwise cpfValido keeps its previous value.
		if (jTextCPF.getText().trim().length() == 14) {
			String cpf = jTextCPF.getText();
			// Strips the mask literals by position, so "123.456.789-09" becomes "12345678909"
			// before validation.
			cpf = cpf.substring(0, 3) + cpf.substring(4, 7) + cpf.substring(8, 11) + cpf.substring(12, 14);
			if (CPF.validaCPF(cpf))
				cpfValido = true;
			else
				cpfValido = false;
		}
	}// GEN-LAST:event_jTextCPFKeyReleased

	/**
	 * Stops at the first step if any required-field message comes back. After that it always
	 * writes the key file, sends the request and returns to the previous form, whether or not the
	 * send succeeded.
	 */
	private void jBtnGravarMouseReleased() {// GEN-FIRST:event_jBtnGravarMouseReleased
		boolean bResp = false;

		// An empty string means every check passed, and each failure adds one "<br>" line to the
		// dialog.
		String sResp = validaCamposObrigatorios();
		if (!StringUtil.isEmpty(sResp)) {
			ViewUtil.showErrorDialog("Validação de campos obrigatórios:<br>" + sResp);
			return;
		}

		// SALVA ESSAS INFORMAÇÕES NO ARQUIVO DE CHAVES
		Arquivo chavesArq = new Arquivo(chavesObj.getPathArquivo());

		// Each value is trimmed and encrypted with the key's secret before it is written under the
		// same names that init reads back.
		log.debug("Salvando dados do usuário no arquivo de chaves...");
		chavesArq.setConfig("CPF",
				Simetrica.encriptaSimples(jTextCPF.getText().trim(), chavesObj.getChaveSecreta16carac()));
		chavesArq.setConfig("nomeCompleto", Simetrica.encriptaSimples(nome_usuario.getText().trim(),
				chavesObj.getChaveSecreta16carac()));
		chavesArq.setConfig("telefone", Simetrica.encriptaSimples(telefone_usuario.getText().trim(),
				chavesObj.getChaveSecreta16carac()));
		chavesArq.setConfig("ramal", Simetrica.encriptaSimples(ramal_usuario.getText().trim(),
				chavesObj.getChaveSecreta16carac()));
		chavesArq.setConfig("numeroBanco", Simetrica.encriptaSimples(numero_banco_usuario.getText().trim(),
				chavesObj.getChaveSecreta16carac()));
		chavesArq.setConfig("nomeBanco", Simetrica.encriptaSimples(nome_banco_usuario.getText().trim(),
				chavesObj.getChaveSecreta16carac()));
		chavesArq.setConfig("email",
				Simetrica.encriptaSimples(email_usuario.getText().trim(), chavesObj.getChaveSecreta16carac()));
		chavesArq.setConfig("cargo",
				Simetrica.encriptaSimples(jTextCargo.getText().trim(), chavesObj.getChaveSecreta16carac()));
		chavesArq.setConfig("setor",
				Simetrica.encriptaSimples(jTextSetor.getText().trim(), chavesObj.getChaveSecreta16carac()));
		chavesArq.setConfig("ddd",
				Simetrica.encriptaSimples(jTextDDD.getText().trim(), chavesObj.getChaveSecreta16carac()));
		chavesArq.setConfig("rg",
				Simetrica.encriptaSimples(jTextRG.getText().trim(), chavesObj.getChaveSecreta16carac()));

		// The key file is closed before the send, so the stored values are written before the
		// controller is given the file path.
		chavesArq.fecha();

		// The request carries the same fields as name/value pairs, but as plain trimmed text, with
		// the public key added first.
		ArrayList<String[]> parametros = new ArrayList<String[]>();
		parametros.add(new String[] { "chavePublica", publica });
		parametros.add(new String[] { "CPF", jTextCPF.getText().trim() });
		parametros.add(new String[] { "nomeCompleto", nome_usuario.getText().trim() });
		// Phone and extension travel as one value, such as "3333-4444 r:1234".
		parametros.add(
				new String[] { "telefone", telefone_usuario.getText().trim() + " r:" + ramal_usuario.getText().trim() });
		parametros.add(new String[] { "numeroBanco", numero_banco_usuario.getText().trim() });
		parametros.add(new String[] { "nomeBanco", nome_banco_usuario.getText().trim() });
		parametros.add(new String[] { "email", email_usuario.getText().trim() });
		parametros.add(new String[] { "cargo", jTextCargo.getText().trim() });
		parametros.add(new String[] { "setor", jTextSetor.getText().trim() });
		parametros.add(new String[] { "ddd", jTextDDD.getText().trim() });
		parametros.add(new String[] { "rg", jTextRG.getText().trim() });

		// The controller gets the parameters, the key file path and the computer code, and returns
		// whether the request went through.
		bResp = controlador.enviarChave(parametros, chavesObj.getPathArquivo(), codigoComputador);

		// Only a successful send tells the return form to go on to the signature step for this
		// computer.
		if (bResp) {
			getFrmRetorno().retornoPedeAssinatura(codigoComputador);
		}
		// Whatever the result, the return form reloads its computer list and is shown before this
		// window is disposed.
		getFrmRetorno().preencheComputadores();
		getFrmRetorno().setVisible(true);
		setVisible(false);
		this.dispose();

	}// GEN-LAST:event_jBtnGravarMouseReleased

	private void confirmaEmailKeyReleased() {// GEN-FIRST:event_confirmaEmailKeyReleased
		if (email_usuario.getText().trim().equalsIgnoreCase(confirmaEmail.getText().trim())
				&& email_usuario.getText().trim().length() > 5
				&& email_usuario.getText().indexOf("@") > 0) {
					// The "@" index was already found, so this compares it with the trimmed
					// length.
					if (email_usuario.getText().trim().length() > email_usuario.getText().trim().indexOf("@"))
						emailOK = true;
					else
						emailOK = false;
			} else
				emailOK = false;
	}// GEN-LAST:event_confirmaEmailKeyReleased

	/**
	 * Returns the form given through setFrmRetorno, or null if none was set.
	 */
	public frmGerenciaChaves getFrmRetorno() {
		return frmRetorno;
	}

	public void setFrmRetorno(frmGerenciaChaves frmRetorno) {
		this.frmRetorno = frmRetorno;
	}

	/**
	 * Collects one message per failed check instead of stopping at the first, so the dialog lists
	 * every problem at once.
	 */
	private String validaCamposObrigatorios() {
		String sRet = "";

		// An untouched CPF field holds the mask with spaces in every digit slot, so an empty value
		// is detected by comparing with that exact text rather than by trimming.
		if (jTextCPF.getText().equalsIgnoreCase("   .   .   -  "))
			sRet += "<br>O número do CPF é obrigatório.";
		if (jTextRG.getText().trim().isEmpty())
			sRet += "<br>O número do RG é obrigatório.";
		if (jTextCargo.getText().trim().isEmpty())
			sRet += "<br>O Cargo do usuário é obrigatório.";
		if (jTextSetor.getText().trim().isEmpty())
			sRet += "<br>O Setor do usuário é obrigatório.";
		if (nome_usuario.getText().trim().isEmpty())
			sRet += "<br>O Nome do usuário é obrigatório.";
		if (jTextDDD.getText().trim().isEmpty())
			sRet += "<br>O DDD do telefone é obrigatório.";
		if (telefone_usuario.getText().trim().isEmpty())
			sRet += "<br>O Número do telefone é obrigatório.";
		if (email_usuario.getText().trim().isEmpty())
			sRet += "<br>O email do usuário é obrigatório.";
		if (numero_banco_usuario.getText().trim().isEmpty())
			sRet += "<br>O Número do banco é obrigatório.";
		if (nome_banco_usuario.getText().trim().isEmpty())
			sRet += "<br>O Nome do banco é obrigatório.";

		// Re-runs the e-mail check here because emailOK is otherwise updated only when typing in
		// the confirmation field, and a change to the main e-mail field alone would leave it
		// stale.
		confirmaEmailKeyReleased();
		if (!emailOK)
			sRet += "<br>O campo e-mail e confirmação não estão corretos.";

		// Re-runs the CPF check so the flag matches the current text. An incomplete CPF leaves the
		// flag at its last value, which is false unless a complete valid number was seen earlier.
		jTextCPFKeyReleased();
		if (!cpfValido)
			sRet += "<br>O CPF informado não é válido.";

		return sRet;
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Variables">
	// //GEN-BEGIN:variables
	// Variables declaration - do not modify
	private javax.swing.JTextField confirmaEmail;
	/**
	 * Masked e-mail field allowing up to 100 characters of any kind.
	 */
	private javax.swing.JTextField email_usuario;
	private javax.swing.JButton jBtnGravar;
	private javax.swing.JLabel jLabel1SomenteNumeros;
	private javax.swing.JLabel jLabelCPF;
	private javax.swing.JLabel jLabelCargo;
	private javax.swing.JLabel jLabelDDD;
	private javax.swing.JLabel jLabelDadosBanco;
	private javax.swing.JLabel jLabelEmail;
	private javax.swing.JLabel jLabelEmail1;
	private javax.swing.JLabel jLabelNomeBanco;
	private javax.swing.JLabel jLabelNumeroBanco;
	private javax.swing.JLabel jLabelRG;
	private javax.swing.JLabel jLabelRamal;
	private javax.swing.JLabel jLabelSetor;
	private javax.swing.JLabel jLabelTEXTOINICIAL;
	private javax.swing.JLabel jLabelTITULO;
	private javax.swing.JLabel jLabelTelefone;
	private javax.swing.JLabel jLabelnome_usuario;
	private javax.swing.JTextField jTextCargo;
	private javax.swing.JTextField jTextCPF;
	private javax.swing.JTextField jTextDDD;
	private javax.swing.JTextField jTextRG;
	private javax.swing.JTextField jTextSetor;
	/**
	 * Protected, unlike the other fields, so subclasses and classes in the same package can reach
	 * the bank name field.
	 */
	protected javax.swing.JTextField nome_banco_usuario;
	private javax.swing.JTextField nome_usuario;
	/**
	 * Protected like the bank name field; its component name is set to "numero_banco" in
	 * initComponents.
	 */
	protected javax.swing.JTextField numero_banco_usuario;
	/**
	 * Declared as a formatted field, unlike the other inputs, which are declared as plain text
	 * fields but hold formatted instances.
	 */
	private javax.swing.JFormattedTextField ramal_usuario;
	private javax.swing.JTextField telefone_usuario;
	// End of variables declaration//GEN-END:variables
	// </editor-fold>

}
