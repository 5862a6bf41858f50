/*
 * Converts LocalDateTime values to text and back for a Formatter named "datas". Both directions
 * delegate to TrackerUtil.
 */
package br.com.jalravia.dfeconverter.model.dto.formatter;

import br.com.jalravia.dfeconverter.view.util.TrackerUtil;

import com.towel.bean.Formatter;

import java.time.LocalDateTime;

public class LocalDateTimeFormatter implements Formatter {

    @Override
    public String format(Object o) {
        // Any argument that is not a LocalDateTime throws ClassCastException here.
        LocalDateTime date = (LocalDateTime) o;

        return TrackerUtil.asLocalDateTime(date);
    }

    @Override
    public LocalDateTime parse(Object o) {

        if (o instanceof LocalDateTime) {
            return (LocalDateTime) o;
        } else if (o instanceof String) {
            String valor = (String) o;
            // Strings must use a day/month/year pattern followed by 24-hour time with seconds.
            return TrackerUtil.asLocalDateTime(valor, "dd/MM/yyyy HH:mm:ss");
        }

        // Any other input, null included, yields null.
        return null;
    }

    public String getName() {
        return "datas";
    }
}
