/*
 * Builds the desktop tray icon and its menu at startup, starts periodic sync and folder monitoring
 * from the stored Config, and serves config and event queries to the forms. iniciaSistema is the
 * entry point. In headless mode it stops after logging, so it sets up no tray, schedule or
 * monitoring. Otherwise it builds the tray when the platform supports it, and the rest of startup
 * proceeds either way. Menu actions call back into sincronizacaoManual, and scheduling is
 * delegated to SincronizacaoService.
 */
package br.com.jalravia.dfeconverter.service;

import br.com.jalravia.dfeconverter.model.dto.evento.EventoDTO;
import br.com.jalravia.dfeconverter.model.dto.evento.EventoQueryDTO;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.model.entity.Evento;
import br.com.jalravia.dfeconverter.model.enums.StatusEvento;
import br.com.jalravia.dfeconverter.view.components.toast.Notifications;
import br.com.jalravia.dfeconverter.view.components.ui.ENotificacao;
import br.com.jalravia.dfeconverter.view.forms.Configuracoes;
import br.com.jalravia.dfeconverter.view.forms.Eventos;
import br.com.jalravia.dfeconverter.view.forms.PainelTray;
import br.com.jalravia.dfeconverter.view.forms.Splashscreen;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * ViewService
 *
 * <p>Centraliza a inicialização da interface (SystemTray, splash, menu), orquestra ações
 * do usuário e expõe operações para os formulários da camada view.</p>
 *
 * <ul>
 *   <li>Inicialização: verifica a configuração, agenda tarefas e carrega pastas monitoradas.</li>
 *   <li>Menu: acesso a Eventos, Configurações, Sincronização Manual e Sair.</li>
 *   <li>Eventos/Configurações: consultas e gravação para painéis de interface.</li>
 * </ul>
 *
 */
@Service
public class ViewService {
    private static final Logger log = LoggerFactory.getLogger(ViewService.class);

    /**
     * Filled by Spring from app.version and ambiente after construction, so neither is set while
     * the constructor runs.
     */
    @Value("${app.version}")
    private String versao;

    @Value("${ambiente}")
    private String activeProfile;

    private final EventoService eventoService;
    private final ConfigPort configService;
    private final SincronizacaoService sincronizacaoService;

    /**
     * Uses the profile as configured, while the tray tooltip upper-cases it.
     */
    public String getAppInfo() {
        return String.format("DF-e Converter - %s - %s", getVersao(), getActiveProfile());
    }

    public void iniciaSistema(final boolean headless) {
        final var appVersao = getVersao();
        final var appActiveProfile = getActiveProfile().toUpperCase();

        log.info("DFE-CONVERTER v{} INICIALIZADO!", appVersao);

        if (headless) {
            return;
        }

        // Without tray support the whole menu block is skipped, but config loading, the PainelTray
        // calls and splash disposal below still run.
        if (SystemTray.isSupported()) {
            final var imagem = Toolkit.getDefaultToolkit().createImage(getClass().getClassLoader()
                    .getResource("icons/tracker-icon.png"));
            final var trayIcon = new TrayIcon(imagem, String.format("DFE-CONVERTER - %s - %s", appVersao, appActiveProfile));
            final var popup = new PopupMenu();

            trayIcon.setImageAutoSize(true);

            final var tray = SystemTray.getSystemTray();

            final var eventos = new MenuItem("Eventos");
            eventos.addActionListener(evt -> Eventos.getInstance().setVisible(true));
            popup.add(eventos);
            popup.addSeparator();

            final var configuracoes = new MenuItem("Configurações");
            configuracoes.addActionListener(evt -> Configuracoes.getInstance().setVisible(true));
            popup.add(configuracoes);

            final var sincronizarManual = new MenuItem("Sincronizar Manual");
            // The toast shows before the run is handed to the scheduler; the listener does not
            // wait for the sync to finish.
            sincronizarManual.addActionListener(evt -> {
                Notifications.getInstance()
                        .show(Notifications.Type.INFO, "Executando sincronização manual, aguarde...");
                sincronizacaoManual();
            });
            popup.add(sincronizarManual);
            popup.addSeparator();

            final var sairItem = new MenuItem("Sair");
            // Only an explicit SIM answer stops folder monitoring and then exits the JVM with
            // System.exit(0), which also ends scheduled syncs; any other answer leaves everything
            // running.
            sairItem.addActionListener(evt -> {
                final var tipoRetorno = ENotificacao.monta(ENotificacao.Tipo.PERGUNTAR,
                        "DF-e Converter - Finalizar o sistema?",
                        "Esta ação irá parar os serviços de sincronização").get();
                if (tipoRetorno == ENotificacao.TipoRetorno.SIM) {
                    PainelTray.getInstancia().pararMonitorarPastasProcessar();
                    System.exit(0);
                }
            });
            popup.add(sairItem);

            final var painelTray = PainelTray.getInstancia();
            trayIcon.setPopupMenu(popup);
            // A left click opens the PainelTray panel; other buttons are left to the PopupMenu
            // attached above.
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(final MouseEvent evt) {
                    if (SwingUtilities.isLeftMouseButton(evt)) {
                        painelTray.showPopup();
                    }
                }
            });

