/*
 * Builds JPA Criteria predicates for optional search filters. Each method receives a filter value,
 * an attribute name, a CriteriaBuilder and a From (a root or a join), and appends predicates to a
 * list the caller owns. A null, empty or blank filter adds nothing, so an unset filter leaves that
 * attribute unconstrained. The caller combines the collected list into the final query itself.
 */
package br.com.jalravia.dfeconverter.util;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;

public class SpecificationUtil {

    private SpecificationUtil() {
    }

    /**
     * Returns true when at least one argument is non-null: possuiValor(null, 5) is true,
     * possuiValor(null, null) is false, and a call with no arguments is false.
     */
    public static boolean possuiValor(final Object... valores) {
        return Arrays.asList(valores).stream().anyMatch(Objects::nonNull);
    }

    /**
     * Start only gives >= start, end only gives <= end, both give an inclusive between, and
     * neither adds nothing.
     */
    public static void filtroDatas(final LocalDate dataInicio, final LocalDate dataFim,
                                   final String propriedade, final CriteriaBuilder cb, final From<?, ?> from, final List<Predicate> predicates) {

        if (dataInicio != null) {
            if (dataFim != null) {
                // Between includes both bounds, so a start later than the end matches no rows.
                predicates.add(cb.between(from.get(propriedade), dataInicio, dataFim));
            } else {
                predicates.add(cb.greaterThanOrEqualTo(from.get(propriedade), dataInicio));
            }
        } else if (dataFim != null) {
            predicates.add(cb.lessThanOrEqualTo(from.get(propriedade), dataFim));
        }
    }

    /**
     * Same branching as the LocalDate version, but time counts: an end at midnight excludes later
     * times on that same day.
     */
    public static void filtroDatas(final LocalDateTime dataInicio, final LocalDateTime dataFim,
                                   final String propriedade, final CriteriaBuilder cb, final From<?, ?> from, final List<Predicate> predicates) {

        if (dataInicio != null) {
            if (dataFim != null) {
                predicates.add(cb.between(from.get(propriedade), dataInicio, dataFim));
            } else {
                predicates.add(cb.greaterThanOrEqualTo(from.get(propriedade), dataInicio));
            }
        } else if (dataFim != null) {
            predicates.add(cb.lessThanOrEqualTo(from.get(propriedade), dataFim));
        }
    }

    public static void filtroEquals(final Object filtro, final String propriedade, final CriteriaBuilder cb,
                                    final From<?, ?> from, final List<Predicate> predicates) {
        if (filtro != null) {
            predicates.add(cb.equal(from.get(propriedade), filtro));
        }
    }

    /**
     * A null or empty list adds nothing, so no IN clause is built without values.
     */
    public static void filtroIn(final List<?> filtro, final String propriedade, final CriteriaBuilder cb,
                                final From<?, ?> from, final List<Predicate> predicates) {
        if (filtro != null && !filtro.isEmpty()) {
            predicates.add(cb.in(from.get(propriedade)).value(filtro));
        }
    }

    public static void filtroLike(final String filtro, final String propriedade, final CriteriaBuilder cb,
                                  final From<?, ?> from, final List<Predicate> predicates) {
        if (StringUtils.isNotBlank(filtro)) {
            // Both sides are lowercased, so the match ignores case and finds the text anywhere:
            // "Abc" becomes "%abc%". Any % or _ typed by the user still acts as a wildcard.
            predicates.add(cb.like(cb.lower(from.get(propriedade)), "%" + filtro.toLowerCase() + "%"));
        }
    }

    /**
     * Three states: true requires a value, false requires null, and null adds no filter.
     */
    public static void filtroIsNotNull(final Boolean filtro, final String propriedade, final CriteriaBuilder cb,
                                       final From<?, ?> from, final List<Predicate> predicates) {
        if (filtro != null) {
            if (filtro) {
                predicates.add(cb.isNotNull(from.get(propriedade)));
            } else {
                predicates.add(cb.isNull(from.get(propriedade)));
            }
        }
    }

    /**
     * Each bound is checked on its own and is inclusive, so giving both adds two predicates. The
     * attribute is typed as BigDecimal for the comparison.
     */
    public static void filtroRange(final BigDecimal filtroIni, final BigDecimal filtroFim, final String propriedade,
                                   final CriteriaBuilder cb, final From<?, ?> from, final List<Predicate> predicates) {
        if (filtroIni != null) {
            predicates.add(cb.greaterThanOrEqualTo(from.get(propriedade).as(BigDecimal.class), filtroIni));
        }
        if (filtroFim != null) {
            predicates.add(cb.lessThanOrEqualTo(from.get(propriedade).as(BigDecimal.class), filtroFim));
        }
    }

    /**
     * Same as the BigDecimal range, with the attribute typed as Integer.
     */
    public static void filtroRange(final Integer filtroIni, final Integer filtroFim, final String propriedade,
                                   final CriteriaBuilder cb, final From<?, ?> from, final List<Predicate> predicates) {
        if (filtroIni != null) {
            predicates.add(cb.greaterThanOrEqualTo(from.get(propriedade).as(Integer.class), filtroIni));
        }
        if (filtroFim != null) {
            predicates.add(cb.lessThanOrEqualTo(from.get(propriedade).as(Integer.class), filtroFim));
        }
    }

}
