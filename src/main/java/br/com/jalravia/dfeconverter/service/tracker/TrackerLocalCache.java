/*
 * Keeps a disk copy of each tenant's converter list as JSON in a ".tracker" folder under the
 * working directory. Each file is named from the tenant and an update timestamp, as
 * tenant-yyyy-MM-ddTHH-mm-ss.converters.tracker. write stores a new file after deleting the
 * tenant's other files. readFor looks up the file for one exact timestamp, and readLatestForTenant
 * falls back to the most recently modified file. Every public path goes through ensureBaseDir, so
 * the folder is created on demand. A file that fails to parse is deleted, and list, read and write
 * failures are logged rather than thrown.
 */
package br.com.jalravia.dfeconverter.service.tracker;

import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterNfeDTO;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TrackerLocalCache {

    private static final Logger log = LoggerFactory.getLogger(TrackerLocalCache.class);
    private static final String EXT = ".converters.tracker";
    private static final String EXT_TRACKER = ".tracker";
    /**
     * Hyphens stand in for colons so the timestamp can sit in a file name. It formats to 19
     * characters, which is 20 with the leading hyphen.
     */
    private static final DateTimeFormatter DATE_FILE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");
    /**
     * JavaTimeModule lets LocalDateTime be read and written. NON_NULL leaves null fields out of
     * the written JSON.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * When the exact file exists, cleanup runs first, deleting every file of this tenant whose
     * name timestamp differs or cannot be parsed; otherwise the older files stay as the fallback.
     * A file that fails to read is deleted and empty is returned.
     */
    public Optional<CachePayload> readFor(String tenant, LocalDateTime dataAtualizacao) {
        if (Files.exists(getFile(tenant, dataAtualizacao))) {
            limparArquivosOrfaos(tenant, dataAtualizacao);
        }

        // The path is rebuilt after cleanup. Cleanup keeps files whose timestamp equals
        // dataAtualizacao, so the exact file is still there to read.
        Path file = getFile(tenant, dataAtualizacao);
        if (Files.exists(file)) {
            try {
                // A file lacking a converters list throws on size() inside this try, so it is
                // handled like a corrupt file and deleted.
                CacheFile json = mapper.readValue(Files.readAllBytes(file), CacheFile.class);
                log.debug("Cache converters lido com sucesso:  {} | itens={}", file.getFileName(), json.getConverters().size());
                return Optional.of(new CachePayload(json.getTenant(), json.getDataAtualizacao(), json.getConverters()));
            } catch (Exception e) {
                log.warn("Falha lendo cache converters {} | erro={} | Removendo arquivo corrompido.. .", file.getFileName(), e.getMessage());
                removerArquivoSeguro(file);
            }

        } else {
            log.debug("Cache converters nao encontrado:  {}", file.getFileName());
        }
        return Optional.empty();
    }

    /**
     * Ignores the timestamp in the name and picks by file modification time. It deletes each
     * unreadable file it meets and returns the first one that parses.
     */
    public Optional<CachePayload> readLatestForTenant(String tenant) {
        Path base = ensureBaseDir();
        try (Stream<Path> stream = Files.list(base)) {
            List<Path> arquivos = stream
                    .filter(p -> p.getFileName().toString().endsWith(EXT))
                    .filter(p -> p.getFileName().toString().startsWith(tenant + "-"))
                    .collect(Collectors.toList());

            if (arquivos.isEmpty()) {
                log.debug("Nenhum cache converters encontrado para tenant={}", tenant);
                return Optional.empty();
            }

            // Newest first by last modified time
            arquivos.sort((p1, p2) -> {
                try {
                    return Files.getLastModifiedTime(p2).compareTo(Files.getLastModifiedTime(p1));
                } catch (IOException e) {
                    return 0;
                }
            });

            for (Path mais_novo : arquivos) {
                try {
                    CacheFile json = mapper.readValue(Files.readAllBytes(mais_novo), CacheFile.class);
                    log.info("Usando cache converters local (fallback): tenant={}, data={}, itens={}",
                            tenant, json.getDataAtualizacao(), json.getConverters().size());
                    return Optional.of(new CachePayload(json.getTenant(), json.getDataAtualizacao(), json.getConverters()));
                } catch (Exception e) {
                    log.warn("Cache converters corrompido {}:  {}.  Tentando proximo...", mais_novo.getFileName(), e.getMessage());
                    removerArquivoSeguro(mais_novo);
                }
            }

        } catch (IOException e) {
            log.warn("Falha listando diretorio de cache converters: {}", e.getMessage());
        }

        return Optional.empty();
    }

    /**
     * Replaces the tenant's cache with one file for dataAtualizacao.
     */
    public void write(String tenant, LocalDateTime dataAtualizacao, List<DfeConverterNfeDTO> list) {
        Path base = ensureBaseDir();
        Path novoArquivo = getFile(tenant, dataAtualizacao);

        // Deletes every file whose name starts with the tenant and a hyphen, except the target
        // path. Deleting runs before writing, so a failed write leaves no other file of this
        // tenant behind.
        removerArquivosAntigosPorExtensao(base, tenant, EXT, novoArquivo);

        CacheFile content = new CacheFile(tenant, dataAtualizacao, list);
        try {
            byte[] bytes = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(content);
            // CREATE with TRUNCATE_EXISTING overwrites a file that already has this exact name.
            Files.write(novoArquivo, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            hideFileIfPossible(novoArquivo);
            log.info("Cache converters gravado:  {} | itens={} | bytes={}", novoArquivo.getFileName(), list.size(), bytes.length);
        } catch (IOException e) {
            log.warn("Falha ao gravar cache converters {} | erro={}", novoArquivo.getFileName(), e.getMessage());
        }
    }

    /**
     * Goes through a full read, so it parses files and may delete corrupt ones. true means at
     * least one file parsed.
     */
    public boolean existeCacheParaTenant(String tenant) {
        return readLatestForTenant(tenant).isPresent();
    }

    private void removerArquivosAntigosPorExtensao(Path baseDir, String tenant, String extensao, Path arquivoAtual) {
        try (Stream<Path> stream = Files.list(baseDir)) {

            List<Path> arquivosParaRemover = stream
                    .filter(p -> p.getFileName().toString().endsWith(extensao))
                    .filter(p -> p.getFileName().toString().startsWith(tenant + "-"))
                    .filter(p -> !p.equals(arquivoAtual))
                    .collect(Collectors.toList());

            log.info("Iniciando limpeza de cache converters:  {} arquivo(s) antigo(s) encontrado(s) para tenant={}",
                    arquivosParaRemover.size(), tenant);

            int removidos = 0;
            for (Path arquivo : arquivosParaRemover) {
                if (removerArquivoSeguro(arquivo)) {
                    removidos++;
                }
            }

            if (removidos > 0) {
                log.info("Limpeza de cache converters:  {} arquivo(s) antigo(s) removido(s) para tenant={}", removidos, tenant);
            }

        } catch (IOException e) {
            log.warn("Erro ao listar arquivos para limpeza de cache converters: {}", e.getMessage());
        }
    }

    /**
     * Unlike the prefix match elsewhere, the tenant here is cut out of each name and compared
     * exactly.
     */
    public void limparArquivosOrfaos(String tenant, LocalDateTime dataAtualizacao) {
        Path base = ensureBaseDir();

        try (Stream<Path> stream = Files.list(base)) {
            List<Path> arquivosTracker = stream
                    .filter(p -> p.getFileName().toString().endsWith(EXT))
                    .filter(f -> {
                        String nomeArquivo = f.getFileName().toString();
                        // The tenant is the name before "-", the fixed-length timestamp and EXT.
                        String fileTenant = nomeArquivo.substring(0,
                                Math.max(0, nomeArquivo.indexOf(EXT) - "-yyyy-MM-ddTHH-mm-ss".length()));
                        return fileTenant.equals(tenant);
                    })
                    .collect(Collectors.toList());

            // Removes the tenant's files whose timestamp is unparsable or differs from dataAtualizacao
            int removidos = 0;
            for (Path arquivo : arquivosTracker) {
                String fileName = arquivo.getFileName().toString();
                // The timestamp is the text between the tenant's hyphen and the extension.
                String timestampStr = fileName.substring(tenant.length() + 1, fileName.indexOf(EXT));

                LocalDateTime fileDataAtualizacao;
                try {
                    fileDataAtualizacao = LocalDateTime.parse(timestampStr, DATE_FILE_FORMAT);
                } catch (Exception parseError) {
                    log.warn("Nome de arquivo invalido para limpeza geral {}: {}. Removendo arquivo...",
                            fileName, parseError.getMessage());
                    if (removerArquivoSeguro(arquivo)) {
                        removidos++;
                    }
                    continue;
                }

                // Only a file whose parsed timestamp equals dataAtualizacao survives.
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
     * Returns false on any failure, a missing file included. Callers count only true results.
     */
    private boolean removerArquivoSeguro(Path arquivo) {
        try {
            Files.delete(arquivo);
            log.info("Arquivo de cache converters removido: {}", arquivo.getFileName());
            return true;
        } catch (Exception e) {
            log.warn("Nao foi possivel remover arquivo de cache converters {}:  {}", arquivo.getFileName(), e.getMessage());
            return false;
        }
    }

    private Path getFile(String tenant, LocalDateTime dataAtualizacao) {
        Path base = ensureBaseDir();
        // The tenant, a hyphen, the 19-character timestamp and EXT, resolved inside the cache
        // folder.
        String fileName = tenant + "-" + DATE_FILE_FORMAT.format(dataAtualizacao) + EXT;
        return base.resolve(fileName);
    }

    private Path ensureBaseDir() {
        // Resolved from the process working directory, so the location depends on where the
        // application is started.
        Path dir = Paths.get(".", EXT_TRACKER).toAbsolutePath().normalize();
        try {
            Files.createDirectories(dir);
            hideDirIfPossible(dir);
        } catch (IOException e) {
            log.warn("Nao foi possivel criar a pasta de cache {} | erro={}", dir, e.getMessage());
        }
        // The path is returned even if creating it failed. Later file operations then fail and are
        // logged by their callers.
        return dir;
    }

    private static void hideDirIfPossible(Path dir) {
        try {
            // The DOS hidden attribute exists only on Windows. Elsewhere nothing happens, and any
            // error is ignored.
            if (SystemUtils.IS_OS_WINDOWS) {
                Files.setAttribute(dir, "dos:hidden", true);
            }
        } catch (Exception ignored) {
        }
    }

    private static void hideFileIfPossible(Path file) {
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                Files.setAttribute(file, "dos:hidden", true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shape of the JSON stored on disk. Lombok generates the accessors Jackson uses, plus the
     * no-argument constructor.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CacheFile {

        private String tenant;

        /**
         * Inside the file, the timestamp keeps its colons, unlike the one in the file name.
         */
        @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
        private LocalDateTime dataAtualizacao;

        @Setter
        private List<DfeConverterNfeDTO> converters;

    }

    /**
     * Read-only result handed to callers. The constructor stores the given list as is.
     */
    @Getter
    public static class CachePayload {

        private final String tenant;
        private final LocalDateTime dataAtualizacao;
        private final List<DfeConverterNfeDTO> converters;

        public CachePayload(final String tenant, final LocalDateTime dataAtualizacao, final List<DfeConverterNfeDTO> converters) {
            this.tenant = tenant;
            this.dataAtualizacao = dataAtualizacao;
            this.converters = converters;
        }

    }
}
