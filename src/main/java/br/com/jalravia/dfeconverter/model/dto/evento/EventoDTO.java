/*
 * Holds one event's description, status and timestamp; the two @Resolvable fields become columns
 * named Status and Data do Evento, each rendered by its formatter class.
 */
package br.com.jalravia.dfeconverter.model.dto.evento;

import br.com.jalravia.dfeconverter.model.dto.formatter.LocalDateTimeFormatter;
import br.com.jalravia.dfeconverter.model.dto.formatter.StatusEventoFormatter;
import br.com.jalravia.dfeconverter.model.enums.StatusEvento;

import com.towel.el.annotation.Resolvable;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class EventoDTO {

    private String descricao;

    @Resolvable(colName = "Status", formatter = StatusEventoFormatter.class)
    private StatusEvento status;

    @Resolvable(colName = "Data do Evento", formatter = LocalDateTimeFormatter.class)
    private LocalDateTime dataEvento;

}
