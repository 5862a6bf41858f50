/*
 * A Swing settings window that loads the application's Config through ViewService into five tabs
 * (general, NF-e, CT-e, NFS-e and proxy), lets the user edit it, and writes a brand-new Config
 * back on save. The constructor builds the widgets, looks up its services in SpringContext, fills
 * the fields with buscaConfig and only then wires the buttons. The tenant and interceptor fields
 * cannot be typed into; the login dialog and the ProxyConfig dialog change them, and the
 * sync-folder lists also have their own editor dialog. The batch size is kept apart from Config in
 * PrefsUtil, and a slider and a spinner mirror it. A static reference makes getInstance return one
 * shared window, and closing the window clears that reference, so the next call rebuilds the form
 * and rereads the stored settings.
 */
package br.com.jalravia.dfeconverter.view.forms;

import br.com.jalravia.dfeconverter.SpringContext;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.model.enums.EstrategiaErroProxy;
import br.com.jalravia.dfeconverter.model.enums.TipoRelatorio;
import br.com.jalravia.dfeconverter.service.ViewService;
import br.com.jalravia.dfeconverter.service.tracker.TrackerFeignClient;
import br.com.jalravia.dfeconverter.view.components.GenericEnumRenderer;
import br.com.jalravia.dfeconverter.view.components.button.ButtonFechar;
import br.com.jalravia.dfeconverter.view.components.button.ButtonPesquisar;
import br.com.jalravia.dfeconverter.view.components.button.ButtonPesquisarListar;
import br.com.jalravia.dfeconverter.view.components.button.ButtonPrimary;
import br.com.jalravia.dfeconverter.view.components.button.ButtonSalvar;
import br.com.jalravia.dfeconverter.view.components.button.ButtonSincronizarManual;
import br.com.jalravia.dfeconverter.view.components.filechooser.api.JnaFileChooser;
import br.com.jalravia.dfeconverter.view.components.textfield.TTextField;
import br.com.jalravia.dfeconverter.view.components.toast.Notifications;
import br.com.jalravia.dfeconverter.view.util.PrefsUtil;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A top-level JFrame rather than a dialog. It is disposed when closed, not hidden, and that is
 * what lets the shared-instance reset below take effect.
 */
public class Configuracoes extends JFrame {

    /**
     * Used only in salvar's catch block, to record the exception and its stack trace when saving
     * fails.
     */
    private static final Logger log = LoggerFactory.getLogger(Configuracoes.class);

    /**
     * The shared window handed out by getInstance. It is null before the first call and null again
     * once the window has been closed, because the windowClosed listener added in the constructor
     * sets it back to null.
     */
    private static Configuracoes configuracoes;
    /**
     * Reads the stored Config, saves the edited one, supplies the window title and starts a manual
     * sync. It is looked up once, at construction.
     */
    private final ViewService viewService;
    /**
     * The form never calls this client itself; it only passes it to the login dialog that extracts
     * the tenant.
     */
    private final TrackerFeignClient trackerClient;

    /**
     * Creates the window lazily on the first call and returns the same object on later calls until
     * it is closed. Neither this method nor the constructor calls setVisible, so callers must
     * still show the window themselves.
     */
    public static Configuracoes getInstance() {
        // A closed window leaves the field null, so reopening after a close builds a new form and
        // reloads the Config from the service instead of showing the previous, unsaved edits.
        if (configuracoes == null) {
            configuracoes = new Configuracoes();
        }
        return configuracoes;
    }

