/*
 * Converts NF-e documents sent through the API, either one XML (plain or a TOTVS fragment) or a
 * ZIP of XMLs, entirely in memory. converterArquivo validates the request, reads the configuration
 * once and picks the single-XML or ZIP path by file type. Both paths send each XML through
 * processarXMLNFe, which gathers converters and tax classes and hands off to the TOTVS or the
 * standard processor. Outcomes (success, ignored, reform-tag ignore, error) are appended as report
 * rows via RelatorioService, and a failed report write is only logged at debug, so it never
 * changes the result. A single-XML failure reaches the caller, while ZIP entry failures are
 * collected and summarised in a text file inside the response ZIP.
 */
package br.com.jalravia.dfeconverter.service;

import br.com.jalravia.dfeconverter.exception.BadRequestException;
import br.com.jalravia.dfeconverter.exception.ConverterNotFoundException;
import br.com.jalravia.dfeconverter.exception.IgnorarReformaTributariaException;
import br.com.jalravia.dfeconverter.model.dto.ConverterAPIDTO;
import br.com.jalravia.dfeconverter.model.dto.ProcessamentoDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.ClasseTributariaDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterNfeDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterRelatorioDTO;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.model.enums.ModuloDfeConverterEnum;
import br.com.jalravia.dfeconverter.model.enums.StatusDfeConverterEnum;
import br.com.jalravia.dfeconverter.model.enums.TipoArquivoDocumento;
import br.com.jalravia.dfeconverter.model.enums.TipoDocumento;
import br.com.jalravia.dfeconverter.service.tracker.TrackerConvertersProvider;
import br.com.jalravia.dfeconverter.service.tracker.TrackerCstCClassProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service responsável por converter arquivos via API REST.
 * Os arquivos são recebidos e devolvidos como conteúdos em memória (byte[]).
 */
@Service
public class ConverterAPIService {

    private static final Logger log = LoggerFactory.getLogger(ConverterAPIService.class);
    /** An NF-e XML is far smaller; an entry that inflates past this is refused. */
    private static final int TAMANHO_MAXIMO_ENTRADA_ZIP = 10 * 1024 * 1024;

    private final NfeService nfeService;
    private final NfeTotvsService nfeTotvsService;
    private final TrackerConvertersProvider convertersProvider;
    private final TrackerCstCClassProvider trackerCstCClassProvider;
    /**
     * Read once per converterArquivo call; in the ZIP path the same Config is shared by every
     * entry.
     */
    private final ConfigPort configService;

    /**
     * Receives one report row per handled file, written to the folder given by the config's
     * getNfePastaRelatorio, or to null when the config is null.
     */
    private final RelatorioService relatorioService;

    public ConverterAPIService(final NfeService nfeService, final NfeTotvsService nfeTotvsService, final TrackerConvertersProvider convertersProvider,
            final TrackerCstCClassProvider trackerCstCClassProvider, final ConfigPort configService,
            final RelatorioService relatorioService) {
        this.nfeService = nfeService;
        this.nfeTotvsService = nfeTotvsService;
        this.convertersProvider = convertersProvider;
        this.trackerCstCClassProvider = trackerCstCClassProvider;
        this.configService = configService;
        this.relatorioService = relatorioService;
    }

    /**
     * Converte um arquivo enviado via API
     * @param dto DTO com dados do arquivo e configurações
     * @return DTO com o arquivo convertido
     * @throws Exception Em caso de erro durante a conversão
     */
    public ConverterAPIDTO converterArquivo(ConverterAPIDTO dto) throws Exception {
        // Runs before the config lookup, so a malformed request fails with BadRequestException
        // without touching configuration.
        validarEntrada(dto);

        // The report code guards against a null config by passing a null tenant and folder, but
        // processarXMLNFe passes it on to the providers unchecked.
        Config config = configService.buscar();

        // A null tipoArquivo would make this switch throw NullPointerException; validarEntrada has
        // already rejected that case.
        switch (dto.getTipoArquivo()) {
            // XML and XML_TOTVS share one path; they differ only in the wrapping below and in
            // which processor processarXMLNFe picks.
            case XML:
            case XML_TOTVS:
                return processarArquivoXML(dto, config);
            case ZIP:
                return processarArquivoZIP(dto, config);
            default:
                // Reached by any other TipoArquivoDocumento constant.
                throw new BadRequestException("Tipo de arquivo não suportado: " + dto.getTipoArquivo());
        }
    }

