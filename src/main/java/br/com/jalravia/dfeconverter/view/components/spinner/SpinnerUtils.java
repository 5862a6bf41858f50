/*
 * Quadratic ease-in-out: 2x² below 0.5, else 1 - (2 - 2x)²/2.
 */
package br.com.jalravia.dfeconverter.view.components.spinner;

public class SpinnerUtils {
    public static float easeInOutQuad(float x) {
        return (float) (x < 0.5 ? 2 * x * x : 1 - Math.pow(-2 * x + 2, 2) / 2);
    }
}
