/*
 * Persists, deletes, counts and searches Evento records through EventoRepository, with each public
 * method in its own transaction and the read paths marked read-only. The search turns the filter
 * DTO into a JPA Specification: each filter helper may add predicates to a shared list, and the
 * list is then joined with AND, so every active filter narrows the result.
 */
package br.com.jalravia.dfeconverter.service;

import br.com.jalravia.dfeconverter.model.dto.evento.EventoQueryDTO;
import br.com.jalravia.dfeconverter.model.entity.Evento;
import br.com.jalravia.dfeconverter.model.enums.StatusEvento;
import br.com.jalravia.dfeconverter.repository.EventoRepository;
import br.com.jalravia.dfeconverter.util.SpecificationUtil;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.Predicate;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
class EventoService {

	private static final Logger log = LoggerFactory.getLogger(EventoService.class);
	private final EventoRepository repository;

	@Transactional
	public void save(Evento evento) {
		repository.save(evento);
	}

	@Transactional
	public void delete(Long id) {
		// Deleting an id that does not exist is a silent no-op rather than an error.
		repository.findById(id).ifPresent(repository::delete);
	}

	@Transactional
	public void deleteAll() {
		repository.deleteAll();
	}

	@Transactional(readOnly = true)
	public List<Evento> findAll(EventoQueryDTO filtro) {

		// The intersection cast makes the lambda implement Serializable as well as Specification.
		return repository.findAll((Specification<Evento> & Serializable) (registro, cq, cb) -> {
			final List<Predicate> predicates = new ArrayList<>();

			// Filtros simples, cada um sobre um único campo
			SpecificationUtil.filtroLike(filtro.getDescricao(), "descricao", cb, registro, predicates);
			SpecificationUtil.filtroEquals(filtro.getStatus(), "status", cb, registro, predicates);
			// Status can be filtered by one value and by a list at once; when both add predicates
			// they are ANDed, so a record must satisfy both.
			SpecificationUtil.filtroIn(filtro.getMultiStatus(), "status", cb, registro, predicates);

			// Filtro de data, colocando horas na data inicial e final
			if (filtro.getDataEventoInicio() != null && filtro.getDataEventoFim() != null) {
				// Widening the dates to timestamps makes the range cover whole days: start day D
				// and end day E become D 00:00:00 through E 23:59:59, so events during the final
				// day still match.
				LocalDateTime dataInicial = filtro.getDataEventoInicio().atTime(0, 0, 0);
				LocalDateTime dataFinal = filtro.getDataEventoFim().atTime(23, 59, 59);
				SpecificationUtil.filtroDatas(dataInicial, dataFinal, "dataEvento", cb, registro, predicates);
			}
			// With no predicates collected, the AND over an empty array is an always-true
			// conjunction, so every record is returned.
			return cb.and(predicates.toArray(new Predicate[] {}));
		});
	}

	@Transactional(readOnly = true)
	public Long countByStatusInAndDataEventoBetween(List<StatusEvento> status, LocalDateTime dataInicial,
			LocalDateTime dataFinal) {
		// Counts records whose status is in the given list and whose event time falls within the
		// two bounds.
		return repository.countByStatusInAndDataEventoBetween(status, dataInicial, dataFinal);
	}
}
