/*
 * Thin service over TrackerFeignClient. Four of its methods pass calls straight through.
 * saveRelatorio first stamps the report with this application's version and a port, then posts it.
 * Errors from the client propagate unchanged.
 */
package br.com.jalravia.dfeconverter.service.tracker;

import br.com.jalravia.dfeconverter.model.dto.tracker.ClasseTributariaDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterNfeDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterRelatorioDTO;
import br.com.jalravia.dfeconverter.util.PropUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TrackerService {

  private static final Logger log = LoggerFactory.getLogger(TrackerService.class);

  /**
   * Filled from app.version after construction, since it is not final and so not part of the
   * generated constructor.
   */
  @Value("${app.version}")
  private String versao;

  private final TrackerFeignClient client;

  public List<DfeConverterNfeDTO> converters(String tenant) {
    return client.converters(tenant);
  }

  public LocalDateTime ultimaAtualizacao(String tenant) {
    log.info("Consultando última atualização para o tenant: {}", tenant);
    return client.ultimaAtualizacao(tenant);
  }

  public List<ClasseTributariaDTO> classeTributaria() {
    return client.findAllClasseTrib();
  }

  public LocalDate ultimaAtualizacao() {
    return client.ultimaAtualizacao();
  }

  public void saveRelatorio(DfeConverterRelatorioDTO dfeConverterRelatorioDTO) {
    dfeConverterRelatorioDTO.setVersao(versao);
    // The port is read from PropUtil under the key sync.port, with 9393 also passed in. Both this
    // and the version are set on the caller's DTO before it is posted.
    int port = PropUtil.getInt("sync.port", 9393);
    dfeConverterRelatorioDTO.setPorta(port);
    client.saveRelatorio(dfeConverterRelatorioDTO);
  }

}
