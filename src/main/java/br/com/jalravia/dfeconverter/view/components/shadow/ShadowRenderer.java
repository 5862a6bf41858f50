package br.com.jalravia.dfeconverter.view.components.shadow;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Turns an image's shape (its alpha) into a blurred shadow of one color and opacity. The shadow
 * is larger than the image by size on every side.
 */
public class ShadowRenderer {

	private final int size;
	private final float opacity;
	private final Color color;

	public ShadowRenderer(int size, float opacity, Color color) {
		this.size = size;
		this.opacity = opacity;
		this.color = color;
	}

	public BufferedImage createShadow(BufferedImage image) {
		int w = image.getWidth() + size * 2;
		int h = image.getHeight() + size * 2;
		int[] alpha = new int[w * h];
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				alpha[(y + size) * w + x + size] = image.getRGB(x, y) >>> 24;
			}
		}
		// Box blur, horizontal then vertical, over a window of 2 * size + 1 pixels.
		alpha = blur(alpha, w, h, 1, w);
		alpha = blur(alpha, w, h, w, 1);
		BufferedImage shadow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int rgb = color.getRGB() & 0xFFFFFF;
		for (int i = 0; i < alpha.length; i++) {
			shadow.setRGB(i % w, i / w, ((int) (alpha[i] * opacity) << 24) | rgb);
		}
		return shadow;
	}

	private int[] blur(int[] src, int w, int h, int passo, int linha) {
		int[] dst = new int[src.length];
		int comprimento = passo == 1 ? w : h;
		int linhas = passo == 1 ? h : w;
		int janela = size * 2 + 1;
		for (int l = 0; l < linhas; l++) {
			int base = l * linha;
			for (int i = 0; i < comprimento; i++) {
				int soma = 0;
				for (int k = Math.max(0, i - size); k <= Math.min(comprimento - 1, i + size); k++) {
					soma += src[base + k * passo];
				}
				dst[base + i * passo] = soma / janela;
			}
		}
		return dst;
	}
}
