/*
 * Swing window that creates a new access-key file in three ordered steps. Choosing a folder
 * enables the random-text field, and typing at least 30 characters there enables the generate
 * button. The button asks for an 8 to 16 character password and pads it to 16 by repetition. It
 * then has ControladorTransmissor generate the keys and reopens the resulting chaves.ASB as a
 * Certificado. That certificate and the stored return frame go to an frmGerenciaChaves bean taken
 * from the Spring context, and this window is then disposed.
 */
package telas;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.pgr.client.ui.IconFrame;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each request for this bean a new window, so the stored path and the return
 * frame are not shared between uses.
 */
@Component
@Scope("prototype")
public class frmCriaChaves extends IconFrame {

	private static final long serialVersionUID = -3829743834742902514L;

	/**
	 * Holds the chosen folder, not the file; "chaves.ASB" is appended wherever the file itself is
	 * needed. It stays empty until a folder is approved.
	 */
	private String pathArquivoChaves = "";

	/**
	 * Not used by this window; it is passed on to the key-management window so that window knows
	 * where to return.
	 */
	private frmPrincipal frameRetorno;
	
	@Inject
	private ControladorTransmissor controlador;

	@Inject
	private ApplicationContext app;

	
	private JButton btEscolheLocal;

	private JButton btGerar;

	private JTextField fieldTextoAleatorio;

	private JLabel jLabel1;

	private JLabel jLabel2;

	private JLabel jLabel3;

	private JLabel labelLocal;

	/**
	 * Only builds the Swing components; the injected fields are filled by Spring after
	 * construction, so they are not used here.
	 */
	public frmCriaChaves() {
		initComponents();
	}

