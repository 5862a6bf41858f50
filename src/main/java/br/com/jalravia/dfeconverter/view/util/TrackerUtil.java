/*
 * View helpers: format date-times as dd/MM/yyyy HH:mm:ss, parse text with a given pattern, tint
 * SVG icons and search a component tree by type.
 */
package br.com.jalravia.dfeconverter.view.util;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public final class TrackerUtil {

	private static final String PADRAO_DATA_HORA = "dd/MM/yyyy HH:mm:ss";

	private TrackerUtil() {
	}

	public static String asLocalDateTime(final LocalDateTime data) {
		// Null gives an empty string; for example, 2026-01-02T03:04:05 gives "02/01/2026
		// 03:04:05".
		return data == null ? "" : data.format(DateTimeFormatter.ofPattern(PADRAO_DATA_HORA));
	}

	public static LocalDateTime asLocalDateTime(final String valor, final String padrao) {
		// Throws DateTimeParseException when the text doesn't fit the pattern.
		return LocalDateTime.parse(valor, DateTimeFormatter.ofPattern(padrao));
	}

	/**
	 * An SVG icon from the classpath, tinted with the color and scaled.
	 */
	public static Icon createIcon(final String svgPath, final Color color, final float scale) {
		FlatSVGIcon icon = new FlatSVGIcon(svgPath, scale);
		// The filter maps every color in the SVG to the one given.
		icon.setColorFilter(new FlatSVGIcon.ColorFilter(c -> color));
		return icon;
	}

	/**
	 * Every descendant of the container that is of the given type.
	 */
	public static <T extends Component> List<T> findComponents(final Container container, final Class<T> tipo) {
		List<T> encontrados = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (tipo.isInstance(c)) {
				encontrados.add(tipo.cast(c));
			}
			if (c instanceof Container) {
				// Depth-first, so each component's matches come before those of its later
				// siblings; every Swing component is a Container, so this reaches all of them.
				encontrados.addAll(findComponents((Container) c, tipo));
			}
		}
		return encontrados;
	}
}
