/*
 * Drives the program's real Swing forms in a full Spring Boot context under the "test" profile,
 * replacing only the trackerClient bean. Every interaction with a component goes through naEdt,
 * which runs it on the event dispatch thread and waits. Asynchronous updates are polled with
 * esperar, and private components are reached by field name through reflection, so renaming a form
 * field breaks these tests. The first two tests are ordered: one expects no saved configuration
 * and the other saves it. JUnit's OrderAnnotation runs the tests without @Order after those two,
 * and all share the context and its stored data.
 */
package br.com.jalravia.dfeconverter.view.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import br.com.jalravia.dfeconverter.exception.UnauthorizedException;
import br.com.jalravia.dfeconverter.model.dto.evento.EventoDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.TokenDTO;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.model.entity.Evento;
import br.com.jalravia.dfeconverter.model.enums.StatusEvento;
import br.com.jalravia.dfeconverter.service.ConfigPort;
import br.com.jalravia.dfeconverter.repository.EventoRepository;
import br.com.jalravia.dfeconverter.service.SincronizacaoService;
import br.com.jalravia.dfeconverter.service.ViewService;
import br.com.jalravia.dfeconverter.service.tracker.TrackerFeignClient;
import br.com.jalravia.dfeconverter.view.components.textfield.TTextField;
import br.com.jalravia.dfeconverter.view.components.ui.ENotificacao;
import br.com.jalravia.dfeconverter.view.enums.PainelStatus;
import br.com.jalravia.dfeconverter.view.util.PrefsUtil;
import br.com.jalravia.dfeconverter.view.util.TrackerUtil;

import com.towel.swing.table.ObjectTableModel;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The GUI start and each screen, through the forms with the program's Spring context, on a display
 * (Xvfb in CI). Only the Tracker client is replaced.
 */
