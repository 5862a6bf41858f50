package br.com.jalravia.dfeconverter.service.tracker;

import br.com.jalravia.dfeconverter.exception.MainException;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterNfeDTO;
import br.com.jalravia.dfeconverter.model.entity.Config;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TrackerConvertersProvider {

    private static final Logger log = LoggerFactory.getLogger(TrackerConvertersProvider.class);

    private final TrackerService trackerService;
    private final TrackerLocalCache trackerLocalCache;

    /**
     * Obtém os converters com sistema de fallback.
     *
     * Regras de negócio:
     * 1. Se existe cache local e data é a mesma da do servidor: busca no cache
     * 2. Se não existe cache: busca no servidor
     * 3. Se a requisição falha ou o servidor retorna lista vazia: busca arquivo mais recente no cache
     * 4. Se ainda não encontra: erro (aplicação não pode funcionar sem configuração)
     *
     * @param config Configuração com tenant
     * @return Lista de conversões DFe NF-e
     * @throws MainException se o tenant for vazio ou se não encontrar converters no cache nem no servidor
     */
    public List<DfeConverterNfeDTO> getConverters(Config config) {
        // trimToEmpty turns a null tenant into "", so the blank check below rejects a missing
        // tenant as well. The trimmed value is the key for every cache and server lookup.
        String tenant = StringUtils.trimToEmpty(config.getTenant());

        if (StringUtils.isBlank(tenant)) {
            log.warn("Config invalida: tenant vazio.");
            throw new MainException("Tenant nao pode ser vazio.");
        }

        // Any exception inside this block falls back to the newest local cache of the tenant. The
        // caller sees an error only when no usable cache exists either.
        try {
            LocalDateTime ultima = buscarUltimaAtualizacaoComTimeout(tenant);

            // Without a server date there is no key for a dated cache file. The newest file of the
            // tenant is used, and converters are not requested.
            if (ultima == null) {
                log.info("Servidor respondeu ultimaAtualizacao = null; usando cache local do tenant.");
                return obterConvertersDoCache(tenant);
            }

            // 1. Verifica cache local com data atual
            Optional<TrackerLocalCache.CachePayload> cached = trackerLocalCache.readFor(tenant, ultima);
            // A hit means the cache was written for exactly this server date, so the list is not
            // fetched again.
            if (cached.isPresent()) {
                log.info("Usando cache local para tenant={}, data={}, itens={}", tenant, ultima, cached.get().getConverters().size());
                return cached.get().getConverters();
            }

            // 2. Cache não encontrado para data atual - consulta servidor
            log.info("Cache nao encontrado para data={}.  Consultando converters no servidor...", ultima);
            List<DfeConverterNfeDTO> list = trackerService.converters(tenant);

            // A null or empty server list is never written to the cache. An earlier usable cache
            // file therefore stays in place.
            if (list == null || list.isEmpty()) {
                log.warn("Servidor retornou lista vazia de converters.  Tentando cache local...");
                return obterConvertersDoCache(tenant);
            }

            // 3. Grava novo cache com a data atual
            trackerLocalCache.write(tenant, ultima, list);
            log.info("Converters obtidos do servidor:  {} itens", list.size());
            return list;

        } catch (Exception e) {
            // Qualquer falha (timeout, conexão recusada, etc) -> fallback para cache
            log.warn("Falha ao consultar servidor ({}). Usando fallback do cache local.", e.getMessage());
            // A MainException thrown by the cache fallback in the block above also lands here. The
            // cache is then read a second time, and if still empty the same MainException leaves
            // this method.
            return obterConvertersDoCache(tenant);
        }
    }

    /**
     * Busca a data da última atualização no servidor; erros são repassados ao chamador.
     */
    private LocalDateTime buscarUltimaAtualizacaoComTimeout(String tenant) {
        try {
            return trackerService.ultimaAtualizacao(tenant);
        } catch (Exception e) {
            log.debug("Erro ao buscar ultimaAtualizacao:  {}", e.getMessage());
            // Rethrown unchanged, so getConverters decides the fallback. This method only adds a
            // debug log.
            throw e;
        }
    }

    /**
     * Obtém dados do cache local como fallback.
     * Se não existe cache: lança exceção pois aplicação não pode funcionar offline.
     */
    private List<DfeConverterNfeDTO> obterConvertersDoCache(String tenant) {
        Optional<TrackerLocalCache.CachePayload> cached = trackerLocalCache.readLatestForTenant(tenant);

        if (cached.isPresent()) {
            TrackerLocalCache.CachePayload payload = cached.get();
            log.info("Fallback:  usando cache local do tenant={}, data={}, itens={}",
                    tenant, payload.getDataAtualizacao(), payload.getConverters().size());
            return payload.getConverters();
        }

        // Não existe cache nem conseguiu buscar no servidor -> erro crítico
        log.error("Nenhum cache local encontrado para tenant={}. Aplicacao nao pode funcionar offline.", tenant);
        // Reached only when no cache file for the tenant could be read. From getConverters this
        // means the server path also gave nothing.
        throw new MainException("Servidor indisponivel e nenhuma configuracao local encontrada para o tenant:  " + tenant +
                ". Execute a aplicacao com acesso ao servidor pelo menos uma vez para criar o cache local.");
    }

    /**
     * Verifica se existe pelo menos um arquivo de cache para o tenant informado.
     *
     * @param tenant Tenant a verificar
     * @return true se existe ao menos um arquivo de cache para o tenant
     */
    public boolean existeCacheLocal(String tenant) {
        return trackerLocalCache.existeCacheParaTenant(tenant);
    }

    /**
     * Força atualização do cache consultando o servidor.
     */
    public void forcarAtualizacaoCache(Config config) {
        // Unlike getConverters, nothing here falls back to the cache. Any failure, including from
        // the server calls, becomes a MainException.
        String tenant = StringUtils.trimToEmpty(config.getTenant());

        if (StringUtils.isBlank(tenant)) {
            throw new MainException("Tenant nao pode ser vazio.");
        }

        try {
            LocalDateTime ultima = trackerService.ultimaAtualizacao(tenant);
            // A null date leaves the cache untouched and returns without error.
            if (ultima == null) {
                log.warn("Servidor retornou ultimaAtualizacao null. Cache nao atualizado.");
                return;
            }

            List<DfeConverterNfeDTO> list = trackerService.converters(tenant);
            // A null or empty list also leaves the existing cache untouched, silently.
            if (list != null && !list.isEmpty()) {
                trackerLocalCache.write(tenant, ultima, list);
                log.info("Cache forcado atualizado:  tenant={}, data={}, itens={}", tenant, ultima, list.size());
            }
        } catch (Exception e) {
            log.error("Erro ao forcar atualizacao de cache: {}", e.getMessage());
            throw new MainException("Falha ao atualizar cache:  " + e.getMessage());
        }
    }
}
