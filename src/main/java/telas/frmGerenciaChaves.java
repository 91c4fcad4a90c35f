/*
 * Swing window for managing a key file: it lists which computers the loaded certificate is
 * authorized for, which have pending requests, and offers the rest for a new request. init stores
 * the certificate and the calling frame, loads the computer catalog from the injected controller,
 * then calls preencheComputadores. That method tries to fetch signatures for pending requests,
 * then rebuilds both list models and the combo from the certificate and catalog. The two buttons
 * either hand the certificate back to the main frame or open a user-data form to request access to
 * the selected computer.
 */
package telas;

import br.mp.mpf.asspa.client.Certificado;
import br.mp.mpf.asspa.client.Util;
import br.mp.mpf.pgr.client.to.Computador;
import br.mp.mpf.pgr.client.to.Computadores;
import br.mp.mpf.pgr.client.ui.IconFrame;
import br.mp.mpf.pgr.util.ViewUtil;
import br.mp.mpf.spea.simba.transmissor.ControladorTransmissor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SpringLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class frmGerenciaChaves extends IconFrame {

	private static final long serialVersionUID = -1896994916990878812L;

	private static final Logger log = LoggerFactory.getLogger(frmGerenciaChaves.class);

	/**
	 * Certificate state read and updated by preencheComputadores and passed on unchanged by both
	 * button actions; it is null until init runs.
	 */
	private Certificado chavesObj;
	/**
	 * Frame that receives the certificate and becomes visible again when the user chooses to use
	 * the open key file.
	 */
	private frmPrincipal frmRetorno = null;
	private Computadores computadores = null;
	/**
	 * Parallel to the combo items: entry i holds the computer code of combo item i, so both are
	 * cleared and refilled together in the same order.
	 */
	private ArrayList<Integer> computadoresNoCombobox = new ArrayList<Integer>();
	private DefaultListModel<String> acessoAutorizadoModel = new DefaultListModel<String>();
	private DefaultListModel<String> pedidoAcessoModel = new DefaultListModel<String>();
	private ArrayList<Integer> computadoresAcessoAutorizado = null;
	/**
	 * Also appended to by retornoPedeAssinatura, so it can hold codes that the displayed list does
	 * not show yet.
	 */
	private ArrayList<Integer> computadoresComPedidoDeChaves = null;

	/**
	 * Injected after construction, so the constructor cannot use it; init is where the catalog is
	 * first read.
	 */
	@Inject
	private ControladorTransmissor controlador;

	@Inject
	private ApplicationContext app;

	public frmGerenciaChaves() {
		super();
		initComponents();
	}

	/**
	 * Must be called before any other public method, because preencheComputadores and the button
	 * actions dereference chavesObj, computadores and frmRetorno.
	 */
	public void init(Certificado chavesObj, frmPrincipal framePrincipal) {
		this.chavesObj = chavesObj;
		frmRetorno = framePrincipal;
		computadores = controlador.getComputadores();
		preencheComputadores();
	}

	public void preencheComputadores() {
		// First pass only logs the pending codes, warning for codes that are not in the catalog.
		computadoresComPedidoDeChaves = chavesObj.getListaComputadoresComPedidoDeAssinatura();
		log.info("Computadores com pedido de autorização de chave:");
		for (int codigoComputadorPedido : computadoresComPedidoDeChaves) {
			Computador computador = computadores.getComputador(codigoComputadorPedido);
			if (computador == null) {
				log.warn("Computador codigo {}, não localizado.", codigoComputadorPedido);
			} else {
				log.info("{}: {}", codigoComputadorPedido, computador.getNome_computador());
			}
		}

		// Asks the controller for a signature for each pending code; a non-null answer is stored
		// and saved in the certificate, a null answer leaves the request pending, and an
		// IOException is logged so the loop goes on with the next code.
		for (int codigoComputadorPedido : computadoresComPedidoDeChaves) {
			try {
				String novaAssinatura = controlador.buscaAssinatura(
						Util.arrayDeBytes2String(chavesObj.getPublicaEncriptada("1234567890123456")),
						codigoComputadorPedido);
				if (novaAssinatura != null) {
					chavesObj.setAssinatura(novaAssinatura, codigoComputadorPedido);
					chavesObj.gravarAssinatura(codigoComputadorPedido);
				}
			} catch (IOException e) {
				log.error("Erro ao recuperar assinatura do computador " + computadores.getComputador(codigoComputadorPedido) + ".", e);
			}
		}

		// Both lists are read again after the fetch so they reflect any signature stored just
		// above.
		computadoresComPedidoDeChaves = chavesObj.getListaComputadoresComPedidoDeAssinatura();
		computadoresAcessoAutorizado = chavesObj.getListaComputadoresComAssinaturaDisponivel();
		log.info("Computadores autorizados:");
		for (int codigoComputadorAutorizado : computadoresAcessoAutorizado) {
			Computador computador = computadores.getComputador(codigoComputadorAutorizado);
			if (computador == null) {
				log.warn("Computador codigo {}, não localizado.", codigoComputadorAutorizado);
			} else {
				log.info("{}: {}", codigoComputadorAutorizado, computador.getNome_computador());
			}
		}

		log.info("Computadores com pedido de autorização de chave apos verificação:");
		for (int codigoComputadorPedido : computadoresComPedidoDeChaves) {
			Computador computador = computadores.getComputador(codigoComputadorPedido);
			if (computador == null) {
				log.warn("Computador codigo {}, não localizado.", codigoComputadorPedido);
			} else {
				log.info("{}: {}", codigoComputadorPedido, computador.getNome_computador());
			}
		}

		// Clearing first keeps repeated calls from duplicating entries.
		acessoAutorizadoModel.clear();
		pedidoAcessoModel.clear();
		for (int codigoComputador : computadoresAcessoAutorizado) {
			Computador cpatual = computadores.getComputador(codigoComputador);
			// A code missing from the catalog, or whose computer has no name, shows an error
			// dialog for that code and is left out of the list; others are shown as "name -
			// organ".
			if (cpatual == null || cpatual.getNome_computador() == null) {
				StringBuilder msg = new StringBuilder();
				msg.append("O Computador (código interno: ");
				msg.append(codigoComputador);
				msg.append(") constante no arquivo de chaves, não foi encontrado na lista de computadores disponíveis. ");
				msg.append("O programa só poderá transmitir para as máquinas que aparecem na lista de computadores com acesso autorizado. ");
				msg.append("É possível que esta máquina tenha sido desabilitada ou que a chave usada não seja a mesma que foi aprovada. ");
				msg.append("Caso o problema persista, contate o suporte do órgão requisitante do afastamento.");
				ViewUtil.showErrorDialog(msg.toString());
			} else {
				acessoAutorizadoModel.addElement(cpatual.getNome_computador() + " - " + cpatual.getNome_orgao());
			}
		}
		for (int computador : computadoresComPedidoDeChaves) {
			Computador cpatual = computadores.getComputador(computador);
			if (cpatual == null || cpatual.getNome_computador() == null) {
				StringBuilder msg = new StringBuilder();
				msg.append("O Computador (código interno: ");
				msg.append(computador);
				msg.append(") constante no arquivo de chaves, não foi encontrado na lista de computadores disponíveis.<br>");
				msg.append("O programa só poderá transmitir para as máquinas que aparecem na lista de computadores com acesso autorizado. ");
				msg.append("É possível que esta máquina tenha sido desabilitada ou que a chave usada não seja a mesma que foi aprovada.<br>");
				msg.append("Caso o problema persista, contate o suporte do órgão requisitante do afastamento.");
				ViewUtil.showErrorDialog(msg.toString());
			} else {
				pedidoAcessoModel.addElement(cpatual.getNome_computador() + " - " + cpatual.getNome_orgao());
			}
		}

		// Preencher combo com computadores não listados nas caixas de cima
		ArrayList<Computador> computadoresLista = new ArrayList<Computador>();
		// remove(Object) drops only the first equal element, and a null from an unknown code
		// removes nothing, so the combo gets every catalog computer not already authorized or
		// pending.
		computadoresLista.addAll(computadores.getComputadores());
		for (int computador : computadoresAcessoAutorizado) {
			computadoresLista.remove(computadores.getComputador(computador));
		}
		for (int computador : computadoresComPedidoDeChaves) {
			computadoresLista.remove(computadores.getComputador(computador));
		}
		// Both are emptied before the loop so combo index and code list index stay equal, for
		// example item 0 and code 0 from the same Computador.
		computadoresNoCombobox.clear();
		pedirAcessoCombo.removeAllItems();
		for (Computador computador : computadoresLista) {
			computadoresNoCombobox.add(computador.getCodigo_computador());
			pedirAcessoCombo.addItem(computador.getNome_computador() + " - " + computador.getNome_orgao());
		}

	}

	// <editor-fold defaultstate="collapsed" desc="private void initComponents()">
	@SuppressWarnings("unchecked")
	private void initComponents() {

		computadoresAutorizadosLabel = new JLabel();
		computadoresSolicitadosLabel = new JLabel();
		pedirAcessoCombo = new JComboBox<String>();
		pedirAcessoLabel = new JLabel();
		usarArquivoButton = new JButton();
		pedirAssinaturaButton = new JButton();
		jScrollPane1 = new JScrollPane();
		listaAcessoAutorizado = new JList<String>(acessoAutorizadoModel);
		jScrollPane2 = new JScrollPane();
		jListPedidoDeAcesso = new JList<String>(pedidoAcessoModel);

		// Closing this window ends the whole application, not just this form.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Gerenciar Chave de Acesso");

		computadoresAutorizadosLabel.setText("Computadores com acesso autorizado");

		computadoresSolicitadosLabel.setText("Computadores com pedido de acesso em processamento");

		pedirAcessoLabel.setText("Pedir acesso a outro computador");

		usarArquivoButton.setText("Usar arquivo de chaves aberto");
		usarArquivoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				usarArquivoButtonAction();
			}
		});

		pedirAssinaturaButton.setText("Pedir");
		pedirAssinaturaButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pedirAssinaturaButtonAction();
			}
		});

		jScrollPane1.setViewportView(listaAcessoAutorizado);

		jScrollPane2.setViewportView(jListPedidoDeAcesso);

		// Components are chained top to bottom with 10-pixel gaps from the top-left corner; both
		// lists stretch to 10 pixels from the right edge, the Pedir button sits at the combo's top
		// on the right, and the file button is centered 20 pixels below it.
		SpringLayout layout = new SpringLayout();
		layout.putConstraint(SpringLayout.NORTH, usarArquivoButton, 20, SpringLayout.SOUTH, pedirAssinaturaButton);
		layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, usarArquivoButton, 0, SpringLayout.HORIZONTAL_CENTER, getContentPane());
		layout.putConstraint(SpringLayout.NORTH, pedirAssinaturaButton, 0, SpringLayout.NORTH, pedirAcessoCombo);
		layout.putConstraint(SpringLayout.EAST, pedirAssinaturaButton, -10, SpringLayout.EAST, getContentPane());
		layout.putConstraint(SpringLayout.NORTH, pedirAcessoCombo, 10, SpringLayout.SOUTH, pedirAcessoLabel);
		layout.putConstraint(SpringLayout.WEST, pedirAcessoCombo, 0, SpringLayout.WEST, pedirAcessoLabel);
		layout.putConstraint(SpringLayout.NORTH, pedirAcessoLabel, 10, SpringLayout.SOUTH, jScrollPane2);
		layout.putConstraint(SpringLayout.WEST, pedirAcessoLabel, 0, SpringLayout.WEST, jScrollPane2);
		layout.putConstraint(SpringLayout.NORTH, jScrollPane2, 10, SpringLayout.SOUTH, computadoresSolicitadosLabel);
		layout.putConstraint(SpringLayout.WEST, jScrollPane2, 0, SpringLayout.WEST, computadoresSolicitadosLabel);
		layout.putConstraint(SpringLayout.EAST, jScrollPane2, -10, SpringLayout.EAST, getContentPane());
		layout.putConstraint(SpringLayout.NORTH, computadoresSolicitadosLabel, 10, SpringLayout.SOUTH, jScrollPane1);
		layout.putConstraint(SpringLayout.WEST, computadoresSolicitadosLabel, 0, SpringLayout.WEST, jScrollPane1);
		layout.putConstraint(SpringLayout.NORTH, jScrollPane1, 10, SpringLayout.SOUTH, computadoresAutorizadosLabel);
		layout.putConstraint(SpringLayout.WEST, jScrollPane1, 0, SpringLayout.WEST, computadoresAutorizadosLabel);
		layout.putConstraint(SpringLayout.EAST, jScrollPane1, -10, SpringLayout.EAST, getContentPane());
		layout.putConstraint(SpringLayout.NORTH, computadoresAutorizadosLabel, 10, SpringLayout.NORTH, getContentPane());
		layout.putConstraint(SpringLayout.WEST, computadoresAutorizadosLabel, 10, SpringLayout.WEST, getContentPane());
		getContentPane().setLayout(layout);
		getContentPane().add(computadoresAutorizadosLabel);
		getContentPane().add(jScrollPane1);
		getContentPane().add(computadoresSolicitadosLabel);
		getContentPane().add(jScrollPane2);
		getContentPane().add(pedirAcessoLabel);
		getContentPane().add(pedirAcessoCombo);
		getContentPane().add(pedirAssinaturaButton);
		getContentPane().add(usarArquivoButton);

		// Preferred and minimum size are both 500 by 480, so pack cannot shrink the window below
		// that.
		setPreferredSize(new Dimension(500, 480));
		setMinimumSize(new Dimension(500, 480));
		pack();
		setLocationRelativeTo(null);
	}// </editor-fold>

	/**
	 * Registers the certificate with the controller before the main frame opens it, then swaps
	 * which window is visible.
	 */
	private void usarArquivoButtonAction() {
		controlador.setCertCliente(chavesObj);
		setVisible(false);
		frmRetorno.abrirAsChaves(chavesObj);
		frmRetorno.setVisible(true);
	}

	private void pedirAssinaturaButtonAction() {

		log.debug("Indice do combo: " + pedirAcessoCombo.getSelectedIndex());
		// The selected index is mapped through computadoresNoCombobox to a code, e.g. index 2
		// holding 57 gives getComputador(57), whose code is then passed on; an empty combo gives
		// index -1, which the list cannot resolve.
		pedeAssinatura(controlador.getComputador(computadoresNoCombobox.get(pedirAcessoCombo.getSelectedIndex())).getCodigo_computador());
	}

	/**
	 * Converts the result of getPublicaEncriptada to a String with Util, gets a frmDadosUsuario
	 * bean from the Spring context, and gives it that string, the certificate and the code; this
	 * window is set as its return frame and hidden while it shows.
	 */
	public void pedeAssinatura(final int codComputador) {
		String publica = Util.arrayDeBytes2String(chavesObj.getPublicaEncriptada("1234567890123456"));
		log.debug("Pedindo acesso ao computador com código " + codComputador);
		frmDadosUsuario frmUsuario = app.getBean(frmDadosUsuario.class);
		frmUsuario.init(publica, chavesObj, codComputador);
		frmUsuario.setFrmRetorno(this);
		this.setVisible(false);
		frmUsuario.setVisible(true);
	}

	/**
	 * Records a request as pending: an empty signature is set, the certificate marks the request,
	 * and the code is added to the in-memory pending list; the list models and combo change only
	 * when preencheComputadores runs again.
	 */
	void retornoPedeAssinatura(final int codComputador) {
		chavesObj.setAssinatura("", codComputador);
		chavesObj.marcarPedidoDeChaves(codComputador);
		computadoresComPedidoDeChaves.add(codComputador);
	}

	/**
	 * Widgets created in initComponents, which the constructor calls before init can fill them.
	 */
	private JComboBox<String> pedirAcessoCombo;
	private JButton usarArquivoButton;
	private JButton pedirAssinaturaButton;
	private JLabel computadoresAutorizadosLabel;
	private JLabel computadoresSolicitadosLabel;
	private JLabel pedirAcessoLabel;
	private JList<String> jListPedidoDeAcesso;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JList<String> listaAcessoAutorizado;
}
