/*
 * Appends one proxy report entry to the report in the given folder through RelatorioService,
 * logging the folder at debug level when the write succeeds.
 */
package br.com.jalravia.dfeconverter.service;

import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterRelatorioDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ProxyRelatorioService {

	private static final Logger log = LoggerFactory.getLogger(ProxyRelatorioService.class);

	private final RelatorioService relatorioService;

	/**
	 * Gera relatorio incremental para operacoes do proxy
	 */
	public void gerarRelatorioProxyIncremental(DfeConverterRelatorioDTO item, String pastaRelatorio) {

		// Exceptions from the append are logged here and not rethrown, so a failed report write
		// does not interrupt the caller's proxy processing.
		try {

			relatorioService.appendRelatorio(item, pastaRelatorio);
			log.debug("Relat\u00f3rio proxy (append) gravado: {}", pastaRelatorio);

		} catch (Exception e) {
			log.error("Erro ao gerar relat\u00f3rio proxy incremental", e);
		}
	}

	public ProxyRelatorioService(
			final RelatorioService relatorioService) {
		this.relatorioService = relatorioService;
	}
}
