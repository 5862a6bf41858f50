/*
 * Builds AWT fonts for view components: bold buttons at a default size of 14, and labels that use
 * the requested family only if it resolves to Roboto.
 */
package br.com.jalravia.dfeconverter.view.util;

import java.awt.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FontUtil {

    private static final Logger log = LoggerFactory.getLogger(FontUtil.class);

    public static Font getFontButton() {
        return getFontButton(14);
    }

    public static Font getFontButton(int i) {
        return new Font("Segoe UI SemiBold", Font.BOLD, i);
    }

    public static Font getFontLabel(int i, String name) {
        Font font = new Font(name, Font.BOLD, i);
        // A family that isn't installed resolves to another name and fails this check, so the
        // label falls back to plain SansSerif.
        if ("Roboto".equalsIgnoreCase(font.getFamily()))
            return font;

        return new Font("SansSerif", Font.PLAIN, i);
    }

    private FontUtil() {

    }
    
}
