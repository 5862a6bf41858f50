/*
 * Keeps lists of ClasseTributariaDTO as JSON files, one per update date, in a ".tracker" folder
 * under the working directory. Each file is named tenant + "-" + yyyy-MM-dd + EXT, with the tenant
 * read from the property sync.tenant (default "tenant"). readClasseTribFor serves the file for an
 * exact date, writeClasseTrib replaces the tenant's other files with the new one, and
 * readLatestClasseTrib falls back to the tenant's most recently modified file. Files that fail to
 * parse are deleted on sight. Listing, parsing, writing and deleting failures are logged and end
 * as an empty result or a skipped step rather than an exception.
 */
package br.com.jalravia.dfeconverter.service.tracker;

import br.com.jalravia.dfeconverter.model.dto.tracker.ClasseTributariaDTO;
import br.com.jalravia.dfeconverter.util.PropUtil;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A single Spring component whose one ObjectMapper serves every read and write; the only state
 * kept between calls is the files on disk.
 */
@Component
public class TrackerCstCClassLocalCache {

    private static final Logger log = LoggerFactory.getLogger(TrackerCstCClassLocalCache.class);

    /**
     * Every file this class lists, cleans or deletes is matched by this suffix, so other files in
     * the EXT_TRACKER folder are left alone.
     */
    private static final String EXT = ".classetrib.tracker";
    private static final String EXT_TRACKER = ".tracker";
    /**
     * Both formatters give yyyy-MM-dd for four-digit years, so a name written with ISO parses back
     * with DATE_FILE_FORMAT during cleanup.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter DATE_FILE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * JavaTimeModule lets LocalDate fields round-trip, and NON_NULL leaves null DTO fields out of
     * the written JSON.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    // ====================== PUBLIC API ======================

    /**
     * Lê o cache de ClasseTributaria para a data de atualização informada.
     * Limpa automaticamente arquivos de datas diferentes quando o arquivo da data existe.
     *
     * @param dataAtualizacao Data para buscar no cache
     * @return Optional com o payload se encontrado, Optional.empty() caso contrário
     */
    public Optional<CachePayload> readClasseTribFor(LocalDate dataAtualizacao) {
        // When this date's file exists, cleanup runs before the read and removes every classetrib
        // file whose name date differs, whatever its tenant prefix; otherwise they stay as the fallback.
        if (Files.exists(getFile(dataAtualizacao))) {
            limparArquivosOrfaos(dataAtualizacao);
        }

        // The cleanup above never deletes this path, because its name date equals dataAtualizacao.
        Path file = getFile(dataAtualizacao);
        if (Files.exists(file)) {
            try {
                // A file whose list is missing or null fails at size() in the log line below, and
                // it is then treated as corrupt and removed like an unparseable one.
                CacheFile json = mapper.readValue(Files.readAllBytes(file), CacheFile.class);
                log.debug("Cache ClasseTributaria lido com sucesso:  {} | itens={}", file.getFileName(), json.getList().size());
                return Optional.of(new CachePayload(json.getDataAtualizacao(), json.getList()));
            } catch (Exception e) {
                log.warn("Falha lendo cache ClasseTributaria {} | erro={} | Removendo arquivo corrompido.. .",
                        file.getFileName(), e.getMessage());
                // After deletion the caller gets empty and, in TrackerCstCClassProvider, goes to
                // the server and rewrites the file.
                removerArquivoSeguro(file);
            }
        } else {
            log.debug("Cache ClasseTributaria nao encontrado:  {}", file.getFileName());
        }
        return Optional.empty();
    }

