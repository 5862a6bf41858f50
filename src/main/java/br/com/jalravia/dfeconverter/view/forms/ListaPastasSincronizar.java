/*
 * Shows a modal dialog for editing a list of folders that arrives and leaves as one string with
 * entries separated by ";". The constructor splits the incoming string into the list, and get()
 * shows the dialog and blocks until it is disposed. get() then returns retornoPastas: the joined,
 * de-duplicated list if Salvar was pressed, or the original string if the dialog was closed any
 * other way. Adicionar appends a folder chosen in a directory chooser. Remover deletes the
 * selected entry and moves the selection to a neighbour.
 */
package br.com.jalravia.dfeconverter.view.forms;

import br.com.jalravia.dfeconverter.view.components.button.ButtonAdicionar;
import br.com.jalravia.dfeconverter.view.components.button.ButtonFechar;
import br.com.jalravia.dfeconverter.view.components.button.ButtonRemover;
import br.com.jalravia.dfeconverter.view.components.button.ButtonSalvar;
import br.com.jalravia.dfeconverter.view.components.filechooser.api.JnaFileChooser;
import br.com.jalravia.dfeconverter.view.components.renderer.ListStripedCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileSystemView;

public class ListaPastasSincronizar extends JDialog {

    private final DefaultListModel<String> listaPastasModel;
    /**
     * Starts as the incoming string, so closing without saving returns the input unchanged.
     */
    private String retornoPastas;

    // <editor-fold defaultstate="collapsed" desc="Componentes">
    private JScrollPane jScrollPane1;
    private ButtonAdicionar jbAdicionar;
    private ButtonFechar jbFechar;
    private ButtonRemover jbRemover;
    private ButtonSalvar jbSalvar;
    private JList<String> jlPastasSincronizar;
    private JPanel jpFundoAcoes;
    private JPanel jpFundoPastas;
    // </editor-fold>

    public ListaPastasSincronizar(final Frame parent, final boolean modal, final String pastas) {
        super(parent, modal);
        initComponents();
        retornoPastas = pastas;

        listaPastasModel = new DefaultListModel<>();

        jlPastasSincronizar.setModel(listaPastasModel);
        jlPastasSincronizar.setCellRenderer(new ListStripedCellRenderer());

        // A null or blank input leaves the list empty. Otherwise "A;B" becomes two rows;
        // String.split drops empty pieces at the end, so "A;B;" also gives two.
        if (pastas != null && !"".equals(pastas.trim())) {
            listaPastasModel.clear();
            Arrays.asList(pastas.split(";")).forEach(listaPastasModel::addElement);
            if (listaPastasModel.size() > 0) {
                // Preselecting the first row gives Remover a target without a click.
                jlPastasSincronizar.setSelectedIndex(0);
            }
        }
    }

    public static ListaPastasSincronizar monta(final Frame parent, final String pastas) {
        // Always modal, which get() relies on to wait until the dialog closes.
        return new ListaPastasSincronizar(parent, true, pastas);
    }

