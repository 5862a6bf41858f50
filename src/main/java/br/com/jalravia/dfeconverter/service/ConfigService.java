/*
 * Keeps one system configuration row, always under id 1, in the JPA repository. Saving overwrites
 * that row and then asks the synchronization service, when one is available, to reschedule with
 * the new config. Reads fall back to an unsaved empty Config, and proxy rules are parsed from a
 * semicolon-separated string.
 */
package br.com.jalravia.dfeconverter.service;

import br.com.jalravia.dfeconverter.conditions.NotHeadlessCondition;
import br.com.jalravia.dfeconverter.model.dto.ProxyRuleDTO;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.repository.ConfigRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(NotHeadlessCondition.class)
public class ConfigService implements ConfigPort {

  private static final Logger log = LoggerFactory.getLogger(ConfigService.class);
  private final ConfigRepository repository;
  /**
   * Resolved lazily at save time, so this service still works when no SincronizacaoService bean
   * exists.
   */
  private final ObjectProvider<SincronizacaoService> sincronizacaoServiceProvider;

  public ConfigService(
      final ConfigRepository repository,
      final ObjectProvider<SincronizacaoService> sincronizacaoServiceProvider) {
    this.repository = repository;
    this.sincronizacaoServiceProvider = sincronizacaoServiceProvider;
  }

  @Override
  public void salvar(final Config config) {

    // Forcing id 1 makes every save update the same row instead of inserting another.
    config.setId(1L);

    repository.save(config);

    // Agendar os schedulers após salvar a configuração (o serviço de sincronização pode não
    // estar disponível)
    var sincronizacaoService = sincronizacaoServiceProvider.getIfAvailable();
    if (sincronizacaoService != null) {
      sincronizacaoService.agendaSchedulers(config);
    } else {
      log.warn("SincronizacaoService nao disponivel para agendar schedulers");
    }
  }

  @Override
  public Config buscar() {
    // The fallback Config is not persisted, so this never returns null.
    return repository.findById(1L).orElse(new Config());
  }

  @Override
  public List<ProxyRuleDTO> obterProxyRules() {
    final Config config = buscar();
    final String raw = config.getProxyConfig();
    // A null, empty or whitespace-only value yields an empty list.
    if (StringUtils.isBlank(raw)) {
      return Collections.emptyList();
    }
    // Splitting "a ; b" gives "a" and "b" after trimming, and entries for which fromString returns
    // null are dropped.
    return Arrays.stream(raw.split(";"))
        .map(String::trim)
        .map(ProxyRuleDTO::fromString)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @Override
  public boolean existeConfiguracao() {
    return repository.existsById(1L);
  }
}
