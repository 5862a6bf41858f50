/*
 * Shows a window that lists events filtered by date range, description text and status, loading
 * them in the background from ViewService so the Swing thread stays free. The constructor builds
 * the components and then wires the F5 key, the search button and a double-click that opens one
 * event. It also sets today as the default range, fills the status combo and attaches the table
 * model and renderers before running the first search. listarEventos shows the spinner card,
 * cancels any search still running, builds the filter and calls the service in a SwingWorker. Its
 * done() replaces the table rows and, unless that worker was cancelled, switches back to the table
 * card. A static field keeps a single open window for getInstance and is cleared when the window
 * closes.
 */
package br.com.jalravia.dfeconverter.view.forms;

import br.com.jalravia.dfeconverter.SpringContext;
import br.com.jalravia.dfeconverter.model.dto.evento.EventoDTO;
import br.com.jalravia.dfeconverter.model.dto.evento.EventoQueryDTO;
import br.com.jalravia.dfeconverter.model.enums.StatusEvento;
import br.com.jalravia.dfeconverter.service.ViewService;
import br.com.jalravia.dfeconverter.view.components.button.ButtonPesquisar;
import br.com.jalravia.dfeconverter.view.components.datetime.component.date.DatePicker;
import raven.datetime.component.date.DatePicker.DateSelectionMode;
import br.com.jalravia.dfeconverter.view.components.renderer.EventosCellRenderer;
import br.com.jalravia.dfeconverter.view.components.spinner.SpinnerProgress;
import br.com.jalravia.dfeconverter.view.components.toast.Notifications;
import br.com.jalravia.dfeconverter.view.util.TrackerUtil;