@SpringBootTest
@ActiveProfiles("test")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TelasGuiTest {

	static {
		// as Application.main does before the context starts
		PrefsUtil.init("br/com/jalravia/dfeconverter");
	}

	/**
	 * The mock takes the place of the TrackerFeignClient bean in the context, so forms and
	 * services that call the server get it; unstubbed calls return Mockito's defaults.
	 */
	@MockBean
	private TrackerFeignClient trackerClient;
	@Autowired
	private ConfigPort configPort;
	@Autowired
	private EventoRepository eventoService;
	@Autowired
	private ViewService viewService;
	@Autowired
	private SincronizacaoService sincronizacaoService;

	/**
	 * Reads a private field by name. The unchecked cast means a field of the wrong type fails only
	 * when the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T campo(Object alvo, String nome) {
		return (T) ReflectionTestUtils.getField(alvo, nome);
	}

	/**
	 * Runs the action on the event dispatch thread and blocks until it ends. One-element arrays
	 * carry the result and any exception out of the lambda, whose captures must be effectively
	 * final. An exception is rethrown on the test thread so the test fails with it. This must not
	 * be called from the dispatch thread itself, where invokeAndWait throws.
	 */
	private static <T> T naEdt(Callable<T> acao) throws Exception {
		Object[] resultado = new Object[1];
		Exception[] erro = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				resultado[0] = acao.call();
			} catch (Exception e) {
				erro[0] = e;
			}
		});
		if (erro[0] != null) {
			throw erro[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) resultado[0];
		return t;
	}

	/**
	 * Re-evaluates the condition on the dispatch thread every 50 ms and fails once 15000 ms have
	 * passed. For example, a label that updates after 200 ms passes after about five checks.
	 */
	private static void esperar(Callable<Boolean> condicao) throws Exception {
		long fim = System.currentTimeMillis() + 15000;
		while (!naEdt(condicao)) {
			assertTrue(System.currentTimeMillis() < fim, "condição não atingida a tempo");
			Thread.sleep(50);
		}
	}

	/** Waits for a shown dialog with that title, closes it and returns its option pane's message. */
	private static String fecharDialogo(String titulo) throws Exception {
		JDialog[] dialogo = new JDialog[1];
		esperar(() -> {
			// Scans every window on each poll; if several showing dialogs share the title, the
			// last one found is taken.
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && titulo.equals(((JDialog) w).getTitle())) {
					dialogo[0] = (JDialog) w;
				}
			}
			return dialogo[0] != null;
		});
		return naEdt(() -> {
			// Returns the first JOptionPane's message as text, or null when the dialog holds none.
			// Disposing the dialog ends its modal wait, so the click that opened it can return.
			String mensagem = TrackerUtil.findComponents(dialogo[0].getContentPane(), JOptionPane.class).stream()
					.map(p -> String.valueOf(p.getMessage())).findFirst().orElse(null);
			dialogo[0].dispose();
			return mensagem;
		});
	}

	@Test
	@Order(1)
	void guiStartBuildsTheTrayPanelAndOpensSettingsWithoutConfig() throws Exception {
		// Relies on running before test 2: nothing is saved yet, and startup has already shown the
		// settings form and attached the tray panel to a parent.
		assertFalse(configPort.existeConfiguracao());
		assertTrue(naEdt(() -> Configuracoes.getInstance().isShowing()));
		assertTrue(naEdt(() -> PainelTray.getInstancia().getParent() != null));
	}

	@Test
	@Order(2)
	void settingsSaveRequiresTenantAndProxyUrl() throws Exception {
		Configuracoes tela = naEdt(Configuracoes::getInstance);
		AbstractButton salvar = campo(tela, "jbSalvar");
		JTextField tenant = campo(tela, "jtfTenant");
		JTextField proxyUrl = campo(tela, "jtfProxyTargetUrl");
		JTextField pastasNfe = campo(tela, "jtfNfePastasSincronizacao");

		// With a blank tenant the save is refused even though a proxy URL is given, so no
		// configuration is stored.
		naEdt(() -> {
			tenant.setText("");
			proxyUrl.setText("http://localhost:9999");
			salvar.doClick();
			return null;
		});
		assertFalse(configPort.existeConfiguracao());

		Path pasta = Files.createTempDirectory("gui-nfe");
		// Only the tenant and the folder change here; the proxy URL stays from the step above, and
		// the asserts below check that all three were stored.
		naEdt(() -> {
			tenant.setText("teste");
			pastasNfe.setText(pasta.toString());
			salvar.doClick();
			return null;
		});
		assertEquals("teste", configPort.buscar().getTenant());
		assertEquals(pasta.toString(), configPort.buscar().getNfePastasSincronizacao());
		assertEquals("http://localhost:9999", configPort.buscar().getProxyTargetBaseUrl());

		// the tray's monitor now watches the saved folder
		Files.writeString(pasta.resolve("nota.xml"), "<NFe/>");
		// The tray's folder monitor works asynchronously, so the test polls until the
		// waiting-files label reads "1" before checking the PENDENTE status.
		JLabel aguardando = campo(PainelTray.getInstancia(), "jlArquivosAguardando");
		esperar(() -> "1".equals(aguardando.getText()));
		assertEquals(PainelStatus.PENDENTE, naEdt(() -> PainelTray.getInstancia().getStatus()));
	}

	@Test
	void folderListDropsDuplicatesOnSave() throws Exception {
		// The folders come as one string separated by ";". Removing index 1 ("/b") leaves "/a;/a",
		// and saving drops the duplicate, so "/a" is returned.
		ListaPastasSincronizar lista = naEdt(() -> new ListaPastasSincronizar(null, false, "/a;/b;/a"));
		naEdt(() -> {
			JList<String> itens = campo(lista, "jlPastasSincronizar");
			itens.setSelectedIndex(1);
			((AbstractButton) campo(lista, "jbRemover")).doClick();
			((AbstractButton) campo(lista, "jbSalvar")).doClick();
			return null;
		});
		assertEquals("/a", campo(lista, "retornoPastas"));
	}

	@Test
	void proxyRulesAddValidatesRemoveAndGet() throws Exception {
		// Each rule is method|route|path, and the form starts with one POST rule.
		ProxyConfig tela = naEdt(() -> new ProxyConfig(null, false, "POST|/api/nfe|txt_conteudo.xml"));
		JTextField rota = campo(tela, "jtfRota");
		JTextField caminho = campo(tela, "jtfCaminhoJson");
		AbstractButton adicionar = campo(tela, "jbAdicionar");

		// invokeLater is used instead of naEdt because empty fields open a modal warning that
		// blocks the click until it is closed; naEdt would wait forever, whereas fecharDialogo
		// closes it from the test thread.
		SwingUtilities.invokeLater(adicionar::doClick);
		assertEquals("Preencha todos os campos para adicionar uma nova regra.", fecharDialogo("Atenção"));

		// The PUT rule is added after the initial POST rule, so row 0 is the POST rule. Removing
		// it leaves only "PUT|/api/lote|dados.xml" for get().
		String regras = naEdt(() -> {
			((JComboBox<?>) campo(tela, "jcbMetodo")).setSelectedItem("PUT");
			rota.setText("/api/lote");
			caminho.setText("dados.xml");
			adicionar.doClick();
			((JTable) campo(tela, "jtLista")).setRowSelectionInterval(0, 0);
			((AbstractButton) campo(tela, "jbRemover")).doClick();
			String r = tela.get();
			tela.dispose();
			return r;
		});
		assertEquals("PUT|/api/lote|dados.xml", regras);
	}

	@Test
	void eventsListNewestFirstAndFilterByStatus() throws Exception {
		// The error event is a minute older than the success event, so with newest first the
		// success event is row 0 and column 1 shows its status as "Sucesso".
		eventoService.save(Evento.builder().descricao("Evento de erro da tela").status(StatusEvento.ERRO)
				.dataEvento(LocalDateTime.now().minusMinutes(1)).build());
		eventoService.save(Evento.builder().descricao("Evento de sucesso da tela").status(StatusEvento.SUCESSO)
				.dataEvento(LocalDateTime.now()).build());

		Eventos tela = naEdt(() -> {
			Eventos.getInstance().setVisible(true);
			return Eventos.getInstance();
		});
		ObjectTableModel<EventoDTO> modelo = campo(tela, "tableModelEventos");
		esperar(() -> modelo.getRowCount() >= 2);
		assertEquals("Evento de sucesso da tela", naEdt(() -> modelo.getValue(0).getDescricao()));
		assertEquals("Sucesso", naEdt(() -> modelo.getValueAt(0, 1)));

		// Filtering by the ERRO description must leave at least one row, all with status ERRO.
		naEdt(() -> {
			((JComboBox<?>) campo(tela, "jcbStatus")).setSelectedItem(StatusEvento.ERRO.getDescricao());
			tela.listarEventos();
			return null;
		});
		esperar(() -> modelo.getRowCount() > 0 && modelo.getData().stream().allMatch(e -> e.getStatus() == StatusEvento.ERRO));

		// an open window is refreshed after a sync
		naEdt(() -> {
			((JComboBox<?>) campo(tela, "jcbStatus")).setSelectedItem("-");
			return null;
		});
		// With the status filter set back to "-", a sync run with an empty Config records the
		// no-folder event, and the open window must show it without listarEventos being called
		// again.
		sincronizacaoService.executaSincronizacao(new Config());
		esperar(() -> modelo.getData().stream()
				.anyMatch(e -> "Nenhuma pasta configurada para monitoramento".equals(e.getDescricao())));
		naEdt(() -> {
			tela.dispose();
			return null;
		});
	}

	@Test
	void loginReadsTheTenantFromTheJwtAndShowsErrors() throws Exception {
		// Only the middle part of the token carries data: a JSON payload encoded as URL-safe
		// base64 without padding. The third part is arbitrary text, so the expected tenant comes
		// from decoding the payload alone.
		String payload = Base64.getUrlEncoder().withoutPadding()
				.encodeToString("{\"sub\":\"admin\",\"tenant\":\"empresa-x\"}".getBytes(StandardCharsets.UTF_8));
		// Any password other than "admin123" makes the mock throw UnauthorizedException, the same
		// exception the decoder gives for a 401.
		when(trackerClient.efetuaAutenticacao(any())).thenAnswer(inv -> {
			if (!"admin123".equals(inv.<br.com.jalravia.dfeconverter.model.dto.tracker.AuthDTO>getArgument(0).getSenha())) {
				throw new UnauthorizedException("Usuário ou senha inválidos");
			}
			return new TokenDTO("eyJhbGciOiJIUzI1NiJ9." + payload + ".assinatura", "Bearer", null, null);
		});
		LoginWithTenantExtraction login = naEdt(() -> new LoginWithTenantExtraction(trackerClient));
		JTextField usuario = campo(login, "txtUsername");
		JTextField senha = campo(login, "txtPassword");
		AbstractButton entrar = campo(login, "cmdLogin");

		// A click with both fields empty opens a modal "Login Erro" dialog, hence invokeLater.
		SwingUtilities.invokeLater(entrar::doClick);
		assertEquals("Porfavor preencha todos os campos.", fecharDialogo("Login Erro"));

		naEdt(() -> {
			usuario.setText("admin");
			senha.setText("errada");
			entrar.doClick();
			return null;
		});
		// A wrong password shows the exception's message and leaves no tenant extracted.
		assertTrue(fecharDialogo("Login Erro").contains("Usuário ou senha inválidos"));
		assertNull(login.getExtractedTenant());

		naEdt(() -> {
			senha.setText("admin123");
			entrar.doClick();
			return null;
		});
		// The tenant appears only after the login finishes, so the test polls for it.
		esperar(() -> login.getExtractedTenant() != null);
		assertEquals("empresa-x", login.getExtractedTenant());
	}

	@Test
	void trayPanelCountsErrorsAndIgnoredOfTheLastDay() throws Exception {
		// Counts relative to the current total because earlier tests share the stored events. Only
		// the IGNORADO event falls within the last day; the ERRO event is two days old. So a total
		// of 3 must become "4".
		long antes = viewService.getEventosErroIgnorado();
		eventoService.save(Evento.builder().descricao("ignorado").status(StatusEvento.IGNORADO)
				.dataEvento(LocalDateTime.now()).build());
		eventoService.save(Evento.builder().descricao("antigo").status(StatusEvento.ERRO)
				.dataEvento(LocalDateTime.now().minusDays(2)).build());

		PainelTray painel = naEdt(PainelTray::getInstancia);
		naEdt(() -> {
			painel.carregarErroIgnorados();
			return null;
		});
		JLabel erros = campo(painel, "jlArquivosErroIgnorado");
		esperar(() -> String.valueOf(antes + 1).equals(erros.getText()));

		naEdt(() -> {
			painel.setProximaSincronizacao("10:30");
			return null;
		});
		assertEquals("10:30", ((JLabel) campo(painel, "jlProximaSincronizacao")).getText());
	}

	@Test
	void questionDialogAnswersSimOrNao() throws Exception {
		// get() blocks until a button is clicked, so it runs on another thread through supplyAsync
		// while the click happens on the dispatch thread. jbSim must give SIM and jbNao must give
		// NAO.
		for (String botao : new String[] {"jbSim", "jbNao"}) {
			ENotificacao dialogo = naEdt(() -> ENotificacao.monta(ENotificacao.Tipo.PERGUNTAR, "Pergunta", "Continuar?"));
			CompletableFuture<ENotificacao.TipoRetorno> resposta = CompletableFuture.supplyAsync(dialogo::get);
			esperar(dialogo::isShowing);
			naEdt(() -> {
				((AbstractButton) campo(dialogo, botao)).doClick();
				return null;
			});
			assertEquals("jbSim".equals(botao) ? ENotificacao.TipoRetorno.SIM : ENotificacao.TipoRetorno.NAO,
					resposta.get());
		}

		// the release of the Enter that opened it does not answer; Enter pressed in it answers SIM
		ENotificacao dialogo = naEdt(() -> ENotificacao.monta(ENotificacao.Tipo.PERGUNTAR, "Pergunta", "Continuar?"));
		CompletableFuture<ENotificacao.TipoRetorno> resposta = CompletableFuture.supplyAsync(dialogo::get);
		esperar(dialogo::isShowing);
		AbstractButton sim = campo(dialogo, "jbSim");
		// Calling the button's listeners directly, rather than through the event queue, needs no
		// focus. A KEY_RELEASED of Enter must leave the dialog open and unanswered.
		assertTrue(naEdt(() -> {
			for (KeyListener l : sim.getKeyListeners()) {
				l.keyReleased(new KeyEvent(sim, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			}
			return dialogo.isDisplayable();
		}));
		// A KEY_PRESSED of Enter answers SIM.
		naEdt(() -> {
			for (KeyListener l : sim.getKeyListeners()) {
				l.keyPressed(new KeyEvent(sim, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			}
			return null;
		});
		assertEquals(ENotificacao.TipoRetorno.SIM, resposta.get());
	}

	@Test
	void dialogClosedByTheWindowManagerTakesItsOverlayAway() throws Exception {
		// The nanoTime suffix gives each run's frame its own title.
		JFrame pai = naEdt(() -> {
			JFrame f = new JFrame("Overlay " + System.nanoTime());
			f.setSize(400, 300);
			f.setVisible(true);
			return f;
		});
		// A non-modal INFO dialog. Showing it through get() must put one component on the parent's
		// MODAL_LAYER.
		ENotificacao dialogo = naEdt(() -> new ENotificacao(pai, false, ENotificacao.Tipo.INFO, "Info", "Mensagem"));
		naEdt(dialogo::get);
		esperar(() -> pai.getLayeredPane().getComponentsInLayer(JLayeredPane.MODAL_LAYER).length == 1);

		naEdt(() -> {
			// WINDOW_CLOSING is dispatched directly, as a window manager's close button would send
			// it; the dialog must be disposed and the layer emptied.
			dialogo.dispatchEvent(new WindowEvent(dialogo, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		esperar(() -> !dialogo.isDisplayable() && pai.getLayeredPane().getComponentsInLayer(JLayeredPane.MODAL_LAYER).length == 0);
		naEdt(() -> {
			pai.dispose();
			return null;
		});
	}

	@Test
	void maskedFieldKeepsTheCaretOnAKeyThatChangesNothing() throws Exception {
		// With the CNPJ mask on, the formatted text and the caret are set first. A LEFT key
		// release carries no character, so it must not reformat the text or move the caret away
		// from 3.
		TTextField cnpj = naEdt(() -> {
			TTextField campo = new TTextField();
			campo.aplicarMascaraCnpj();
			campo.setText("12.345.678/0001-95");
			campo.setCaretPosition(3);
			for (KeyListener l : campo.getKeyListeners()) {
				l.keyReleased(new KeyEvent(campo, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
			}
			return campo;
		});
		assertEquals(3, naEdt(cnpj::getCaretPosition));
		assertEquals("12.345.678/0001-95", naEdt(cnpj::getText));
	}
}
