/*
 * Scans the folders configured for NFe, CTe and NFSe, in that order, for XML files. NFe content is
 * converted through NfeService, and each source file is moved into a processed, error or ignored
 * folder. One report item is built per file and appended through RelatorioService once all lots of
 * that type finish. verificaPastas loads the tax classes and converters once, and a
 * ProcessamentoDTO built per type carries them down to each file. Progress and failures are saved
 * as events through EventoService, and the tray panel is touched only through withTray, which
 * skips headless runs and marshals the work onto the Swing event thread.
 */
package br.com.jalravia.dfeconverter.service;

import br.com.jalravia.dfeconverter.exception.BadRequestException;
import br.com.jalravia.dfeconverter.exception.ConverterNotFoundException;
import br.com.jalravia.dfeconverter.exception.IgnorarReformaTributariaException;
import br.com.jalravia.dfeconverter.exception.InternalServerErrorException;
import br.com.jalravia.dfeconverter.exception.NotFoundException;
import br.com.jalravia.dfeconverter.exception.UnauthorizedException;
import br.com.jalravia.dfeconverter.exception.XmlMalformadoException;
import br.com.jalravia.dfeconverter.model.dto.ProcessamentoDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.ClasseTributariaDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterNfeDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterRelatorioDTO;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.model.entity.Evento;
import br.com.jalravia.dfeconverter.model.enums.ModuloDfeConverterEnum;
import br.com.jalravia.dfeconverter.model.enums.StatusDfeConverterEnum;
import br.com.jalravia.dfeconverter.model.enums.StatusEvento;
import br.com.jalravia.dfeconverter.model.enums.TipoDocumento;
import br.com.jalravia.dfeconverter.model.enums.TipoDocumentoImportar;
import br.com.jalravia.dfeconverter.model.enums.TipoRelatorio;
import br.com.jalravia.dfeconverter.service.tracker.TrackerConvertersProvider;
import br.com.jalravia.dfeconverter.service.tracker.TrackerCstCClassProvider;
import br.com.jalravia.dfeconverter.util.Util;
import br.com.jalravia.dfeconverter.view.components.toast.Notifications;
import br.com.jalravia.dfeconverter.view.enums.PainelStatus;
import br.com.jalravia.dfeconverter.view.forms.PainelTray;
import br.com.jalravia.dfeconverter.view.util.PrefsUtil;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

//Serviço principal de processamento de arquivos
@Service
@RequiredArgsConstructor
public class ArquivoService {

    private static final Logger log = LoggerFactory.getLogger(ArquivoService.class);
    /**
     * Compared against the lower-cased file name in listaArquivosPasta, so names ending in ".XML"
     * or ".Xml" are matched as well.
     */
    private static final String EXT_XML = ".xml";
    
    //Subpasta para armazenar notas ignoradas
    private static final String SUBPASTA_IGNORADOS = "ignorados";
    //Subpasta para armazenar notas com erros de processamento
    private static final String SUBPASTA_ERROS = "erros";

    //ordem de processamento: NFe > CTe > NFSe
    private static final List<TipoDocumento> ORDEM_PROCESSAMENTO = Arrays.asList(
            TipoDocumento.NFE, TipoDocumento.CTE, TipoDocumento.NFSE);

    /**
     * Its tax class list is fetched once per verificaPastas call and reaches every file through
     * the ProcessamentoDTO.
     */
    private final TrackerCstCClassProvider trackerCstCClassProvider;
    /**
     * Converters are fetched with the Config passed to verificaPastas, so they depend on that
     * run's configuration.
     */
    private final TrackerConvertersProvider convertersProvider;
    /**
     * Every registrarEvento call persists through this service, including the per-file events
     * raised while files are processed.
     */
    private final EventoService eventoService;
    private final NfeService nfeService;
    private final RelatorioService relatorioService;

    //Processa todas as pastas configuradas para NFe, CTe e NFSe
    @Transactional
    public void verificaPastas(final Config config) {
        // Saved before the blank-folder check, so even a run with nothing configured leaves this
        // start event followed by the IGNORADO one.
        registrarEvento("Iniciando verificação de pastas", StatusEvento.LISTANDO_ARQUIVOS, null);

        //valida se há pastas configuradas
        if (StringUtils.isBlank(config.getPastasMonitorar())) {
            registrarEvento("Nenhuma pasta configurada para monitoramento", StatusEvento.IGNORADO, null);
            log.info("Nenhuma pasta configurada para monitoramento.");
            // Called on this early return as well, so the tray still reloads its error and ignored
            // lists and shows FINALIZADO.
            finalizarStatusUI();
            return;
        }

        //carrega dados externos (converters e classes tributárias)
        final List<ClasseTributariaDTO> classesTributarias = trackerCstCClassProvider.getClasseTributaria();
        // Both lists are loaded here, before the loop, and the same instances are handed to all
        // three document types.
        final List<DfeConverterNfeDTO> converters = convertersProvider.getConverters(config);

        //processa cada tipo de documento
        for (final TipoDocumento tipoDocumento : ORDEM_PROCESSAMENTO) {
            // Each type runs to completion, report writing included, before the next starts. An
            // exception escaping one type ends the loop, so later types are not processed in that
            // run.
            processarTipoDocumento(tipoDocumento, config, converters, classesTributarias);
        }

        finalizarStatusUI();
    }

