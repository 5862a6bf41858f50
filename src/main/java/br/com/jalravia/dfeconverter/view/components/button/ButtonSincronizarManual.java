package br.com.jalravia.dfeconverter.view.components.button;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;

/**
 * Botão customizado padrão do sistema.
 * Contém texto e estilos já configurados para o padrão Tracker.
 */
public class ButtonSincronizarManual extends Button {

    /**
     * Uses the same sync icon as ButtonSincronizarManualToolbar, but as a wide labelled button,
     * 195 pixels preferred.
     */
    public ButtonSincronizarManual() {
        super("Sincronizar Manual");
        super.setPreferredSize(new Dimension(195, 35));
        super.putClientProperty(FlatClientProperties.STYLE_CLASS, "primary");
        super.setSvgIconPath("icons/sync.svg");
    }

}
