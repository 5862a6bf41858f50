package br.com.jalravia.dfeconverter.view.components.button;

import br.com.jalravia.dfeconverter.view.util.FontUtil;
import br.com.jalravia.dfeconverter.view.util.TrackerUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Botão customizado padrão do sistema.
 * Adiciona suporte a ícones SVG para botões.
 */

public class Button extends JButton {

    private String svgIconPath;
    private String svgIconScale = "md";

    public Button() {
        this(null);
    }

    public Button(String text) {
        super(text);
        super.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Layouts that honour the maximum keep the button between 130 and 135 pixels wide and at
        // 35 high.
        super.setPreferredSize(new Dimension(135, 35));
        super.setMinimumSize(new Dimension(130, 35));
        super.setMaximumSize(new Dimension(135, 35));
        super.setFont(FontUtil.getFontButton());

        // Aplicar ícone se já foi definido anteriormente
        setarIcone();
    }

    /**
     * Sobrescreve o método updateUI para reaplicar o ícone
     * após mudanças no Look and Feel (ex: Auto/Light/Dark).
     */
    @Override
    public void updateUI() {
        super.updateUI();
        // Reaplica o ícone após a atualização da UI
        setarIcone();
    }

    /**
     * Define o tamanho do ícone SVG.
     *
     * @param svgIconScale tamanho do ícone (xs, sm, md, lg)
     */
    public void setSvgIconScale(String svgIconScale) {
        // A null or empty scale falls back to 1.0. The icon is rebuilt at once.
        this.svgIconScale = svgIconScale;
        setarIcone();
    }

    public String getSvgIconScale() {
        return svgIconScale;
    }

    /**
     * Define o caminho do arquivo SVG do ícone e aplica ao botão.
     *
     * @param svgIconPath caminho do arquivo SVG no classpath
     */
    public void setSvgIconPath(String svgIconPath) {
        this.svgIconPath = svgIconPath;
        setarIcone();
    }

    private void setarIcone(){
         // JButton's constructor calls updateUI before this class's fields are initialised, so
         // both fields are null then and this returns. An empty path also returns, leaving any
         // icon already set.
         if (this.svgIconPath == null || this.svgIconPath.isEmpty()) {
            return;
        }

        // Detectar cor automaticamente com base no Look and Feel atual
        Color color = getForeground();

        // Definir escala baseada na propriedade armazenada
        float scale;
        if (this.svgIconScale == null || this.svgIconScale.isEmpty()) {
            scale = 1.0f; // padrão
        } else {
            // Case is ignored, so "LG" gives 1.5. Unknown names give 1.0.
            scale = switch (this.svgIconScale.toLowerCase()) {
                case "xs" -> 0.7f;  // Extra pequeno
                case "sm" -> 0.85f; // Pequeno
                case "md" -> 1.0f;  // Médio (padrão)
                case "lg" -> 1.5f;  // Grande
                default -> 1.0f;
            };
        }

        // Criar ícone e aplicar ao botão
        Icon icon = TrackerUtil.createIcon(this.svgIconPath, color, scale);
        // The tint is the foreground read above. A later foreground change won't recolour the icon
        // until updateUI or a setter rebuilds it.
        this.setIcon(icon);
    }

    public String getSvgIconPath() {
        return svgIconPath;
    }

}