    //Processa arquivos de um tipo específico de documento
    private void processarTipoDocumento(
            final TipoDocumento tipoDocumento,
            final Config config,
            final List<DfeConverterNfeDTO> converters,
            final List<ClasseTributariaDTO> classesTributarias) {

        //obtém as pastas de sincronização para o tipo de documento
        final String pastasSincronizacao = getPastasSincronizacao(tipoDocumento, config);
        // A blank folder setting skips the type with only a debug log and saves no event.
        if (StringUtils.isBlank(pastasSincronizacao)) {
            log.debug("Pasta de sincronização não configurada para {}", tipoDocumento);
            return;
        }

        //lista arquivos das pastas
        final List<Path> arquivos = listaArquivosPasta(pastasSincronizacao, tipoDocumento);
        if (arquivos.isEmpty()) {
            // Only NFe records a NENHUM_ARQUIVO_ENCONTRADO event; for CTe and NFSe an empty result
            // is only logged.
            if (TipoDocumento.NFE.equals(tipoDocumento)) {
                registrarEvento(String.format("Nenhum arquivo %s encontrado", tipoDocumento.getDescricao()),
                        StatusEvento.NENHUM_ARQUIVO_ENCONTRADO, tipoDocumento);
            }
            log.info("Nenhum arquivo {} encontrado.", tipoDocumento.getDescricao());
            return;
        }

        //constrói o DTO de processamento com todos os dados necessários
        final ProcessamentoDTO processamentoDTO = construirProcessamentoDTO(
                tipoDocumento, config, converters, classesTributarias);

        //processa os arquivos
        processarArquivos(arquivos, processamentoDTO);
    }

    //Constrói o DTO com todos os dados necessários para processamento
    private ProcessamentoDTO construirProcessamentoDTO(
            final TipoDocumento tipoDocumento,
            final Config config,
            final List<DfeConverterNfeDTO> converters,
            final List<ClasseTributariaDTO> classesTributarias) {

        // The folder values are copied as raw strings from Config; they are turned into paths and
        // created only when a file is handled.
        return ProcessamentoDTO.builder()
                .tipoDocumento(tipoDocumento)
                .pastasSincronizacao(getPastasSincronizacao(tipoDocumento, config))
                .pastaProcessamento(getPastaProcessamento(tipoDocumento, config))
                .pastaConvertido(getPastaConvertido(tipoDocumento, config))
                .converters(converters)
                .classesTributarias(classesTributarias)
                .config(config)
                .build();
    }

    //Processa uma lista de arquivos em lotes
    private void processarArquivos(final List<Path> arquivos, final ProcessamentoDTO processamentoDTO) {
        final TipoDocumento tipoDocumento = processamentoDTO.getTipoDocumento();

        // The count covers every XML found across all the ';'-separated folders of this type,
        // before any lot split.
        registrarEvento(String.format("Encontrados %d arquivos %s para processamento",
                arquivos.size(), tipoDocumento.getDescricao()),
                StatusEvento.ARQUIVOS_ENCONTRADOS, tipoDocumento);

        //configura o tamanho do lote
        final int limitarLote = PrefsUtil.getState().getInt(PrefsUtil.TAMANHO_LOTE_ENVIO, 2000);
        final List<List<Path>> lotes = separarEmLotes(arquivos, limitarLote);
        final LocalDateTime inicio = LocalDateTime.now();

        //acumula todos os relatórios de todos os lotes antes de salvar
        final List<DfeConverterRelatorioDTO> relatorioCompleto = new ArrayList<>();

        //processa cada lote
        int contadorLote = 1;
        for (final List<Path> lote : lotes) {
            // contadorLote starts at 1, so the status reads "lote 1/3" for the first of three
            // lots.
            atualizarStatusUI(String.format("Processando %s - lote %d/%d com %d arquivos",
                    tipoDocumento.getDescricao(), contadorLote, lotes.size(), lote.size()));

            //processa o lote e acumula o relatório
            final List<DfeConverterRelatorioDTO> relatorioLote = processarLote(lote, processamentoDTO);
            // Items from all lots are kept in memory until the loop ends, including the converted
            // or original XML each item carries.
            relatorioCompleto.addAll(relatorioLote);

            contadorLote++;
        }

        //salva o relatório acumulado completo
        final String pastaRelatorio = getPastaRelatorioParaRelatorio(processamentoDTO);
        // The report is written only after every lot has been processed and every file has been
        // moved. If an append throws, the remaining items go unwritten even though their files
        // have already left the source folder.
        // With APENAS_ERROS only the items with status ERRO are reported.
        final boolean apenasErros = TipoRelatorio.APENAS_ERROS.equals(processamentoDTO.getConfig().getTipoRelatorio());
        for (DfeConverterRelatorioDTO item : relatorioCompleto) {
            // Success, IGNORADO and IGNORADO_CONTEM_TAGS_RT items are all skipped under
            // APENAS_ERROS; any other TipoRelatorio value writes every item.
            if (apenasErros && !StatusDfeConverterEnum.ERRO.equals(item.getStatus())) {
                continue;
            }
            relatorioService.appendRelatorio(item, pastaRelatorio);
        }

        //atualiza o painel de notas com erros ou ignoradas
        withTray(PainelTray::carregarErroIgnorados);
    }

