package br.com.jalravia.dfeconverter.view.components.label;

import br.com.jalravia.dfeconverter.view.util.TrackerUtil;

import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * Label with an SVG icon, built as Button builds its icon and tinted with a UI color key (or
 * the foreground).
 */
public class ELabel extends JLabel {

	private String svgIconPath;
	private String svgIconColor;
	private String svgIconScale = "md";

	@Override
	public void updateUI() {
		super.updateUI();
		setarIcone();
	}

	public void setSvgIconPath(String svgIconPath) {
		this.svgIconPath = svgIconPath;
		setarIcone();
	}

	public void setSvgIconColor(String svgIconColor) {
		this.svgIconColor = svgIconColor;
		setarIcone();
	}

	public void setSvgIconScale(String svgIconScale) {
		this.svgIconScale = svgIconScale;
		setarIcone();
	}

	private void setarIcone() {
		// updateUI runs in JLabel's constructor, before these fields exist.
		if (svgIconPath == null || svgIconPath.isEmpty()) {
			return;
		}
		Color color = svgIconColor == null ? getForeground() : FlatUIUtils.getUIColor(svgIconColor, getForeground());
		float scale = switch (svgIconScale == null ? "" : svgIconScale.toLowerCase()) {
			case "xs" -> 0.7f;
			case "sm" -> 0.85f;
			case "lg" -> 1.5f;
			default -> 1.0f;
		};
		setIcon(TrackerUtil.createIcon(svgIconPath, color, scale));
	}
}
