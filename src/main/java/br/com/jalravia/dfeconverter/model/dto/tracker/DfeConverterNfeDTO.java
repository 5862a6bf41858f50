/*
 * Holds one rule record, keyed by uuid, that pairs CFOP, CST, NCM and IBS/CBS rates and
 * classifications with an active flag; Lombok generates builder, constructors and accessors.
 */
package br.com.jalravia.dfeconverter.model.dto.tracker;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Jackson leaves null fields out when it serializes this object, so a partly filled record gives
 * compact JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@EqualsAndHashCode
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DfeConverterNfeDTO {
    private UUID uuid;
    private String descricao;
    private String cnpjEmitente;
    private String cfop;
    private String cstIcms;
    private String cstIpi;
    private String cstPis;
    private String cstCofins;
    private String ncm;

    // Reforma Tributária — IBS / CBS
    private BigDecimal aliqIbsMun;
    private BigDecimal aliqIbsUf;
    private BigDecimal aliqCbs;
    private String cclassTrib;
    private String cstIbsCbs;
    private String cclassTribRegular;
    private String cstIbsCbsRegular;

    /**
     * The Boolean wrapper lets ativo be null, and a null ativo is then omitted from JSON.
     */
    private Boolean ativo;
}
