/*
 * Carries one conversion request: the document type, the file type and the file content, built
 * through Lombok's builder, its constructors or its setters.
 */
package br.com.jalravia.dfeconverter.model.dto;

import br.com.jalravia.dfeconverter.model.enums.TipoArquivoDocumento;
import br.com.jalravia.dfeconverter.model.enums.TipoDocumento;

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
public class ConverterAPIDTO {

    private TipoDocumento tipoDocumento;

    private TipoArquivoDocumento tipoArquivo;

    /**
     * Stored as a byte array; this class does no encoding or decoding of it.
     */
    private byte[] arquivoBase64;

}
