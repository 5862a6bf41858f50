/*
 * Shows a rounded, undecorated notification or yes/no dialog whose icon, colours and buttons
 * depend on Tipo, and reports the user's choice as TipoRetorno. The constructor builds the widgets
 * in initComponents, wires Enter and Escape on every component of the content pane, sizes the
 * description with ajustarTamanhoDialog and centres the dialog on its parent. The static monta
 * factories always build a modal dialog. get then shows it and, because a modal setVisible blocks
 * until dispose, returns whatever sim or fechar stored.
 */
package br.com.jalravia.dfeconverter.view.components.ui;

import br.com.jalravia.dfeconverter.view.components.button.ButtonNao;
import br.com.jalravia.dfeconverter.view.components.button.ButtonPrimary;
import br.com.jalravia.dfeconverter.view.components.button.ButtonSim;
import br.com.jalravia.dfeconverter.view.components.label.ELabel;
import br.com.jalravia.dfeconverter.view.components.panel.EPanelRound;
import br.com.jalravia.dfeconverter.view.util.FontUtil;
import br.com.jalravia.dfeconverter.view.util.TrackerUtil;

import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ENotificacao extends JDialog {
    private static final Logger log = LoggerFactory.getLogger(ENotificacao.class);

    private JTextArea jtaTitulo;
    private JTextArea jtpDescricao;
    private JScrollPane scrollPane;
    private ButtonPrimary jbOk;
    private ButtonSim jbSim;
    private ButtonNao jbNao;
    private ELabel jlIcone;
    /**
     * Answer read by get and written only by sim (SIM) or fechar (NAO).
     */
    private TipoRetorno retorno;

    /**
     * Upper bounds, in pixels, on the description scroll pane's preferred width and height,
     * applied in ajustarTamanhoDialog.
     */
    private final int MAX_WIDTH = 900;
    private final int MAX_HEIGHT = 450;

    /**
     * Retorno do <i>Modal</i>. <li><code>SIM</code> - Tipo do botão ao ser
     * selecionado.
     * <li><code>NAO</code> - Tipo do botão ao ser selecionado.
     */
    public enum TipoRetorno {
        /**
         * Tipo do botão ao ser selecionado.
         */
        SIM,

        /**
         * Tipo do botão ao ser selecionado.
         */
        NAO
    }

    /**
     * Os Tipos de Alerta são acompanhados de ícones padrões.
     * <li><code>PERGUNTAR</code> - Uma Pergunta com botões SIM/NÃO.
     * <li><code>PERGUNTAR_ALERTA</code> - Uma Pergunta com botões SIM/NÃO e
     * ícone de alerta.
     * <li><code>ALERTA</code> - Um alerta de fácil identificação.
     * <li><code>INFO</code> - Uma Informação importante.
     * <li><code>ERRO</code> - Ocorreu um erro na aplicação.
     * <li><code>SUCESSO</code> - Uma ação ocorreu com sucesso.
     */
    public enum Tipo {
        /**
         * Uma Pergunta com botões SIM/NÃO.
         */
        PERGUNTAR,

        /**
         * Uma Pergunta com botões SIM/NÃO e ícone de alerta.
         */
        PERGUNTAR_ALERTA,

        /**
         * Um alerta de fácil identificação.
         */
        ALERTA,

        /**
         * Uma Informação importante.
         */
        INFO,

        /**
         * Ocorreu um erro na aplicação.
         */
        ERRO,

        /**
         * Uma ação ocorreu com sucesso.
         */
        SUCESSO
    }

    /**
     * Construtor do <i>Modal</i> de Mensagens.
     * <p>
     * Usa o título informado como título da janela; a modalidade depende de
     * <i>modal</i>.</p>
     */
    public ENotificacao(Window parent, boolean modal, Tipo tipo, String titulo, String msg) {
        // parent may be null, which gives an ownerless dialog; setLocationRelativeTo(null) at the
        // end then centres it on the screen.
        super(parent);
        super.setModalityType(modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        super.setTitle(titulo);
        // Undecorated, with a fully transparent background (alpha 0), so neither the native frame
        // nor square corners appear around the rounded content panel.
        super.setUndecorated(true);
        super.setBackground(new Color(0, 0, 0, 0));
        // Default answer, kept when the dialog closes through Escape, Não, Ok or any path other
        // than sim.
        this.retorno = TipoRetorno.NAO;
        initComponents(titulo, msg, tipo);

        DialogLayerUtil.registrar(parent, this);
        // Key events reach only the focused component, so the listener goes on every JComponent in
        // the content pane to make Enter and Escape work wherever focus is.
        TrackerUtil.findComponents(this.getRootPane().getContentPane(), JComponent.class).forEach(c -> {
            c.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent evt) {
                    // Enter confirma com SIM; on the press, so the release of the Enter that opened
                    // the dialog does not answer it
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                        // Enter answers SIM for every Tipo, including types that show only the Ok
                        // button, whose click answers NAO.
                        sim();
                        return;
                    }

                    //Captura o ESC para fechar a janela
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        fechar();
                    }
                }
            });
        });

        // Called explicitly because the document listener is attached after the text is set, so
        // the initial text never triggers a resize by itself.
        ajustarTamanhoDialog();
        setLocationRelativeTo(parent);

    }

    /**
     * Height is the font height times getLineCount plus a 48 px margin, capped at MAX_HEIGHT.
     * getLineCount counts newline-separated lines, not wrapped rows. For example, with a 20 px
     * font, 5 lines give 148 px, while 30 lines give 648 px, cut to 450, after which the vertical
     * scroll bar takes over. Width is the text area's current width, or 350 if it has none yet,
     * capped at MAX_WIDTH.
     */
    private void ajustarTamanhoDialog() {
        FontMetrics fm = jtpDescricao.getFontMetrics(jtpDescricao.getFont());

        int textWidth = jtpDescricao.getWidth();
        if (textWidth == 0) {
            textWidth = 350; // Define um valor padrão caso a largura do JTextArea não esteja disponível ainda
        }

        int linhas = jtpDescricao.getLineCount();
        int alturaNecessaria = (fm.getHeight() * linhas) + 48; // 48px de margem
        int alturaScrollPane = Math.min(alturaNecessaria, MAX_HEIGHT);

        scrollPane.setPreferredSize(new Dimension(Math.min(textWidth, MAX_WIDTH), alturaScrollPane));
        // Changed from NEVER, set in initComponents, so text taller than MAX_HEIGHT can scroll.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        pack();
    }

    private void initComponents(String titulo, String msg, Tipo tipo) {
        // Painel para sombra
        EPanelRound panel = new EPanelRound();
        panel.setRoundBottomLeft(20);
        panel.setRoundBottomRight(20);
        panel.setRoundTopLeft(20);
        panel.setRoundTopRight(20);
        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.putClientProperty("FlatLaf.styleClass", "surface-overlay");

        // Painel de conteúdo
        EPanelRound contentPanel = new EPanelRound();
        contentPanel.setRoundBottomLeft(20);
        contentPanel.setRoundBottomRight(20);
        contentPanel.setRoundTopLeft(20);
        contentPanel.setRoundTopRight(20);
        contentPanel.setBorderLineShow(true);
        contentPanel.setBorderLineRounded(false);
        contentPanel.setBorderLineArc(20);

        // Layout do conteúdo
        contentPanel.setLayout(
                new MigLayout("insets 26 16 12 16, fill", "[][grow, fill]", "[]10[grow, fill]10[]")
        );
        panel.add(contentPanel, BorderLayout.CENTER);

        // Ícone do Tipo de Mensagem
        jlIcone = new ELabel();
        // PERGUNTAR_ALERTA and ALERTA have no case and fall to default, which uses the warning
        // icon in the Warn colour. ERRO reuses the same icon in the Danger colour. Each getUIColor
        // call falls back to the given AWT colour when the UI key is absent.
        switch (tipo) {
            case PERGUNTAR -> {
                jlIcone.setForeground(FlatUIUtils.getUIColor("Primary", Color.BLUE));
                jlIcone.setSvgIconPath("icons/help.svg");
            }
            case INFO -> {
                jlIcone.setForeground(FlatUIUtils.getUIColor("Info", Color.GREEN));
                jlIcone.setSvgIconPath("icons/info.svg");
            }
            case SUCESSO -> {
                jlIcone.setForeground(FlatUIUtils.getUIColor("Success", Color.GREEN));
                jlIcone.setSvgIconPath("icons/check_circle.svg");
            }
            case ERRO -> {
                jlIcone.setForeground(FlatUIUtils.getUIColor("Danger", Color.RED));
                jlIcone.setSvgIconPath("icons/warning.svg");
            }
            default -> {
                jlIcone.setForeground(FlatUIUtils.getUIColor("Warn", Color.ORANGE));
                jlIcone.setSvgIconPath("icons/warning.svg");
            }
        }

        jlIcone.setHorizontalAlignment(SwingConstants.RIGHT);
        jlIcone.setPreferredSize(new Dimension(30, 25));
        contentPanel.add(jlIcone, "cell 0 0, aligny top");

        // Título
        jtaTitulo = new JTextArea(titulo);
        jtaTitulo.setWrapStyleWord(true);
        jtaTitulo.setFont(FontUtil.getFontLabel(18, "Roboto Bold"));
        jtaTitulo.setEditable(false);
        jtaTitulo.setFocusable(true);
        jtaTitulo.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        contentPanel.add(jtaTitulo, "cell 1 0, growx");

        // Descrição
        msg = msg.replace("<br/>", "\n");
        msg = msg.replace("<br>", "\n");
        jtpDescricao = new JTextArea(msg);

        jtpDescricao.setWrapStyleWord(true);
        jtpDescricao.setLineWrap(true);
        jtpDescricao.setEditable(false);
        jtpDescricao.setFocusable(true);
        jtpDescricao.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        jtpDescricao.setFont(FontUtil.getFontLabel(16, "Roboto Medium"));
        scrollPane = new JScrollPane(jtpDescricao);
        scrollPane.setFocusable(false);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // Still NEVER during this method's pack, so the first measurement is taken without a
        // vertical scroll bar.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        // Spans both columns, with a 40 px left gap that lines the text up under the title rather
        // than the icon.
        contentPanel.add(scrollPane, "cell 0 1 2 1, grow, gapleft 40");

        jtpDescricao.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                ajustarTamanhoDialog();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                ajustarTamanhoDialog();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                ajustarTamanhoDialog();
            }
        });

        // Botões de ação
        JPanel buttonPanel = new JPanel(new MigLayout("fill", "[]10[]10[]", "[]"));

        jbOk = new ButtonPrimary();
        jbOk.setText("Ok (Enter)");
        jbOk.addActionListener(evt -> fechar());

        jbSim = new ButtonSim();
        jbSim.addActionListener(evt -> sim());

        jbNao = new ButtonNao();
        jbNao.addActionListener(evt -> fechar());

        // PERGUNTAR and PERGUNTAR_ALERTA get Sim and Não; every other Tipo gets Ok, which closes
        // with NAO just like Não.
        switch (tipo) {
            case PERGUNTAR, PERGUNTAR_ALERTA -> {
                buttonPanel.add(jbSim);
                buttonPanel.add(jbNao);
            }
            default -> buttonPanel.add(jbOk);
        }

        contentPanel.add(buttonPanel, "cell 0 2 2 1, align right");

        // Configuração do JDialog
        this.setContentPane(contentPanel);
        this.setMinimumSize(new Dimension(400, 150));
        this.pack();
    }

    /**
     * Monta uma mensagem com informações recebidas.
     */
    public static ENotificacao monta(Component parent, final Tipo tipo, final String titulo, final String mensagem) {
        return new ENotificacao(getWindowForComponent(parent), true, tipo, titulo, mensagem);
    }

    public static ENotificacao monta(Window parent, final Tipo tipo, final String titulo, final String mensagem) {
        return new ENotificacao(parent, true, tipo, titulo, mensagem);
    }

    public static ENotificacao monta(final Tipo tipo, final String titulo, final String mensagem) {
        return new ENotificacao((Window) null, true, tipo, titulo, mensagem);
    }

    /**
     * Walks up getParent to the first Frame or Dialog; other windows are skipped in favour of
     * their parents. A null component, or a chain that ends without a Frame or Dialog, yields
     * JOptionPane's shared root frame, which throws HeadlessException in a headless environment.
     */
    static Window getWindowForComponent(Component parentComponent) throws HeadlessException {
        if (parentComponent == null) {
            return JOptionPane.getRootFrame();
        }
        if ((parentComponent instanceof Frame || parentComponent instanceof Dialog)) {
            return (Window) parentComponent;
        }
        return getWindowForComponent(parentComponent.getParent());
    }

    /**
     * Inicia a exibição do Modal de Notificação.
     */
    public TipoRetorno get() {
        // For a modal dialog this blocks until sim or fechar disposes it, so the stored answer is
        // returned. A dialog built with modal false returns at once with the initial NAO.
        this.setVisible(true);
        return this.retorno;
    }

    private void sim() {
        this.retorno = TipoRetorno.SIM;
        this.dispose();
    }

    private void fechar() {
        this.retorno = TipoRetorno.NAO;
        this.dispose();
    }

}