    /**
     * Creates new form Configuracoes
     */
    public Configuracoes() {
        // This call has to come first, because every value assignment and listener below uses
        // widget fields that stay null until initComponents has created them.
        initComponents();
        // windowClosed fires after the frame is disposed, whether through the title-bar close
        // (DISPOSE_ON_CLOSE) or through jbFechar calling dispose(). Clearing the static reference
        // at that point makes getInstance build a fresh window the next time it is called.
        super.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                configuracoes = null;
            }
        });
        // Loads the window icon from the classpath resource icons/tracker-icon.png through this
        // class's loader. Toolkit images load asynchronously, so the pixels are read when the icon
        // is first drawn, not on this line.
        java.awt.Image imagem = java.awt.Toolkit.getDefaultToolkit().createImage(Configuracoes.class.getClassLoader().getResource("icons/tracker-icon.png"));
        super.setIconImage(imagem);
        // Both services come from SpringContext after the widgets exist, so the context must be
        // able to supply these beans whenever the form is first constructed. The final fields are
        // assigned only here.
        this.viewService = SpringContext.getBean(ViewService.class);
        this.trackerClient = SpringContext.getBean(TrackerFeignClient.class);
        // Replaces the fixed title that initComponents set with the text the service returns.
        this.setTitle(viewService.getAppInfo());

        // Inicialização combo de EstrategiaErroProxy
        jcbProxyEstrategiaErro.setModel(new DefaultComboBoxModel<>(EstrategiaErroProxy.values()));
        // Draws each enum constant through GenericEnumRenderer instead of the combo's default
        // rendering of its toString value.
        jcbProxyEstrategiaErro.setRenderer(new GenericEnumRenderer<>());
        // Starts on the first constant; buscaConfig, called right after, always overrides this
        // with the stored strategy, or with IGNORAR when none is stored.
        jcbProxyEstrategiaErro.setSelectedIndex(0);

        // Must run after the combo model is filled. It selects an EstrategiaErroProxy constant by
        // value, and a non-editable JComboBox ignores setSelectedItem for an object its model does
        // not contain.
        buscaConfig();

        // Opens the login dialog and writes the tenant it returns into the field only when that
        // tenant is non-null and non-empty. Any other result leaves the previous tenant in place.
        jbObterTenant.addActionListener(evt -> {
            String tenant = LoginWithTenantExtraction.showLoginDialog(Configuracoes.getInstance(), trackerClient);
            if (tenant != null && !tenant.isEmpty()) {
                jtfTenant.setText(tenant);
                // Moving the caret to position 0 scrolls the field to the start of the text, so a
                // tenant longer than the field shows its beginning. The field is neither editable
                // nor focusable, so this dialog and buscaConfig are the only ways it gets filled.
                jtfTenant.setCaretPosition(0);
            }
        });

        // Passes the current NF-e sync-folder text to the ListaPastasSincronizar dialog and
        // replaces the whole field with the string in its result. The CT-e and NFS-e buttons below
        // repeat this pattern.
        jbBuscaPastasSincronizacaoNfe.addActionListener(evt -> {
            String pastas = ListaPastasSincronizar.monta(this, jtfNfePastasSincronizacao.getText()).get();
            jtfNfePastasSincronizacao.setText(pastas);
        });
        // Chooser for the NF-e processed-files folder. It works in directory-only mode and starts
        // in FileSystemView's home directory, and the field changes only when showOpenDialog
        // returns true. Each of the eight other folder choosers in this constructor repeats this
        // block and differs only in the text field it fills.
        jbBuscaPastaNfe.addActionListener(evt -> {
            JnaFileChooser fileChooser = new JnaFileChooser();
            fileChooser.setMode(JnaFileChooser.Mode.Directories);
            fileChooser.setCurrentDirectory(FileSystemView.getFileSystemView().getHomeDirectory().toString());
            if (fileChooser.showOpenDialog(this)) {
                File diretorio = fileChooser.getSelectedFile();
                // Copies File.getPath() unchanged, with no check for existence or write access.
                // Nothing is stored until the save button runs salvar.
                jtfNfePastaProcessamento.setText(diretorio.getPath());
                jtfNfePastaProcessamento.setCaretPosition(0);
            }
        });
        // Same chooser pattern, filling the NF-e converted-files folder.
        jbBuscaPastaConvertidoNfe.addActionListener(evt -> {
            JnaFileChooser fileChooser = new JnaFileChooser();
            fileChooser.setMode(JnaFileChooser.Mode.Directories);
            fileChooser.setCurrentDirectory(FileSystemView.getFileSystemView().getHomeDirectory().toString());
            if (fileChooser.showOpenDialog(this)) {
                File diretorio = fileChooser.getSelectedFile();
                jtfNfePastaConvertido.setText(diretorio.getPath());
                jtfNfePastaConvertido.setCaretPosition(0);
            }
        });
        // Same chooser pattern, filling the NF-e report folder.
        jbBuscaPastaRelatorioNfe.addActionListener(evt -> {
            JnaFileChooser fileChooser = new JnaFileChooser();
            fileChooser.setMode(JnaFileChooser.Mode.Directories);
            fileChooser.setCurrentDirectory(FileSystemView.getFileSystemView().getHomeDirectory().toString());
            if (fileChooser.showOpenDialog(this)) {
                File diretorio = fileChooser.getSelectedFile();
                jtfNfePastaRelatorio.setText(diretorio.getPath());
                jtfNfePastaRelatorio.setCaretPosition(0);
            }
        });

        // CT-e version of the sync-folder editor: the current text goes in, and the text of the
        // result replaces the field.
        jbBuscaPastasSincronizacaoCte.addActionListener(evt -> {
            String pastas = ListaPastasSincronizar.monta(this, jtfCtePastasSincronizacao.getText()).get();
            jtfCtePastasSincronizacao.setText(pastas);
        });
        // Chooser for the CT-e processed-files folder, identical to the NF-e one apart from the
        // field it fills.
        jbBuscaPastaCte.addActionListener(evt -> {
            JnaFileChooser fileChooser = new JnaFileChooser();
            fileChooser.setMode(JnaFileChooser.Mode.Directories);
            fileChooser.setCurrentDirectory(FileSystemView.getFileSystemView().getHomeDirectory().toString());
            if (fileChooser.showOpenDialog(this)) {
                File diretorio = fileChooser.getSelectedFile();
                jtfCtePastaProcessamento.setText(diretorio.getPath());
                jtfCtePastaProcessamento.setCaretPosition(0);
            }
        });
        // Chooser for the CT-e converted-files folder.
        jbBuscaPastaConvertidoCte.addActionListener(evt -> {
            JnaFileChooser fileChooser = new JnaFileChooser();
            fileChooser.setMode(JnaFileChooser.Mode.Directories);
            fileChooser.setCurrentDirectory(FileSystemView.getFileSystemView().getHomeDirectory().toString());
            if (fileChooser.showOpenDialog(this)) {
                File diretorio = fileChooser.getSelectedFile();
                jtfCtePastaConvertido.setText(diretorio.getPath());
                jtfCtePastaConvertido.setCaretPosition(0);
            }
        });
        // Chooser for the CT-e report folder.
        jbBuscaPastaRelatorioCte.addActionListener(evt -> {
            JnaFileChooser fileChooser = new JnaFileChooser();
            fileChooser.setMode(JnaFileChooser.Mode.Directories);
            fileChooser.setCurrentDirectory(FileSystemView.getFileSystemView().getHomeDirectory().toString());
            if (fileChooser.showOpenDialog(this)) {
                File diretorio = fileChooser.getSelectedFile();
                jtfCtePastaRelatorio.setText(diretorio.getPath());
                jtfCtePastaRelatorio.setCaretPosition(0);
            }
        });

        // NFS-e version of the sync-folder editor, with the same replace-whole-field behaviour.
        jbBuscaPastasSincronizacaoNfse.addActionListener(evt -> {
            String pastas = ListaPastasSincronizar.monta(this, jtfNfsePastasSincronizacao.getText()).get();
            jtfNfsePastasSincronizacao.setText(pastas);
        });
        // Chooser for the NFS-e processed-files folder.
        jbBuscaPastaNfse.addActionListener(evt -> {
            JnaFileChooser fileChooser = new JnaFileChooser();
            fileChooser.setMode(JnaFileChooser.Mode.Directories);
            fileChooser.setCurrentDirectory(FileSystemView.getFileSystemView().getHomeDirectory().toString());
            if (fileChooser.showOpenDialog(this)) {
                File diretorio = fileChooser.getSelectedFile();
                jtfNfsePastaProcessamento.setText(diretorio.getPath());
                jtfNfsePastaProcessamento.setCaretPosition(0);
            }
        });
        // Chooser for the NFS-e converted-files folder.
        jbBuscaPastaConvertidoNfse.addActionListener(evt -> {
            JnaFileChooser fileChooser = new JnaFileChooser();
            fileChooser.setMode(JnaFileChooser.Mode.Directories);
            fileChooser.setCurrentDirectory(FileSystemView.getFileSystemView().getHomeDirectory().toString());
            if (fileChooser.showOpenDialog(this)) {
                File diretorio = fileChooser.getSelectedFile();
                jtfNfsePastaConvertido.setText(diretorio.getPath());
                jtfNfsePastaConvertido.setCaretPosition(0);
            }
        });
        // Chooser for the NFS-e report folder.
        jbBuscaPastaRelatorioNfse.addActionListener(evt -> {
            JnaFileChooser fileChooser = new JnaFileChooser();
            fileChooser.setMode(JnaFileChooser.Mode.Directories);
            fileChooser.setCurrentDirectory(FileSystemView.getFileSystemView().getHomeDirectory().toString());
            if (fileChooser.showOpenDialog(this)) {
                File diretorio = fileChooser.getSelectedFile();
                jtfNfsePastaRelatorio.setText(diretorio.getPath());
                jtfNfsePastaRelatorio.setCaretPosition(0);
            }
        });

        // dispose() fires the windowClosed listener, so closing with this button also clears the
        // shared instance. Any edits that were not saved are dropped without a prompt.
        jbFechar.addActionListener(evt -> dispose());
        // The window stays open after saving; salvar reports the outcome in a toast instead.
        jbSalvar.addActionListener(evt -> salvar());
        // The interceptor field is read-only, so this dialog, seeded with the current text, is the
        // only interactive way to change it. Its result replaces the text as a whole.
        jbListaProxyConfig.addActionListener(evt -> {
            String config = ProxyConfig.getInstance(jtfProxyConfig.getText()).get();
            jtfProxyConfig.setText(config);
        });
        // The info toast is raised before the service call. The call itself runs on the event
        // thread that delivered the click, and this listener shows no completion toast of its own.
        jbSincronizacaoManual.addActionListener(evt -> {
            Notifications.getInstance().show(Notifications.Type.INFO, "Executando sincronização manual, aguarde...");
            viewService.sincronizacaoManual();
        });

        // Inicialização do JSlider e JSpinner do tamanho do lote
        int tamanhoLote = PrefsUtil.getState().getInt(PrefsUtil.TAMANHO_LOTE_ENVIO, 800);
        // Both controls receive the stored size, or 800 when the preference is absent, before
        // their change listeners are attached, so this first load does not bounce values between
        // them.
        jsTamanhoLote.setValue(tamanhoLote);
        jspTamanhoLote.setValue(tamanhoLote);

        // Listeners para sincronizar o JSpinner com o JSlider
        jsTamanhoLote.addChangeListener(e -> {
            // When the slider moves, its value is copied into the spinner only if the two differ.
            // The spinner's listener then finds equal values and stops, which keeps the two
            // listeners from triggering each other forever. Example: dragging to 1230 sets the
            // spinner to 1230; its listener compares 1230 with 1230 and does nothing.
            int sliderValue = jsTamanhoLote.getValue();
            // The cast works because the spinner's SpinnerNumberModel was built from int arguments
            // and so holds Integer values.
            int spinnerValue = (Integer) jspTamanhoLote.getValue();
            if (sliderValue != spinnerValue) {
                jspTamanhoLote.setValue(sliderValue);
            }
        });

        // Spinner changes, from the arrows or from typing, are pushed into the slider under the
        // same equality guard. Stepping from 800 to 810 sets the slider to 810; the slider's
        // listener then sees 810 on both sides and stops.
        jspTamanhoLote.addChangeListener(e -> {
            int spinnerValue = (Integer) jspTamanhoLote.getValue();
            if (jsTamanhoLote.getValue() != spinnerValue) {
                jsTamanhoLote.setValue(spinnerValue);
            }
        });
    }

    /**
     * Initializes the form components and their layout.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every widget is created before any of them is configured or laid out, because the
        // GroupLayout blocks below refer to components from across the form. All of them are
        // fields declared at the end of the class.
        jTabbedPane = new JTabbedPane();
        jpPrincipal = new JPanel();
        jsTamanhoLote = new JSlider();
        jlPastasSincronizacao1 = new JLabel();
        jspTamanhoLote = new JSpinner();
        jsIntervaloMinutos = new JSpinner();
        jlIntervaloMinutos = new JLabel();
        jtfTenant = new TTextField();
        jlEmpresa1 = new JLabel();
        jcbPadraoSaidaTr = new JCheckBox();
        // ButtonPrimary and the other Button* types are project components; this form only calls
        // setText and setSvgIconPath on them.
        jbObterTenant = new ButtonPrimary();
        jcbGerarRelatorioSomenteErros = new JCheckBox();
        jcbCriarTagVNFTot = new JCheckBox();
        jpNfe = new JPanel();
        jlPastasSincronizacao = new JLabel();
        jtfNfePastasSincronizacao = new TTextField();
        jlPastaExclusao = new JLabel();
        jtfNfePastaProcessamento = new TTextField();
        jbBuscaPastasSincronizacaoNfe = new ButtonPesquisarListar();
        jbBuscaPastaNfe = new ButtonPesquisar();
        jlPastaExclusao3 = new JLabel();
        jtfNfePastaConvertido = new TTextField();
        jbBuscaPastaConvertidoNfe = new ButtonPesquisar();
        jbBuscaPastaRelatorioNfe = new ButtonPesquisar();
        jlPastaRelatorio = new JLabel();
        jtfNfePastaRelatorio = new TTextField();
        jpCte = new JPanel();
        jlPastasSincronizacao2 = new JLabel();
        jtfCtePastasSincronizacao = new TTextField();
        jlPastaExclusao1 = new JLabel();
        jtfCtePastaProcessamento = new TTextField();
        jbBuscaPastasSincronizacaoCte = new ButtonPesquisarListar();
        jbBuscaPastaCte = new ButtonPesquisar();
        jlPastaExclusao4 = new JLabel();
        jtfCtePastaConvertido = new TTextField();
        jbBuscaPastaConvertidoCte = new ButtonPesquisar();
        jbBuscaPastaRelatorioCte = new ButtonPesquisar();
        jlPastaRelatorio1 = new JLabel();
        jtfCtePastaRelatorio = new TTextField();
        jpNfse = new JPanel();
        jlPastasSincronizacao3 = new JLabel();
        jtfNfsePastasSincronizacao = new TTextField();
        jlPastaExclusao2 = new JLabel();
        jtfNfsePastaProcessamento = new TTextField();
        jbBuscaPastasSincronizacaoNfse = new ButtonPesquisarListar();
        jbBuscaPastaNfse = new ButtonPesquisar();
        jlPastaExclusao5 = new JLabel();
        jtfNfsePastaConvertido = new TTextField();
        jbBuscaPastaConvertidoNfse = new ButtonPesquisar();
        jbBuscaPastaRelatorioNfse = new ButtonPesquisar();
        jlPastaRelatorio2 = new JLabel();
        jtfNfsePastaRelatorio = new TTextField();
        jpMastersafProxy = new JPanel();
        jlProxyTargetUrl = new JLabel();
        jtfProxyTargetUrl = new TTextField();
        jlProxyEstrategiaErro = new JLabel();
        jcbProxyEstrategiaErro = new JComboBox<>();
        jcbProxySalvarArquivoOriginal = new JCheckBox();
        jcbProxySalvarArquivoConvertido = new JCheckBox();
        jtfProxyConfig = new TTextField();
        jlProxyTargetUrl1 = new JLabel();
        jbListaProxyConfig = new ButtonPesquisar();
        jPanel1 = new JPanel();
        jbSalvar = new ButtonSalvar();
        jbFechar = new ButtonFechar();
        jbSincronizacaoManual = new ButtonSincronizarManual();

        // DISPOSE_ON_CLOSE releases the frame and fires windowClosed, which the constructor relies
        // on to reset the shared instance. With HIDE_ON_CLOSE that event would not fire, and
        // getInstance would keep returning the old hidden window.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Placeholder title; the constructor overwrites it with ViewService.getAppInfo() once the
        // service has been looked up.
        setTitle("DF-e Converter - Configurações");
        // pack() below sizes the frame from its preferred layout, and this minimum keeps the user
        // from shrinking it below 631 by 424 pixels.
        setMinimumSize(new java.awt.Dimension(631, 424));

        // A 12-pixel empty margin on every side; the NF-e, CT-e, NFS-e and proxy panels use the
        // same border.
        jpPrincipal.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // Snap-to-ticks is on and there is no minor spacing, so the standard slider UI snaps drags
        // to steps of 10 counted from the minimum of 50. That matches the spinner's step of 10.
        jsTamanhoLote.setMajorTickSpacing(10);
        // The range of 50 to 50000 is the same as the spinner model's bounds, so any value one
        // control holds is one the other accepts.
        jsTamanhoLote.setMaximum(50000);
        jsTamanhoLote.setMinimum(50);
        jsTamanhoLote.setSnapToTicks(true);
        // 800 matches the default the constructor uses when the preference is missing; the
        // constructor then replaces it with the stored value.
        jsTamanhoLote.setValue(800);
        jsTamanhoLote.setPreferredSize(new java.awt.Dimension(200, 35));

        jlPastasSincronizacao1.setText("Tamanho do lote para processamento:");
        jlPastasSincronizacao1.setPreferredSize(new java.awt.Dimension(136, 25));

        // Font style 1 is Font.BOLD, which makes the batch-size number stand out beside the
        // slider.
        jspTamanhoLote.setFont(new java.awt.Font("Segoe UI", 1, 16)); // NOI18N
        // Initial value 800, bounds 50 to 50000 and step 10, so each arrow click moves the value
        // by 10. These are the Integer values the slider listener casts.
        jspTamanhoLote.setModel(new javax.swing.SpinnerNumberModel(800, 50, 50000, 10));
        jspTamanhoLote.setPreferredSize(new java.awt.Dimension(90, 35));

        jsIntervaloMinutos.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        // Sync interval in minutes, starting at 10 with an allowed range of 1 to 999 and a step of
        // 1. buscaConfig replaces the 10 only when the stored interval is non-null, and salvar
        // reads the value back as an Integer.
        jsIntervaloMinutos.setModel(new javax.swing.SpinnerNumberModel(10, 1, 999, 1));
        jsIntervaloMinutos.setPreferredSize(new java.awt.Dimension(68, 35));

        jlIntervaloMinutos.setText("Intervalo (minutos): *");

        // Not editable and not focusable, so the user cannot type a tenant; the login dialog wired
        // in the constructor is the only interactive way to set it.
        jtfTenant.setEditable(false);
        jtfTenant.setFocusable(false);
        jtfTenant.setPreferredSize(new java.awt.Dimension(150, 35));

        jlEmpresa1.setText("Tenant: *");

        jcbPadraoSaidaTr.setText("Padrão Saida T.R.");

        jbObterTenant.setText("Obter Tenant");
        jbObterTenant.setSvgIconPath("icons/key.svg");

        // Maps to TipoRelatorio on both load and save: ticked means APENAS_ERROS and unticked
        // means COMPLETO.
        jcbGerarRelatorioSomenteErros.setText("Gerar relatório somente de erros");

        // This checkbox sits on the general tab, but it is stored as the NF-e flag
        // nfeCriarTagVNFTot.
        jcbCriarTagVNFTot.setText("Criar tag 'VNFTot' para NF-e");

        // General tab, horizontal layout. The tenant field and its button sit on the left and the
        // interval column on the right, with a gap between them that grows to take up extra width.
        // The batch slider stretches from a preferred 455 pixels with no maximum, while the
        // spinner keeps its preferred width, and the checkboxes share a left-aligned column.
        GroupLayout jpPrincipalLayout = new GroupLayout(jpPrincipal);
        jpPrincipal.setLayout(jpPrincipalLayout);
        jpPrincipalLayout.setHorizontalGroup(
            jpPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpPrincipalLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jpPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jpPrincipalLayout.createSequentialGroup()
                        .addComponent(jsTamanhoLote, GroupLayout.DEFAULT_SIZE, 455, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jspTamanhoLote, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, jpPrincipalLayout.createSequentialGroup()
                        .addGroup(jpPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jlEmpresa1)
                            .addGroup(jpPrincipalLayout.createSequentialGroup()
                                .addComponent(jtfTenant, GroupLayout.PREFERRED_SIZE, 134, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jbObterTenant, GroupLayout.PREFERRED_SIZE, 152, GroupLayout.PREFERRED_SIZE)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jpPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jsIntervaloMinutos, GroupLayout.PREFERRED_SIZE, 122, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jlIntervaloMinutos)))
                    .addGroup(jpPrincipalLayout.createSequentialGroup()
                        .addGroup(jpPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jlPastasSincronizacao1, GroupLayout.PREFERRED_SIZE, 206, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jcbPadraoSaidaTr)
                            .addComponent(jcbGerarRelatorioSomenteErros)
                            .addComponent(jcbCriarTagVNFTot))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, the interval column and the tenant rows sit side by side at the top, and
        // 18-pixel gaps separate the batch row and the checkbox stack. The closing container gap
        // prefers 49 pixels and grows, so extra height collects at the bottom.
        jpPrincipalLayout.setVerticalGroup(
            jpPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpPrincipalLayout.createSequentialGroup()
                .addGroup(jpPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jpPrincipalLayout.createSequentialGroup()
                        .addComponent(jlIntervaloMinutos)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jsIntervaloMinutos, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, jpPrincipalLayout.createSequentialGroup()
                        .addComponent(jlEmpresa1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jpPrincipalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jtfTenant, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jbObterTenant, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addGap(18, 18, 18)
                .addComponent(jlPastasSincronizacao1, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpPrincipalLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jsTamanhoLote, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jspTamanhoLote, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jcbPadraoSaidaTr)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jcbGerarRelatorioSomenteErros)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jcbCriarTagVNFTot)
                .addContainerGap(49, Short.MAX_VALUE))
        );

        // Tabs appear in the order they are added: Principal, NF-e, CT-e, NFS-e, then the proxy
        // tab.
        jTabbedPane.addTab("Principal", jpPrincipal);

        jpNfe.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        jlPastasSincronizacao.setText("Pastas de Sincronização: *");
        jlPastasSincronizacao.setPreferredSize(new java.awt.Dimension(136, 25));

        jtfNfePastasSincronizacao.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfNfePastasSincronizacao.setPreferredSize(new java.awt.Dimension(45, 35));

        jlPastaExclusao.setText("Pasta de arquivos processados:");
        jlPastaExclusao.setPreferredSize(new java.awt.Dimension(104, 25));

        jtfNfePastaProcessamento.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfNfePastaProcessamento.setPreferredSize(new java.awt.Dimension(45, 35));

        jlPastaExclusao3.setText("Pasta de arquivos convertidos:");
        jlPastaExclusao3.setPreferredSize(new java.awt.Dimension(104, 25));

        jtfNfePastaConvertido.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfNfePastaConvertido.setPreferredSize(new java.awt.Dimension(45, 35));

        jlPastaRelatorio.setText("Pasta de relatórios:");
        jlPastaRelatorio.setPreferredSize(new java.awt.Dimension(104, 25));

        jtfNfePastaRelatorio.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfNfePastaRelatorio.setPreferredSize(new java.awt.Dimension(45, 35));

        // NF-e tab, horizontal layout. Each folder field stretches without a maximum, and its
        // browse button stays at preferred width to its right. The labels share one column,
        // followed by a gap that can shrink to 0 but prefers 416 pixels, which sets much of the
        // tab's preferred width.
        GroupLayout jpNfeLayout = new GroupLayout(jpNfe);
        jpNfe.setLayout(jpNfeLayout);
        jpNfeLayout.setHorizontalGroup(
            jpNfeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpNfeLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jpNfeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jpNfeLayout.createSequentialGroup()
                        .addComponent(jtfNfePastasSincronizacao, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbBuscaPastasSincronizacaoNfe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jpNfeLayout.createSequentialGroup()
                        .addComponent(jtfNfePastaProcessamento, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbBuscaPastaNfe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jpNfeLayout.createSequentialGroup()
                        .addComponent(jtfNfePastaConvertido, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbBuscaPastaConvertidoNfe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jpNfeLayout.createSequentialGroup()
                        .addComponent(jtfNfePastaRelatorio, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbBuscaPastaRelatorioNfe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jpNfeLayout.createSequentialGroup()
                        .addGroup(jpNfeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jlPastasSincronizacao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jlPastaExclusao, GroupLayout.PREFERRED_SIZE, 179, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jlPastaExclusao3, GroupLayout.PREFERRED_SIZE, 179, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jlPastaRelatorio, GroupLayout.PREFERRED_SIZE, 179, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 416, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, each label sits directly above its field. The sync row's field and button
        // are in a non-resizable parallel group, so both keep their preferred heights. In the
        // other rows the button aligns to the trailing edge of the label-plus-field stack, which
        // lines it up with the field rather than the label, and the final 0-to-unbounded gap
        // pushes spare height to the bottom.
        jpNfeLayout.setVerticalGroup(
            jpNfeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpNfeLayout.createSequentialGroup()
                .addComponent(jlPastasSincronizacao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpNfeLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jtfNfePastasSincronizacao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jbBuscaPastasSincronizacaoNfe, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jpNfeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jpNfeLayout.createSequentialGroup()
                        .addComponent(jlPastaExclusao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jtfNfePastaProcessamento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jbBuscaPastaNfe, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jpNfeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jpNfeLayout.createSequentialGroup()
                        .addComponent(jlPastaExclusao3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jtfNfePastaConvertido, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jbBuscaPastaConvertidoNfe, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpNfeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jpNfeLayout.createSequentialGroup()
                        .addComponent(jlPastaRelatorio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jtfNfePastaRelatorio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jbBuscaPastaRelatorioNfe, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        // Adds the NF-e tab as the second tab.
        jTabbedPane.addTab("NF-e", jpNfe);

        jpCte.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        jlPastasSincronizacao2.setText("Pastas de Sincronização: *");
        jlPastasSincronizacao2.setPreferredSize(new java.awt.Dimension(136, 25));

        jtfCtePastasSincronizacao.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfCtePastasSincronizacao.setPreferredSize(new java.awt.Dimension(45, 35));

        jlPastaExclusao1.setText("Pasta de arquivos processados:");
        jlPastaExclusao1.setPreferredSize(new java.awt.Dimension(104, 25));

        jtfCtePastaProcessamento.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfCtePastaProcessamento.setPreferredSize(new java.awt.Dimension(45, 35));

        jlPastaExclusao4.setText("Pasta de arquivos convertidos:");
        jlPastaExclusao4.setPreferredSize(new java.awt.Dimension(104, 25));

        jtfCtePastaConvertido.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfCtePastaConvertido.setPreferredSize(new java.awt.Dimension(45, 35));

        jlPastaRelatorio1.setText("Pasta de relatórios:");
        jlPastaRelatorio1.setPreferredSize(new java.awt.Dimension(104, 25));

        jtfCtePastaRelatorio.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfCtePastaRelatorio.setPreferredSize(new java.awt.Dimension(45, 35));

        // Same arrangement as the NF-e tab, applied to the CT-e fields and buttons.
        GroupLayout jpCteLayout = new GroupLayout(jpCte);
        jpCte.setLayout(jpCteLayout);
        jpCteLayout.setHorizontalGroup(
            jpCteLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpCteLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jpCteLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jpCteLayout.createSequentialGroup()
                        .addComponent(jtfCtePastasSincronizacao, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbBuscaPastasSincronizacaoCte, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jpCteLayout.createSequentialGroup()
                        .addComponent(jtfCtePastaProcessamento, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbBuscaPastaCte, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jpCteLayout.createSequentialGroup()
                        .addComponent(jtfCtePastaConvertido, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbBuscaPastaConvertidoCte, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jpCteLayout.createSequentialGroup()
                        .addComponent(jtfCtePastaRelatorio, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbBuscaPastaRelatorioCte, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jpCteLayout.createSequentialGroup()
                        .addGroup(jpCteLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jlPastasSincronizacao2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jlPastaExclusao1, GroupLayout.PREFERRED_SIZE, 179, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jlPastaExclusao4, GroupLayout.PREFERRED_SIZE, 179, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jlPastaRelatorio1, GroupLayout.PREFERRED_SIZE, 179, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 416, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jpCteLayout.setVerticalGroup(
            jpCteLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpCteLayout.createSequentialGroup()
                .addComponent(jlPastasSincronizacao2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpCteLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jtfCtePastasSincronizacao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jbBuscaPastasSincronizacaoCte, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jpCteLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jpCteLayout.createSequentialGroup()
                        .addComponent(jlPastaExclusao1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jtfCtePastaProcessamento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jbBuscaPastaCte, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jpCteLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jpCteLayout.createSequentialGroup()
                        .addComponent(jlPastaExclusao4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jtfCtePastaConvertido, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jbBuscaPastaConvertidoCte, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpCteLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jpCteLayout.createSequentialGroup()
                        .addComponent(jlPastaRelatorio1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jtfCtePastaRelatorio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jbBuscaPastaRelatorioCte, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        // Adds the CT-e tab as the third tab.
        jTabbedPane.addTab("CT-e", jpCte);

        jpNfse.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        jlPastasSincronizacao3.setText("Pastas de Sincronização: *");
        jlPastasSincronizacao3.setPreferredSize(new java.awt.Dimension(136, 25));

        jtfNfsePastasSincronizacao.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfNfsePastasSincronizacao.setPreferredSize(new java.awt.Dimension(45, 35));

        jlPastaExclusao2.setText("Pasta de arquivos processados:");
        jlPastaExclusao2.setPreferredSize(new java.awt.Dimension(104, 25));

        jtfNfsePastaProcessamento.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfNfsePastaProcessamento.setPreferredSize(new java.awt.Dimension(45, 35));

        jlPastaExclusao5.setText("Pasta de arquivos convertidos:");
        jlPastaExclusao5.setPreferredSize(new java.awt.Dimension(104, 25));

        jtfNfsePastaConvertido.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfNfsePastaConvertido.setPreferredSize(new java.awt.Dimension(45, 35));

        jlPastaRelatorio2.setText("Pasta de relatórios:");
        jlPastaRelatorio2.setPreferredSize(new java.awt.Dimension(104, 25));

        jtfNfsePastaRelatorio.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfNfsePastaRelatorio.setPreferredSize(new java.awt.Dimension(45, 35));

        // Same arrangement again, for the NFS-e fields and buttons.
        GroupLayout jpNfseLayout = new GroupLayout(jpNfse);
        jpNfse.setLayout(jpNfseLayout);
        jpNfseLayout.setHorizontalGroup(
            jpNfseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpNfseLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jpNfseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jpNfseLayout.createSequentialGroup()
                        .addComponent(jtfNfsePastasSincronizacao, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbBuscaPastasSincronizacaoNfse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jpNfseLayout.createSequentialGroup()
                        .addComponent(jtfNfsePastaProcessamento, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbBuscaPastaNfse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jpNfseLayout.createSequentialGroup()
                        .addComponent(jtfNfsePastaConvertido, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbBuscaPastaConvertidoNfse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jpNfseLayout.createSequentialGroup()
                        .addComponent(jtfNfsePastaRelatorio, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbBuscaPastaRelatorioNfse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jpNfseLayout.createSequentialGroup()
                        .addGroup(jpNfseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jlPastasSincronizacao3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jlPastaExclusao2, GroupLayout.PREFERRED_SIZE, 179, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jlPastaExclusao5, GroupLayout.PREFERRED_SIZE, 179, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jlPastaRelatorio2, GroupLayout.PREFERRED_SIZE, 179, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 416, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jpNfseLayout.setVerticalGroup(
            jpNfseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpNfseLayout.createSequentialGroup()
                .addComponent(jlPastasSincronizacao3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpNfseLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jtfNfsePastasSincronizacao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jbBuscaPastasSincronizacaoNfse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jpNfseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jpNfseLayout.createSequentialGroup()
                        .addComponent(jlPastaExclusao2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jtfNfsePastaProcessamento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jbBuscaPastaNfse, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jpNfseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jpNfseLayout.createSequentialGroup()
                        .addComponent(jlPastaExclusao5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jtfNfsePastaConvertido, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jbBuscaPastaConvertidoNfse, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpNfseLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jpNfseLayout.createSequentialGroup()
                        .addComponent(jlPastaRelatorio2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jtfNfsePastaRelatorio, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jbBuscaPastaRelatorioNfse, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        // Adds the NFS-e tab as the fourth tab.
        jTabbedPane.addTab("NFS-e", jpNfse);

        jpMastersafProxy.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // buscaConfig fills in a built-in default URL when none is stored, and salvar refuses to
        // save while this field is blank.
        jlProxyTargetUrl.setText("URL de destino do proxy: *");
        jlProxyTargetUrl.setPreferredSize(new java.awt.Dimension(136, 25));

        jtfProxyTargetUrl.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfProxyTargetUrl.setPreferredSize(new java.awt.Dimension(45, 35));

        jlProxyEstrategiaErro.setText("Estratégia em caso de erro:");
        jlProxyEstrategiaErro.setPreferredSize(new java.awt.Dimension(136, 25));

        // The preferred width here is 300, but the horizontal group below lets the combo range
        // from 0 to unbounded with a preferred width of 595.
        jcbProxyEstrategiaErro.setPreferredSize(new java.awt.Dimension(300, 35));

        // Both file-saving checkboxes start ticked, but buscaConfig always overwrites them with
        // the booleans stored in Config.
        jcbProxySalvarArquivoOriginal.setSelected(true);
        jcbProxySalvarArquivoOriginal.setText("Salvar arquivo original na pasta de backup");

        jcbProxySalvarArquivoConvertido.setSelected(true);
        jcbProxySalvarArquivoConvertido.setText("Salvar arquivo convertido na pasta de saída");

        // Read-only; the interceptor text changes only through the ProxyConfig dialog that
        // jbListaProxyConfig opens.
        jtfProxyConfig.setEditable(false);
        jtfProxyConfig.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        jtfProxyConfig.setPreferredSize(new java.awt.Dimension(45, 35));

        jlProxyTargetUrl1.setText("Interceptadores: *");
        jlProxyTargetUrl1.setPreferredSize(new java.awt.Dimension(136, 25));

        jbListaProxyConfig.setSvgIconPath("icons/edit_note.svg");

        // Proxy tab layout. The URL field, the interceptor field and the strategy combo stretch
        // across the width, the labels and checkboxes share a left column, and the rows stack top
        // to bottom with a preferred 25 pixels below the last checkbox.
        GroupLayout jpMastersafProxyLayout = new GroupLayout(jpMastersafProxy);
        jpMastersafProxy.setLayout(jpMastersafProxyLayout);
        jpMastersafProxyLayout.setHorizontalGroup(
            jpMastersafProxyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpMastersafProxyLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jpMastersafProxyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jtfProxyTargetUrl, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jcbProxyEstrategiaErro, 0, 595, Short.MAX_VALUE)
                    .addGroup(jpMastersafProxyLayout.createSequentialGroup()
                        .addGroup(jpMastersafProxyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jlProxyTargetUrl, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jlProxyTargetUrl1, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jcbProxySalvarArquivoOriginal)
                            .addComponent(jcbProxySalvarArquivoConvertido)
                            .addComponent(jlProxyEstrategiaErro, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(jpMastersafProxyLayout.createSequentialGroup()
                        .addComponent(jtfProxyConfig, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbListaProxyConfig, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jpMastersafProxyLayout.setVerticalGroup(
            jpMastersafProxyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpMastersafProxyLayout.createSequentialGroup()
                .addComponent(jlProxyTargetUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jtfProxyTargetUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jlProxyTargetUrl1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpMastersafProxyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jtfProxyConfig, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jbListaProxyConfig, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jlProxyEstrategiaErro, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jcbProxyEstrategiaErro, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jcbProxySalvarArquivoOriginal)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jcbProxySalvarArquivoConvertido)
                .addGap(0, 25, Short.MAX_VALUE))
        );

        // Adds the proxy tab last, as the fifth tab.
        jTabbedPane.addTab("Proxy DF-e", jpMastersafProxy);

        // The tabs fill the centre of the content pane's BorderLayout, and the button bar below
        // goes to the south edge.
        getContentPane().add(jTabbedPane, BorderLayout.CENTER);

        // Button bar with 6-pixel top and bottom margins and 12-pixel side margins. In
        // BorderLayout.SOUTH only its preferred height of 50 matters; its width is stretched to
        // the frame.
        jPanel1.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));
        jPanel1.setPreferredSize(new java.awt.Dimension(50, 50));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The manual-sync button sits at the left at 195 pixels wide. A gap that prefers 119
        // pixels and grows without limit pushes the save and close buttons to the right edge.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jbSincronizacaoManual, GroupLayout.PREFERRED_SIZE, 195, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 119, Short.MAX_VALUE)
                .addComponent(jbSalvar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jbFechar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // The save and close buttons align on their baseline, and the manual-sync button shares
        // their row in the leading-aligned parallel group.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jbFechar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jbSalvar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jbSincronizacaoManual, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(0, 3, Short.MAX_VALUE))
        );

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        // pack() must come before setLocationRelativeTo(null), because centring on the screen uses
        // the frame's size, which pack has just computed from the preferred sizes above.
        pack();
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Reads one Config from the service and copies it into the widgets field by field. Null values
     * get a coded fallback only for the interval, the report type, the proxy URL and the error
     * strategy.
     */
    private void buscaConfig() {
        Config config = viewService.getConfig();

        // A null interval leaves the spinner at its model default of 10. Passing null instead
        // would make SpinnerNumberModel.setValue throw IllegalArgumentException.
        if (config.getIntervaloMinutos() != null) {
            jsIntervaloMinutos.getModel().setValue(config.getIntervaloMinutos());
        }

        // Writes straight into the read-only tenant field; salvar later trims this text and
        // refuses to save if it is empty.
        jtfTenant.setText(config.getTenant());
        jcbPadraoSaidaTr.setSelected(config.isPadraoSaidaTr());
        // The checkbox is ticked only for APENAS_ERROS. COMPLETO, any other value, or null leave
        // it unticked, and saving maps unticked to COMPLETO.
        jcbGerarRelatorioSomenteErros.setSelected(TipoRelatorio.APENAS_ERROS.equals(config.getTipoRelatorio()));

        jtfNfePastaProcessamento.setText(config.getNfePastaProcessamento());
        jtfNfePastasSincronizacao.setText(config.getNfePastasSincronizacao());
        jtfNfePastaConvertido.setText(config.getNfePastaConvertido());
        jtfNfePastaRelatorio.setText(config.getNfePastaRelatorio());
        // The VNFTot flag loads into the checkbox on the general tab, not on the NF-e tab.
        jcbCriarTagVNFTot.setSelected(config.isNfeCriarTagVNFTot());

        jtfCtePastaProcessamento.setText(config.getCtePastaProcessamento());
        jtfCtePastasSincronizacao.setText(config.getCtePastasSincronizacao());
        jtfCtePastaConvertido.setText(config.getCtePastaConvertido());
        jtfCtePastaRelatorio.setText(config.getCtePastaRelatorio());

        jtfNfsePastaProcessamento.setText(config.getNfsePastaProcessamento());
        jtfNfsePastasSincronizacao.setText(config.getNfsePastasSincronizacao());
        jtfNfsePastaConvertido.setText(config.getNfsePastaConvertido());
        jtfNfsePastaRelatorio.setText(config.getNfsePastaRelatorio());

        // A null stored URL is replaced by a built-in default address. A stored empty string is
        // shown as it is and would then fail salvar's required check.
        jtfProxyTargetUrl.setText(config.getProxyTargetBaseUrl() != null ? config.getProxyTargetBaseUrl()
                : "https://ws.h.dfe.mastersaf.com.br");
        jtfProxyConfig.setText(config.getProxyConfig());
        // A null strategy falls back to IGNORAR, so the combo always shows one of its model's
        // constants.
        jcbProxyEstrategiaErro.setSelectedItem(Optional.ofNullable(config.getProxyEstrategiaErro())
                .orElse(EstrategiaErroProxy.IGNORAR));
        // These two booleans overwrite the ticked defaults set in initComponents.
        jcbProxySalvarArquivoOriginal.setSelected(config.isProxySalvarArquivoOriginal());
        jcbProxySalvarArquivoConvertido.setSelected(config.isProxySalvarArquivoConvertido());
    }

    /**
     * Checks the two required values, builds a new Config from every widget, hands it to the
     * service, and then updates the folders the tray panel monitors. Any Config property not set
     * in this method keeps whatever a new Config starts with.
     */
    private void salvar() {
        // Salva tamanho do lote nas preferências do sistema
        int tamanhoLote = jsTamanhoLote.getModel().getValue();
        // The batch size goes to PrefsUtil as a decimal string before any validation, so it is
        // kept even when the tenant or URL check below stops the save. Example: with the slider at
        // 1230, "1230" is stored, and the constructor reads it back with getInt.
        PrefsUtil.getState().put(PrefsUtil.TAMANHO_LOTE_ENVIO, String.valueOf(tamanhoLote));

        String tenant = jtfTenant.getText().trim();
        // The text is trimmed first, so a tenant made only of spaces counts as missing. After the
        // warning the method returns, leaving the window and its edits as they are.
        if (tenant.isEmpty()) {
            Notifications.getInstance().show(Notifications.Type.WARNING, "Tenant é obrigatório, faça o login!");
            return;
        }

        String proxyUrl = jtfProxyTargetUrl.getText().trim();
        // The same rule applies to the proxy URL: blank after trimming stops the save with a
        // warning. Only these two fields are checked; the folder fields are saved trimmed even
        // when empty.
        if (proxyUrl.isEmpty()) {
            Notifications.getInstance().show(Notifications.Type.WARNING, "URL de destino do proxy é obrigatória!");
            return;
        }

        boolean padraoSaidaTr = jcbPadraoSaidaTr.isSelected();
        // The model holds Integer values because it was built from ints, so the cast matches and
        // unboxes into the int passed to the setter below.
        int intervalo = (Integer) jsIntervaloMinutos.getModel().getValue();

        // NFe
        String nfePastaProcessamento = jtfNfePastaProcessamento.getText().trim();
        // Each folder text is trimmed so that spaces around a path are not stored.
        String nfePastasSincronizacao = jtfNfePastasSincronizacao.getText().trim();
        String nfePastaConvertido = jtfNfePastaConvertido.getText().trim();
        String nfePastaRelatorio = jtfNfePastaRelatorio.getText().trim();

        // CTe
        String ctePastaProcessamento = jtfCtePastaProcessamento.getText().trim();
        String ctePastasSincronizacao = jtfCtePastasSincronizacao.getText().trim();
        String ctePastaConvertido = jtfCtePastaConvertido.getText().trim();
        String ctePastaRelatorio = jtfCtePastaRelatorio.getText().trim();

        // NFSe
        String nfsePastaProcessamento = jtfNfsePastaProcessamento.getText().trim();
        String nfsePastasSincronizacao = jtfNfsePastasSincronizacao.getText().trim();
        String nfsePastaConvertido = jtfNfsePastaConvertido.getText().trim();
        String nfsePastaRelatorio = jtfNfsePastaRelatorio.getText().trim();

        // A fresh Config is built here, not the object loaded in buscaConfig.
        Config config = new Config();
        // This reverses the mapping in buscaConfig: ticked saves APENAS_ERROS and unticked saves
        // COMPLETO, so a stored null report type becomes COMPLETO after the first save.
        config.setTipoRelatorio(jcbGerarRelatorioSomenteErros.isSelected() ? TipoRelatorio.APENAS_ERROS
                : TipoRelatorio.COMPLETO);
        config.setTenant(tenant);
        config.setPadraoSaidaTr(padraoSaidaTr);
        config.setIntervaloMinutos(intervalo);
        config.setNfePastaProcessamento(nfePastaProcessamento);
        config.setNfePastasSincronizacao(nfePastasSincronizacao);
        config.setNfePastaConvertido(nfePastaConvertido);
        config.setNfePastaRelatorio(nfePastaRelatorio);
        config.setNfeCriarTagVNFTot(jcbCriarTagVNFTot.isSelected());
        config.setCtePastaProcessamento(ctePastaProcessamento);
        config.setCtePastasSincronizacao(ctePastasSincronizacao);
        config.setCtePastaConvertido(ctePastaConvertido);
        config.setCtePastaRelatorio(ctePastaRelatorio);
        config.setNfsePastaProcessamento(nfsePastaProcessamento);
        config.setNfsePastasSincronizacao(nfsePastasSincronizacao);
        config.setNfsePastaConvertido(nfsePastaConvertido);
        config.setNfsePastaRelatorio(nfsePastaRelatorio);

        // Proxy
        config.setProxyTargetBaseUrl(proxyUrl);
        // Unlike the other text values, the interceptor text is passed untrimmed, exactly as the
        // ProxyConfig dialog wrote it.
        config.setProxyConfig(jtfProxyConfig.getText());
        // The cast holds because the combo's model was filled only with EstrategiaErroProxy
        // constants.
        config.setProxyEstrategiaErro((EstrategiaErroProxy) jcbProxyEstrategiaErro.getSelectedItem());
        config.setProxySalvarArquivoOriginal(jcbProxySalvarArquivoOriginal.isSelected());
        config.setProxySalvarArquivoConvertido(jcbProxySalvarArquivoConvertido.isSelected());

        try {
            // saveConfig runs first; the tray update and the success toast happen only if it
            // returns normally.
            viewService.saveConfig(config);
            // Passes the folders returned by config.getPastasMonitorar() to the PainelTray
            // instance, so the set it monitors follows what was just saved.
            PainelTray.getInstancia().setPastasProcessarParaMonitorar(config.getPastasMonitorar());
            Notifications.getInstance().show(Notifications.Type.SUCCESS, "Configuração salva!");
        } catch (Exception e) {
            log.error("Erro ao salvar Config", e);
            Notifications.getInstance().show(Notifications.Type.ERROR, "Problemas ao salvar configuração!");
        }

    }

    // Variables declaration//GEN-BEGIN:variables
    private JPanel jPanel1;
    /**
     * Holds the five tabs in the order they were added; the form never reads or changes the
     * selected tab.
     */
    private JTabbedPane jTabbedPane;
    /**
     * Nine ButtonPesquisar fields, three per document type, are directory choosers, each wired in
     * the constructor to fill one folder field. jbListaProxyConfig uses the same type but opens
     * the ProxyConfig dialog instead.
     */
    private ButtonPesquisar jbBuscaPastaConvertidoCte;
    private ButtonPesquisar jbBuscaPastaConvertidoNfe;
    private ButtonPesquisar jbBuscaPastaConvertidoNfse;
    private ButtonPesquisar jbBuscaPastaCte;
    private ButtonPesquisar jbBuscaPastaNfe;
    private ButtonPesquisar jbBuscaPastaNfse;
    private ButtonPesquisar jbBuscaPastaRelatorioCte;
    private ButtonPesquisar jbBuscaPastaRelatorioNfe;
    private ButtonPesquisar jbBuscaPastaRelatorioNfse;
    /**
     * These three buttons open the ListaPastasSincronizar dialog for the sync-folder list of their
     * document type.
     */
    private ButtonPesquisarListar jbBuscaPastasSincronizacaoCte;
    private ButtonPesquisarListar jbBuscaPastasSincronizacaoNfe;
    private ButtonPesquisarListar jbBuscaPastasSincronizacaoNfse;
    /**
     * Closes the window with dispose(), which also clears the shared instance.
     */
    private ButtonFechar jbFechar;
    private ButtonPesquisar jbListaProxyConfig;
    /**
     * Opens the login dialog that supplies the tenant.
     */
    private ButtonPrimary jbObterTenant;
    private ButtonSalvar jbSalvar;
    /**
     * Calls viewService.sincronizacaoManual() after an info toast.
     */
    private ButtonSincronizarManual jbSincronizacaoManual;
    private JCheckBox jcbCriarTagVNFTot;
    /**
     * Mapped to TipoRelatorio on both load and save.
     */
    private JCheckBox jcbGerarRelatorioSomenteErros;
    private JCheckBox jcbPadraoSaidaTr;
    /**
     * Typed to the enum, so buscaConfig selects EstrategiaErroProxy constants and salvar casts the
     * selection back to one.
     */
    private JComboBox<EstrategiaErroProxy> jcbProxyEstrategiaErro;
    private JCheckBox jcbProxySalvarArquivoConvertido;
    private JCheckBox jcbProxySalvarArquivoOriginal;
    /**
     * Labels only, with no behaviour. Going by their text, jlPastaExclusao, jlPastaExclusao1 and
     * jlPastaExclusao2 caption the processed-files folders, while jlPastaExclusao3 to
     * jlPastaExclusao5 caption the converted-files folders.
     */
    private JLabel jlEmpresa1;
    private JLabel jlIntervaloMinutos;
    private JLabel jlPastaExclusao;
    private JLabel jlPastaExclusao1;
    private JLabel jlPastaExclusao2;
    private JLabel jlPastaExclusao3;
    private JLabel jlPastaExclusao4;
    private JLabel jlPastaExclusao5;
    private JLabel jlPastaRelatorio;
    private JLabel jlPastaRelatorio1;
    private JLabel jlPastaRelatorio2;
    private JLabel jlPastasSincronizacao;
    private JLabel jlPastasSincronizacao1;
    private JLabel jlPastasSincronizacao2;
    private JLabel jlPastasSincronizacao3;
    private JLabel jlProxyEstrategiaErro;
    private JLabel jlProxyTargetUrl;
    private JLabel jlProxyTargetUrl1;
    private JPanel jpCte;
    /**
     * Panel of the proxy tab.
     */
    private JPanel jpMastersafProxy;
    private JPanel jpNfe;
    private JPanel jpNfse;
    private JPanel jpPrincipal;
    /**
     * Interval in minutes, loaded from and saved to Config.
     */
    private JSpinner jsIntervaloMinutos;
    /**
     * Slider half of the batch-size pair; salvar reads this control, not the spinner, when it
     * stores the size.
     */
    private JSlider jsTamanhoLote;
    /**
     * Spinner half of the batch-size pair, kept equal to the slider by the constructor's
     * listeners.
     */
    private JSpinner jspTamanhoLote;
    /**
     * Folder fields per document type (processed, converted, report and sync list), each loaded by
     * buscaConfig and saved trimmed by salvar.
     */
    private TTextField jtfCtePastaConvertido;
    private TTextField jtfCtePastaProcessamento;
    private TTextField jtfCtePastaRelatorio;
    private TTextField jtfCtePastasSincronizacao;
    private TTextField jtfNfePastaConvertido;
    private TTextField jtfNfePastaProcessamento;
    private TTextField jtfNfePastaRelatorio;
    private TTextField jtfNfePastasSincronizacao;
    private TTextField jtfNfsePastaConvertido;
    private TTextField jtfNfsePastaProcessamento;
    private TTextField jtfNfsePastaRelatorio;
    private TTextField jtfNfsePastasSincronizacao;
    /**
     * Read-only interceptor text, saved untrimmed.
     */
    private TTextField jtfProxyConfig;
    /**
     * Proxy destination URL, which salvar requires to be non-blank.
     */
    private TTextField jtfProxyTargetUrl;
    /**
     * Read-only tenant, which salvar requires to be non-blank.
     */
    private TTextField jtfTenant;
    // End of variables declaration//GEN-END:variables
}
