/*
 * Carries a cnpjEmitente and tenant pair; Lombok generates accessors, equality, toString and
 * builder.
 */
package br.com.jalravia.dfeconverter.model.dto.tracker;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DfeConverterNfeAppQueryDTO {
    private String cnpjEmitente;
    private String tenant;
}
