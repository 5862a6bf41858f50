/*
 * Builds a status panel for a desktop tray popup and hosts it in an undecorated, transparent
 * JDialog placed near the bottom-right corner of the default screen. The constructor lays out the
 * widgets, pulls MonitorPastasParaProcessar and ViewService from SpringContext, and wires the
 * buttons, the auto-minimize checkbox and a focus listener. showPopup and hidePopup slide and fade
 * the dialog with FlatLaf's Animator, and the exibindoPopupPressionado flag tells toggle which way
 * to go next. Other code pushes sync state in through the setters, which only change label text or
 * the visible status card. The exit button asks for confirmation, stops folder monitoring and then
 * ends the JVM.
 */
package br.com.jalravia.dfeconverter.view.forms;

import br.com.jalravia.dfeconverter.SpringContext;
import br.com.jalravia.dfeconverter.monitor.MonitorPastasParaProcessar;
import br.com.jalravia.dfeconverter.service.ViewService;
import br.com.jalravia.dfeconverter.view.components.button.ButtonConfig;
import br.com.jalravia.dfeconverter.view.components.button.ButtonDesconectarToolbar;
import br.com.jalravia.dfeconverter.view.components.button.ButtonListarEventosToolbar;
import br.com.jalravia.dfeconverter.view.components.button.ButtonMinimizar;
import br.com.jalravia.dfeconverter.view.components.button.ButtonSincronizarManualToolbar;
import br.com.jalravia.dfeconverter.view.components.label.ELabel;
import br.com.jalravia.dfeconverter.view.components.spinner.SpinnerProgress;
import br.com.jalravia.dfeconverter.view.components.ui.ENotificacao;
import br.com.jalravia.dfeconverter.view.components.ui.PainelTrayAcoesUI;
import br.com.jalravia.dfeconverter.view.components.ui.PainelTrayUI;
import br.com.jalravia.dfeconverter.view.enums.PainelStatus;
import br.com.jalravia.dfeconverter.view.util.PrefsUtil;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.ui.FlatUIUtils;
import com.formdev.flatlaf.util.Animator;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usually reached through getInstancia, but the constructor is public, so each extra instance
 * builds its own dialog; the minimize button always hides the shared instance.
 */