    /**
     * Busca o arquivo de cache mais recente no diretório.
     * Usado como fallback quando o servidor não está disponível.
     *
     * @return Optional com o payload mais recente
     */
    public Optional<CachePayload> readLatestClasseTrib() {
        Path base = ensureBaseDir();
        // Only files prefixed with this tenant are candidates here, unlike limparArquivosOrfaos,
        // which ignores the tenant.
        String tenant = PropUtil.get("sync.tenant", "tenant");

        try (Stream<Path> stream = Files.list(base)) {
            List<Path> arquivos = stream
                    .filter(p -> p.getFileName().toString().endsWith(EXT))
                    .filter(p -> p.getFileName().toString().startsWith(tenant + "-"))
                    .collect(Collectors.toList());

            if (arquivos.isEmpty()) {
                log.debug("Nenhum cache ClasseTributaria encontrado para tenant={}", tenant);
                return Optional.empty();
            }

            // Newest modification time sorts first; a file whose time can't be read compares as
            // equal, so its place is left to the sort. The date inside the name plays no part in
            // the order.
            arquivos.sort((a, b) -> {
                try {
                    return Files.getLastModifiedTime(b).compareTo(Files.getLastModifiedTime(a));
                } catch (IOException e) {
                    return 0;
                }
            });

            // The first file that parses wins; each corrupt one met before it is deleted and the
            // loop moves to the next.
            for (Path arquivo : arquivos) {
                try {
                    CacheFile json = mapper.readValue(Files.readAllBytes(arquivo), CacheFile.class);
                    log.info("Usando cache ClasseTributaria local (fallback): data={}, itens={}",
                            json.getDataAtualizacao(), json.getList().size());
                    return Optional.of(new CachePayload(json.getDataAtualizacao(), json.getList()));
                } catch (Exception e) {
                    log.warn("Cache ClasseTributaria corrompido {}:  {}. Tentando proximo...",
                            arquivo.getFileName(), e.getMessage());
                    removerArquivoSeguro(arquivo);
                }
            }
        } catch (IOException e) {
            log.warn("Falha listando diretorio de cache ClasseTributaria: {}", e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Grava o cache de ClasseTributaria na data informada.
     * Remove automaticamente arquivos de datas diferentes e mantém apenas o atual.
     *
     * @param dataAtualizacao Data de atualização
     * @param list Lista de ClasseTributaria para gravar
     */
    public void writeClasseTrib(LocalDate dataAtualizacao, List<ClasseTributariaDTO> list) {
        Path base = ensureBaseDir();
        Path novoArquivo = getFile(dataAtualizacao);
        String tenant = PropUtil.get("sync.tenant", "tenant");

        // Removal runs before the write, so if the write below fails the tenant has no cache file
        // left and readLatestClasseTrib returns empty.
        removerArquivosAntigosPorExtensao(base, tenant, EXT, novoArquivo);

        CacheFile content = new CacheFile(dataAtualizacao, list);
        try {
            byte[] bytes = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(content);
            // CREATE with TRUNCATE_EXISTING overwrites a same-date file in place, so writing twice
            // for one date leaves one file.
            Files.write(novoArquivo, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            // Hiding applies only on Windows and any error is ignored, so the write counts as done
            // either way.
            hideFileIfPossible(novoArquivo);

            log.info("Cache ClasseTributaria gravado: {} | itens={} | bytes={}",
                    novoArquivo.getFileName(), list.size(), bytes.length);
        } catch (IOException e) {
            log.warn("Falha ao gravar cache ClasseTributaria {} | erro={}", novoArquivo.getFileName(), e.getMessage());
        }
    }

    /**
     * Verifica se existe pelo menos um arquivo de cache para ClasseTributaria.
     *
     * @return true se existe ao menos um arquivo de cache de ClasseTributaria
     */
    public boolean existeCache() {
        // The check parses files, so it can delete corrupt ones, and it is true only when at least
        // one of the tenant's files parses.
        return readLatestClasseTrib().isPresent();
    }

    // ====================== HELPERS ======================

    /**
     * Remove arquivos de tipo especificado que não correspondem ao arquivo atual.
     */
    private void removerArquivosAntigosPorExtensao(Path baseDir, String tenant, String extensao, Path arquivoAtual) {
        // Keeps files with the given suffix and tenant prefix, except arquivoAtual itself, which
        // the caller is about to write.
        try (Stream<Path> stream = Files.list(baseDir)) {
            List<Path> arquivosParaRemover = stream
                    .filter(p -> p.getFileName().toString().endsWith(extensao))
                    .filter(p -> p.getFileName().toString().startsWith(tenant + "-"))
                    .filter(p -> !p.equals(arquivoAtual))
                    .collect(Collectors.toList());

            // Only deletions that succeed are counted, so the log reports what actually left the
            // disk.
            int removidos = 0;
            for (Path arquivo : arquivosParaRemover) {
                if (removerArquivoSeguro(arquivo)) {
                    removidos++;
                }
            }

            if (removidos > 0) {
                log.info("Limpeza de cache ClasseTributaria: {} arquivo(s) antigo(s) removido(s) para tenant={}",
                        removidos, tenant);
            }
        } catch (IOException e) {
            log.warn("Erro ao listar arquivos para limpeza de cache ClasseTributaria: {}", e.getMessage());
        }
    }

    /**
     * Remove arquivos de ClasseTributaria órfãos (outras datas diferentes) e corrompidos.
     */
    public void limparArquivosOrfaos(LocalDate dataAtualizacao) {
        Path base = ensureBaseDir();

        try (Stream<Path> stream = Files.list(base)) {
            // Every file ending in EXT is taken, for any tenant prefix, so a read for one date
            // removes other tenants' files with other dates too.
            List<Path> arquivosTracker = stream
                    .filter(p -> p.getFileName().toString().endsWith(EXT))
                    .collect(Collectors.toList());

            int removidos = 0;
            for (Path arquivo : arquivosTracker) {
                String fileName = arquivo.getFileName().toString();

                // The date is the fixed-length yyyy-MM-dd text just before EXT, so a tenant that
                // contains "-" does not shift it.
                String timestampStr = fileName.substring(
                        Math.max(0, fileName.indexOf(EXT) - "yyyy-MM-dd".length()),
                        fileName.indexOf(EXT)
                );

                // A name with fewer than ten characters before EXT yields a short slice; for
                // "x.classetrib.tracker" the slice is "x", the parse fails and the file is
                // removed.
                LocalDate fileDataAtualizacao;
                try {
                    fileDataAtualizacao = LocalDate.parse(timestampStr, DATE_FILE_FORMAT);
                } catch (Exception e) {
                    log.warn("Nome de arquivo invalido para limpeza geral {}: {}. Removendo arquivo...",
                            fileName, e.getMessage());
                    if (removerArquivoSeguro(arquivo)) {
                        removidos++;
                    }
                    continue;
                }

                // A file whose name date parses and matches is kept; every other parsed date is
                // deleted.
                if (!fileDataAtualizacao.equals(dataAtualizacao)) {
                    if (removerArquivoSeguro(arquivo)) {
                        removidos++;
                    }
                }
            }

            if (removidos > 0) {
                log.info("Limpeza geral:  {} arquivo(s) orfao(s)/corrompido(s) removido(s)", removidos);
            }
        } catch (IOException e) {
            log.warn("Erro ao listar diretorio de cache para limpeza geral: {}", e.getMessage());
        }
    }

    /**
     * Remove um arquivo de forma segura, sem lançar exceção em caso de falha.
     */
    private boolean removerArquivoSeguro(Path arquivo) {
        // Files.delete throws when the file is already gone or locked, so the result is true only
        // when this call removed it.
        try {
            Files.delete(arquivo);
            log.info("Arquivo de cache ClasseTributaria removido: {}", arquivo.getFileName());
            return true;
        } catch (Exception e) {
            log.warn("Nao foi possivel remover arquivo de cache ClasseTributaria {}: {}",
                    arquivo.getFileName(), e.getMessage());
            return false;
        }
    }

    /**
     * The path depends on the property at call time; with sync.tenant unset the name is "tenant-"
     * + the date + EXT.
     */
    private Path getFile(LocalDate dataAtualizacao) {
        Path base = ensureBaseDir();
        String tenant = PropUtil.get("sync.tenant", "tenant");
        String fileName = tenant + "-" + ISO.format(dataAtualizacao) + EXT;
        return base.resolve(fileName);
    }

    private Path ensureBaseDir() {
        // The folder is resolved against the process's working directory, so starting the program
        // from another folder uses another cache; it is created on every call if missing.
        Path dir = Paths.get(".", EXT_TRACKER).toAbsolutePath().normalize();
        try {
            Files.createDirectories(dir);
            hideDirIfPossible(dir);
        } catch (IOException e) {
            log.warn("Nao foi possivel criar a pasta de cache {} | erro={}", dir, e.getMessage());
        }
        return dir;
    }

    /**
     * Uses the DOS file attribute view, which applies only on Windows; elsewhere nothing happens,
     * and failures are swallowed.
     */
    private static void hideDirIfPossible(Path dir) {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                Files.setAttribute(dir, "dos:hidden", true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same rule as hideDirIfPossible, applied to a single written file.
     */
    private static void hideFileIfPossible(Path file) {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                Files.setAttribute(file, "dos:hidden", true);
            }
        } catch (Exception ignored) {
        }
    }

    // ====================== DATA MODELS ======================

    @Getter
    @ToString
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    public static class CacheFile {
        /**
         * Stores the date as yyyy-MM-dd text so the JSON matches the date in the file name.
         */
        @JsonFormat(pattern = "yyyy-MM-dd")
        private LocalDate dataAtualizacao;
        private List<ClasseTributariaDTO> list;
    }

    /**
     * Holds the deserialized list reference as read, without copying it, and is what both read
     * methods return.
     */
    @Getter
    public static class CachePayload {
        private final LocalDate dataAtualizacao;
        private final List<ClasseTributariaDTO> list;

        public CachePayload(LocalDate dataAtualizacao, List<ClasseTributariaDTO> list) {
            this.dataAtualizacao = dataAtualizacao;
            this.list = list;
        }
    }
}