    /**
     * Checks run in order and the first failing one decides the message, so a null DTO is reported
     * before any missing field. An empty byte array counts as a missing file. Only
     * TipoDocumento.NFE passes.
     */
    private void validarEntrada(ConverterAPIDTO dto) {
        if (dto == null) {
            throw new BadRequestException("DTO não pode ser nulo");
        }
        if (dto.getTipoDocumento() == null) {
            throw new BadRequestException("Tipo de documento é obrigatório");
        }
        if (dto.getTipoArquivo() == null) {
            throw new BadRequestException("Tipo de arquivo é obrigatório");
        }
        // Despite the getter's name, these bytes are used directly as the file content: decoded as
        // UTF-8 text for XML, or read as a ZIP stream, with no Base64 decoding here.
        if (dto.getArquivoBase64() == null || dto.getArquivoBase64().length == 0) {
            throw new BadRequestException("Arquivo é obrigatório");
        }
        if (!TipoDocumento.NFE.equals(dto.getTipoDocumento())) {
            throw new BadRequestException("Apenas NFe é suportada no momento. Tipo recebido: " + dto.getTipoDocumento());
        }
    }

    private ConverterAPIDTO processarArquivoXML(ConverterAPIDTO dto, Config config) throws Exception {
        log.info("Processando arquivo XML único via API");
        
        // The whole payload is decoded as UTF-8 before any parsing.
        String xmlContent = new String(dto.getArquivoBase64(), StandardCharsets.UTF_8);
        
        if (TipoArquivoDocumento.XML_TOTVS.equals(dto.getTipoArquivo())) {
            // Removes only this exact declaration text, then wraps the fragment in an NFe root
            // with the portal fiscal namespace. For example, the input <?xml version="1.0"
            // encoding="UTF-8"?><infNFe>…</infNFe> becomes <NFe
            // xmlns="…"><infNFe>…</infNFe></NFe>. This wrapped text is what later gets parsed,
            // stored in reports and returned on a reform-tag ignore.
            xmlContent = "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">" + 
                        xmlContent.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "") + 
                        "</NFe>";
        }

        if (!TipoDocumento.NFE.equals(dto.getTipoDocumento())) {
            log.warn("Tipo de documento {} não implementado, ignorando", dto.getTipoDocumento());
            // Grava relatório do arquivo ignorado
            try {
                DfeConverterRelatorioDTO rel = DfeConverterRelatorioDTO.builder()
                                .data(LocalDateTime.now())
                                .cnpjEmitente(null)
                                .tipoDocumento(dto.getTipoDocumento())
                                .modulo(ModuloDfeConverterEnum.API)
                                .status(StatusDfeConverterEnum.IGNORADO)
                                .descricaoStatus("Tipo de documento não implementado")
                                .tenant(config != null ? config.getTenant() : null)
                                .conteudoArquivo(xmlContent)
                                .build();
                relatorioService.appendRelatorio(rel,
                                config != null ? config.getNfePastaRelatorio() : null);
            } catch (Exception e) {
                log.debug("Falha ao gravar relatório para arquivo ignorado via API", e);
            }

            return criarRespostaIgnorada(dto, "Tipo de documento não implementado");
        }