	private void initComponents() {

		this.jLabel1 = new javax.swing.JLabel();
		this.btEscolheLocal = new javax.swing.JButton();
		this.jLabel2 = new javax.swing.JLabel();
		this.labelLocal = new javax.swing.JLabel();
		this.jLabel3 = new javax.swing.JLabel();
		this.fieldTextoAleatorio = new javax.swing.JTextField();
		this.btGerar = new javax.swing.JButton();

		// Closing this window ends the whole application, not just this screen.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		this.setTitle("Criar arquivo de Chaves de Acesso");

		this.jLabel1.setText("1 - Escolha o local onde será salvo o arquivo de Chaves de Acesso ( chaves.ASB ):");

		this.btEscolheLocal.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/telas/imagens/ico_log.gif")));
		this.btEscolheLocal.setText("Escolher local...");
		this.btEscolheLocal.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frmCriaChaves.this.btEscolheLocalMouseReleased();
			}
		});

		this.jLabel2
				.setText("<HTML>IMPORTANTE: ESTE ARQUIVO CONTERÁ A CHAVE PARA TRANSMISSÃO DE DADOS AOS ÓRGÃOS QUE UTILIZAM ESTE SISTEMA, ENTÃO DEVERÁ SER GUARDADO COM CUIDADO. PREFERENCIALMENTE INSIRA UM DRIVE REMOVÍVEL E SALVE O ARQUIVO NELE. NO CASO DE PERDA, COMUNIQUE IMEDIATAMENTE AOS ÓRGAOS QUE AUTORIZARAM A CHAVE.</HTML>");
		this.jLabel2.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		this.jLabel2.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);

		this.labelLocal.setText("Nenhum local selecionado");
		this.labelLocal.setVerticalAlignment(javax.swing.SwingConstants.TOP);

		this.jLabel3
				.setText("2 - Digite algum texo de pelo menos 30 caracteres para garantir a aleatoriedade de sua chave:");

		// Starts disabled so no text can be typed before a folder is chosen.
		this.fieldTextoAleatorio.setEnabled(false);
		// Every kind of document change re-evaluates the 30-character rule, so deletions can
		// disable the button again.
		this.fieldTextoAleatorio.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				frmCriaChaves.this.textoAleatorioTextChange(e);
			}

			public void insertUpdate(DocumentEvent e) {
				frmCriaChaves.this.textoAleatorioTextChange(e);
			}

			public void changedUpdate(DocumentEvent e) {
				frmCriaChaves.this.textoAleatorioTextChange(e);
			}
		});

		this.btGerar.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/telas/imagens/ico_yes.gif")));
		this.btGerar.setText("Gerar a chave de acesso.");
		this.btGerar.setEnabled(false);
		this.btGerar.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frmCriaChaves.this.btGerarMouseReleased();
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this.getContentPane());
		this.getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout
										.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
										.addComponent(this.jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, 580,
												Short.MAX_VALUE)
										.addGroup(
												layout
														.createSequentialGroup()
														.addGroup(
																layout
																		.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING,
																				false)
																		.addComponent(this.jLabel1)
																		.addComponent(this.labelLocal,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				461, Short.MAX_VALUE)
																		.addComponent(this.fieldTextoAleatorio,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				461, Short.MAX_VALUE)
																		.addComponent(this.jLabel3)
																		.addComponent(this.btGerar,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				213,
																				javax.swing.GroupLayout.PREFERRED_SIZE)
																		.addComponent(this.btEscolheLocal,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				210,
																				javax.swing.GroupLayout.PREFERRED_SIZE))
														.addContainerGap(119, Short.MAX_VALUE)))));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(this.jLabel1)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(this.jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 64,
								javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(this.btEscolheLocal)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(this.labelLocal, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGap(54, 54, 54)
						.addComponent(this.jLabel3)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(this.fieldTextoAleatorio, javax.swing.GroupLayout.PREFERRED_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(this.btGerar).addGap(69, 69, 69)));

		Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// Centres a 606x378 window; on a 1366x768 screen the origin is ((1366-606)/2, (768-378)/2)
		// = (380, 195).
		this.setBounds((screenSize.width - 606) / 2, (screenSize.height - 378) / 2, 606, 378);
	}

	private void btGerarMouseReleased() {
		// Ignores activations while the button is disabled.
		if (!this.btGerar.isEnabled()) {
			return;
		}
		String message = "<HTML>Escolha uma senha de 8 a 16 caracteres para guardar sua Chave. <br>Esta senha não poderá ser mudada e se perdidia <br>implicará na necessidade de nova chave.</HTML>";
		String senhaSecreta = ViewUtil.showPasswordDialog("Escolha a senha", message);
		// A null password aborts with no keys generated.
		if (senhaSecreta == null) {
			ViewUtil.showErrorDialog("As chaves não foram geradas porque a senha é nula.");
			return;
		}
		// Lengths outside 8 to 16 are rejected before any key is created.
		if ((senhaSecreta.length() < 8) || (senhaSecreta.length() > 16)) {
			ViewUtil.showErrorDialog("A senha deve ter entre 8 e 16 caracteres.");
			return;
		}
		// completa a senha até 16 caracteres repetindo-a
		if (senhaSecreta.length() < 16) {
			// Because the length is at least 8, doubling gives at least 16 characters, so
			// substring is always in range; "abcdefghij" becomes "abcdefghijabcdef".
			senhaSecreta += senhaSecreta;
			senhaSecreta = senhaSecreta.substring(0, 16);
		}

		// agora podemos gerar as chaves
		boolean ok = this.controlador.gerarChave(this.pathArquivoChaves, this.fieldTextoAleatorio.getText(), senhaSecreta);
		// On failure the window stays open so the user can try again.
		if (!ok) {
			ViewUtil.showErrorDialog("Erro ao gerar as chaves.");
			return;
		}
		// Abre o certificado gerado e leva para próxima tela.
		Certificado cert = this.controlador.abrirCertificado(this.pathArquivoChaves + File.separator
				+ "chaves.ASB", senhaSecreta);
		// The next window comes from the Spring context so that its injected dependencies are set
		// before init is called.
		frmGerenciaChaves frameChaves = this.app.getBean(frmGerenciaChaves.class);
		frameChaves.init(cert, this.frameRetorno);
		
		// This window is hidden before the next one appears, then released with dispose.
		this.setVisible(false);
		frameChaves.setVisible(true);
		this.dispose();
	}

	private void textoAleatorioTextChange(DocumentEvent e) {
		// A document of 30 or more characters enables generation, and anything shorter disables
		// it.
		this.btGerar.setEnabled(e.getDocument().getLength() >= 30);
	}

	private void btEscolheLocalMouseReleased() {

		// The text field is disabled as soon as the chooser opens and is re-enabled only on
		// approval, so cancelling leaves it disabled.
		this.fieldTextoAleatorio.setEnabled(false);

		JFileChooser fc = new JFileChooser();
		// Only directories can be chosen, since the file name is fixed.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("Selecione a pasta onde será salvo o arquivo de Chaves de Acesso");
		// A null parent centres the chooser on the screen rather than over this window.
		int returnVal = fc.showDialog(null, "Selecionar Pasta");

		if (returnVal == JFileChooser.APPROVE_OPTION) {

			this.pathArquivoChaves = fc.getSelectedFile().getAbsolutePath();

			// The label shows the full path of the key file that will be created.
			this.labelLocal.setText("<HTML><BODY>" + this.pathArquivoChaves + File.separator + "chaves.ASB"
					+ "</BODY></HTML>");

			this.fieldTextoAleatorio.setEnabled(true);
		}
	}

	public frmPrincipal getFrameRetorno() {
		return this.frameRetorno;
	}

	/**
	 * Must be called before key generation for the next window to receive a return frame.
	 */
	public void setFrameRetorno(frmPrincipal frameRetorno) {
		this.frameRetorno = frameRetorno;
	}

}
