/*
 * A Swing text field that selects all of its text on focus. It paints a grey placeholder while it
 * is empty and can also paint a "typed/limit" counter badge at its right edge. Restrictions are
 * stacked as separate key listeners: limitarCaracteres consumes characters outside an allowed set,
 * limitarTamanho blocks typing at the length limit and records that limit for paste and the badge,
 * and aplicarMascara reformats the digits after each key release. Each call adds a new listener,
 * so calling one twice stacks two filters.
 */
package br.com.jalravia.dfeconverter.view.components.textfield;

import br.com.jalravia.dfeconverter.view.util.FormatterUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TTextField extends JTextField {

    /**
     * Maximum length set by limitarTamanho; 0 means no limit, so paste falls through unchanged and
     * the badge reads e.g. "5/0".
     */
    private int limitarTamanho = 0;

    /**
     * Pixel gap between the placeholder and the left or right edge; ignored when the placeholder
     * is centred.
     */
    private Integer placeholderMargin = 8;
    private String placeholder;
    private boolean exibirLimiteDeTamanho = false;

    public boolean isExibirLimiteDeTamanho() {
        return exibirLimiteDeTamanho;
    }

    public void setExibirLimiteDeTamanho(boolean exibirLimiteDeTamanho) {
        this.exibirLimiteDeTamanho = exibirLimiteDeTamanho;
    }

    public Integer getPlaceholderMargin() {
        return placeholderMargin;
    }

    public void setPlaceholderMargin(Integer placeholderMargin) {
        this.placeholderMargin = placeholderMargin;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(final String placeholder) {
        this.placeholder = placeholder;
    }

    public TTextField() {
        super.setPreferredSize(new Dimension(45, 25));
        super.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        super.setSelectedTextColor(Color.WHITE);
        super.setSelectionColor(new Color(13, 134, 202));
        super.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                // Selecting everything on focus lets the next keystroke or paste replace the whole
                // value.
                JTextField jtf = (JTextField) evt.getSource();
                jtf.selectAll();
            }
        });
    }

    @Override
    public void paste() {
        // The clipboard text is appended to the current text only to measure the result. With
        // limit 14, 10 characters of text and a 5-character clipboard give 15, so nothing is
        // pasted, even if a selection would have been replaced.
        if (limitarTamanho > 0 && isEditable() && isEnabled()) {
            try {
                String textoCopiado = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                String texto = getText() + textoCopiado;
                if (texto.length() <= limitarTamanho) {
                    super.paste();
                }
            } catch (Exception ex) {
                // Clipboard content that has no string flavour, or that cannot be read, ends here,
                // and the paste is skipped.
                ex.printStackTrace();
            }
        } else {
            super.paste();
        }
    }

    @Override
    protected void paintComponent(final Graphics g) {
        // The placeholder and the counter are drawn after the default painting so they appear over
        // the field's background.
        super.paintComponent(g);
        this.criarPlaceholder(g);
        this.criarLimitarTamanho(g);
    }

    private void criarLimitarTamanho(final Graphics g) {
        if (this.exibirLimiteDeTamanho) {
            String limitarTamanhoTexto = getText().length() + "/" + limitarTamanho;
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Font font = getFont();
            g2d.setFont(new Font(font.getFamily(), Font.PLAIN, font.getSize()));
            FontMetrics fm = g2d.getFontMetrics();
            // The badge is right-aligned 12 px from the edge and centred vertically by (height -
            // font height)/2 + ascent. For width 200 and text width 30, x = 158, and the pill
            // spans 152 to 194 with 6 px of padding on each side.
            int x = getWidth() - fm.stringWidth(limitarTamanhoTexto) - 12;
            int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
            Rectangle2D rect = fm.getStringBounds(limitarTamanhoTexto, g);
            g2d.setColor(new Color(13, 134, 202, 22));
            g2d.fillRoundRect(x - 6, y - fm.getAscent() - 1, (int) rect.getWidth() + 12, (int) rect.getHeight() + 5, (int) rect.getHeight() / 2, (int) rect.getHeight() / 2);
            g2d.setColor(new Color(3, 104, 172, 95));
            g2d.drawString(limitarTamanhoTexto, x, y);
        }
    }

    private void criarPlaceholder(final Graphics g) {
        // Drawn only while the field is empty, so typing hides it and clearing the field shows it
        // again.
        if (placeholder == null || placeholder.length() == 0 || getText().length() > 0) {
            return;
        }
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(getDisabledTextColor());
        Font font = getFont();
        g2d.setFont(new Font(font.getFamily(), font.getStyle(), font.getSize()));
        FontMetrics fm = g2d.getFontMetrics();
        int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
        int x;
        int align = getHorizontalAlignment();
        // TRAILING and any other value reach the default branch and are centred; only LEFT/LEADING
        // and RIGHT use the margin.
        switch (align) {
            case SwingConstants.LEFT:
            case SwingConstants.LEADING:
                x = placeholderMargin;
                break;
            case SwingConstants.RIGHT:
                x = getWidth() - fm.stringWidth(placeholder) - placeholderMargin;
                break;
            default:
            case SwingConstants.CENTER:
                x = (getWidth() - fm.stringWidth(placeholder)) / 2;
                break;
        }
        g2d.drawString(placeholder, x, y);
    }

    public void somenteNumeros() {
        this.limitarCaracteres("0123456789");
    }

    /**
     * Allows digits only, up to 14 characters; no mask is added here.
     */
    public void somenteCpf() {
        this.limitarCaracteres("0123456789");
        this.limitarTamanho(14);
    }

    /**
     * Adds three listeners: typed non-digits are consumed, typing stops at 18 characters, and on
     * key release the text is reformatted. The formatted text is what counts toward the 18.
     */
    public void somenteCnpj() {
        this.limitarCaracteres("0123456789");
        this.limitarTamanho(18);
        this.aplicarMascara(FormatterUtil::formatarCNPJ);
    }

    public void somenteCpfCnpj() {
        this.limitarCaracteres("0123456789");
        this.limitarTamanho(18);
    }

    public void aplicarMascaraCpf() {
        this.aplicarMascara(FormatterUtil::formatarCPF);
    }

    public void aplicarMascaraCnpj() {
        this.aplicarMascara(FormatterUtil::formatarCNPJ);
    }

    public void aplicarMascaraCpfCnpj() {
        this.aplicarMascara(FormatterUtil::formatarCPFCNPJ);
    }

    public void aplicarMascara(Function<String, String> function) {
        this.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                // Strips everything but digits on every key release, including arrows and
                // shortcuts, so the formatter always receives raw digits. Text already in the mask
                // is not set again, so a key that leaves it unchanged keeps the caret and selection.
                String valor = getText().replaceAll("\\D", "");
                String formatado = function.apply(valor);
                if (!formatado.equals(getText())) {
                    setText(formatado);
                }
            }
        });
    }

    /**
     * Unlike aplicarMascara, the function receives the text without stripping, and the result is
     * set even when it is unchanged.
     */
    public void aplicarMascaraFocus(Function<String, String> function) {
        this.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                String valor = getText();
                setText(function.apply(valor));
            }
        });
    }

    // ----------------- Limitadores ---------------- //
    public void limitarCaracteres(String somente) {
        // Comma and asterisk are the default once-only characters, but they must also be in
        // somente. With somenteNumeros, a typed ',' passes the once-only test when none is present
        // yet, and is then consumed as a non-digit.
        limitarCaracteres(somente, ",*");
    }

    public void limitarCaracteres(String somente, String unicos) {
        List<String> unicosList = Arrays.asList(unicos.split(""));
        this.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evt) {
                String keyChar = evt.getKeyChar() + "";
                // A blank unicos turns the listener off, so even characters outside somente pass.
                if (unicos == null || "".equals(unicos.trim())) {
                    return;
                }
                // A once-only character that is already present is rejected; otherwise, any
                // character not in somente is rejected.
                if (unicosList.contains(keyChar) && getText().contains(keyChar)) {
                    evt.consume();
                } else if (!somente.contains(keyChar)) {
                    evt.consume();
                }
            }
        });
    }

    public void limitarTamanho(final int tamanho) {
        this.limitarTamanho = tamanho;
        this.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evt) {
                // With limit 14, at 14 characters 14 > 13, so the typed character becomes a form
                // feed, which the default typing action does not insert. At 13 characters the
                // character goes in. A selection is not taken into account.
                if (getText().length() > tamanho - 1) {
                    evt.setKeyChar('\f');
                }
            }
        });
    }
}
