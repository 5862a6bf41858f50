package br.com.jalravia.dfeconverter.service;

import br.com.jalravia.dfeconverter.model.dto.ProcessamentoDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterRelatorioDTO;
import br.com.jalravia.dfeconverter.service.tracker.TrackerService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * RelatorioService
 *
 * <p>Responsável por gerar e manter o Relatório diário (CSV) a partir dos DTOs de arquivos
 * processados. Cada registro representa o resultado do processamento de um arquivo XML.</p>
 *
 * <p>Arquivo gerado por dia no formato: <code>Relatorio-yyyy-MM-dd.csv</code>. Caso o
 * arquivo já exista, as novas linhas são acrescentadas ao final (append).</p>
 *
 * <p>Campos do cabeçalho do CSV (na ordem abaixo):</p>
 *
 * <ul>
 *   <li>modulo</li>
 *   <li>tipoDocumento</li>
 *   <li>data</li>
 *   <li>cnpjEmitente</li>
 *   <li>chave</li>
 *   <li>nomeArquivo</li>
 *   <li>caminhoOrigem</li>
 *   <li>caminhoDestino</li>
 *   <li>rotaRedirecionada</li>
 *   <li>rotaInterceptada</li>
 *   <li>status</li>
 *   <li>descricaoStatus</li>
 *   <li>dfeConverterNfeId</li>
 *   <li>tenant</li>
 * </ul>
 *
 * <p>Classe de modelo: {@link DfeConverterRelatorioDTO}.</p>
 */
@Service
public class RelatorioService {
    private static final Logger log = LoggerFactory.getLogger(RelatorioService.class);
    private final TrackerService trackerService;

    /**
     * Column order must match the join order in montarLinhaCSV: 14 fields separated by ';'.
     */
    private static final String HEADER_CSV =
        "modulo;tipoDocumento;data;cnpjEmitente;chave;nomeArquivo;caminhoOrigem;caminhoDestino;" +
        "rotaRedirecionada;rotaInterceptada;status;descricaoStatus;dfeConverterNfeId;tenant";

    /**
     * Written only at the very start of a file, so that readers detect UTF-8; it is never repeated
     * in the middle of an appended file.
     */
    private static final String BOM = "\uFEFF";

    private static final DateTimeFormatter FILENAME_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // lock por arquivo para evitar concorrência intra-JVM
    private final ConcurrentHashMap<Path, Object> fileLocks = new ConcurrentHashMap<>();

