/*
 * Converts StatusEvento values to their description text and turns strings back into values
 * through StatusEvento.get.
 */
package br.com.jalravia.dfeconverter.model.dto.formatter;

import br.com.jalravia.dfeconverter.model.enums.StatusEvento;

import com.towel.bean.Formatter;

public class StatusEventoFormatter implements Formatter {
    @Override
    public String format(Object o) {
        // A non-StatusEvento argument throws ClassCastException; a null one throws
        // NullPointerException on the next line.
        StatusEvento statusEvento = (StatusEvento) o;

        return statusEvento.getDescricao();
    }

    @Override
    public StatusEvento parse(Object o) {
        // Only String input is accepted; other types throw ClassCastException.
        String status = (String) o;

        return StatusEvento.get(status);
    }

    public String getName() {
        return "status";
    }
}