    //Processa um lote de arquivos
    private List<DfeConverterRelatorioDTO> processarLote(final List<Path> lote, final ProcessamentoDTO processamentoDTO) {
        //lista para acumular os itens do relatório do lote
        final List<DfeConverterRelatorioDTO> relatorioLote = new ArrayList<>();

        for (final Path arquivo : lote) {
            // The try wraps each file, so one failure adds an ERRO item and the lot continues with
            // the next file.
            try {
                //processa cada arquivo individualmente
                final DfeConverterRelatorioDTO item = processarArquivoUnico(arquivo, processamentoDTO);
                relatorioLote.add(item);
            } catch (Exception e) {
                //mesmo em caso de erro, tenta criar um registro no relatório se possível
                final DfeConverterRelatorioDTO erro = DfeConverterRelatorioDTO.builder()
                        .data(LocalDateTime.now())
                        .nomeArquivo(arquivo.getFileName().toString())
                        .caminhoOrigem(arquivo.toString())
                        .caminhoDestino("")
                        .status(StatusDfeConverterEnum.ERRO)
                        .descricaoStatus("Erro inesperado: " + e.getMessage())
                        .tipoDocumento(processamentoDTO.getTipoDocumento())
                        .modulo(br.com.jalravia.dfeconverter.model.enums.ModuloDfeConverterEnum.PASTAS)
                        .cnpjEmitente(null)
                        .tenant(processamentoDTO.getConfig() != null ? processamentoDTO.getConfig().getTenant() : null)
                        .build();
                relatorioLote.add(erro);
                // Shows an error toast and saves an ERRO event per failing file, so a lot with
                // many such failures raises as many notifications.
                handleException(e, processamentoDTO.getTipoDocumento());
            }
        }

        return relatorioLote;
    }

    //Processa um único arquivo: lê, identifica tipo, converte (se nfe) e movimenta
    private DfeConverterRelatorioDTO processarArquivoUnico(final Path arquivo, final ProcessamentoDTO processamentoDTO) throws IOException {
        //lê o conteúdo do arquivo
        final String xml = Util.leXml(arquivo.toString());

        //extrai cpf/cnpj emitente para o relatório
        final String cnpjEmitente = nfeService.extrairCpfCnpjEmitente(xml);

        //identifica o tipo de documento
        final List<TipoDocumentoImportar> tiposDocumento = TipoDocumentoImportar.findAllFromXml(xml);

        //processa baseado no primeiro tipo de documento identificado
        final Iterator<TipoDocumentoImportar> iterator = tiposDocumento.iterator();
        if (iterator.hasNext()) {
            final TipoDocumentoImportar tipoDocumentoImportar = iterator.next();
            // The branch depends on the type detected in the XML, not on the folder's
            // TipoDocumento. A file detected as NFe inside a CTe folder is still converted, while
            // its report item keeps the DTO's type.
            switch (tipoDocumentoImportar) {
                case NFE:
                    return processarArquivoNfe(arquivo, xml, processamentoDTO, cnpjEmitente);

                // Any recognised type other than NFE goes to the ignored folder, and its enum name
                // is included in the reason.
                default:
                    //tipos não implementados são ignorados
                    return processarArquivoIgnorado(xml, arquivo, processamentoDTO, cnpjEmitente,
                            "Tipo de documento não implementado: " + tipoDocumentoImportar.name());
            }
        }

        //se nenhum tipo foi identificado, ignora
        return processarArquivoIgnorado(xml, arquivo, processamentoDTO, cnpjEmitente,
                "Tipo de documento não identificado");
    }

