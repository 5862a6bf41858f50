/*
 * Holds the details of one processed document file: its identifiers, module, type, paths, routes,
 * status and error text. Lombok generates the accessors, both constructors and a builder, so
 * callers can fill in only the fields they need.
 */
package br.com.jalravia.dfeconverter.model.dto.tracker;

import br.com.jalravia.dfeconverter.model.enums.ModuloDfeConverterEnum;
import br.com.jalravia.dfeconverter.model.enums.StatusDfeConverterEnum;
import br.com.jalravia.dfeconverter.model.enums.TipoDocumento;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Jackson leaves null fields out of the JSON, so fields a builder never set are not sent. Equality
 * compares every field, including the file content and stack trace.
 */
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DfeConverterRelatorioDTO {
	
	private UUID dfeConverterNfeId;
	private ModuloDfeConverterEnum modulo;
	private TipoDocumento tipoDocumento;
	private LocalDateTime data;
	private String cnpjEmitente;
	private String chave;
	private String nomeArquivo;
	private String caminhoOrigem;
	private String caminhoDestino;
	private String rotaRedirecionada;
	private String rotaInterceptada;
	private StatusDfeConverterEnum status;
	private String descricaoStatus;
	private String erroInternoStackTrace;
	private String tenant;
	private String versao;
	/**
	 * This is a boxed Integer, so it can stay null and be left out of the output.
	 */
	private Integer porta;
	private String conteudoArquivo;
}
