/*
 * Draws one event as a fixed-size card: the event description cut to 115 characters, the time the
 * card was built, and a status label, laid out with MigLayout inside a rounded panel. That panel
 * sits in a transparent panel whose DropShadowBorder paints a shadow in the space its insets
 * reserve. A mouse listener swaps the card background between two UI colours on hover. The card
 * height comes from calculateTextHeight, which estimates from the character count instead of
 * measuring layout.
 */
package br.com.jalravia.dfeconverter.view.forms;

import br.com.jalravia.dfeconverter.model.dto.evento.EventoDTO;
import br.com.jalravia.dfeconverter.view.components.label.LabelStatus;
import br.com.jalravia.dfeconverter.view.components.shadow.ShadowRenderer;
import br.com.jalravia.dfeconverter.view.util.TrackerUtil;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.time.LocalDateTime;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public final class EventoPainel extends JPanel {

    private JTextArea tpArquivo;
    private LabelStatus jlStatus;
    private JLabel jlDataEvento;
    /**
     * Creates new form EventoPainel
     */
    public EventoPainel(EventoDTO eventoDto) {
        setOpaque(false);
        setLayout(new BorderLayout());
        initComponents(eventoDto);
    }

    private void initComponents(EventoDTO eventoDto) {
        // Painel com sombra
        JPanel shadowPanel = new JPanel(new BorderLayout());
        shadowPanel.setOpaque(false);
        // The shadow takes 10 px on each side at 0.5 opacity, and the border insets reserve those
        // 10 px around the content.
        shadowPanel.setBorder(new DropShadowBorder(10, 0.5f, Color.BLACK));

        // Painel de conteúdo
        JPanel contentPanel = new RoundedPanel();
        contentPanel.setLayout(new MigLayout("insets 5, gap 10", "[grow][grow]", "[]5[]"));
        // Non-opaque, so JPanel's own painting skips the rectangular fill and the fill from
        // RoundedPanel is the only background.
        contentPanel.setOpaque(false);
        contentPanel.setBackground(FlatUIUtils.getUIColor("PanelBackgroundColor", Color.CYAN));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        tpArquivo = new JTextArea();
        tpArquivo.setEditable(false);
        tpArquivo.setLineWrap(true);
        tpArquivo.setWrapStyleWord(false);
        // At most 115 characters, which also limits the height estimate below to 3 lines.
        tpArquivo.setText(StringUtils.abbreviate(eventoDto.getDescricao(), 115));
        tpArquivo.setOpaque(false);
        tpArquivo.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        tpArquivo.putClientProperty(FlatClientProperties.STYLE, "border:2,0,2,0");

        jlStatus = new LabelStatus(eventoDto.getStatus());
        jlDataEvento = new JLabel();
        jlDataEvento.setFont(new Font("Segoe UI", Font.PLAIN, 14)); // NOI18N
        jlDataEvento.setHorizontalAlignment(SwingConstants.RIGHT);
        // Shows the time this card is created, not a time taken from eventoDto.
        jlDataEvento.setText(TrackerUtil.asLocalDateTime(LocalDateTime.now()));

        // The description fills the whole first row; split 2 puts the date and the status side by
        // side on the second row.
        contentPanel.add(tpArquivo, "span, growx, wrap");
        contentPanel.add(jlDataEvento, "split 2");
        contentPanel.add(jlStatus, "gapleft 6, align left");

        // Preferred, minimum and maximum sizes are equal, so containers cannot stretch or shrink
        // the card away from 410 px by the estimated height.
        int textHeight = calculateTextHeight(tpArquivo);
        Dimension size = new Dimension(410, textHeight);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);

        // Adicionando eventos de brilho ao passar o mouse
        contentPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                contentPanel.setBackground(FlatUIUtils.getUIColor("PanelBackgroundHoverColor", Color.BLUE));
                contentPanel.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                contentPanel.setBackground(FlatUIUtils.getUIColor("PanelBackgroundColor", Color.CYAN));
                contentPanel.repaint();
            }
        });

        shadowPanel.add(contentPanel, BorderLayout.CENTER);
        add(shadowPanel, BorderLayout.CENTER);
    }

    /**
     * Counts one line per 35 characters, with at least one, adds a fixed 80 px and caps the total
     * at 120 px. For example, with a 19 px line height, 40 characters give 1 line and 99 px, while
     * 115 characters give 3 lines and 137 px, cut to 120.
     */
    private int calculateTextHeight(JTextArea textArea) {
        FontMetrics fontMetrics = textArea.getFontMetrics(textArea.getFont());
        int lineHeight = fontMetrics.getHeight();
        int textLength = textArea.getText().length();

        // Estimativa simples baseada no número de caracteres por linha (pode ser ajustado conforme necessário)
        int lines = textLength / 35; // 35 caracteres por linha
        lines = lines == 0 ? 1 : lines; // Garantir que seja pelo menos 1 linha

        int panelHeight = 80 + (lineHeight * lines); // Adiciona o padding vertical
        return panelHeight > 120 ? 120 : panelHeight; // Define um máximo de altura
    }

    /**
     * Fills a rounded rectangle with 15 px arcs before the normal painting. Because the panel is
     * non-opaque, the corners outside the arcs stay transparent.
     */
    private class RoundedPanel extends JPanel {

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            FlatUIUtils.setRenderingHints(g2);
            g2.setColor(getBackground());
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 15, 15);
            g2.dispose();
            super.paintComponent(g);
        }
    }

    public static class DropShadowBorder extends AbstractBorder {

        private int size;
        private float opacity;
        private Color color;

        public DropShadowBorder(int size, float opacity, Color color) {
            this.size = size;
            this.opacity = opacity;
            this.color = color;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // Rebuilt on every paint. A white rounded rectangle inset by size is drawn into an
            // image the size of the component, passed to ShadowRenderer, and the result is drawn
            // shifted up and left by size. A 410 px wide component with size 10 gives a 390 px
            // rectangle.
            BufferedImage shadow = new ShadowRenderer(size, opacity, color).createShadow(createShadowImage(width, height));
            g.drawImage(shadow, x - size, y - size, null); // Ajuste na posição
        }

        private BufferedImage createShadowImage(int width, int height) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = image.createGraphics();
            FlatUIUtils.setRenderingHints(g2);
            g2.setColor(Color.WHITE);
            g2.fillRoundRect(size, size, width - size * 2, height - size * 2, 15, 15);
            g2.dispose();
            return image;
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // Equal insets of size on all four sides keep the content clear of the shadow area.
            return new Insets(size, size, size, size);
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            insets.left = size;
            insets.right = size;
            insets.top = size;
            insets.bottom = size;
            return insets;
        }
    }
}
