/*
 * Stores one settings record for the converter: output and report options, the synchronization,
 * processing, converted and report folders for NF-e, CT-e and NFS-e, a run interval and batch
 * size, the intercepting proxy's behaviour and an outbound internet proxy. The class-level Lombok
 * annotation generates every getter, and each field carries its own setter. getPastasMonitorar
 * merges the three synchronization folder lists into one ';'-terminated string.
 */
package br.com.jalravia.dfeconverter.model.entity;

import br.com.jalravia.dfeconverter.model.enums.EstrategiaErroProxy;
import br.com.jalravia.dfeconverter.model.enums.TipoRelatorio;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@ToString
@Entity
@NoArgsConstructor
@AllArgsConstructor
public class Config {

    /**
     * No generator is declared, so the id must be assigned before the entity is persisted.
     */
    @Id
    @Setter
    private Long id;

    @Setter
    private String tenant;

    /**
     * Being primitive, the flag starts as false in Java, and the NOT NULL column defaults to false
     * for rows inserted without it.
     */
    @Setter
    @Column(columnDefinition = "BOOLEAN DEFAULT FALSE", nullable = false)
    private boolean padraoSaidaTr;

    @Setter
    @Column(columnDefinition = "BOOLEAN DEFAULT FALSE", nullable = false)
    private boolean ignorarTagsReformaTributaria;

    /**
     * Stored as the enum constant's name; the COMPLETO initializer applies to no-args
     * construction, while the all-args constructor takes whatever value is passed.
     */
    @Setter
    @Enumerated(EnumType.STRING)
    private TipoRelatorio tipoRelatorio = TipoRelatorio.COMPLETO;

    @Setter
    private String nfePastasSincronizacao;

    @Setter
    private String nfePastaProcessamento;

    @Setter
    private String nfePastaConvertido;

    @Setter
    private String nfePastaRelatorio;

    @Setter
    @Column(columnDefinition = "BOOLEAN DEFAULT FALSE", nullable = false)
    private boolean nfeCriarTagVNFTot;

    @Setter
    private String ctePastasSincronizacao;

    @Setter
    private String ctePastaProcessamento;

    @Setter
    private String ctePastaConvertido;

    @Setter
    private String ctePastaRelatorio;

    @Setter
    private String nfsePastasSincronizacao;

    @Setter
    private String nfsePastaProcessamento;

    @Setter
    private String nfsePastaConvertido;

    @Setter
    private String nfsePastaRelatorio;

    @Setter
    private Integer intervaloMinutos;

    @Setter
    private Integer tamanhoLoteEnvio;

    @Setter
    private String proxyConfig;

    @Setter
    @Column(columnDefinition = "BOOLEAN DEFAULT FALSE", nullable = false)
    private boolean proxySalvarArquivoOriginal;

    @Setter
    @Column(columnDefinition = "BOOLEAN DEFAULT FALSE", nullable = false)
    private boolean proxySalvarArquivoConvertido;

    /**
     * The column default TRUE applies only to rows inserted without this column; a newly
     * constructed object holds false until the setter is called.
     */
    @Getter
    @Setter
    @Column(columnDefinition = "BOOLEAN DEFAULT TRUE", nullable = false)
    private boolean proxySuprimirStackTraceAoRetornarErro;

    /**
     * Stored as the constant's name, starting as IGNORAR for no-args construction.
     */
    @Getter
    @Setter
    @Enumerated(EnumType.STRING)
    private EstrategiaErroProxy proxyEstrategiaErro = EstrategiaErroProxy.IGNORAR;

    @Getter
    @Setter
    @Column(length = 500)
    private String proxyTargetBaseUrl = "https://ws.h.dfe.mastersaf.com.br";

    @Getter
    @Setter
    @Column(columnDefinition = "BOOLEAN DEFAULT FALSE", nullable = false)
    private boolean internetProxyEnabled;

    @Getter
    @Setter
    @Column(length = 255)
    private String internetProxyHost;

    /**
     * A wrapper type, so the port may be null when no internet proxy is configured.
     */
    @Getter
    @Setter
    private Integer internetProxyPort;

    @Getter
    @Setter
    @Column(length = 255)
    private String internetProxyUsername;

    @Getter
    @Setter
    @Column(length = 255)
    private String internetProxyPassword;

    // Junta as pastas de sincronização de NF-e, CT-e e NFS-e, cada lista terminada por ';'
    public String getPastasMonitorar() {
        // trimToEmpty turns null into "", and ';' is appended only to a non-empty list that lacks
        // it; for example " a;b ", null and "c" become "a;b;", "" and "c;".
        var arrayNfe = StringUtils.trimToEmpty(nfePastasSincronizacao);
        if (!arrayNfe.endsWith(";") && !arrayNfe.isEmpty()) arrayNfe += ";";

        var arrayCte = StringUtils.trimToEmpty(ctePastasSincronizacao);
        if (!arrayCte.endsWith(";") && !arrayCte.isEmpty()) arrayCte += ";";

        var arrayNfse = StringUtils.trimToEmpty(nfsePastasSincronizacao);
        if (!arrayNfse.endsWith(";") && !arrayNfse.isEmpty()) arrayNfse += ";";

        // Yields "" when all three lists are null or blank.
        return arrayNfe + arrayCte + arrayNfse;
    }
}
