package br.com.jalravia.dfeconverter.service.tracker;

import br.com.jalravia.dfeconverter.exception.MainException;
import br.com.jalravia.dfeconverter.model.dto.tracker.ClasseTributariaDTO;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Takes no tenant: the cache reads it from sync.tenant. When no data is found, this class returns
 * an empty list instead of throwing.
 */
@Service
@RequiredArgsConstructor
public class TrackerCstCClassProvider {

    private static final Logger log = LoggerFactory.getLogger(TrackerCstCClassProvider.class);

    private final TrackerService trackerService;
    private final TrackerCstCClassLocalCache cache;

    /**
     * Obtém a lista de ClasseTributaria com sistema de fallback.
     *
     * Regras de negócio:
     * 1. Se existe cache local e data é a mesma da do servidor: busca no cache
     * 2. Se não existe cache: busca no servidor
     * 3. Se a requisição falha ou o servidor retorna lista vazia: busca arquivo mais recente no cache
     * 4. Se ainda não encontra: retorna lista vazia (sem crash)
     *
     * @return Lista de ClasseTributaria (pode ser vazia)
     */
    public List<ClasseTributariaDTO> getClasseTributaria() {
        // Any exception in this block falls back to the newest local cache.
        try {
            LocalDate ultima = buscarUltimaAtualizacaoComTimeout();

            // Without a server date there is no dated file to look for, so the newest cache is
            // used without asking the server for the list.
            if (ultima == null) {
                log.info("Servidor respondeu ultimaAtualizacao = null; usando cache local.");
                return obterClasseTributariaDoCache();
            }

            // 1. Verifica cache local com data atual
            Optional<TrackerCstCClassLocalCache.CachePayload> cached = cache.readClasseTribFor(ultima);
            // A hit means the file was written for this exact date, so the server list is not
            // fetched.
            if (cached.isPresent()) {
                log.debug("Usando cache ClasseTributaria local para data={}, itens={}",
                        ultima, cached.get().getList().size());
                return cached.get().getList();
            }

            // 2. Cache não encontrado para data atual - consulta servidor
            log.info("Cache ClasseTributaria nao encontrado para data={}. Consultando servidor...", ultima);
            List<ClasseTributariaDTO> list = trackerService.classeTributaria();

            // An empty server list is never written, so an earlier cache file stays usable.
            if (list == null || list.isEmpty()) {
                log.warn("Servidor retornou lista vazia de ClasseTributaria.  Tentando cache local...");
                return obterClasseTributariaDoCache();
            }

            // 3. Grava novo cache com a data atual
            cache.writeClasseTrib(ultima, list);
            log.info("ClasseTributaria obtida do servidor:  {} itens", list.size());
            return list;

        } catch (Exception e) {
            // Qualquer falha -> fallback para cache
            log.warn("Falha ao consultar servidor ({}). Usando fallback do cache local.", e.getMessage());
            return obterClasseTributariaDoCache();
        }
    }

    /**
     * Busca a data da última atualização no servidor; erros são repassados ao chamador.
     */
    private LocalDate buscarUltimaAtualizacaoComTimeout() {
        try {
            return trackerService.ultimaAtualizacao();
        } catch (Exception e) {
            log.debug("Erro ao buscar ultimaAtualizacao ClasseTributaria: {}", e.getMessage());
            // Rethrown unchanged so getClasseTributaria applies the fallback.
            throw e;
        }
    }

    /**
     * Obtém dados do cache local como fallback.
     * Se não existe cache: retorna lista vazia.
     */
    private List<ClasseTributariaDTO> obterClasseTributariaDoCache() {
        Optional<TrackerCstCClassLocalCache.CachePayload> cached = cache.readLatestClasseTrib();

        if (cached.isPresent()) {
            TrackerCstCClassLocalCache.CachePayload payload = cached.get();
            log.info("Fallback: usando cache ClasseTributaria local, data={}, itens={}",
                    payload.getDataAtualizacao(), payload.getList().size());
            return payload.getList();
        }

        // Não existe cache - retorna lista vazia (sem crash)
        log.warn("Nenhum cache ClasseTributaria local encontrado. Retornando lista vazia.");
        // Callers must accept an empty list. This path never returns null.
        return Collections.emptyList();
    }

    /**
     * Verifica se existe cache local de ClasseTributaria.
     *
     * @return true se existe ao menos um arquivo de cache
     */
    public boolean existeCacheLocal() {
        return cache.existeCache();
    }

    /**
     * Força atualização do cache consultando o servidor.
     */
    public void forcarAtualizacaoCache() {
        try {
            // Failures here become MainException. A null date or an empty list leaves the cache
            // unchanged.
            LocalDate ultima = trackerService.ultimaAtualizacao();
            if (ultima == null) {
                log.warn("Servidor retornou ultimaAtualizacao null. Cache ClasseTributaria nao atualizado.");
                return;
            }

            List<ClasseTributariaDTO> list = trackerService.classeTributaria();
            if (list != null && !list.isEmpty()) {
                cache.writeClasseTrib(ultima, list);
                log.info("Cache ClasseTributaria forcado atualizado: data={}, itens={}", ultima, list.size());
            }
        } catch (Exception e) {
            log.error("Erro ao forcar atualizacao de cache ClasseTributaria: {}", e.getMessage());
            throw new MainException("Falha ao atualizar cache ClasseTributaria:  " + e.getMessage());
        }
    }
}
