package br.com.jalravia.dfeconverter.view.components.spinner.render;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Draws the spinner in three modes: determinate by percent, indeterminate, and
 * complete-indeterminate, which also takes a percent and an angle. Only the indeterminate variants
 * take a stroke size, and getInsets reserves the margin width.
 */
public interface SpinnerRender {
    /**
     * Define se o texto deve ser exibido na renderização
     *
     * @return true caso deva exibir
     */
    boolean isDisplayStringAble();

    /**
     * Indica se está completo na renderização
     *
     * @return Retorna true para o spinner completo
     */
    boolean isPaintComplete();

    /**
     * Renderiza um spinner completo e indeterminado
     *
     * @param g2D
     * @param c
     * @param bounds
     * @param percent
     * @param angle
     * @param strokeSize
     */
    void paintCompleteIndeterminate(Graphics2D g2D, Component c, Rectangle bounds, float percent, float angle, float strokeSize);

    /**
     * Renderiza um spinner indeterminado
     *
     * @param g2D
     * @param c
     * @param bounds
     * @param strokeSize
     */
    void paintIndeterminate(Graphics2D g2D, Component c, Rectangle bounds, float strokeSize);

    /**
     * Renderiza um spinner determinado
     *
     * @param g2D
     * @param c
     * @param bounds
     * @param percent
     */
    void paintDeterminate(Graphics2D g2D, Component c, Rectangle bounds, float percent);

    /**
     * Retorna a largura necessaria para as margens
     */
    int getInsets();
}