    public String get() {
        // On a modal dialog setVisible(true) returns only after dispose(), so retornoPastas
        // already holds the final value on the next line.
        setVisible(true);
        return retornoPastas;
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        jpFundoPastas = new JPanel();
        jScrollPane1 = new JScrollPane();
        jlPastasSincronizar = new JList<>();
        jpFundoAcoes = new JPanel();
        jbSalvar = new ButtonSalvar();
        jbFechar = new ButtonFechar();
        jbRemover = new ButtonRemover();
        jbAdicionar = new ButtonAdicionar();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("DF-e Converter - Lista de Pastas");
        setMinimumSize(new Dimension(500, 230));
        setPreferredSize(new Dimension(609, 350));

        jpFundoPastas.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        jpFundoPastas.setLayout(new BorderLayout());

        jlPastasSincronizar.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(jlPastasSincronizar);

        jpFundoPastas.add(jScrollPane1, "Center");

        getContentPane().add(jpFundoPastas, "Center");

        jpFundoAcoes.setBorder(BorderFactory.createEmptyBorder(12, 0, 12, 0));
        jpFundoAcoes.setPreferredSize(new Dimension(150, 150));

        jbSalvar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                jbSalvarActionPerformed(evt);
            }
        });

        jbFechar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                jbFecharActionPerformed(evt);
            }
        });

        jbRemover.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                jbRemoverActionPerformed(evt);
            }
        });

        jbAdicionar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                jbAdicionarActionPerformed(evt);
            }
        });

        final GroupLayout jpFundoAcoesLayout = new GroupLayout(jpFundoAcoes);
        jpFundoAcoes.setLayout(jpFundoAcoesLayout);
        jpFundoAcoesLayout.setHorizontalGroup(jpFundoAcoesLayout.createParallelGroup(Alignment.LEADING).addGroup(jpFundoAcoesLayout.createSequentialGroup().addGroup(jpFundoAcoesLayout.createParallelGroup(Alignment.LEADING).addComponent(jbSalvar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jbRemover, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jbFechar, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(Alignment.TRAILING, jpFundoAcoesLayout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(jbAdicionar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        // The stretchable gap of at least 193 pixels keeps Salvar and Fechar at the top and pushes
        // Adicionar and Remover to the bottom.
        jpFundoAcoesLayout.setVerticalGroup(jpFundoAcoesLayout.createParallelGroup(Alignment.LEADING).addGroup(jpFundoAcoesLayout.createSequentialGroup().addContainerGap().addComponent(jbSalvar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(jbFechar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED, 193, Short.MAX_VALUE).addComponent(jbAdicionar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(jbRemover, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap()));

        getContentPane().add(jpFundoAcoes, "East");

        pack();
        setLocationRelativeTo(null);
    }//GEN-END:initComponents

    private void jbSalvarActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_jbSalvarActionPerformed
        // Joins the entries in list order and keeps only the first copy of each duplicate. For
        // example, [A, B, A] becomes "A;B", and an empty list becomes "".
        retornoPastas = IntStream.range(0, listaPastasModel.size()).mapToObj(listaPastasModel::getElementAt).distinct().collect(Collectors.joining(";"));
        dispose();
    }//GEN-LAST:event_jbSalvarActionPerformed

    private void jbFecharActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_jbFecharActionPerformed
        // Closes without touching retornoPastas, so get() returns what it was given.
        dispose();
    }//GEN-LAST:event_jbFecharActionPerformed

    private void jbRemoverActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_jbRemoverActionPerformed
        // -1 means nothing is selected, and then nothing is removed.
        final int selecionado = jlPastasSincronizar.getSelectedIndex();
        if (selecionado == -1) {
            return;
        }

        listaPastasModel.remove(selecionado);

        final int registros = listaPastasModel.size();
        final int indiceAcima = (selecionado - 1);
        final boolean aindaTem = (registros > 0);

        // The selection moves to the row above the removed one. For example, removing index 2 of 4
        // selects index 1.
        if (indiceAcima >= 0) {
            jlPastasSincronizar.setSelectedIndex(indiceAcima);
        } else if (indiceAcima < 0 && aindaTem) {
            jlPastasSincronizar.setSelectedIndex(selecionado);
        }
    }//GEN-LAST:event_jbRemoverActionPerformed

    private void jbAdicionarActionPerformed(final ActionEvent evt) {//GEN-FIRST:event_jbAdicionarActionPerformed
        // Picks directories only, starting at the user's home directory.
        final JnaFileChooser fileChooser = new JnaFileChooser();
        fileChooser.setMode(JnaFileChooser.Mode.Directories);
        fileChooser.setCurrentDirectory(FileSystemView.getFileSystemView().getHomeDirectory().toString());
        // true means a folder was chosen. Its path is appended even if already listed, because
        // duplicates are dropped only when saving.
        if (fileChooser.showOpenDialog(this)) {
            final File diretorio = fileChooser.getSelectedFile();
            listaPastasModel.addElement(diretorio.toString());
        }
    }//GEN-LAST:event_jbAdicionarActionPerformed
}
