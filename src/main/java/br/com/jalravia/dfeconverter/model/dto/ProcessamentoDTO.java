/*
 * Groups the inputs for one processing run: the document type, the sync, processing and converted
 * folder paths, the converter and tax-class lists, and the Config entity.
 */
package br.com.jalravia.dfeconverter.model.dto;

import br.com.jalravia.dfeconverter.model.dto.tracker.ClasseTributariaDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterNfeDTO;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.model.enums.TipoDocumento;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class ProcessamentoDTO {

    private TipoDocumento tipoDocumento;

    private String pastasSincronizacao;

    private String pastaProcessamento;

    private String pastaConvertido;

    /**
     * Has no private modifier, so code in the same package can also reach it directly; Lombok
     * still generates its getter and setter.
     */
    List<DfeConverterNfeDTO> converters;

    List<ClasseTributariaDTO> classesTributarias;

    private Config config;

}