    /**
     * Adiciona um item em tempo real (chame após cada XML processar).
     * - Usa lock por arquivo (JVM) + FileLock do SO (multi-processo).
     * - Escreve em UTF-8 com BOM apenas na criação do arquivo.
     */
    public void appendRelatorio(final DfeConverterRelatorioDTO item, final String pastaRelatorio) {
        if (item == null) {
            log.warn("Item de relatório nulo. Ignorando appendRelatorio.");
            return;
        }

        // The Tracker send runs first and on its own: a failure there is only logged, and the CSV
        // line is still written.
        try {
            log.info("tenant={} Enviando relatório para o Tracker: módulo={}, tipoDocumento={}, chave={}, status={}",
                    item.getTenant(), item.getModulo(), item.getTipoDocumento(), item.getChave(), item.getStatus());

            // Envia o item para o Tracker
            trackerService.saveRelatorio(item);

        } catch (Exception e) {
            log.error("Erro ao enviar relatório para o Tracker.", e);
        }

        final var pastaRelatorioEffective = resolvePastaRelatorioOrDefault(pastaRelatorio);

        // The target file follows the item's own date, so an item dated yesterday is appended to
        // yesterday's file; only a null date falls back to today.
        final var dataRegistro = Optional.ofNullable(item.getData())
                .map(LocalDateTime::toLocalDate)
                .orElse(LocalDate.now());

        final var nomeArquivo = String.format("Relatorio-%s.csv", dataRegistro.format(FILENAME_DATE));
        // Made absolute so that the fileLocks key is the same for every caller writing this file.
        final var caminho = Paths.get(pastaRelatorioEffective, nomeArquivo).toAbsolutePath();

        // Lock JVM por arquivo
        final Object jvmLock = fileLocks.computeIfAbsent(caminho, k -> new Object());

        // The JVM monitor is needed because FileChannel.lock throws OverlappingFileLockException
        // when another thread of the same JVM already holds a lock on the file. The OS lock alone
        // only covers other processes.
        synchronized (jvmLock) {
            // garante diretório
            final var parent = caminho.getParent() == null ? Paths.get(pastaRelatorioEffective) : caminho.getParent();
            try {
                Files.createDirectories(parent);
            } catch (final IOException e) {
                log.error("Não foi possível criar diretório do relatório: {}", parent, e);
                // Skips the CSV write, but the Tracker send above has already happened.
                return;
            }

            // Abrir canal para escrita append
            try (var channel = FileChannel.open(
                    caminho,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND)) {

                // FileLock do SO (multi-processo/dispositivo). bloqueia até conseguir.
                try (var ignored = channel.lock()) {

                    // The size is read only after the OS lock is held, so exactly one writer sees
                    // an empty file and writes the header.
                    final long size = channel.size();
                    final boolean empty = size == 0L;

                    // posiciona no fim do arquivo
                    channel.position(size);

                    // Escrevendo no formato append: (cabeçalho se vazio + nova linha)
                    final var sb = new StringBuilder();
                    // Only a brand-new or zero-length file gets the BOM and header. Later appends
                    // add the data line alone.
                    if (empty) {
                        sb.append(BOM).append(HEADER_CSV).append("\n");
                    }

                    sb.append(montarLinhaCSV(item)).append("\n");

                    final byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
                    // escreve a partir da posição atual
                    final var buffer = ByteBuffer.wrap(bytes);
                    // A single write may store fewer bytes than remain, so it loops until the
                    // buffer is drained.
                    while (buffer.hasRemaining()) {
                        channel.write(buffer);
                    }

                    // Garantir persistência
                    channel.force(true);
                }

            } catch (final IOException e) {
                // IO errors are logged and not rethrown; the caller's processing goes on.
                log.error("Erro ao escrever relatório diário (append) em pasta: {}", pastaRelatorioEffective, e);
            }
        }
    }

