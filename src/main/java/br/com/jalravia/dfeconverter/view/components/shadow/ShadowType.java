/*
 * Seven constants naming shadow placements: centre, four corners, bottom, top.
 */
package br.com.jalravia.dfeconverter.view.components.shadow;

public enum ShadowType {
    CENTER,
    TOP_RIGHT,
    TOP_LEFT,
    BOT_RIGHT,
    BOT_LEFT,
    BOT,
    TOP;
}