            // The startup toast is shown before tray.add. If adding fails, an error toast is shown
            // and the error is logged, and startup continues without the icon.
            try {
                Notifications.getInstance()
                        .show(Notifications.Type.INFO, String.format("DFE-CONVERTER %s [%s] Ativo", appVersao, appActiveProfile));
                tray.add(trayIcon);
            } catch (AWTException e) {
                Notifications.getInstance()
                        .show(Notifications.Type.ERROR, "Problemas ao configurar tray icon!");
                log.error(e.getMessage(), e);
            }
        }

        // With no saved configuration, the settings form opens and nothing is scheduled here.
        // Otherwise the stored config drives agendaSchedulers, and pastasMonitorar is passed on
        // only when it has non-whitespace text.
        if (!configService.existeConfiguracao()) {
            Configuracoes.getInstance().setVisible(true);
        } else {
            var config = configService.buscar();
            sincronizacaoService.agendaSchedulers(config);
            if (StringUtils.hasText(config.getPastasMonitorar())) {
                PainelTray.getInstancia().setPastasProcessarParaMonitorar(config.getPastasMonitorar());
            }
        }

        // These calls run whether or not a configuration exists.
        PainelTray.getInstancia().carregarErroIgnorados();
        PainelTray.getInstancia().monitorarPastasParaProcessar();

        // The splash is disposed last, after scheduling and monitoring setup.
        Splashscreen.getInstance().dispose();
    }

    /**
     * Reads the config afresh on each call, so the latest saved values are used; a null config
     * makes executaSincronizacao return without syncing.
     */
    public void sincronizacaoManual() {
        var config = configService.buscar();
        sincronizacaoService.executaSincronizacaoManual(config);
    }

    /**
     * Only persists the config; this method does not call agendaSchedulers, so it does not itself
     * change the running interval.
     */
    public void saveConfig(final Config config) {
        configService.salvar(config);
    }

    public Config getConfig() {
        return configService.buscar();
    }

    /**
     * Events come back newest first, sorted by dataEvento after mapping to DTOs, whatever order
     * findAll returns.
     */
    public List<EventoDTO> getAllEventos(final EventoQueryDTO filtro) {
        return eventoService.findAll(filtro).stream()
                .map(Evento::toDTO)
                .sorted(Comparator.comparing(EventoDTO::getDataEvento).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Counts ERRO and IGNORADO events in a rolling 24-hour window ending now; a call at 10:00
     * covers 10:00 the previous day up to 10:00 today.
     */
    public Long getEventosErroIgnorado() {
        var dataInicial = LocalDateTime.now().minusHours(24);
        var dataFinal = LocalDateTime.now();
        var status = Arrays.asList(StatusEvento.ERRO, StatusEvento.IGNORADO);

        return eventoService.countByStatusInAndDataEventoBetween(status, dataInicial, dataFinal);
    }

    public ViewService(final EventoService eventoService,
                       final ConfigPort configService,
                       final SincronizacaoService sincronizacaoService) {
        this.eventoService = eventoService;
        this.configService = configService;
        this.sincronizacaoService = sincronizacaoService;
    }

    public String getVersao() {
        return versao;
    }

    public String getActiveProfile() {
        return activeProfile;
    }
}
