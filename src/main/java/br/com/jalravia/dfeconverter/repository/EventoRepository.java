package br.com.jalravia.dfeconverter.repository;

import br.com.jalravia.dfeconverter.model.entity.Evento;
import br.com.jalravia.dfeconverter.model.enums.StatusEvento;

import java.time.LocalDateTime;
import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * Repositório de eventos
 *
 * <p>Suporta JpaSpecificationExecutor para queries dinâmicas com Specifications
 */
@Repository
public interface EventoRepository
    extends JpaRepository<Evento, Long>, JpaSpecificationExecutor<Evento> {

  /** Conta eventos por status e período de data */
  Long countByStatusInAndDataEventoBetween(
      Collection<StatusEvento> status, LocalDateTime dataInicio, LocalDateTime dataFim);
}