        // Tentar extrair informações básicas do conteúdo para relatório e processar
        try {
            // If the issuer document can't be extracted, the exception skips conversion and lands
            // in the generic catch below, which reports ERRO and rethrows.
            String cnpj = nfeService.extrairCpfCnpjEmitente(xmlContent);
            String chave = null;
            // A failed key extraction is swallowed and leaves chave null in the report rows below.
            try { chave = nfeService.extrairChaveNfe(xmlContent); } catch (Exception ignored) { }

            String xmlConvertido;
            try {
                // Ends in one of three ways: converted text, IgnorarReformaTributariaException
                // (the original is returned) or ConverterNotFoundException (reported here, then
                // rethrown).
                xmlConvertido = processarXMLNFe(xmlContent, config, dto);
            } catch (IgnorarReformaTributariaException ire) {
                // Arquivo já contém tags da reforma tributária: registrar como IGNORADO_CONTEM_TAGS_RT e retornar o conteúdo original
                log.info("Arquivo API contém tags da reforma tributária e será ignorado (API).");
                try {
                    // Uses the cnpj and chave already extracted before conversion.
                    DfeConverterRelatorioDTO rel = DfeConverterRelatorioDTO.builder()
                            .data(LocalDateTime.now())
                            .cnpjEmitente(cnpj)
                            .chave(chave)
                            .tipoDocumento(dto.getTipoDocumento())
                            .modulo(ModuloDfeConverterEnum.API)
                            .status(StatusDfeConverterEnum.IGNORADO_CONTEM_TAGS_RT)
                            .descricaoStatus("NF-e já contém campos da reforma tributária")
                            .erroInternoStackTrace(null)
                            .tenant(config != null ? config.getTenant() : null)
                            .conteudoArquivo(xmlContent)
                            .build();
                    relatorioService.appendRelatorio(rel,
                            config != null ? config.getNfePastaRelatorio() : null);
                } catch (Exception e) {
                    log.debug("Falha ao gravar relatório para arquivo ignorado (RT) via API", e);
                }

                // Retornar a resposta com o conteúdo original
                return ConverterAPIDTO.builder()
                        .tipoDocumento(dto.getTipoDocumento())
                        .tipoArquivo(TipoArquivoDocumento.XML)
                        .arquivoBase64(xmlContent.getBytes(StandardCharsets.UTF_8))
                        .build();
            } catch (ConverterNotFoundException cnfEx) {
                // Registrar o erro no relatório e relançar a exceção
                String chaveDoErro = cnfEx.getChaveNfe();
                // The key carried by the exception wins; only when it is null is the XML parsed
                // again for it.
                if (chaveDoErro == null) {
                    try { chaveDoErro = nfeService.extrairChaveNfe(xmlContent); } catch (Exception ignored) {}
                }
                try {
                    String stack = ExceptionUtils.getStackTrace(cnfEx);
                    DfeConverterRelatorioDTO rel = DfeConverterRelatorioDTO.builder()
                            .data(LocalDateTime.now())
                            .cnpjEmitente(cnpj)
                            .chave(chaveDoErro)
                            .tipoDocumento(dto.getTipoDocumento())
                            .modulo(ModuloDfeConverterEnum.API)
                            .status(StatusDfeConverterEnum.ERRO)
                            .descricaoStatus(cnfEx.getMessage())
                            .erroInternoStackTrace(stack)
                            .tenant(config != null ? config.getTenant() : null)
                            .conteudoArquivo(xmlContent)
                            .build();
                    relatorioService.appendRelatorio(rel, config != null ? config.getNfePastaRelatorio() : null);
                } catch (Exception loggingEx) {
                    log.debug("Falha ao gravar relatório de erro para ConverterNotFoundException (API)", loggingEx);
                }
                // The outer handler rethrows this without writing a second report row, so the
                // error is recorded only once.
                throw cnfEx;
            }

            // Gravar relatório de sucesso
            try {
                DfeConverterRelatorioDTO rel = DfeConverterRelatorioDTO.builder()
                        .data(LocalDateTime.now())
                        .cnpjEmitente(cnpj)
                        .chave(chave)
                        .tipoDocumento(dto.getTipoDocumento())
                        .modulo(ModuloDfeConverterEnum.API)
                        .status(StatusDfeConverterEnum.SUCESSO)
                        .descricaoStatus("Processado com sucesso")
                        .erroInternoStackTrace(null)
                        .tenant(config != null ? config.getTenant() : null)
                        .conteudoArquivo(xmlContent)
                        .build();
                relatorioService.appendRelatorio(rel, config != null ? config.getNfePastaRelatorio() : null);
            } catch (Exception e) {
                log.debug("Falha ao gravar relatório de sucesso via API", e);
            }

            // The response is labelled XML even when the request was XML_TOTVS, since the output
            // is the converted full document.
            return ConverterAPIDTO.builder()
                    .tipoDocumento(dto.getTipoDocumento())
                    .tipoArquivo(TipoArquivoDocumento.XML)
                    .arquivoBase64(xmlConvertido.getBytes(StandardCharsets.UTF_8))
                    .build();

        } catch (ConverterNotFoundException cnfEx) {
            // Already reported by the inner handler.
            throw cnfEx;
        } catch (Exception ex) {
            // Covers extraction and conversion failures other than ConverterNotFoundException,
            // including a failure of extrairCpfCnpjEmitente before conversion started.
            log.error("Erro ao processar XML via API", ex);
            try {
                String stack = ExceptionUtils.getStackTrace(ex);
                // Both extractions share one try, so if the cnpj step throws, the key is never
                // tried and both stay null.
                String cnpj = null; String chave = null;
                try {
                    cnpj = nfeService.extrairCpfCnpjEmitente(xmlContent);
                    chave = nfeService.extrairChaveNfe(xmlContent);
                } catch (Exception ignored) {}

                DfeConverterRelatorioDTO rel = DfeConverterRelatorioDTO.builder()
                        .data(LocalDateTime.now())
                        .cnpjEmitente(cnpj)
                        .chave(chave)
                        .tipoDocumento(dto.getTipoDocumento())
                        .modulo(ModuloDfeConverterEnum.API)
                        .status(StatusDfeConverterEnum.ERRO)
                        .descricaoStatus(ex.getMessage())
                        .erroInternoStackTrace(stack)
                        .tenant(config != null ? config.getTenant() : null)
                        .conteudoArquivo(xmlContent)
                        .build();
                relatorioService.appendRelatorio(rel, config != null ? config.getNfePastaRelatorio() : null);
            } catch (Exception loggingEx) {
                log.debug("Falha ao gravar relatório de erro via API", loggingEx);
            }
            // The original exception is propagated, so the caller sees the failure even though a
            // report row was written.
            throw ex;
        }
    }

    /**
     * Walks the ZIP once, sorting each entry into converted, ignored or error. A failure in one
     * entry never stops the loop; all results are packed into a new ZIP at the end.
     */
    private ConverterAPIDTO processarArquivoZIP(ConverterAPIDTO dto, Config config) throws Exception {
        log.info("Processando arquivo ZIP via API");
        
        // Keyed by entry name, so if two entries share a name only the later conversion survives.
        // HashMap order also means output entries need not follow input order.
        Map<String, String> arquivosConvertidos = new HashMap<>();
        List<String> arquivosIgnorados = new ArrayList<>();
        // Each element is "name - message" and is used only in the summary text.
        List<String> arquivosComErro = new ArrayList<>();

        // The request bytes are read as the ZIP stream itself; try-with-resources closes it even
        // when the loop throws.
        try (ZipInputStream zipInput = new ZipInputStream(new ByteArrayInputStream(dto.getArquivoBase64()))) {
            ZipEntry entry;
            
            while ((entry = zipInput.getNextEntry()) != null) {
                // Directory entries are skipped without any report row.
                if (entry.isDirectory()) continue;
                
                String nomeArquivo = entry.getName();
                
                // The extension test ignores case, so "NOTA.XML" is processed and "nota.xml.bak"
                // is ignored. Ignored non-XML entries are reported by name only, with no content.
                if (!nomeArquivo.toLowerCase().endsWith(".xml")) {
                    log.debug("Arquivo {} ignorado - não é XML", nomeArquivo);
                    arquivosIgnorados.add(nomeArquivo);
                    try {
                        DfeConverterRelatorioDTO rel = DfeConverterRelatorioDTO.builder()
                                        .data(LocalDateTime.now())
                                        .cnpjEmitente(null)
                                        .tipoDocumento(dto.getTipoDocumento())
                                        .modulo(ModuloDfeConverterEnum.API)
                                        .status(StatusDfeConverterEnum.IGNORADO)
                                        .descricaoStatus("Não é XML")
                                        .tenant(config != null ? config.getTenant() : null)
                                        .nomeArquivo(nomeArquivo)
                                        .build();
                        relatorioService.appendRelatorio(rel,
                                        config != null ? config.getNfePastaRelatorio() : null);
                    } catch (Exception e) {
                        log.debug("Falha ao gravar relatório para arquivo ignorado no ZIP", e);
                    }
                    // The entry's bytes are never read; getNextEntry moves past them.
                    continue;
                }

                try {
                    // An entry that inflates past TAMANHO_MAXIMO_ENTRADA_ZIP throws IOException.
                    // The outer catch lists it as an error, and the loop then goes on with the
                    // next entry.
                    byte[] conteudoArquivo = lerEntradaZip(zipInput);
                    String xmlContent = new String(conteudoArquivo, StandardCharsets.UTF_8);
                    
                    if (!TipoDocumento.NFE.equals(dto.getTipoDocumento())) {
                        arquivosIgnorados.add(nomeArquivo);
                        log.debug("Arquivo {} ignorado - tipo não implementado", nomeArquivo);
                        try {
                            DfeConverterRelatorioDTO rel = DfeConverterRelatorioDTO.builder()
                                            .data(LocalDateTime.now())
                                            .cnpjEmitente(null)
                                            .tipoDocumento(dto.getTipoDocumento())
                                            .modulo(ModuloDfeConverterEnum.API)
                                            .status(StatusDfeConverterEnum.IGNORADO)
                                            .descricaoStatus("Tipo de documento não implementado")
                                            .tenant(config != null ? config.getTenant() : null)
                                            .nomeArquivo(nomeArquivo)
                                            .conteudoArquivo(xmlContent)
                                            .build();
                            relatorioService.appendRelatorio(rel,
                                            config != null ? config.getNfePastaRelatorio() : null);
                        } catch (Exception e) {
                            log.debug("Falha ao gravar relatório para arquivo ignorado (tipo) no ZIP", e);
                        }
                        continue;
                    }

                    try {
                        // The name is stored only after conversion succeeds, so failed or ignored
                        // entries never reach the convertidos folder.
                        String xmlConvertido = processarXMLNFe(xmlContent, config, dto);
                        arquivosConvertidos.put(nomeArquivo, xmlConvertido);
                        log.debug("Arquivo {} convertido com sucesso", nomeArquivo);

                        // Tentar extrair metadados para relatório (não impacta o fluxo em caso de falha)
                        String cnpj = null; String chave = null;
                        try {
                            // Metadata comes from the original XML, while the success row stores
                            // the converted XML as its content.
                            cnpj = nfeService.extrairCpfCnpjEmitente(xmlContent);
                            chave = nfeService.extrairChaveNfe(xmlContent);
                        } catch (Exception e) {
                            // ignore
                        }

                        try {
                            DfeConverterRelatorioDTO rel = DfeConverterRelatorioDTO.builder()
                                    .data(LocalDateTime.now())
                                    .cnpjEmitente(cnpj)
                                    .chave(chave)
                                    .tipoDocumento(dto.getTipoDocumento())
                                    .modulo(ModuloDfeConverterEnum.API)
                                    .status(StatusDfeConverterEnum.SUCESSO)
                                    .descricaoStatus("Processado com sucesso")
                                    .erroInternoStackTrace(null)
                                    .tenant(config != null ? config.getTenant() : null)
                                    .nomeArquivo(nomeArquivo)
                                    .conteudoArquivo(xmlConvertido)
                                    .build();
                            relatorioService.appendRelatorio(rel,
                                    config != null ? config.getNfePastaRelatorio() : null);
                        } catch (Exception e) {
                            log.debug("Falha ao gravar relatório de sucesso para arquivo no ZIP", e);
                        }
                    } catch (IgnorarReformaTributariaException ire) {
                        // Arquivo contém tags da reforma tributária - marcar como ignorado e registrar no relatório
                        log.info("Arquivo {} do ZIP contém tags da reforma tributária e será ignorado.", nomeArquivo);
                        // Unlike the single-XML path, which returns the original text, a ZIP entry
                        // with reform tags is left out of the response ZIP and appears only in the
                        // ignored list.
                        arquivosIgnorados.add(nomeArquivo);
                        try {
                            String cnpj = null; String chave = null;
                            try {
                                cnpj = nfeService.extrairCpfCnpjEmitente(xmlContent);
                                chave = nfeService.extrairChaveNfe(xmlContent);
                            } catch (Exception ignore) {}

                            DfeConverterRelatorioDTO rel = DfeConverterRelatorioDTO.builder()
                                    .data(LocalDateTime.now())
                                    .cnpjEmitente(cnpj)
                                    .chave(chave)
                                    .tipoDocumento(dto.getTipoDocumento())
                                    .modulo(ModuloDfeConverterEnum.API)
                                    .status(StatusDfeConverterEnum.IGNORADO_CONTEM_TAGS_RT)
                                    .descricaoStatus("NF-e já contém campos da reforma tributária")
                                    .erroInternoStackTrace(null)
                                    .tenant(config != null ? config.getTenant() : null)
                                    .nomeArquivo(nomeArquivo)
                                    .conteudoArquivo(xmlContent)
                                    .build();
                            relatorioService.appendRelatorio(rel,
                                    config != null ? config.getNfePastaRelatorio() : null);
                        } catch (Exception e) {
                            log.debug("Falha ao gravar relatório para arquivo ignorado (RT) no ZIP", e);
                        }
                    } catch (ConverterNotFoundException cnfEx) {
                        // Registrar o erro no relatório e continuar o processamento
                        String chaveErro = cnfEx.getChaveNfe();
                        try {
                            // Only when the exception carries no key is the XML parsed for one; if
                            // that fails too, the row has a null key.
                            if (chaveErro == null) chaveErro = nfeService.extrairChaveNfe(xmlContent);
                        } catch (Exception ignore) {}

                        try {
                            String stack = ExceptionUtils.getStackTrace(cnfEx);
                            DfeConverterRelatorioDTO rel = DfeConverterRelatorioDTO.builder()
                                    .data(LocalDateTime.now())
                                    .cnpjEmitente(null)
                                    .chave(chaveErro)
                                    .tipoDocumento(dto.getTipoDocumento())
                                    .modulo(ModuloDfeConverterEnum.API)
                                    .status(StatusDfeConverterEnum.ERRO)
                                    .descricaoStatus(cnfEx.getMessage())
                                    .erroInternoStackTrace(stack)
                                    .tenant(config != null ? config.getTenant() : null)
                                    .nomeArquivo(nomeArquivo)
                                    .conteudoArquivo(xmlContent)
                                    .build();
                            relatorioService.appendRelatorio(rel,
                                    config != null ? config.getNfePastaRelatorio() : null);
                        } catch (Exception e) {
                            log.debug("Falha ao gravar relatório para ConverterNotFoundException no ZIP", e);
                        }
                        arquivosComErro.add(nomeArquivo + " - " + cnfEx.getMessage());
                    }
                } catch (Exception e) {
                    // Only the message is logged here; the full stack trace goes into the report
                    // row, which has no key, cnpj or content because the XML may never have been
                    // read.
                    log.error("Erro ao processar arquivo {} do ZIP: {}", nomeArquivo, e.getMessage());
                    arquivosComErro.add(nomeArquivo + " - " + e.getMessage());
                    try {
                        String stack = ExceptionUtils.getStackTrace(e);
                        DfeConverterRelatorioDTO rel = DfeConverterRelatorioDTO.builder()
                                        .data(LocalDateTime.now())
                                        .cnpjEmitente(null)
                                        .tipoDocumento(dto.getTipoDocumento())
                                        .modulo(ModuloDfeConverterEnum.API)
                                        .status(StatusDfeConverterEnum.ERRO)
                                        .descricaoStatus(e.getMessage())
                                        .erroInternoStackTrace(stack)
                                        .tenant(config != null ? config.getTenant() : null)
                                        .nomeArquivo(nomeArquivo)
                                        .build();
                        relatorioService.appendRelatorio(rel,
                                        config != null ? config.getNfePastaRelatorio() : null);
                    } catch (Exception rEx) {
                        log.debug("Falha ao gravar relatório de erro para arquivo no ZIP", rEx);
                    }
                }
            }
        }

        // Criar ZIP de resposta
        byte[] zipResposta = criarZipResposta(arquivosConvertidos, arquivosIgnorados, arquivosComErro);
        
        // The response content is the newly built ZIP, labelled ZIP whatever entries it holds.
        return ConverterAPIDTO.builder()
                .tipoDocumento(dto.getTipoDocumento())
                .tipoArquivo(TipoArquivoDocumento.ZIP)
                .arquivoBase64(zipResposta)
                .build();
    }

    /**
     * Both providers are queried on every call, so in the ZIP path converters and tax classes are
     * fetched again for each entry. Callers handle IgnorarReformaTributariaException and
     * ConverterNotFoundException coming out of the chosen processor.
     */
    private String processarXMLNFe(String xmlContent, Config config, ConverterAPIDTO dto) throws Exception {
        List<DfeConverterNfeDTO> converters = convertersProvider.getConverters(config);
        List<ClasseTributariaDTO> classesTributarias = trackerCstCClassProvider.getClasseTributaria();

        ProcessamentoDTO processamentoDTO = ProcessamentoDTO.builder()
                .tipoDocumento(dto.getTipoDocumento())
                .converters(converters)
                .classesTributarias(classesTributarias)
                .config(config)
                .build();

        // Para XML_TOTVS, usar o processador específico
        if (TipoArquivoDocumento.XML_TOTVS.equals(dto.getTipoArquivo())) {
            // Receives the text already wrapped in the NFe root by processarArquivoXML.
            return nfeTotvsService.processarXmlTotvs(xmlContent, processamentoDTO);
        } else {
            // The standard processor is told the request came through the API module.
            return nfeService.processarXml(xmlContent, processamentoDTO, ModuloDfeConverterEnum.API);
        }
    }

    /**
     * Reads the current entry in 1024-byte chunks until read returns -1 at that entry's end, not
     * the archive's end.
     */
    private byte[] lerEntradaZip(ZipInputStream zipInput) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = zipInput.read(buffer)) != -1) {
            // The limit is checked before writing, so the buffer never exceeds it. With 10,485,000
            // bytes buffered, a 1024-byte chunk gives 10,486,024, which is over 10,485,760 and
            // throws. An entry of exactly 10,485,760 bytes passes.
            if (baos.size() + bytesRead > TAMANHO_MAXIMO_ENTRADA_ZIP) {
                throw new IOException("Arquivo do ZIP excede o tamanho máximo de " + TAMANHO_MAXIMO_ENTRADA_ZIP + " bytes");
            }
            baos.write(buffer, 0, bytesRead);
        }
        return baos.toByteArray();
    }

    /**
     * With everything converted, the ZIP holds only converted files. With nothing convertible, it
     * may hold only the summary. An input with no file entries yields an empty ZIP.
     */
    private byte[] criarZipResposta(Map<String, String> arquivosConvertidos, 
                                   List<String> arquivosIgnorados, 
                                   List<String> arquivosComErro) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // The ZipOutputStream must be closed before baos.toByteArray(); closing writes the central
        // directory, and without it the returned archive would be truncated.
        try (ZipOutputStream zipOutput = new ZipOutputStream(baos)) {
            // Adicionar arquivos convertidos
            for (Map.Entry<String, String> entry : arquivosConvertidos.entrySet()) {
                // The original entry path is kept under the prefix, so "notas/a.xml" becomes
                // "convertidos/notas/a.xml".
                ZipEntry zipEntry = new ZipEntry("convertidos/" + entry.getKey());
                zipOutput.putNextEntry(zipEntry);
                zipOutput.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zipOutput.closeEntry();
            }
            
            // Criar arquivo de relatório
            if (!arquivosIgnorados.isEmpty() || !arquivosComErro.isEmpty()) {
                String relatorio = criarRelatorioProcessamento(arquivosConvertidos.size(), 
                                                              arquivosIgnorados, arquivosComErro);
                ZipEntry relatorioEntry = new ZipEntry("relatorio_processamento.txt");
                zipOutput.putNextEntry(relatorioEntry);
                zipOutput.write(relatorio.getBytes(StandardCharsets.UTF_8));
                zipOutput.closeEntry();
            }
        }
        
        return baos.toByteArray();
    }

    /**
     * For example, 3 converted, 1 ignored and 0 errors gives the three count lines, then an
     * ARQUIVOS IGNORADOS section with one "- name" line, and no error section.
     */
    private String criarRelatorioProcessamento(int convertidos, List<String> ignorados, List<String> erros) {
        StringBuilder sb = new StringBuilder();
        sb.append("=== RELATÓRIO DE PROCESSAMENTO ===\n\n");
        sb.append("Arquivos convertidos com sucesso: ").append(convertidos).append("\n");
        sb.append("Arquivos ignorados: ").append(ignorados.size()).append("\n");
        sb.append("Arquivos com erro: ").append(erros.size()).append("\n\n");
        
        if (!ignorados.isEmpty()) {
            sb.append("ARQUIVOS IGNORADOS:\n");
            ignorados.forEach(arquivo -> sb.append("- ").append(arquivo).append("\n"));
            sb.append("\n");
        }
        
        if (!erros.isEmpty()) {
            sb.append("ARQUIVOS COM ERRO:\n");
            // Each element already has the "name - message" form built in processarArquivoZIP.
            erros.forEach(arquivo -> sb.append("- ").append(arquivo).append("\n"));
        }
        
        return sb.toString();
    }

    /**
     * The response carries the reason text as its content and echoes the request's tipoArquivo
     * instead of the file itself.
     */
    private ConverterAPIDTO criarRespostaIgnorada(ConverterAPIDTO dto, String motivo) {
        // Retorna o motivo como conteúdo da resposta
        return ConverterAPIDTO.builder()
            .tipoDocumento(dto.getTipoDocumento())
            .tipoArquivo(dto.getTipoArquivo())
            .arquivoBase64(motivo.getBytes(StandardCharsets.UTF_8))
            .build();
    }

}