import com.towel.el.annotation.AnnotationResolver;
import com.towel.swing.table.ObjectTableModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Eventos extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(Eventos.class);

    /**
     * Single window handed out by getInstance; reset to null in windowClosed so the next call
     * builds a fresh frame instead of returning a disposed one.
     */
    private static Eventos eventos;
    private final ViewService viewService;
    /**
     * Most recent search, kept so that a new search can cancel one that has not finished yet.
     */
    private SwingWorker<List<EventoDTO>, Void> worker;
    AnnotationResolver resolverEventos = new AnnotationResolver(EventoDTO.class);
    /**
     * Each "field:Header" pair becomes one column, in order: dataEvento, status, descricao.
     * configurarColunas sizes columns 0, 1 and 2 by that order, so reordering the pairs changes
     * which column gets which width.
     */
    final ObjectTableModel<EventoDTO> tableModelEventos = new ObjectTableModel<>(resolverEventos,
            "dataEvento:Data do Evento,status:Status,descricao:Descrição");
    // <editor-fold defaultstate="collapsed" desc="Componentes">
    private DatePicker dpPeriodoDataEvento;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane1;
    private ButtonPesquisar jbBuscar;
    private JComboBox<String> jcbStatus;
    private JFormattedTextField jftfPeriodoDataEvento;
    private JPanel jpFiltroEventos;
    private JPanel jpFundoEventos;
    private JPanel jpProgresso;
    private JTable jtEventos;
    private JTextField jtfDescricao;
    private SpinnerProgress spProgresso;
    // </editor-fold>

    public static Eventos getInstance() {
        // Created lazily on first call and reused until the window is closed.
        if (eventos == null) {
            eventos = new Eventos();
        }
        return eventos;
    }

    public Eventos() {
        initComponents();
        // windowClosed fires here because initComponents sets DISPOSE_ON_CLOSE, so closing the
        // frame really disposes it.
        super.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(final WindowEvent evt) {
                // Libera a instância única
                eventos = null;
            }
        });

        // Icone default do form
        final Image imagem = Toolkit.getDefaultToolkit().createImage(Eventos.class.getClassLoader().getResource("icons/tracker-icon.png"));
        super.setIconImage(imagem);

        // Spring
        viewService = SpringContext.getBean(ViewService.class);
        // Replaces the fixed title set in initComponents with the text supplied by the service.
        setTitle(viewService.getAppInfo());

        // The F5 listener goes on every JComponent under the content pane, so F5 reruns the search
        // whichever field has focus. It must run after initComponents, otherwise there are no
        // components to find.
        TrackerUtil.findComponents(getRootPane().getContentPane(), JComponent.class).forEach(component -> component.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent evt) {
                if (evt.getKeyCode() == KeyEvent.VK_F5) {
                    listarEventos();
                }
            }
        }));

        jtEventos.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent evt) {
                // Reacts only to a double-click with the left button, which is button 1.
                if (evt.getClickCount() == 2 && evt.getButton() == 1) {
                    final int row = jtEventos.rowAtPoint(evt.getPoint());
                    final int linha = jtEventos.getSelectedRow();
                    // The detail window opens only while the table has a selected row. The event
                    // shown is read from the model at the row under the pointer.
                    if (linha >= 0) {
                        final EventoDTO evento = tableModelEventos.getValue(row);
                        final EventoVisualizar formEventoVisualizar = new EventoVisualizar(evento);
                        formEventoVisualizar.setVisible(true);
                    }
                }
            }
        });

        jbBuscar.addActionListener(evt -> listarEventos());

        final LocalDate hoje = LocalDate.now();
        // Both ends are today, so the first search in this constructor returns only today's events
        // until the user picks another range.
        dpPeriodoDataEvento.setSelectedDateRange(hoje, hoje);
        preencherStatus();

        jtEventos.setModel(tableModelEventos);
        final EventosCellRenderer cellRenderer = new EventosCellRenderer();
        jtEventos.setDefaultRenderer(Object.class, cellRenderer);
        // The renderer is set as the default for Object and also on each of the three columns, so
        // columns whose class is not Object use it too.
        IntStream.range(0, tableModelEventos.getColumnCount()).forEach(columnIndex -> jtEventos.getColumnModel().getColumn(columnIndex).setCellRenderer(cellRenderer));
        configurarColunas();
        // The first load runs last, once the model, renderers and filter defaults are all in
        // place.
        listarEventos();
    }

    /**
     * The first two columns are fixed at 150 and 200 pixels because min, max and preferred are
     * equal. The description column can range from 200 to 8000 pixels, starting at 600. With
     * AUTO_RESIZE_OFF, widths are kept as set and the scroll pane scrolls sideways.
     */
    private void configurarColunas() {
        jtEventos.getColumnModel().getColumn(0).setMinWidth(150);
        jtEventos.getColumnModel().getColumn(0).setMaxWidth(150);
        jtEventos.getColumnModel().getColumn(0).setPreferredWidth(150);

        jtEventos.getColumnModel().getColumn(1).setMinWidth(200);
        jtEventos.getColumnModel().getColumn(1).setMaxWidth(200);
        jtEventos.getColumnModel().getColumn(1).setPreferredWidth(200);

        jtEventos.getColumnModel().getColumn(2).setMinWidth(200);
        jtEventos.getColumnModel().getColumn(2).setMaxWidth(8000);
        jtEventos.getColumnModel().getColumn(2).setPreferredWidth(600);
    }

    /**
     * Index 0 is "-", meaning no status filter; listarEventos skips the status when that index is
     * selected. The remaining items are the enum descriptions in declaration order, turned back
     * into enum values by StatusEvento.get.
     */
    private void preencherStatus() {
        jcbStatus.removeAllItems();
        jcbStatus.addItem("-");
        for (StatusEvento status : StatusEvento.values()) {
            jcbStatus.addItem(status.getDescricao());
        }
    }

    /**
     * The card names must match the names used when the cards are added in initComponents,
     * "tabela" for the scroll pane and "progresso" for the spinner.
     */
    private void setProgresso(final boolean visivel) {
        final CardLayout cl = (CardLayout) jpFundoEventos.getLayout();
        cl.show(jpFundoEventos, visivel ? "progresso" : "tabela");
    }

    // @formatter:off
    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        dpPeriodoDataEvento = new DatePicker();
        jpFiltroEventos = new JPanel();
        jftfPeriodoDataEvento = new JFormattedTextField();
        jLabel1 = new JLabel();
        jcbStatus = new JComboBox<>();
        jLabel2 = new JLabel();
        jtfDescricao = new JTextField();
        jLabel3 = new JLabel();
        jbBuscar = new ButtonPesquisar();
        jpFundoEventos = new JPanel();
        jScrollPane1 = new JScrollPane();
        jtEventos = new JTable();
        jpProgresso = new JPanel();
        spProgresso = new SpinnerProgress();

        dpPeriodoDataEvento.setCloseAfterSelected(true);
        // Range mode, so the picker holds a start date and an end date, which listarEventos copies
        // into the filter.
        dpPeriodoDataEvento.setDateSelectionMode(DateSelectionMode.BETWEEN_DATE_SELECTED);
        dpPeriodoDataEvento.setEditor(jftfPeriodoDataEvento);
        dpPeriodoDataEvento.setUsePanelOption(true);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("DF-e Converter - Eventos");
        setMinimumSize(new Dimension(887, 438));
        setPreferredSize(new Dimension(887, 438));

        jpFiltroEventos.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        jpFiltroEventos.setPreferredSize(new Dimension(70, 80));

        jftfPeriodoDataEvento.setPreferredSize(new Dimension(200, 35));

        jLabel1.setText("Periodo Data Evento:");

        jcbStatus.setPreferredSize(new Dimension(76, 35));

        jLabel2.setText("Status:");

        jtfDescricao.setPreferredSize(new Dimension(68, 35));

        jLabel3.setText("Descrição:");

        jbBuscar.setText("Buscar (F5)");
        jbBuscar.setPreferredSize(new Dimension(140, 35));

        GroupLayout jpFiltroEventosLayout = new GroupLayout(jpFiltroEventos);
        jpFiltroEventos.setLayout(jpFiltroEventosLayout);
        jpFiltroEventosLayout.setHorizontalGroup(
            jpFiltroEventosLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(jpFiltroEventosLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(jpFiltroEventosLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jftfPeriodoDataEvento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel1))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jpFiltroEventosLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jpFiltroEventosLayout.createSequentialGroup()
                            .addComponent(jLabel3)
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addComponent(jtfDescricao, GroupLayout.DEFAULT_SIZE, 318, Short.MAX_VALUE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jpFiltroEventosLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jLabel2)
                        .addComponent(jcbStatus, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jbBuscar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );
        jpFiltroEventosLayout.setVerticalGroup(
            jpFiltroEventosLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, jpFiltroEventosLayout.createSequentialGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
                    .addGroup(jpFiltroEventosLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel1)
                        .addComponent(jLabel2)
                        .addComponent(jLabel3))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(jpFiltroEventosLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jftfPeriodoDataEvento, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jcbStatus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jtfDescricao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jbBuscar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                )
        );

        getContentPane().add(jpFiltroEventos, BorderLayout.NORTH);

        jpFundoEventos.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        // With CardLayout the first card added, the table, is the one shown until setProgresso
        // switches cards.
        jpFundoEventos.setLayout(new CardLayout());

        jtEventos.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jtEventos.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jtEventos.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jtEventos);

        jpFundoEventos.add(jScrollPane1, "tabela");

        jpProgresso.setLayout(new GridBagLayout());

        spProgresso.setIndeterminate(true);
        jpProgresso.add(spProgresso, new GridBagConstraints());

        jpFundoEventos.add(jpProgresso, "progresso");

        getContentPane().add(jpFundoEventos, BorderLayout.CENTER);

        // pack sizes the frame from the preferred sizes; passing null to setLocationRelativeTo
        // centres it on the screen.
        pack();
        setLocationRelativeTo(null);
    }//GEN-END:initComponents
    // @formatter:on

    public void listarEventos() {
        // The spinner appears at once, before any work starts, and stays until a worker that was
        // not cancelled reaches its finally block.
        setProgresso(true);

        if (worker != null && !worker.isDone()) {
            // cancel(true) also interrupts the old worker's thread. Its done() then gets a
            // CancellationException and leaves the spinner showing for this new search.
            worker.cancel(true);
        }

        worker = new SwingWorker<List<EventoDTO>, Void>() {
            @Override
            protected List<EventoDTO> doInBackground() throws Exception {
                final EventoQueryDTO filtro = new EventoQueryDTO();

                // When no range is selected, neither date bound is set and the search is not
                // limited by date.
                if (dpPeriodoDataEvento.isDateSelected()) {
                    filtro.setDataEventoInicio(dpPeriodoDataEvento.getSelectedDateStart());
                    filtro.setDataEventoFim(dpPeriodoDataEvento.getSelectedDateFinal());
                }

                // trimToNull turns a blank or spaces-only field into null, so "  " means no
                // description filter, while " nfe " becomes "nfe".
                filtro.setDescricao(StringUtils.trimToNull(jtfDescricao.getText()));
                // Index 0 is the "-" entry added by preencherStatus, so no status is sent for it.
                if (jcbStatus.getSelectedIndex() != 0) {
                    final StatusEvento status = StatusEvento.get(jcbStatus.getSelectedItem().toString());
                    filtro.setStatus(status);
                }

                // Runs on the worker thread; the table is filled only later in done().
                return viewService.getAllEventos(filtro);
            }

            @Override
            protected void done() {
                try {
                    // get() returns the list from doInBackground. It throws CancellationException
                    // if the worker was cancelled and an ExecutionException, caught below, if the
                    // service call failed.
                    final List<EventoDTO> listar = get();
                    // Clearing before addAll replaces the previous results instead of appending to
                    // them.
                    tableModelEventos.clear();
                    tableModelEventos.addAll(listar);
                } catch (final CancellationException e) {
                    // Faz nada!!!!
                } catch (final Exception e) {
                    // A failure is logged and shown as an error toast; the table keeps whatever
                    // rows it had before.
                    log.error("Erro ao listar eventos", e);
                    Notifications.getInstance().show(Notifications.Type.ERROR, "Erro ao listar eventos");
                } finally {
                    // The table card comes back whether the search succeeded or failed; a cancelled
                    // search leaves it to the search that replaced it.
                    if (!isCancelled()) {
                        setProgresso(false);
                    }
                }
            }
        };

        worker.execute();
    }
}
