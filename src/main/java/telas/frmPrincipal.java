/*
 * Drives the main window where the user confirms the data folder, opens or creates a key file, and
 * then sends one validated case. Spring builds the frame, and the constructor lays out the widgets
 * without any data. After injection, setup fills in the version, the environment, the data folder
 * and the case list from the injected controller. Opening a key file asks for a password, checks
 * it through the controller and passes control to the key management frame. Once the list is
 * enabled, clicking a case shows its properties and enables sending when allowed. Sending checks
 * the validator version, then runs the upload in a SwingWorker that drives the progress bar and
 * reloads the list.
 */
package telas;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.asspa.client.exception.NegocioException;
import br.mp.mpf.pgr.client.Configurador;
import br.mp.mpf.pgr.client.Context;
import br.mp.mpf.pgr.client.http.MensagemErroBuilder;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.client.ui.IconFrame;
import br.mp.mpf.pgr.client.ui.components.ItensJlistImagens;
import br.mp.mpf.pgr.client.ui.components.JListWithImages;
import br.mp.mpf.pgr.util.Config;
import br.mp.mpf.pgr.util.StringUtil;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.pgr.util.progress.ProgressConsumer;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;
import br.mp.mpf.spea.simba.transmissor.VerificarVersaoValidador;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean, so the injected fields below are filled only after construction and
 * are still null while the constructor and initComponents run.
 */
@Component
public class frmPrincipal extends IconFrame {

	private static final long serialVersionUID = 6776602703132600818L;
	private static final Logger log = LoggerFactory.getLogger(frmPrincipal.class);

	@Inject
	private ControladorTransmissor controlador;

	@Inject
	private Configurador configurador;

	@Inject
	private Context context;

	@Inject
	private ApplicationContext app;

	@Inject
	private VerificarVersaoValidador verificarVersaoValidador;

	/**
	 * Local settings store, used only to remember the key file under the "pasta.chavesASB" entry
	 * between runs of btAbreChavesMouseReleased.
	 */
	private Config config = new Config();
	private JListWithImages casosList;
	private JTextArea informacaoTextArea;
	private JButton abreChavesButton;
	private JButton enviarButton;
	private JButton gerarSenhaButton;
	private JLabel escolhaAtendimentoLabel;
	private JLabel ouLabel;
	private JLabel abrirArquivoChavesLabel;
	private JLabel abrirPastaDadosValidadorLabel;
	private JLabel versaoLabel;
	private JLabel ambienteLabel;
	/**
	 * Updated only through the worker's progress consumer, always on the event thread via
	 * invokeLater.
	 */
	private JProgressBar progressBar;
	private JScrollPane casosScrollPane;
	private JScrollPane informacaoScrollPane;

	/**
	 * Holds the data folder path shown under heading 1; it is created and placed after the other
	 * widgets inside initComponents.
	 */
	private JLabel pastaDadosValidadorLabel;

	/**
	 * Builds every widget here so the fields exist before setup writes to them; values that need
	 * injected beans are left to setup.
	 */
	public frmPrincipal() {
		super();
		initComponents();
	}

	/**
	 * Runs once after injection. It enables both key buttons, which initComponents had disabled,
	 * and keeps the list disabled, so cases can be picked only after abrirAsChaves.
	 */
	@PostConstruct
	public void setup() {
		versaoLabel.setText("Versão: " + configurador.getVersao());

		setAmbienteLabelText();

		// Wrapping the path in html lets a long path break across lines inside the width set by
		// the label's EAST constraint instead of being cut off.
		pastaDadosValidadorLabel.setText(
				"<html>" + configurador.getPastaDadosValidador().getAbsolutePath() + "</html>");

		// Delegates any pending messages to the controller before the list is loaded.
		controlador.exibeMensagens();

		populaLista();

		casosList.setEnabled(false);
		gerarSenhaButton.setEnabled(true);
		abreChavesButton.setEnabled(true);

		informacaoTextArea
				.setText("Pasta selecionada: " + configurador.getPastaDadosValidador().getAbsolutePath());
	}