    //Processa um arquivo de NFe individual
    private DfeConverterRelatorioDTO processarArquivoNfe(
            final Path arquivo,
            final String xml,
            final ProcessamentoDTO processamentoDTO,
            final String cnpjEmitente) throws IOException {

        final String nomeArquivo = arquivo.getFileName().toString();
        final Path pastaProcessamento = Paths.get(processamentoDTO.getPastaProcessamento());
        final Path pastaConvertido = Paths.get(processamentoDTO.getPastaConvertido());
        // Both folders are created before the try below, so a failure here escapes this method and
        // is handled by processarLote instead of the catch branches.
        Files.createDirectories(pastaProcessamento);
        Files.createDirectories(pastaConvertido);

        // Declared outside the try so the catch branches can put the key into their report items.
        String chave = null;

        // The catch branches run from most specific to Exception. Each one moves the source file
        // to a subfolder of the converted folder and returns an item rather than rethrowing,
        // though IOExceptions from those moves still escape the method.
        try {
            //tenta extrair chave (limpa "CHAVE_NAO_IDENTIFICADA" se encontrar)
            try {
                chave = nfeService.extrairChaveNfe(xml);
                // The "CHAVE_NAO_IDENTIFICADA" sentinel is turned into null so the report carries
                // no key instead of the placeholder text. An extraction exception also leaves the
                // key null without stopping conversion.
                if ("CHAVE_NAO_IDENTIFICADA".equals(chave)) {
                    chave = null;
                }
            } catch (Exception ignored) {
                //manter chave null
            }

            //processa o XML através dos converters
            final String xmlConvertido = nfeService.processarXml(xml, processamentoDTO, ModuloDfeConverterEnum.PASTAS);

            //salva arquivo convertido na pasta de convertidos
            final Path caminhoArquivoConvertido = pastaConvertido.resolve(nomeArquivo);
            // Files.write with no options creates or truncates, so a converted file with the same
            // name from an earlier run is overwritten.
            Files.write(caminhoArquivoConvertido, xmlConvertido.getBytes(StandardCharsets.UTF_8));
            log.info("Arquivo convertido: {}", caminhoArquivoConvertido);

            //movimenta o arquivo original para a pasta de processamento
            final Path caminhoArquivoProcessado = pastaProcessamento.resolve(nomeArquivo);
            // If the file no longer exists at this point, nothing is moved, yet the item below
            // still reports SUCCESS with the processing-folder path as destination.
            if (Files.exists(arquivo)) {
                // Files with the same name from different source folders end up at the same
                // destination, and REPLACE_EXISTING keeps only the last one.
                Files.move(arquivo, caminhoArquivoProcessado, StandardCopyOption.REPLACE_EXISTING);
                log.info("Arquivo movido para processados: {}", caminhoArquivoProcessado);
            }

            //registra sucesso no relatório
            return br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterRelatorioDTO.builder()
                    .data(LocalDateTime.now())
                    .cnpjEmitente(cnpjEmitente)
                    .nomeArquivo(nomeArquivo)
                    .caminhoOrigem(arquivo.toString())
                    .caminhoDestino(caminhoArquivoProcessado.toString())
                    .status(br.com.jalravia.dfeconverter.model.enums.StatusDfeConverterEnum.SUCESSO)
                    .descricaoStatus("Processado com sucesso")
                    .tipoDocumento(processamentoDTO.getTipoDocumento())
                    .modulo(ModuloDfeConverterEnum.PASTAS)
                    .chave(chave)
                    .tenant(processamentoDTO.getConfig() != null ? processamentoDTO.getConfig().getTenant() : null)
                    .conteudoArquivo(xmlConvertido)
                    .build();

        } catch (XmlMalformadoException xme) {
            //XML mal formado - registra erro detalhado e move para pasta de erros
            log.error("XML mal formado no arquivo {}: {}", nomeArquivo, xme.getMessage());

            //move para pasta de erros
            final Path pastaErros = pastaConvertido.resolve(SUBPASTA_ERROS);
            Files.createDirectories(pastaErros);
            final Path caminhoArquivoErro = pastaErros.resolve(nomeArquivo);

            if (Files.exists(arquivo)) {
                Files.move(arquivo, caminhoArquivoErro, StandardCopyOption.REPLACE_EXISTING);
                log.info("Arquivo movido para erros: {}", caminhoArquivoErro);
            }

            //monta a mensagem para o usuário e o detalhe técnico
            String mensagemUsuario = "XML mal formado: " + xme.getMessage();
            // The technical detail is stored in the stack-trace field with a blank-line header
            // prepended. It is an empty string, not null, when the exception has none.
            final String detalheTecnico = xme.getDetalheTecnico() != null ? "\n\nDetalhes técnicos:\n" + xme.getDetalheTecnico() : "";

            return br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterRelatorioDTO.builder()
                    .data(LocalDateTime.now())
                    .cnpjEmitente(cnpjEmitente)
                    .nomeArquivo(nomeArquivo)
                    .caminhoOrigem(arquivo.toString())
                    .caminhoDestino(caminhoArquivoErro.toString())
                    .status(br.com.jalravia.dfeconverter.model.enums.StatusDfeConverterEnum.ERRO)
                    .descricaoStatus(mensagemUsuario)
                    .erroInternoStackTrace(detalheTecnico)
                    .tipoDocumento(processamentoDTO.getTipoDocumento())
                    .modulo(ModuloDfeConverterEnum.PASTAS)
                    .chave(xme.getChaveNfe())
                    .tenant(processamentoDTO.getConfig() != null ? processamentoDTO.getConfig().getTenant() : null)
                    .conteudoArquivo(xml)
                    .build();

        } catch (IgnorarReformaTributariaException ire) {
            //nota com tags da reforma tributária - registra e move para pasta ignorados
            log.info("Arquivo {} contém tags da reforma tributária e será ignorado conforme config. Arquivo movido para ignorados.", nomeArquivo);

            //move para pasta ignorados
            final Path pastaIgnorados = pastaConvertido.resolve(SUBPASTA_IGNORADOS);
            Files.createDirectories(pastaIgnorados);
            final Path destinoIgnorado = pastaIgnorados.resolve(nomeArquivo);

            if (Files.exists(arquivo)) {
                Files.move(arquivo, destinoIgnorado, StandardCopyOption.REPLACE_EXISTING);
                log.info("Arquivo movido para ignorados: {}", destinoIgnorado);
            }

            registrarEvento(String.format("Arquivo %s ignorado (contém tags reforma tributária)",
                    nomeArquivo), StatusEvento.IGNORADO, processamentoDTO.getTipoDocumento());

            // Status IGNORADO_CONTEM_TAGS_RT is distinct from IGNORADO, but both are left out of
            // the report under APENAS_ERROS.
            return br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterRelatorioDTO.builder()
                    .data(LocalDateTime.now())
                    .cnpjEmitente(cnpjEmitente)
                    .nomeArquivo(nomeArquivo)
                    .caminhoOrigem(arquivo.toString())
                    .caminhoDestino(destinoIgnorado.toString())
                    .status(br.com.jalravia.dfeconverter.model.enums.StatusDfeConverterEnum.IGNORADO_CONTEM_TAGS_RT)
                    .descricaoStatus("NF-e já contém campos da reforma tributária")
                    .tipoDocumento(processamentoDTO.getTipoDocumento())
                    .modulo(ModuloDfeConverterEnum.PASTAS)
                    .tenant(processamentoDTO.getConfig() != null ? processamentoDTO.getConfig().getTenant() : null)
                    .chave(chave)
                    .conteudoArquivo(xml)
                    .build();

        } catch (ConverterNotFoundException cnfEx) {
            //converter não encontrado: move o arquivo para pasta de erros e registra relatório com status ERRO
            final Path pastaErros = pastaConvertido.resolve(SUBPASTA_ERROS);
            Files.createDirectories(pastaErros);
            final Path caminhoArquivoErro = pastaErros.resolve(nomeArquivo);

            if (Files.exists(arquivo)) {
                Files.move(arquivo, caminhoArquivoErro, StandardCopyOption.REPLACE_EXISTING);
                log.info("Arquivo movido para erros: {}", caminhoArquivoErro);
            }

            //tenta pegar chave da exceção, senão reusa a chave capturada antes ou extrai do xml
            String chaveCnfEx = cnfEx.getChaveNfe();
            if (chaveCnfEx == null) {
                try {
                    chaveCnfEx = chave != null ? chave : nfeService.extrairChaveNfe(xml);
                } catch (Exception ignored) {
                    //continua
                }
            }

            return br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterRelatorioDTO.builder()
                    .data(LocalDateTime.now())
                    .cnpjEmitente(cnpjEmitente)
                    .nomeArquivo(nomeArquivo)
                    .caminhoOrigem(arquivo.toString())
                    .caminhoDestino(caminhoArquivoErro.toString())
                    .status(br.com.jalravia.dfeconverter.model.enums.StatusDfeConverterEnum.ERRO)
                    .descricaoStatus(cnfEx.getMessage())
                    .erroInternoStackTrace(getStackTraceString(cnfEx))
                    .tipoDocumento(processamentoDTO.getTipoDocumento())
                    .modulo(ModuloDfeConverterEnum.PASTAS)
                    .tenant(processamentoDTO.getConfig() != null ? processamentoDTO.getConfig().getTenant() : null)
                    .chave(chaveCnfEx)
                    .conteudoArquivo(xml)
                    .build();

        } catch (Exception ex) {
            //outros erros: registra relatório com status ERRO e move para pasta de erros
            log.error("Erro ao processar NFe: {}", ex.getMessage(), ex);
            // The event is always typed NFE here, while the report item takes the DTO's document
            // type.
            registrarEvento(ex.getMessage(), StatusEvento.ERRO, TipoDocumento.NFE);

            //move para pasta de erros
            final Path pastaErros = pastaConvertido.resolve(SUBPASTA_ERROS);
            Files.createDirectories(pastaErros);
            final Path caminhoArquivoErro = pastaErros.resolve(nomeArquivo);

            if (Files.exists(arquivo)) {
                Files.move(arquivo, caminhoArquivoErro, StandardCopyOption.REPLACE_EXISTING);
                log.info("Arquivo movido para erros: {}", caminhoArquivoErro);
            }

            return br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterRelatorioDTO.builder()
                    .data(LocalDateTime.now())
                    .cnpjEmitente(cnpjEmitente)
                    .nomeArquivo(nomeArquivo)
                    .caminhoOrigem(arquivo.toString())
                    .caminhoDestino(caminhoArquivoErro.toString())
                    .status(br.com.jalravia.dfeconverter.model.enums.StatusDfeConverterEnum.ERRO)
                    .descricaoStatus(ex.getMessage())
                    .erroInternoStackTrace(getStackTraceString(ex))
                    .tipoDocumento(processamentoDTO.getTipoDocumento())
                    .modulo(ModuloDfeConverterEnum.PASTAS)
                    .chave(chave)
                    .tenant(processamentoDTO.getConfig() != null ? processamentoDTO.getConfig().getTenant() : null)
                    .conteudoArquivo(xml)
                    .build();
        }
    }

