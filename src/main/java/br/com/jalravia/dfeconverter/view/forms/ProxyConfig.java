/*
 * Shows a modal dialog where the user builds a list of proxy rules, each made of a request method,
 * a route to intercept and a JSON path, and returns the list as one string. The constructor parses
 * an incoming semicolon-separated string into ProxyRuleDTO rows through ProxyRuleDTO.fromString.
 * get() shows the dialog, blocks while it is open, then joins each row's toString with semicolons.
 * getInstance keeps one dialog in a static field, and closing the window clears it. The add and
 * remove buttons edit the shared table model directly, so get() reads exactly what the user left
 * in the table.
 */
package br.com.jalravia.dfeconverter.view.forms;

import br.com.jalravia.dfeconverter.SpringContext;
import br.com.jalravia.dfeconverter.model.dto.ProxyRuleDTO;
import br.com.jalravia.dfeconverter.service.ViewService;
import br.com.jalravia.dfeconverter.view.components.renderer.ProxyRuleCellRenderer;
import br.com.jalravia.dfeconverter.view.util.TableColumnAdjuster;

import com.towel.el.annotation.AnnotationResolver;
import com.towel.swing.table.ObjectTableModel;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyConfig extends javax.swing.JDialog {

    private static final Logger log = LoggerFactory.getLogger(ProxyConfig.class);
    /**
     * Holds the dialog handed out by getInstance; null before the first call and again after the
     * window is closed.
     */
    private static ProxyConfig eventos;
    private final ViewService viewService;
    private SwingWorker<List<ProxyRuleDTO>, Void> worker;

    /**
     * The column spec pairs each ProxyRuleDTO property with its header text, giving three columns;
     * these headers are the names adjustColumn looks up in the constructor.
     */
    AnnotationResolver resolverEventos = new AnnotationResolver(ProxyRuleDTO.class);
    final ObjectTableModel<ProxyRuleDTO> tableModelEventos = new ObjectTableModel<>(resolverEventos, "method:Metodo,route:Rota Interceptar,jsonPathSegments:Caminho JSON");

    /**
     * Because the dialog is modal, setVisible(true) blocks until it is closed, so the rows read
     * next are those the user left. Two rows give "r1;r2", and an empty table gives an empty
     * string. For the result to load back through the constructor, each row's toString must
     * produce text that fromString accepts and that contains no ';'.
     */
    public String get() {
        this.setVisible(true);

        List<ProxyRuleDTO> lista = tableModelEventos.getData();

        return lista.stream()
                .map(ProxyRuleDTO::toString)
                .collect(Collectors.joining(";"));
    }

    /**
     * Returns the current dialog if one exists, in which case proxyConfig is ignored; otherwise it
     * builds a modal dialog owned by the Configuracoes frame and preloaded from proxyConfig.
     */
    public static ProxyConfig getInstance(String proxyConfig) {
        if (eventos == null)
            eventos = new ProxyConfig(Configuracoes.getInstance(), true, proxyConfig);

        return eventos;
    }

    public ProxyConfig(java.awt.Frame parent, boolean modal, String proxyConfig) {
        super(parent, modal);

        // Runs first because every listener and setting below uses the components it creates.
        initComponents();

        // Clearing the static field means that after this dialog closes, getInstance builds a new
        // one loaded from the string passed at that time.
        super.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                eventos = null;
            }
        });

        Image imagem = Toolkit.getDefaultToolkit().createImage(Eventos.class.getClassLoader().getResource("icons/tracker-icon.png"));
        super.setIconImage(imagem);

        // The service comes from the Spring context, so the context must already be started when
        // this dialog is built; its app info becomes the title prefix.
        viewService = SpringContext.getBean(ViewService.class);
        this.setTitle(viewService.getAppInfo() + " - Proxy Configurar");

        // Builds the rule text as metodo|rota|caminho and lets ProxyRuleDTO.fromString validate
        // it; a null result is reported and nothing is added. Route and path are trimmed first, so
        // whitespace-only input counts as empty. On success only the two text fields are cleared,
        // and the selected method stays for the next rule.
        jbAdicionar.addActionListener(evt -> {
            String metodo = (String) jcbMetodo.getSelectedItem();
            String rota = jtfRota.getText().trim();
            String caminho = jtfCaminhoJson.getText().trim();

            if ((metodo != null && metodo.isEmpty()) || rota.isEmpty() || caminho.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Preencha todos os campos para adicionar uma nova regra.", "Atenção", JOptionPane.WARNING_MESSAGE);
                return;
            }

            ProxyRuleDTO novaRegra = ProxyRuleDTO.fromString(metodo + "|" + rota + "|" + caminho);
            if (novaRegra == null) {
                JOptionPane.showMessageDialog(this, "Regra inválida. Verifique os dados e tente novamente.", "Atenção", JOptionPane.WARNING_MESSAGE);
                return;
            }

            tableModelEventos.add(novaRegra);
            jtfRota.setText("");
            jtfCaminhoJson.setText("");
        });

        // The selected view row is converted to a model index before removal, so the matching rule
        // is removed even when view and model order differ; with no sorter on the table the two
        // indexes are equal.
        jbRemover.addActionListener(evt -> {
            int selectedRow = jtLista.getSelectedRow();

            if (selectedRow >= 0) {
                int modelRow = jtLista.convertRowIndexToModel(selectedRow);
                tableModelEventos.remove(modelRow);
            } else {
                JOptionPane.showMessageDialog(this, "Selecione uma regra para remover.", "Atenção", JOptionPane.WARNING_MESSAGE);
            }
        });

        // The model is attached before the renderers are set because setModel rebuilds the table's
        // columns by default, which would drop renderers set on earlier columns.
        jtLista.setModel(tableModelEventos);

        // The same renderer is registered as the default for Object and on each column; a renderer
        // set on a column takes precedence over the class default.
        ProxyRuleCellRenderer cellRenderer = new ProxyRuleCellRenderer();
        jtLista.setDefaultRenderer(Object.class, cellRenderer);

        IntStream.range(0, tableModelEventos.getColumnCount()).forEach(columnIndex ->
            jtLista.getColumnModel().getColumn(columnIndex).setCellRenderer(cellRenderer)
        );

        // Columns are found by header text, so these three names must match the headers in the
        // table model's column spec.
        TableColumnAdjuster tca = new TableColumnAdjuster(jtLista);
        tca.setDynamicAdjustment(true);
        tca.adjustColumn("Metodo", 55);
        tca.adjustColumn("Rota Interceptar", 300);
        tca.adjustColumn("Caminho JSON", 300);

        // Loads the starting rules: "A;B" splits into two entries, each parsed by fromString, and
        // an entry that fromString returns null for is dropped instead of failing the whole load.
        // String.split drops trailing empty strings, so a trailing ';' adds nothing, and a null or
        // empty string leaves the table empty.
        if (proxyConfig != null && !proxyConfig.isEmpty()) {
            List<ProxyRuleDTO> lista = Arrays.stream(proxyConfig.split(";"))
                                            .map(ProxyRuleDTO::fromString)
                                            .filter(Objects::nonNull)
                                            .collect(Collectors.toList());

            tableModelEventos.addAll(lista);
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jpFiltroEventos = new javax.swing.JPanel();
        jcbMetodo = new javax.swing.JComboBox<>();
        jLabel2 = new javax.swing.JLabel();
        jtfRota = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jtfCaminhoJson = new javax.swing.JTextField();
        jbAdicionar = new br.com.jalravia.dfeconverter.view.components.button.ButtonAdicionar();
        jbRemover = new br.com.jalravia.dfeconverter.view.components.button.ButtonRemover();
        jpFundoEventos = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jtLista = new javax.swing.JTable();

        // Disposing on close is what fires the windowClosed event that the constructor relies on
        // to reset the static instance.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(764, 294));
        setPreferredSize(new java.awt.Dimension(764, 294));

        jpFiltroEventos.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
        jpFiltroEventos.setPreferredSize(new java.awt.Dimension(70, 80));

        // Only POST, PUT and PATCH can be chosen, so every rule added through the form uses one of
        // these three methods.
        jcbMetodo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "POST", "PUT", "PATCH" }));
        jcbMetodo.setPreferredSize(new java.awt.Dimension(76, 35));

        jLabel2.setText("Metodo:");

        jtfRota.setPreferredSize(new java.awt.Dimension(68, 35));

        jLabel3.setText("Rota para interceptar:");

        jLabel4.setText("Atributo com XML (JSON):");

        jtfCaminhoJson.setPreferredSize(new java.awt.Dimension(68, 35));

        jbAdicionar.setText("");
        jbAdicionar.setPreferredSize(new java.awt.Dimension(50, 35));

        jbRemover.setText("");
        jbRemover.setPreferredSize(new java.awt.Dimension(50, 35));

        javax.swing.GroupLayout jpFiltroEventosLayout = new javax.swing.GroupLayout(jpFiltroEventos);
        jpFiltroEventos.setLayout(jpFiltroEventosLayout);
        // Lays the input panel out in one row: the method, route and JSON path groups each stack a
        // label above its input, the route and path fields grow to share extra width, and the add
        // and remove buttons follow at their preferred size.
        jpFiltroEventosLayout.setHorizontalGroup(
                jpFiltroEventosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(
                                jpFiltroEventosLayout.createSequentialGroup()
                                        .addGroup(
                                                jpFiltroEventosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(jLabel2).addComponent(jcbMetodo, javax.swing.GroupLayout.PREFERRED_SIZE, 94,
                                                                javax.swing.GroupLayout.PREFERRED_SIZE)
                                        ).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
                                                jpFiltroEventosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jLabel3)
                                                        .addComponent(
                                                                jtfRota, javax.swing.GroupLayout.DEFAULT_SIZE, 235, Short.MAX_VALUE)
                                        ).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
                                                jpFiltroEventosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                                                        jpFiltroEventosLayout.createSequentialGroup().addComponent(jLabel4).addGap(0, 141, Short.MAX_VALUE)
                                                ).addComponent(jtfCaminhoJson, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        ).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jbAdicionar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jbRemover, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addContainerGap()
                        )
        );
        // Vertically the labels share a baseline above the inputs, and a flexible gap at the top
        // pushes the inputs and buttons to the bottom of the panel.
        jpFiltroEventosLayout.setVerticalGroup(
                jpFiltroEventosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                        jpFiltroEventosLayout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE)
                                .addGroup(
                                        jpFiltroEventosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                                                javax.swing.GroupLayout.Alignment.TRAILING, jpFiltroEventosLayout.createSequentialGroup().addGroup(
                                                        jpFiltroEventosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(jLabel2)
                                                                .addComponent(jLabel3)
                                                ).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
                                                        jpFiltroEventosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                                .addComponent(jcbMetodo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                .addComponent(jtfRota, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                        javax.swing.GroupLayout.PREFERRED_SIZE)
                                                )
                                        ).addGroup(
                                                javax.swing.GroupLayout.Alignment.TRAILING, jpFiltroEventosLayout.createSequentialGroup().addComponent(jLabel4).addPreferredGap(
                                                        javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(
                                                                jpFiltroEventosLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                                        .addComponent(jbAdicionar, javax.swing.GroupLayout.Alignment.TRAILING,
                                                                                javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                                        .addComponent(jtfCaminhoJson, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        )
                                        ).addComponent(jbRemover, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                )
                )
        );

        // The input row sits at the top and the table panel fills the rest of the window.
        getContentPane().add(jpFiltroEventos, java.awt.BorderLayout.NORTH);

        jpFundoEventos.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 2, 2, 2));
        jpFundoEventos.setLayout(new java.awt.BorderLayout());

        // With auto resize off, columns keep their own widths instead of being stretched to the
        // viewport, so wider content scrolls horizontally. Single selection lets the remove button
        // act on exactly one rule through getSelectedRow.
        jtLista.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jtLista.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jtLista.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jtLista);

        jpFundoEventos.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        getContentPane().add(jpFundoEventos, java.awt.BorderLayout.CENTER);

        // pack runs before setLocationRelativeTo(null) because centering on the screen uses the
        // size that pack computes.
        pack();
        setLocationRelativeTo(null);
    }

    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JScrollPane jScrollPane1;
    private br.com.jalravia.dfeconverter.view.components.button.ButtonAdicionar jbAdicionar;
    private br.com.jalravia.dfeconverter.view.components.button.ButtonRemover jbRemover;
    private javax.swing.JComboBox<String> jcbMetodo;
    private javax.swing.JPanel jpFiltroEventos;
    private javax.swing.JPanel jpFundoEventos;
    private javax.swing.JTable jtLista;
    private javax.swing.JTextField jtfCaminhoJson;
    private javax.swing.JTextField jtfRota;
}