public final class PainelTray extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(PainelTray.class);
    /**
     * Shared instance, created on the first getInstancia call and reused afterwards.
     */
    private static PainelTray painelTray;
    /**
     * Window that owns this panel; it is still null while the JPanel super constructor runs, which
     * is why removeDialogBackground checks it.
     */
    private final JDialog dialog;
    /**
     * Requested popup state: showPopup sets it to true before the slide-in and hidePopup sets it
     * to false before the slide-out, so toggle follows the last request rather than the dialog's
     * actual visibility.
     */
    private boolean exibindoPopupPressionado = false;
    private final ViewService viewService;
    private final MonitorPastasParaProcessar monitorPastasParaProcessar;
    /**
     * One-shot 500 ms timer. Each restart through carregarErroIgnorados pushes the firing time
     * back, so a burst of calls ends in a single count query. A Swing Timer fires on the event
     * dispatch thread, so the label update in its listener runs there.
     */
    private final Timer carregarErroIgnorados = new Timer(500, null);

    /**
     * Returns the shared panel, building it on first use together with its dialog and Spring
     * lookups.
     */
    public static PainelTray getInstancia() {
        if (painelTray == null) {
            painelTray = new PainelTray();
        }
        return painelTray;
    }

    public PainelTray() {
        // The components must exist before the title, colors and listeners below touch them.
        initComponents();

        // These beans come from SpringContext, so the Spring context must already be running when
        // the panel is first built.
        monitorPastasParaProcessar = SpringContext.getBean(MonitorPastasParaProcessar.class);
        viewService = SpringContext.getBean(ViewService.class);

        // The app info text replaces the design-time title from initComponents and is also used as
        // the dialog title.
        String tituloSistema = viewService.getAppInfo();
        jlTitulo.setText(tituloSistema);

        setUI(new PainelTrayUI());

        jpAcoes.putClientProperty(FlatClientProperties.STYLE_CLASS, "surface-overlay");
        jlArquivosErroIgnorado.setForeground(FlatUIUtils.getUIColor("Danger", Color.RED));

        jpAcoes.setUI(new PainelTrayAcoesUI());

        jbConfig.setFocusable(false);
        jbConfig.setFocusPainted(false);
        jbConfig.addActionListener(evt -> Configuracoes.getInstance().setVisible(true));

        jbMinimizar.setFocusable(false);
        jbMinimizar.setFocusPainted(false);
        // Hides the shared instance returned by getInstancia, which is not necessarily this
        // object.
        jbMinimizar.addActionListener(evt -> PainelTray.getInstancia().hidePopup());

        // Fires once per restart instead of polling at a fixed interval.
        carregarErroIgnorados.setRepeats(false);
        carregarErroIgnorados.addActionListener(evt -> {
            long eventosErroIgnorado = viewService.getEventosErroIgnorado();
            setArquivosErroIgnorado(eventosErroIgnorado);
        });

        // carregar estado minimizar automaticamente
        boolean isOcultarAutomatico = PrefsUtil.getState().getBoolean(PrefsUtil.PAINEL_TRAY_MINIMIZAR_AUTOMATICO, false);
        // The saved preference overrides the checked default set in initComponents; false is used
        // when nothing is stored.
        jcbMinimizarAutomaticamente.setSelected(isOcultarAutomatico);
        // Each click writes the new state at once, and the focus listener reads it again on every
        // focus loss, so the change applies immediately.
        jcbMinimizarAutomaticamente.addActionListener(evt -> PrefsUtil.getState().putBoolean(PrefsUtil.PAINEL_TRAY_MINIMIZAR_AUTOMATICO, jcbMinimizarAutomaticamente.isSelected()));

        // coloca o painel em um JDialog
        dialog = new JDialog((Frame) null, tituloSistema, false);
        // Window.setOpacity and a translucent background both require an undecorated dialog, so
        // this call must come before any opacity or background change below.
        dialog.setUndecorated(true);  // Deixar sem a barra do titulo
        dialog.setLayout(new BorderLayout());
        dialog.getContentPane().add(this, BorderLayout.CENTER);
        // Matches the 600 x 310 preferred size given to the panel in initComponents.
        dialog.setSize(600, 310);

        Color bg = dialog.getBackground();
        // Alpha 0 keeps the RGB values but makes the window background fully transparent, so only
        // what the panel's UI delegate paints is visible.
        dialog.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0));

        dialog.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                // Read from preferences on each event, so a checkbox change applies without
                // reattaching this listener.
                boolean isOcultarAutomatico = PrefsUtil.getState().getBoolean(PrefsUtil.PAINEL_TRAY_MINIMIZAR_AUTOMATICO, false);

                if (isOcultarAutomatico) {
                    hidePopup();
                }
            }
        });

        jbEventos.setFocusable(false);
        jbEventos.setFocusPainted(false);
        jbEventos.addActionListener(evt -> Eventos.getInstance().setVisible(true));

        jbSincronizar.setFocusable(false);
        jbSincronizar.setFocusPainted(false);
        // ViewService runs the sync; this panel only reflects progress through the setters.
        jbSincronizar.addActionListener(evt -> viewService.sincronizacaoManual());

        jbSair.setFocusable(false);
        jbSair.setFocusPainted(false);
        jbSair.addActionListener(evt -> {
            ENotificacao.TipoRetorno tipoRetorno;

            // With auto-minimize on, the question opens without a parent, because the panel hides
            // whenever it loses focus. Otherwise the shared panel is passed as the parent.
            if (jcbMinimizarAutomaticamente.isSelected()) {
                tipoRetorno = ENotificacao.monta(null, ENotificacao.Tipo.PERGUNTAR, "Finalizar o sistema?", "Esta ação irá parar os serviços de sincronização").get();
            } else {
                tipoRetorno = ENotificacao.monta(getInstancia(), ENotificacao.Tipo.PERGUNTAR, "Finalizar o sistema?", "Esta ação irá parar os serviços de sincronização").get();
            }

            // Any answer other than SIM leaves the app running. Folder monitoring is stopped
            // before System.exit(0) ends the JVM.
            if (tipoRetorno == ENotificacao.TipoRetorno.SIM) {
                pararMonitorarPastasProcessar();
                System.exit(0);
            }
        });
    }

    @Override
    public void updateUI() {
        setUI(new PainelTrayUI());
        removeDialogBackground();
    }

    /**
     * Reflects the real window state, which can differ from the toggle flag: during a slide-out
     * the flag is already false while the window stays visible until the last frame.
     */
    public boolean isDialogVisible() {
        return dialog.isVisible();
    }

    /**
     * Keeps the current RGB values and only sets alpha to 0; it does nothing while the dialog is
     * still null during super construction.
     */
    private void removeDialogBackground() {
        if (dialog != null) {
            Color bg = dialog.getBackground();

            dialog.setBackground(
                    new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0
                    )
            );
        }
    }

    /**
     * Decides by the flag, not by isVisible. For example, right after hidePopup the flag is false,
     * so the next toggle calls showPopup.
     */
    public void toggle() {
        if (exibindoPopupPressionado) {
            hidePopup();
        } else {
            showPopup();
        }
    }

    public void showPopup() {
        // An already visible dialog is only raised to the front; the flag and position stay as
        // they are and no animation starts.
        if (dialog.isVisible()) {
            dialog.toFront();
            return;
        }

        exibindoPopupPressionado = true;
        animateShowPopup();
    }

    public void hidePopup() {
        exibindoPopupPressionado = false;
        animateHidePopup();
    }

    /**
     * Over 300 ms, slides the dialog from its current y down to the screen height while fading its
     * opacity from 1 to 0, keeping the same x as the slide-in.
     */
    private void animateHidePopup() {
        Rectangle screenRect = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDefaultConfiguration()
                .getBounds();

        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(
                GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice()
                        .getDefaultConfiguration()
        );

        int gap = 12;

        // Distance from the right edge. For example, with a 1920-wide screen, a right inset of 0
        // and a 600-wide dialog, x = 1920 - 600 - 0 - 12 = 1308.
        int x = screenRect.width - dialog.getWidth() - screenInsets.right - gap;
        int startY = dialog.getY();
        // Ends at the bottom edge of the screen bounds, below the visible area.
        int endY = screenRect.height;

        Animator animator = new Animator(300, fraction -> {
            float reverseFraction = 1.0f - fraction;

            // Linear interpolation: startY 718, endY 1080 and fraction 0.5 give 718 + 362 * 0.5 =
            // 899.
            int y = (int) (startY + (endY - startY) * fraction);
            dialog.setLocation(x, y);

            dialog.setOpacity(reverseFraction);

            // Hides the window only when the fraction reaches 1.0, so until then isDialogVisible
            // keeps returning true.
            if (fraction == 1.0F) {
                dialog.setVisible(false);
            }
        });

        animator.start();
    }

    /**
     * Mirrors animateHidePopup: it starts below the screen and rises to the resting spot above the
     * bottom inset while the opacity goes from 0 to 1.
     */
    private void animateShowPopup() {
        Rectangle screenRect = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDefaultConfiguration()
                .getBounds();

        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(
                GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice()
                        .getDefaultConfiguration()
        );

        int gap = 12;

        int x = screenRect.width - dialog.getWidth() - screenInsets.right - gap;
        int startY = screenRect.height;
        // Resting y. For example, a 1080-high screen, a 40 px bottom inset and a 310-high dialog
        // give 1080 - 310 - 40 - 12 = 718, leaving 12 px above the inset.
        int endY = screenRect.height - dialog.getHeight() - screenInsets.bottom - gap;

        Animator animator = new Animator(300, fraction -> {
            // With startY 1080 and endY 718, y is 1080 at fraction 0, 899 at 0.5 and 718 at 1; the
            // opacity rises with the same fraction.
            int y = (int) (startY + (endY - startY) * fraction);
            dialog.setLocation(x, y);
            dialog.setOpacity(fraction);
        });

        // Setting the window transparent and off-screen before setVisible keeps the first frame
        // from flashing at full opacity in its old spot.
        dialog.setOpacity(0.0F);
        dialog.setLocation(x, startY);
        dialog.setVisible(true);

        animator.start();
    }

    /**
     * Sets the text line shown beside the status card.
     */
    public void setStatus(String mensagem) {
        jlInfo.setText(mensagem);
    }

    /**
     * The card name comes from getTipo and must be one of the names registered in initComponents;
     * CardLayout.show ignores unknown names. A null status keeps the current card.
     */
    public void setStatus(PainelStatus status) {
        if (status == null) {
            return;
        }

        CardLayout cl = (CardLayout) jpStatus.getLayout();
        cl.show(jpStatus, status.getTipo());
    }

    public PainelStatus getStatus() {
        // Reads the card back by child index in the add order from initComponents: 0 pendente, 1
        // carregando, 2 finalizado. Reordering the cards there breaks this mapping.
        if (jpStatus.getComponent(1).isVisible()) {
            return PainelStatus.CARREGANDO;
        } else if (jpStatus.getComponent(2).isVisible()) {
            return PainelStatus.FINALIZADO;
        } else if (jpStatus.getComponent(0).isVisible()) {
            return PainelStatus.PENDENTE;
        }

        // Reached only when none of the three cards reports itself visible.
        return null;
    }

    public void setProximaSincronizacao(String proximaSincronizacao) {
        jlProximaSincronizacao.setText(proximaSincronizacao);
    }

    public void setArquivosAguardando(int arquivosAguardando) {
        jlArquivosAguardando.setText(String.valueOf(arquivosAguardando));
    }

    public void setArquivosErroIgnorado(long arquivosErroIgnorado) {
        jlArquivosErroIgnorado.setText(String.valueOf(arquivosErroIgnorado));
    }

    /**
     * Debounced load: the count is fetched 500 ms after the last call, and any new call within
     * that window restarts the wait.
     */
    public void carregarErroIgnorados() {
        carregarErroIgnorados.restart();
    }

    /**
     * Delegates to the monitor; the folder list comes from setPastasProcessarParaMonitorar.
     */
    public void monitorarPastasParaProcessar() {
        monitorPastasParaProcessar.startMonitoring();
    }

    public void setPastasProcessarParaMonitorar(String pastas) {
        monitorPastasParaProcessar.setDirectories(pastas);
    }

    /**
     * Also called by the exit button just before the JVM exits.
     */
    public void pararMonitorarPastasProcessar() {
        monitorPastasParaProcessar.stop();
    }

    /**
     * Builds three stacked BorderLayout regions: a top bar (icon, title, checkbox, config and
     * minimize), a content area (status row and three count tiles) and a bottom action row.
     */
    private void initComponents() {

        jpTopo = new JPanel();
        jlIcone = new JLabel();
        jPanel9 = new JPanel();
        jlTitulo = new JLabel();
        jcbMinimizarAutomaticamente = new JCheckBox();
        jPanel8 = new JPanel();
        jbConfig = new ButtonConfig();
        jbMinimizar = new ButtonMinimizar();
        jpConteudo = new JPanel();
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jlInfo = new JLabel();
        jpStatus = new JPanel();
        jlPendente = new ELabel();
        spinnerProgress1 = new SpinnerProgress();
        jlSincronizados = new ELabel();
        jPanel4 = new JPanel();
        jPanel6 = new JPanel();
        jlArquivosAguardando = new JLabel();
        jLabel9 = new JLabel();
        jPanel5 = new JPanel();
        jLabel5 = new JLabel();
        jlProximaSincronizacao = new JLabel();
        jPanel7 = new JPanel();
        jlArquivosErroIgnorado = new JLabel();
        jPanel3 = new JPanel();
        jlInfoErroIgnorado = new ELabel();
        jlErroIgnorado = new JLabel();
        jpAcoes = new JPanel();
        jbEventos = new ButtonListarEventosToolbar();
        jbSincronizar = new ButtonSincronizarManualToolbar();
        jbSair = new ButtonDesconectarToolbar();

        // Same size that the constructor later gives the dialog.
        setMinimumSize(new Dimension(600, 310));
        setPreferredSize(new Dimension(600, 310));
        setLayout(new BorderLayout());

        jpTopo.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        jpTopo.setOpaque(false);
        jpTopo.setPreferredSize(new Dimension(50, 50));
        jpTopo.setLayout(new BorderLayout(6, 0));

        jlIcone.setFont(new Font("Segoe UI Semibold", 0, 14)); // NOI18N
        jlIcone.setIcon(new ImageIcon(getClass().getResource("/icons/icon.png"))); // NOI18N
        jpTopo.add(jlIcone, BorderLayout.WEST);

        jPanel9.setLayout(new BorderLayout());

        jlTitulo.setFont(new Font("Segoe UI Semibold", 0, 14)); // NOI18N
        // Placeholder text; the constructor replaces it with viewService.getAppInfo().
        jlTitulo.setText("DF-e Converter - QA");
        jPanel9.add(jlTitulo, BorderLayout.CENTER);

        // Default only; the constructor overwrites it with the stored preference.
        jcbMinimizarAutomaticamente.setSelected(true);
        jcbMinimizarAutomaticamente.setText("Minimizar automaticamente");
        jPanel9.add(jcbMinimizarAutomaticamente, BorderLayout.EAST);

        jpTopo.add(jPanel9, BorderLayout.CENTER);

        jPanel8.setPreferredSize(new Dimension(80, 40));
        jPanel8.setLayout(new BoxLayout(jPanel8, BoxLayout.LINE_AXIS));

        jbConfig.setMinimumSize(new Dimension(40, 40));
        jPanel8.add(jbConfig);

        jbMinimizar.setMinimumSize(new Dimension(40, 40));
        jPanel8.add(jbMinimizar);

        jpTopo.add(jPanel8, BorderLayout.EAST);

        add(jpTopo, BorderLayout.PAGE_START);

        jpConteudo.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));

        jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.LINE_AXIS));

        jPanel2.setLayout(new BorderLayout());

        jlInfo.setFont(new Font("Segoe UI", 0, 11)); // NOI18N
        jlInfo.setText("Aguardando sincronização de arquivos");
        jlInfo.setPreferredSize(new Dimension(125, 16));
        jPanel2.add(jlInfo, BorderLayout.CENTER);

        jpStatus.setPreferredSize(new Dimension(35, 20));
        // CardLayout shows one child at a time, starting with the first one added, so the panel
        // opens on the pending icon.
        jpStatus.setLayout(new CardLayout());

        jlPendente.setHorizontalAlignment(SwingConstants.CENTER);
        jlPendente.setSvgIconColor("Warn");
        jlPendente.setSvgIconPath("icons/pending.svg");
        jlPendente.setSvgIconScale("sm");
        // The card names used here are the ones setStatus looks up, and the add order fixes the
        // indices that getStatus reads.
        jpStatus.add(jlPendente, "pendente");

        spinnerProgress1.setIndeterminate(true);
        jpStatus.add(spinnerProgress1, "carregando");

        jlSincronizados.setHorizontalAlignment(SwingConstants.CENTER);
        jlSincronizados.setSvgIconColor("Success");
        jlSincronizados.setSvgIconPath("icons/task_alt.svg");
        jlSincronizados.setSvgIconScale("sm");
        jpStatus.add(jlSincronizados, "finalizado");

        jPanel2.add(jpStatus, BorderLayout.WEST);

        jPanel1.add(jPanel2);

        // Three equal tiles with 8 px gaps: waiting count, next sync time, and error/ignored
        // count.
        jPanel4.setLayout(new GridLayout(1, 3, 8, 8));

        jPanel6.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        jPanel6.setLayout(new BorderLayout());

        jlArquivosAguardando.setFont(new Font("Segoe UI", 1, 32)); // NOI18N
        jlArquivosAguardando.setHorizontalAlignment(SwingConstants.CENTER);
        jlArquivosAguardando.setText("0");
        jPanel6.add(jlArquivosAguardando, BorderLayout.CENTER);

        jLabel9.setFont(new Font("Segoe UI", 1, 14)); // NOI18N
        jLabel9.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel9.setText("AGUARDANDO");
        jPanel6.add(jLabel9, BorderLayout.SOUTH);

        jPanel4.add(jPanel6);

        jPanel5.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        jPanel5.setLayout(new BorderLayout());

        jLabel5.setFont(new Font("Segoe UI", 1, 14)); // NOI18N
        jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel5.setText("PROX. SINCRONIZAÇÃO");
        jPanel5.add(jLabel5, BorderLayout.SOUTH);

        jlProximaSincronizacao.setFont(new Font("Segoe UI", 1, 32)); // NOI18N
        jlProximaSincronizacao.setHorizontalAlignment(SwingConstants.CENTER);
        jlProximaSincronizacao.setText("--:--");
        jlProximaSincronizacao.setPreferredSize(new Dimension(50, 20));
        jPanel5.add(jlProximaSincronizacao, BorderLayout.CENTER);

        jPanel4.add(jPanel5);

        jPanel7.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        jPanel7.setLayout(new BorderLayout());

        jlArquivosErroIgnorado.setFont(new Font("Segoe UI", 1, 32)); // NOI18N
        jlArquivosErroIgnorado.setHorizontalAlignment(SwingConstants.CENTER);
        jlArquivosErroIgnorado.setText("0");
        jPanel7.add(jlArquivosErroIgnorado, BorderLayout.CENTER);

        jPanel3.setPreferredSize(new Dimension(162, 20));
        jPanel3.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 0));

        jlInfoErroIgnorado.setHorizontalAlignment(SwingConstants.CENTER);
        jlInfoErroIgnorado.setText("");
        jlInfoErroIgnorado.setToolTipText("Eventos referênte ao ultimo intervalo de sincronização");
        jlInfoErroIgnorado.setPreferredSize(new Dimension(20, 20));
        jlInfoErroIgnorado.setSvgIconPath("icons/info.svg");
        jlInfoErroIgnorado.setSvgIconScale("sm");
        jPanel3.add(jlInfoErroIgnorado);

        jlErroIgnorado.setFont(new Font("Segoe UI", 1, 14)); // NOI18N
        jlErroIgnorado.setHorizontalAlignment(SwingConstants.CENTER);
        jlErroIgnorado.setText("ERRO/IGNORADO");
        jPanel3.add(jlErroIgnorado);

        jPanel7.add(jPanel3, BorderLayout.SOUTH);

        jPanel4.add(jPanel7);

        GroupLayout jpConteudoLayout = new GroupLayout(jpConteudo);
        jpConteudo.setLayout(jpConteudoLayout);
        jpConteudoLayout.setHorizontalGroup(
            jpConteudoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(jpConteudoLayout.createSequentialGroup()
                .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(12, 12, 12))
        );
        jpConteudoLayout.setVerticalGroup(
            jpConteudoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpConteudoLayout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 18, Short.MAX_VALUE))
        );

        add(jpConteudo, BorderLayout.CENTER);

        jpAcoes.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
        jpAcoes.setOpaque(false);
        jpAcoes.setPreferredSize(new Dimension(110, 110));
        // Three equal-width action buttons with 8 px horizontal gaps.
        jpAcoes.setLayout(new GridLayout(1, 3, 8, 0));

        jpAcoes.add(jbEventos);

        jbSincronizar.setText("Processar");
        jpAcoes.add(jbSincronizar);

        jpAcoes.add(jbSair);

        add(jpAcoes, BorderLayout.PAGE_END);
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel5;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JPanel jPanel8;
    private JPanel jPanel9;
    private ButtonConfig jbConfig;
    private ButtonListarEventosToolbar jbEventos;
    private ButtonMinimizar jbMinimizar;
    private ButtonDesconectarToolbar jbSair;
    private ButtonSincronizarManualToolbar jbSincronizar;
    private JCheckBox jcbMinimizarAutomaticamente;
    private JLabel jlArquivosAguardando;
    private JLabel jlArquivosErroIgnorado;
    private JLabel jlErroIgnorado;
    private JLabel jlIcone;
    private JLabel jlInfo;
    private ELabel jlInfoErroIgnorado;
    private ELabel jlPendente;
    private JLabel jlProximaSincronizacao;
    private ELabel jlSincronizados;
    private JLabel jlTitulo;
    private JPanel jpAcoes;
    private JPanel jpConteudo;
    /**
     * getStatus reads this panel's children by index, so their order matters.
     */
    private JPanel jpStatus;
    private JPanel jpTopo;
    private SpinnerProgress spinnerProgress1;
    // End of variables declaration//GEN-END:variables
}