    /**
     * Gera (snapshot) o relatório CSV do dia a partir de uma lista de DTOs,
     * sobrescrevendo o arquivo existente.
     */
    public void gerarRelatorioCSV(final List<DfeConverterRelatorioDTO> itensRelatorio,
                                  final ProcessamentoDTO processamentoDTO,
                                  final LocalDateTime dataHoraProcessamento) throws IOException {

        // A null or empty list returns early and leaves any existing file for that day untouched.
        if (itensRelatorio == null || itensRelatorio.isEmpty()) {
            log.info("Nenhum item para gerar relatório do tipo {}", processamentoDTO != null ? processamentoDTO.getTipoDocumento() : "N/A");
            return;
        }

        final var pastaRelatorio = getPastaRelatorio(processamentoDTO);
        final var pastaRelatorioEffective = resolvePastaRelatorioOrDefault(pastaRelatorio);

        // dataHoraProcessamento must be non-null. The file date comes from it, not from the items'
        // dates.
        final var dataRegistro = dataHoraProcessamento.toLocalDate();
        final var nomeArquivo = String.format("Relatorio-%s.csv", dataRegistro.format(FILENAME_DATE));
        final var caminho = Paths.get(pastaRelatorioEffective, nomeArquivo).toAbsolutePath();

        // garante diretório
        final var parent = caminho.getParent() == null ? Paths.get(pastaRelatorioEffective) : caminho.getParent();
        Files.createDirectories(parent);

        // Same JVM and OS locks as appendRelatorio, so an append never interleaves with the rewrite.
        synchronized (fileLocks.computeIfAbsent(caminho, k -> new Object())) {
            // Abre para escrita "snapshot" e escreve tudo de uma vez; truncated only once the lock is held
            try (var channel = FileChannel.open(
                    caminho,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
                 var ignored = channel.lock()) {
                channel.truncate(0);

                final var sb = new StringBuilder();
                // The BOM and header are always written here because the file was truncated above.
                sb.append(BOM).append(HEADER_CSV).append("\n");

                for (DfeConverterRelatorioDTO item : itensRelatorio) {
                    sb.append(montarLinhaCSV(item)).append("\n");
                }

                final byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
                final var buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                channel.force(true);
            }
        }

        log.info("Relatório CSV gerado (snapshot): {} (Itens: {})", caminho, itensRelatorio.size());
    }

    /**
     * Returns null when there is no DTO or config, which sends the report to the default folder.
     * Document types other than CTE and NFSE use the NF-e folder.
     */
    private String getPastaRelatorio(final ProcessamentoDTO processamentoDTO) {
        if (processamentoDTO == null || processamentoDTO.getConfig() == null) {
            return null;
        }
        return switch (processamentoDTO.getTipoDocumento()) {
            case NFE -> processamentoDTO.getConfig().getNfePastaRelatorio();
            case CTE -> processamentoDTO.getConfig().getCtePastaRelatorio();
            case NFSE -> processamentoDTO.getConfig().getNfsePastaRelatorio();
            default -> processamentoDTO.getConfig().getNfePastaRelatorio();
        };
    }

    /**
     * A null or empty folder becomes <user.dir>/relatorio, e.g. user.dir /opt/app gives
     * /opt/app/relatorio.
     */
    private String resolvePastaRelatorioOrDefault(final String pastaRelatorio) {
        if (pastaRelatorio != null && !pastaRelatorio.isEmpty()) {
            return pastaRelatorio;
        }
        final String userDir = System.getProperty("user.dir");
        final Path defaultPath = Paths.get(userDir, "relatorio");
        return defaultPath.toString();
    }

    /**
     * Null fields become empty columns so every line keeps 14 fields. Status uses its description,
     * while modulo and tipoDocumento use the enum name.
     */
    private String montarLinhaCSV(final DfeConverterRelatorioDTO item) {
        final String modulo = item.getModulo() != null ? item.getModulo().name() : ""; // enum
        final String tipoDoc = item.getTipoDocumento() != null ? item.getTipoDocumento().name() : ""; // enum
        final String data = Optional.ofNullable(item.getData())
                .map(d -> d.format(TIMESTAMP_FORMAT))
                .orElse("");
        final String cnpj = Optional.ofNullable(item.getCnpjEmitente()).orElse("");
        final String chave = Optional.ofNullable(item.getChave()).orElse("");
        final String nomeArquivo = Optional.ofNullable(item.getNomeArquivo()).orElse("");
        final String caminhoOrigem = Optional.ofNullable(item.getCaminhoOrigem()).orElse("");
        final String caminhoDestino = Optional.ofNullable(item.getCaminhoDestino()).orElse("");
        final String rotaRed = Optional.ofNullable(item.getRotaRedirecionada()).orElse("");
        final String rotaInt = Optional.ofNullable(item.getRotaInterceptada()).orElse("");
        final String status = item.getStatus() != null ? item.getStatus().getDescricao() : "";
        final String descricao = Optional.ofNullable(item.getDescricaoStatus()).orElse("");
        final String dfeId = item.getDfeConverterNfeId() != null ? item.getDfeConverterNfeId().toString() : "";
        final String tenant = Optional.ofNullable(item.getTenant()).orElse("");

        return String.join(";",
                escaparCSV(modulo),
                escaparCSV(tipoDoc),
                escaparCSV(data),
                escaparCSV(cnpj),
                escaparCSV(chave),
                escaparCSV(nomeArquivo),
                escaparCSV(caminhoOrigem),
                escaparCSV(caminhoDestino),
                escaparCSV(rotaRed),
                escaparCSV(rotaInt),
                escaparCSV(status),
                escaparCSV(descricao),
                escaparCSV(dfeId),
                escaparCSV(tenant)
        );
    }

    // Escape básico: duplica aspas duplas e envolve o valor em aspas quando necessário.
    private String escaparCSV(final String valor) {
        if (valor == null) {
            return "";
        }
        // Example: a"b;c becomes "a""b;c". Values without ';', '"', CR or LF are written as they
        // are.
        var limpo = valor.replace("\"", "\"\"");
        if (limpo.contains(";") || limpo.contains("\"") || limpo.contains("\n") || limpo.contains("\r")) {
            limpo = "\"" + limpo + "\"";
        }
        return limpo;
    }

    public RelatorioService(final TrackerService trackerService) {
        this.trackerService = trackerService;
    }
}