    //Processa um arquivo ignorado, movendo para pasta de ignorados
    private DfeConverterRelatorioDTO processarArquivoIgnorado(final String xml,
            final Path arquivo,
            final ProcessamentoDTO processamentoDTO,
            final String cnpjEmitente,
            final String motivo) throws IOException {

        final String nomeArquivo = arquivo.getFileName().toString();
        //move para pasta ignorados dentro da pasta de processamento
        final Path pastaIgnorados = Paths.get(processamentoDTO.getPastaProcessamento(), SUBPASTA_IGNORADOS);
        Files.createDirectories(pastaIgnorados);
        final Path destinoIgnorado = pastaIgnorados.resolve(nomeArquivo);

        if (Files.exists(arquivo)) {
            Files.move(arquivo, destinoIgnorado, StandardCopyOption.REPLACE_EXISTING);
            log.info("Arquivo movido para ignorados: {}", destinoIgnorado);
        }
        
        // One IGNORADO event is saved per ignored file, with the reason appended to the file name.
        registrarEvento(String.format("Arquivo %s ignorado: %s", nomeArquivo, motivo),
                StatusEvento.IGNORADO, processamentoDTO.getTipoDocumento());
        
        return DfeConverterRelatorioDTO.builder()
                //data/hora que o relatório foi gerado
                .data(LocalDateTime.now())
                //cpf/cnpj do emitente
                .cnpjEmitente(cnpjEmitente)    
                //nome do arquivo original
                .nomeArquivo(nomeArquivo)
                //caminho do arquivo de origem
                .caminhoOrigem(arquivo.toString())         
                //caminho de destino na pasta de ignorados
                .caminhoDestino(destinoIgnorado.toString())  
                //status final do processamento
                .status(StatusDfeConverterEnum.IGNORADO)                
                //descrição curta do status
                .descricaoStatus(motivo)
                //tipo de documento fiscal (NFE, CTE, NFSE)
                .tipoDocumento(processamentoDTO.getTipoDocumento())
                //módulo que realizou o processamento
                .modulo(ModuloDfeConverterEnum.PASTAS)
                .tenant(processamentoDTO.getConfig() != null ? processamentoDTO.getConfig().getTenant() : null)
                //conteúdo do arquivo original
                .conteudoArquivo(xml)
                .build();
    }

