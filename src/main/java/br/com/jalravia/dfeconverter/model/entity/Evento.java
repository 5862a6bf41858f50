/*
 * Records a status event about a document type with a description and timestamp. It can be built
 * through the Lombok builder or setters, and toDTO copies the description, status and date into an
 * EventoDTO.
 */
package br.com.jalravia.dfeconverter.model.entity;

import br.com.jalravia.dfeconverter.model.dto.evento.EventoDTO;
import br.com.jalravia.dfeconverter.model.enums.StatusEvento;
import br.com.jalravia.dfeconverter.model.enums.TipoDocumento;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Builder
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Evento {

    /**
     * allocationSize 1 makes every insert take its id straight from EVENTO_ID_SEQ, with no
     * preallocated block of values.
     */
    @Id 
    @SequenceGenerator(
        name = "EVENTO_ID_GENERATOR",
        sequenceName = "EVENTO_ID_SEQ",
        allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "EVENTO_ID_GENERATOR")
    private Long id;

    /**
     * A TEXT column, so descriptions avoid a fixed varchar length limit.
     */
    @Column(columnDefinition = "TEXT")
    private String descricao;

    @Enumerated(EnumType.STRING)
    private StatusEvento status;

    @Enumerated(EnumType.STRING)
    private TipoDocumento tipoDocumento;

    private LocalDateTime dataEvento;

    /**
     * The id and tipoDocumento are not copied, so the DTO carries only description, status and
     * date.
     */
    public EventoDTO toDTO() {
        return EventoDTO.builder()
            .descricao(descricao)
            .status(status)
            .dataEvento(dataEvento)
            .build();
    }
}
