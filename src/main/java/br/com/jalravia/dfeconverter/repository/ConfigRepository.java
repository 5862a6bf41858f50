package br.com.jalravia.dfeconverter.repository;

import br.com.jalravia.dfeconverter.model.entity.Config;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repositório de configuração
 */
@Repository
public interface ConfigRepository extends JpaRepository<Config, Long> {}