    //retorna pastas de sincronização según tipo de documento
    private String getPastasSincronizacao(final TipoDocumento tipoDocumento, final Config config) {
        // The three getters below map the type to its Config field; any constant beyond NFE, CTE
        // and NFSE raises IllegalArgumentException.
        switch (tipoDocumento) {
            case NFE:
                return config.getNfePastasSincronizacao();
            case CTE:
                return config.getCtePastasSincronizacao();
            case NFSE:
                return config.getNfsePastasSincronizacao();
            default:
                throw new IllegalArgumentException("Tipo de documento desconhecido: " + tipoDocumento);
        }
    }

    //retorna pasta de processamento según tipo de documento
    private String getPastaProcessamento(final TipoDocumento tipoDocumento, final Config config) {
        switch (tipoDocumento) {
            case NFE:
                return config.getNfePastaProcessamento();
            case CTE:
                return config.getCtePastaProcessamento();
            case NFSE:
                return config.getNfsePastaProcessamento();
            default:
                throw new IllegalArgumentException("Tipo de documento desconhecido: " + tipoDocumento);
        }
    }

    //retorna pasta de convertidos según tipo de documento
    private String getPastaConvertido(final TipoDocumento tipoDocumento, final Config config) {
        switch (tipoDocumento) {
            case NFE:
                return config.getNfePastaConvertido();
            case CTE:
                return config.getCtePastaConvertido();
            case NFSE:
                return config.getNfsePastaConvertido();
            default:
                throw new IllegalArgumentException("Tipo de documento desconhecido: " + tipoDocumento);
        }
    }

