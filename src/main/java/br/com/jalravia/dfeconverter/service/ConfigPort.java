package br.com.jalravia.dfeconverter.service;

import br.com.jalravia.dfeconverter.model.dto.ProxyRuleDTO;
import br.com.jalravia.dfeconverter.model.entity.Config;

import java.util.List;

/**
 * Interface de Porta (Hexagonal) para Config.
 *
 * Define contrato para acesso a configurações do sistema.
 * ConfigService implementa esta porta.
 */
public interface ConfigPort {

    /**
     * Busca a configuração ativa do sistema
     */
    Config buscar();

    /**
     * Verifica se a configuração existe
     */
    boolean existeConfiguracao();

    /**
     * Salva as configurações do sistema
     */
    void salvar(Config config);

    /**
     * Obtém a lista de regras de proxy configuradas
     */
    List<ProxyRuleDTO> obterProxyRules();
}
