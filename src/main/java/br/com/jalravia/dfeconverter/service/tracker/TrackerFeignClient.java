/*
 * Declarative HTTP client that Spring Cloud OpenFeign builds against the base URL taken from the
 * url.tracker property. It covers login, the converter list and last-update time per tenant, the
 * tax-class list and its last-update date, and posting a report. Each method maps to a path
 * relative to that base. The tenant is sent as a "tenant" query parameter.
 */
package br.com.jalravia.dfeconverter.service.tracker;

import br.com.jalravia.dfeconverter.model.dto.tracker.AuthDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.ClasseTributariaDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterNfeDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterRelatorioDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.TokenDTO;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(name = "TRACKER-CLIENT", url = "${url.tracker}")
public interface TrackerFeignClient {

  @PostMapping("api/v1/login")
  TokenDTO efetuaAutenticacao(@RequestBody AuthDTO auth);

  @GetMapping("api/v1/dfeConverterNfe/converters")
  List<DfeConverterNfeDTO> converters(@RequestParam("tenant") String tenant);

  /**
   * Per-tenant last update as a date-time, unlike the parameterless overload below, which returns
   * only a date for the tax classes.
   */
  @GetMapping("api/v1/dfeConverterNfe/converters/ultima-atualizacao")
  LocalDateTime ultimaAtualizacao(@RequestParam("tenant") String tenant);

  @GetMapping("api/v1/tributacao/classe-tributaria/lista")
  List<ClasseTributariaDTO> findAllClasseTrib();

  @GetMapping("api/v1/tributacao/classe-tributaria/ultima-atualizacao")
  LocalDate ultimaAtualizacao();

  /**
   * Returns nothing; any response body on success is ignored.
   */
  @PostMapping("api/v1/dfeConverterRelatorio")
  void saveRelatorio(@RequestBody DfeConverterRelatorioDTO relatorio);

}