    //divide a lista de arquivos em lotes do tamanho informado
    List<List<Path>> separarEmLotes(final List<Path> arquivos, final int tamanhoLote) {
        final List<List<Path>> lotes = new ArrayList<>();
        // With 5 files and a lot size of 2, this yields index ranges [0,2), [2,4) and [4,5).
        for (int i = 0; i < arquivos.size(); i += tamanhoLote) {
            // subList returns views backed by arquivos, so that list must not be structurally
            // changed while the lots are in use.
            lotes.add(arquivos.subList(i, Math.min(i + tamanhoLote, arquivos.size())));
        }
        return lotes;
    }

    private void handleException(final Exception ex, TipoDocumento tipoDocumento) {

        // Configura mensagem de erro apropriada à exceção
        String errorMessage;

        // The first matching instanceof decides the prefix, and the exception message is appended
        // in every case.
        if (ex instanceof BadRequestException) {
            errorMessage = String.format("Erro ao fazer processamento de arquivos: Requisição inválida. %s", ex.getMessage());
        } else if (ex instanceof UnauthorizedException) {
            errorMessage = String.format("Erro ao fazer processamento de arquivos: Não autorizado. %s", ex.getMessage());
        } else if (ex instanceof NotFoundException) {
            errorMessage = String.format("Erro ao fazer processamento de arquivos: Arquivo não encontrado. %s", ex.getMessage());
        } else if (ex instanceof InternalServerErrorException) {
            errorMessage = String.format("Erro ao fazer processamento do arquivo: Erro interno do servidor. %s", ex.getMessage());
        } else {
            errorMessage = String.format("Erro ao fazer processamento do arquivo: %s", ex.getMessage());
        }

        // Mostra notificação e emite o som do erro caso não seja headless
        if (!GraphicsEnvironment.isHeadless()) {
            // The HeadlessException catch remains because a non-headless result does not guarantee
            // that the toast or beep can run. UI failures are only debug-logged so they never hide
            // the original error.
            try {
                Notifications
                        .getInstance()
                        .show(Notifications.Type.ERROR, "Problemas ao processar arquivos!");
                Toolkit.getDefaultToolkit().beep();
            } catch (HeadlessException he) {
                log.debug("Headless ao tentar UI de erro: {}", he.getMessage());
            } catch (Exception uiEx) {
                log.debug("Falha ao exibir notificação: {}", uiEx.getMessage());
            }
        }

        log.error(errorMessage, ex);
        // The event description is the same formatted message that was logged.
        registrarEvento(errorMessage, StatusEvento.ERRO, tipoDocumento);
    }