	/**
	 * A null text hides the label entirely; any other value replaces the placeholder text that
	 * initComponents set.
	 */
	private void setAmbienteLabelText() {
		String textoAmbiente = configurador.getTextoAmbiente();
		if (textoAmbiente == null) {
			ambienteLabel.setVisible(false);
		} else {
			ambienteLabel.setText(textoAmbiente);
		}
	}

	/**
	 * Creates the widgets, wires the listeners and fixes the layout; each field must exist before
	 * putConstraint or add refers to it.
	 */
	private void initComponents() {
		escolhaAtendimentoLabel = new JLabel();
		escolhaAtendimentoLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 11));
		casosScrollPane = new JScrollPane();
		enviarButton = new JButton();
		enviarButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btEnviarMouseReleased();
			}
		});
		
		abreChavesButton = new JButton();
		abreChavesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btAbreChavesMouseReleased();
			}
		});
		gerarSenhaButton = new JButton();
		ouLabel = new JLabel();
		abrirArquivoChavesLabel = new JLabel();
		abrirArquivoChavesLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 11));
		abrirPastaDadosValidadorLabel = new JLabel();
		abrirPastaDadosValidadorLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 11));
		informacaoTextArea = new JTextArea();
		informacaoTextArea.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
		informacaoScrollPane = new JScrollPane();
		progressBar = new JProgressBar();
		versaoLabel = new JLabel();
		versaoLabel.setText("Versão:");
		ambienteLabel = new JLabel();
		
		escolhaAtendimentoLabel.setText("3 - Escolha o atendimento:");

		casosList = new JListWithImages();
		casosList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		casosList.setEnabled(false);
		casosList.setName("casos"); // NOI18N
		// The list reacts only to mouse release, so changing the selection with the keyboard does
		// not refresh the text area or the send button.
		casosList.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				casosListMouseReleased();
			}
		});
		casosScrollPane.setViewportView(casosList);
		
		enviarButton.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_send.gif"))); // NOI18N
		enviarButton.setText("Enviar dados do Atendimento Selecionado");
		enviarButton.setEnabled(false);
		
		abreChavesButton
				.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_yes.gif"))); // NOI18N
		abreChavesButton.setText("Possuo um arquivo de Chaves e desejo abrí-lo");
		abreChavesButton
				.setToolTipText("<html>Caso já possua o arquivo de chaves para acesso, abra aqui.</html>");
		abreChavesButton.setEnabled(false);
		gerarSenhaButton
				.setIcon(new ImageIcon(getClass().getResource("/telas/imagens/ico_no.gif"))); // NOI18N
		gerarSenhaButton.setText("Não possuo um arquivo de Chaves para acesso");
		gerarSenhaButton
				.setToolTipText("<html>Cria um arquivo contendo uma Chave Privada e uma Chave Pública <br>para acesso ao Transmisor.</html>");
		gerarSenhaButton.setEnabled(false);
		gerarSenhaButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btGerarSenhaMouseReleased();
			}
		});
		ouLabel.setText("ou");
		
		abrirArquivoChavesLabel.setText("2 - Abrir arquivo de Chaves de Acesso:");

		
		abrirPastaDadosValidadorLabel.setText("1 - Pasta dadosValidador em uso:");
		informacaoTextArea.setColumns(20);
		informacaoTextArea.setLineWrap(true);
		informacaoTextArea.setRows(5);
		informacaoTextArea.setWrapStyleWord(true);
		informacaoScrollPane.setViewportView(informacaoTextArea);
		
		versaoLabel.setHorizontalAlignment(SwingConstants.LEFT);
				
		ambienteLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12)); // NOI18N
		ambienteLabel.setForeground(new java.awt.Color(255, 51, 0));
		ambienteLabel.setText("Ambiente de testes: orgaos vamp");
											
		// Two vertical chains: the top one runs from heading 1 down through the key buttons to the
		// case list, and the bottom one climbs from the version row up through progress, text area
		// and send button. The case list is tied to both chains, so it absorbs any change in
		// window height.
		SpringLayout springLayout = new SpringLayout();
		springLayout.putConstraint(SpringLayout.NORTH, abreChavesButton, 5, SpringLayout.SOUTH, ouLabel);
		springLayout.putConstraint(SpringLayout.NORTH, ouLabel, 5, SpringLayout.SOUTH, gerarSenhaButton);
		springLayout.putConstraint(SpringLayout.SOUTH, casosScrollPane, -10, SpringLayout.NORTH, enviarButton);
		springLayout.putConstraint(SpringLayout.SOUTH, enviarButton, -10, SpringLayout.NORTH, informacaoScrollPane);
		springLayout.putConstraint(SpringLayout.SOUTH, informacaoScrollPane, -10, SpringLayout.NORTH, progressBar);
		springLayout.putConstraint(SpringLayout.SOUTH, progressBar, -10, SpringLayout.NORTH, versaoLabel);
		// Version and environment labels share the bottom row, split at x = 150: version spans 10
		// to 150 and environment spans 150 to 10 px from the right edge.
		springLayout.putConstraint(SpringLayout.SOUTH, ambienteLabel, -10, SpringLayout.SOUTH, getContentPane());
		springLayout.putConstraint(SpringLayout.SOUTH, versaoLabel, -10, SpringLayout.SOUTH, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, ambienteLabel, 150, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, ambienteLabel, -10, SpringLayout.EAST, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, versaoLabel, 10, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, versaoLabel, 150, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, progressBar, -10, SpringLayout.EAST, getContentPane());
		springLayout.putConstraint(SpringLayout.EAST, informacaoScrollPane, -10, SpringLayout.EAST, getContentPane());
		springLayout.putConstraint(SpringLayout.NORTH, casosScrollPane, 10, SpringLayout.SOUTH, escolhaAtendimentoLabel);
		springLayout.putConstraint(SpringLayout.EAST, casosScrollPane, -10, SpringLayout.EAST, getContentPane());
		springLayout.putConstraint(SpringLayout.NORTH, escolhaAtendimentoLabel, 10, SpringLayout.SOUTH, abreChavesButton);
		springLayout.putConstraint(SpringLayout.NORTH, gerarSenhaButton, 10, SpringLayout.SOUTH, abrirArquivoChavesLabel);
		springLayout.putConstraint(SpringLayout.WEST, abrirArquivoChavesLabel, 10, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.NORTH, abrirPastaDadosValidadorLabel, 10, SpringLayout.NORTH, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, progressBar, 10, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, informacaoScrollPane, 10, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, enviarButton, 0, SpringLayout.HORIZONTAL_CENTER, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, casosScrollPane, 10, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, escolhaAtendimentoLabel, 10, SpringLayout.WEST, getContentPane());
		springLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, gerarSenhaButton, 0, SpringLayout.HORIZONTAL_CENTER, getContentPane());
		springLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, ouLabel, 0, SpringLayout.HORIZONTAL_CENTER, getContentPane());
		springLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, abreChavesButton, 0, SpringLayout.HORIZONTAL_CENTER, getContentPane());
		springLayout.putConstraint(SpringLayout.WEST, abrirPastaDadosValidadorLabel, 10, SpringLayout.WEST, getContentPane());
		getContentPane().setLayout(springLayout);
		getContentPane().add(abrirPastaDadosValidadorLabel);
		
		pastaDadosValidadorLabel = new JLabel("<html>pastaDadosValidadorLabel</html>");
		// Indents the path 17 px relative to heading 1 and places it 10 px below it; the heading
		// for step 2 then hangs 10 px below the path.
		springLayout.putConstraint(SpringLayout.WEST, pastaDadosValidadorLabel, 17, SpringLayout.WEST, abrirPastaDadosValidadorLabel);
		springLayout.putConstraint(SpringLayout.NORTH, abrirArquivoChavesLabel, 10, SpringLayout.SOUTH, pastaDadosValidadorLabel);
		springLayout.putConstraint(SpringLayout.NORTH, pastaDadosValidadorLabel, 10, SpringLayout.SOUTH, abrirPastaDadosValidadorLabel);
		springLayout.putConstraint(SpringLayout.EAST, pastaDadosValidadorLabel, -10, SpringLayout.EAST, getContentPane());
		pastaDadosValidadorLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 11));
		getContentPane().add(pastaDadosValidadorLabel);
		getContentPane().add(abrirArquivoChavesLabel);
		getContentPane().add(gerarSenhaButton);
		getContentPane().add(ouLabel);
		getContentPane().add(abreChavesButton);
		getContentPane().add(escolhaAtendimentoLabel);
		getContentPane().add(casosScrollPane);
		getContentPane().add(enviarButton);
		getContentPane().add(informacaoScrollPane);
		getContentPane().add(progressBar);
		getContentPane().add(versaoLabel);
		getContentPane().add(ambienteLabel);

		getAccessibleContext().setAccessibleName("Transmissor Bancário SIMBA"); // NOI18N

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Transmissor de Afastamento de Sigilo Bancário"); // NOI18N

		// pack sizes the frame from the 450 by 530 preferred size; centering relative to null
		// places the window on the screen.
		setPreferredSize(new java.awt.Dimension(450, 530));
		setMinimumSize(new java.awt.Dimension(350, 480));
		pack();
		setLocationRelativeTo(null);
	}

	// metodo que le a pasta dadosValidador e popula todos os casos
	private void populaLista() {
		// Rebuilds a whole item set from the controller's case list and appends it to the list
		// widget.
		List<String> listagem = controlador.getListaCasos();

		
		ItensJlistImagens itens = new ItensJlistImagens();

		
		// Each case becomes one item; getPropsBoolean must return at least three flags, and they
		// are passed in the order index 0, 2, 1.
		for (String caso: listagem) {
			boolean[] propriedades = controlador.getPropsBoolean(caso);

			itens.colocarItemNoVetor(caso, propriedades[0], propriedades[2], propriedades[1]);
		}

		casosList.addItens(itens);
	}

	/**
	 * Returns early when the button is disabled. Otherwise it takes the key creation frame from
	 * the Spring context, gives it this frame as its return frame and shows it.
	 */
	private void btGerarSenhaMouseReleased() {
		if (!gerarSenhaButton.isEnabled())
			return;

		frmCriaChaves criaChaves = app.getBean(frmCriaChaves.class);
		criaChaves.setFrameRetorno(this);
		criaChaves.setVisible(true);
	}

	// metodo para colocar as informações quando o botão abrir chaves é pressionado.
	public void abrirAsChaves(Certificado chavesObj) {
		abreChavesButton.setEnabled(false);
		gerarSenhaButton.setEnabled(false);
		casosList.setEnabled(true);
		informacaoTextArea.setText("Escolha um dos casos da lista para transmitir.");

	}

	/**
	 * Asks for a key file and a password, opens the certificate through the controller and, on
	 * success, hides this frame behind the key management frame.
	 */
	private void btAbreChavesMouseReleased() {
		if (!abreChavesButton.isEnabled()) {
			return;
		}
		JFileChooser fc = new JFileChooser();
		String propertyPastaChavesAsb = "pasta.chavesASB";
		// The stored value is the full path of the last chosen file. JFileChooser uses the parent
		// folder when given a file that is not a directory, so the dialog opens in that file's
		// folder; a missing path is skipped.
		String pastaInicial = config.get(propertyPastaChavesAsb);
		if (!StringUtil.isEmpty(pastaInicial)) {
			File pastaChavesAsb = new File(pastaInicial);
			if (pastaChavesAsb.exists()) {
				fc.setCurrentDirectory(pastaChavesAsb);
			}
		}
		fc.setDialogTitle("Escolha o arquivo de chaves a ser aberto");
		fc.setVisible(true);
		// A null parent centers the dialog on the screen; cancel or error ends the method without
		// any message.
		final int result = fc.showDialog(null, "Selecionar Arquivo");

		if (result != JFileChooser.APPROVE_OPTION) {
			return;
		}

		String path = fc.getSelectedFile().getAbsolutePath();

		String senha = ViewUtil.showPasswordDialog("Entre com a senha",
				"Entre com a senha de segurança de 8 a 16 caracteres");
		// A null result means the dialog was closed; it gets the same length error as a password
		// outside 8 to 16 characters.
		if (senha == null || senha.length() < 8 || senha.length() > 16) {
			ViewUtil.showErrorDialog("A senha deve ter entre 8 e 16 caracteres");
			return;
		}

		// tratando a senha para ter 16 caracteres
		if (senha.length() < 16) {
			senha = senha + senha;
			senha = senha.substring(0, 16);
		}

		// A null certificate is treated as a wrong password, and the saved path is not updated.
		Certificado chavesObj = controlador.abrirCertificado(path, senha);
		if (chavesObj == null) {
			ViewUtil.showErrorDialog("Senha inválida para este arquivo de chaves");
			return;
		} else {
			// grava o caminho escolhido para ser usado na próxima abertura
			config.set(propertyPastaChavesAsb, path);

			// The key management frame receives the certificate and this frame; this frame is
			// hidden before the other is shown.
			frmGerenciaChaves frmChaves = app.getBean(frmGerenciaChaves.class);
			frmChaves.init(chavesObj, this);
			setVisible(false);
			frmChaves.setVisible(true);
		}
	}

	/**
	 * Shows the clicked case's properties and enables sending only when the controller allows it;
	 * it does nothing while the list is disabled.
	 */
	private void casosListMouseReleased() {

		if (!casosList.enabled) {
			return;
		}

		// An empty list gets an information dialog instead of a selection lookup.
		if (casosList.getModel().getSize() == 0) {
			ViewUtil.showInfoDialog("Não há nenhum caso validado para transmissão.");
			return;
		}
		// The send button is disabled first, so it stays off unless podeEnviar returns true for
		// the new case.
		enviarButton.setEnabled(false);

		String casoSelecionado = casosList.getSelectedValue().getName();
		informacaoTextArea.setText(casoSelecionado);

		informacaoTextArea.setText(controlador.getProps(casoSelecionado));

		enviarButton.setEnabled(controlador.podeEnviar(casoSelecionado));
	}

	
	/**
	 * Checks that the selected case was validated with a current validator version before starting
	 * the background upload.
	 */
	private void btEnviarMouseReleased() {
		if (!enviarButton.isEnabled()) {
			return;
		}

		try {

			// tiraBarra normalizes the item name; the worker applies the same conversion before
			// setting the case in the context.
			String casoSelecionado =  Util.tiraBarra(casosList.getSelectedValue().getName());

			// The upload starts only when the version check passes; otherwise the user gets an
			// error dialog and nothing is sent.
			if (verificarVersaoValidador.verificar(casoSelecionado)) {
				log.debug("Versão do Validador OK.");

				TarefaBackground tarefa = new TarefaBackground();
				tarefa.execute();
				log.debug("Chamada a tarefa em background");
			}
			else {
				StringBuilder msg = new StringBuilder();
				msg.append("Este atendimento não foi validado com uma versão atualizada. ");
				msg.append("Baixe a nova versão do Validador do site http://downloads.example/, ");
				msg.append("valide o arquivo novamente e depois envie.");
				ViewUtil.showErrorDialog(msg.toString());
			}
		} catch (IOException e) {
			log.error("Erro ao enviar dados.", e);
			ViewUtil.showErrorDialog("Impossível verificar versão do arquivo de atendimento.<br> Este arquivo não pode ser Enviado.");
		}
		catch (NegocioException e) {
			log.error("Erro ao enviar dados.", e);
			ViewUtil.showErrorDialog(e.getMessage());
		}

	}
	
	
	/**
	 * Uploads the selected case off the event thread. The result is false only when the computer
	 * cannot be found; a failed send still returns true after showing its own error dialog.
	 */
	class TarefaBackground extends SwingWorker<Boolean, Object> {

			/**
			 * Forwards controller progress to the bar, posting every change to the event thread.
			 */
			private ProgressConsumer progressConsumer = new ProgressConsumer() {
				
				private int value;
				
				@Override
				public void init(int minValue, int maxValue, int startValue) {
					SwingUtilities.invokeLater(() -> {
						progressBar.setMinimum(minValue);
						progressBar.setMaximum(maxValue);
						progressBar.setValue(startValue);
					});
				}
				
				@Override
				public void step(int amount) {
					// The running total starts at zero, so the bar shows the sum of all steps:
					// after init(0, 100, 0), step(10) twice sets 10, then 20. The copy into atual
					// gives the lambda an effectively final value.
					int atual = value += amount;
					SwingUtilities.invokeLater(() -> progressBar.setValue(atual));
				}
			};
			
			@Override
			public Boolean doInBackground() {

				log.debug("Iniciando tarefa em background");
				SwingUtilities.invokeLater(() -> enviarButton.setEnabled(false));

				String casoSelecionado = casosList.getSelectedValue().getName();
				SwingUtilities.invokeLater(() -> casosList.setEnabled(false));

				String caso = Util.tiraBarra(casoSelecionado);
				
				// The context holds the case number while the send runs; done sets it back to
				// null.
				context.setNumeroCaso(caso);
				
				// The computer is looked up by the number stored in the context; if none is found,
				// done shows the generic send error.
				Computador computador = controlador.getComputador(context.getNumeroComputador());
				
				if (computador == null) {
					log.error("Computador {} não localizado ao tentar enviar caso {}.", context.getNumeroComputador(), caso);
					return false;
				}
				
				// On success the user is told to wait for processing; on failure the message is
				// extended with the requesting body's details from the computer.
				if (controlador.enviarCaso(computador, progressConsumer)) {
					ViewUtil.showInfoDialog("Aguarde processamento de conformidade com a ordem judicial.");
				} else {
					StringBuilder msg = new StringBuilder();
					MensagemErroBuilder mensagemErroBuilder = MensagemErroBuilder.get(computador);
					
					msg.append("Erro na tentativa de envio. Favor realizar as correções necessárias e tente novamente. ");
					msg.append("Caso problema persista, entre em contato com o suporte do órgão requisistante do afastamento com a cópia do log de erro.");
					
					mensagemErroBuilder.addDadosOrgaoRequisitante(msg);
					ViewUtil.showErrorDialog(msg.toString());
				}
				// Reloading the list is queued on the event thread after the send finishes,
				// whatever its outcome.
				SwingUtilities.invokeLater(() -> populaLista());
				
				log.debug("Fim da tarefa em background");
				return true;
			}
			

			@Override
			protected void done() {
				log.debug("Executado o done da tarefa em background");
				context.setNumeroCaso(null);
				casosList.setEnabled(true);
				enviarButton.setEnabled(true);
				boolean enviado = false;
				try {
					enviado = get();
				} catch (InterruptedException | ExecutionException e) {
					log.error("Erro ao enviar dados.", e);
				}
				if (!enviado) {
					ViewUtil.showErrorDialog("Erro na tentativa de envio. Caso o problema persista, entre em contato com o suporte do órgão requisitante do afastamento com a cópia do log de erro.");
				}
			}
		}

}
