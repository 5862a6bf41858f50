/*
 * Holds filter criteria for searching events: a description, one status or a list of statuses, and
 * a start and end date.
 */
package br.com.jalravia.dfeconverter.model.dto.evento;

import br.com.jalravia.dfeconverter.model.enums.StatusEvento;

import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * No builder is generated here, unlike EventoDTO; use the all-args constructor or the setters.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class EventoQueryDTO {

    private String descricao;

    private StatusEvento status;

    private List<StatusEvento> multiStatus;

    private LocalDate dataEventoInicio;

    private LocalDate dataEventoFim;

}