    //lista os arquivos xml das pastas informadas para serem importados
    private List<Path> listaArquivosPasta(final String pastas, final TipoDocumento tipoDocumento) {
        // Realiza pesquisa das notas e obtém todas as pastas de origem para sincronização
        final List<Path> arquivos = new ArrayList<>();

        if (StringUtils.isBlank(pastas)) {
            log.warn("Nenhuma pasta informada para {}", tipoDocumento);
            return arquivos;
        }

        // Entries are split on ';' and trimmed. For "C:/a; ;C:/b", the middle blank entry logs a
        // warning and only C:/a and C:/b are walked. The same folder listed twice yields each of
        // its files twice.
        for (final String pasta : pastas.split(";")) {
            if (StringUtils.isBlank(pasta)) {
                log.warn("Pasta vazia detectada na configuração de {}", tipoDocumento);
                continue;
            }

            final Path dir = Paths.get(pasta.trim());
            if (Files.exists(dir)) {
                // Files.walk descends into subfolders, so XML files anywhere below the configured
                // folder are collected. The stream is closed by try-with-resources.
                try (Stream<Path> stream = Files.walk(dir)) {
                    stream.filter(caminho -> Files.isRegularFile(caminho))
                            .filter(file -> file.getFileName().toString().toLowerCase().endsWith(EXT_XML))
                            .forEach(arquivos::add);
                } catch (final IOException | UncheckedIOException e) {
                    registrarEvento("Erro ao processar a pasta: " + pasta, StatusEvento.ERRO_AO_PROCESSAR_PASTA, tipoDocumento);
                    if (!GraphicsEnvironment.isHeadless()) {
                        try { Toolkit.getDefaultToolkit().beep(); } catch (HeadlessException he) {
                            log.debug("Headless ao tentar beep: {}", he.getMessage());
                        }
                    }
                }
            } else {
                // A missing folder only records an event; the other folders in the list are still
                // scanned.
                registrarEvento("Pasta inválida ou não encontrada: " + pasta, StatusEvento.ERRO_AO_PROCESSAR_PASTA, tipoDocumento);
            }
        }

        return arquivos;
    }

    //registra um evento
    private void registrarEvento(final String descricao, final StatusEvento status, final TipoDocumento tipo) {
        // tipo is null for run-level events such as the start and no-folder ones.
        eventoService.save(Evento.builder()
                .descricao(descricao)
                .status(status)
                .dataEvento(LocalDateTime.now())
                .tipoDocumento(tipo)
                .build());
    }

    //atualiza status na interface
    private void atualizarStatusUI(String status) {
        // When called off the event thread, the status text is applied later on it, so it may
        // appear after this method returns.
        withTray(tray -> tray.setStatus(status));
    }

    //finaliza informações de status na interface
    private void finalizarStatusUI() {

        // Finaliza informações e atualiza ícone da bandeja indicando que não está processando mais
        log.info("Finalizado operações de processamento de arquivos.");

        // withTray also checks headless mode; returning early here just logs the skip once.
        if (GraphicsEnvironment.isHeadless()) {
            log.info("Ambiente headless detectado — pulando atualização de UI (finalizarStatusUI).");
            return;
        }

        withTray(tray -> {
            tray.carregarErroIgnorados();
            // The text status is set first, then the panel's FINALIZADO state through the
            // PainelStatus overload.
            tray.setStatus("Finalizado operações");
            tray.setStatus(PainelStatus.FINALIZADO);
        });

    }

    private String getPastaRelatorioParaRelatorio(final ProcessamentoDTO processamentoDTO) {
        if (processamentoDTO != null && processamentoDTO.getConfig() != null) {
            // The default branch returns the NFe report folder for any unlisted type.
            switch (processamentoDTO.getTipoDocumento()) {
                case NFE:
                    return processamentoDTO.getConfig().getNfePastaRelatorio();
                case CTE:
                    return processamentoDTO.getConfig().getCtePastaRelatorio();
                case NFSE:
                    return processamentoDTO.getConfig().getNfsePastaRelatorio();
                default:
                    return processamentoDTO.getConfig().getNfePastaRelatorio();
            }
        }
        // Returned when the DTO or its config is null; "." is a relative path, so it resolves
        // against the process working directory.
        return ".";
    }

    // Utilitário para extrair stacktrace em string
    private String getStackTraceString(Exception ex) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // printStackTrace writes the full trace, causes included, into the StringWriter. If
            // that fails, only the message is returned.
            ex.printStackTrace(pw);
            return sw.toString();
        } catch (Exception e) {
            return ex.getMessage();
        }
    }

    private void withTray(Consumer<PainelTray> consumer) {
        // Returns before PainelTray is touched, so headless runs never create any Swing state.
        if (GraphicsEnvironment.isHeadless()) return;

        try {
            PainelTray tray = PainelTray.getInstancia();
            // A null instance skips the update with no log.
            if (tray == null) return;

            // On the event thread the consumer runs at once; otherwise invokeLater queues it. A
            // failure inside the queued consumer is logged at warn level instead of reaching the
            // caller.
            if (SwingUtilities.isEventDispatchThread()) {
                consumer.accept(tray);
            } else {
                SwingUtilities.invokeLater(() -> {
                    try {
                        consumer.accept(tray);
                    } catch (Exception e) {
                        log.warn("Erro ao atualizar tray: {}", e.getMessage(), e);
                    }
                });
            }
        } catch (HeadlessException he) {
            // These catches cover getInstancia and the scheduling step; only the direct call on
            // the event thread can throw through them.
            log.debug("HeadlessException ao tentar acessar tray: {}", he.getMessage());
        } catch (Exception e) {
            log.debug("Falha genérica ao acessar tray: {}", e.getMessage(), e);
        }
    }
}
