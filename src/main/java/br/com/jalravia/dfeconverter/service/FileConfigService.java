/*
 * Builds a Config by reading a .properties file named by the sync.config.file setting, and is
 * registered only when HeadlessCondition matches. Every call to buscar re-reads and re-parses the
 * file, so edits take effect on the next call; obterProxyRules goes through buscar as well. Apart
 * from sync.tenant, each property falls back to a default when absent or blank, and flags are true
 * only for "true" or "sim" in any case or exactly "1". The file is never written: salvar always
 * fails.
 */
package br.com.jalravia.dfeconverter.service;

import br.com.jalravia.dfeconverter.conditions.HeadlessCondition;
import br.com.jalravia.dfeconverter.exception.NegocioException;
import br.com.jalravia.dfeconverter.model.dto.ProxyRuleDTO;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.model.enums.EstrategiaErroProxy;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Conditional(HeadlessCondition.class)
@Service
public class FileConfigService implements ConfigPort {

	private static final Logger log = LoggerFactory.getLogger(FileConfigService.class);

	/** Caminho do arquivo .properties (obrigatório). */
	@Value("${sync.config.file:}")
	private String configFileProp;

	/**
	 * The injected value defaults to an empty string, so an unset property and a blank one both
	 * end in the exception; surrounding whitespace is trimmed.
	 */
	private String resolveConfigPath() {
		String v = (configFileProp != null ? configFileProp.trim() : "");
		if (!v.isEmpty()) {
			return v;
		}
		throw new NegocioException("Caminho do arquivo de configuração não informado. "
				+ "Passe --sync.config.file=/caminho/arquivo.properties");
	}

	@Override
	public Config buscar() {
		// Resolved before the try block, so a missing path propagates directly instead of passing
		// through the catch clauses below.
		final String cfgPath = resolveConfigPath();
		try {
			Path p = Paths.get(cfgPath);
			// This exception is rethrown unchanged by the first catch clause, so the caller sees
			// the absolute path that was tried.
			if (!Files.exists(p)) {
				throw new NegocioException("Arquivo de configuração não encontrado: " + p.toAbsolutePath());
			}

			Properties props = new Properties();
			// Properties.load on a byte stream decodes it as ISO-8859-1; try-with-resources closes
			// the stream even when parsing fails.
			try (FileInputStream in = new FileInputStream(p.toFile())) {
				props.load(in);
			}

			Config cfg = new Config();
			// A file-backed configuration has a single record, so its id is fixed at 1.
			cfg.setId(1L);

			// ===== Sincronização geral =====
			cfg.setIntervaloMinutos(Integer.valueOf(req(props, "sync.intervaloMinutos", "60")));
			// sync.tenant is the one property without a default; if it is absent or blank, the
			// two-argument req aborts the whole load.
			cfg.setTenant(req(props, "sync.tenant"));
			String padraoSaidaTr = req(props, "sync.padraoSaidaTr", "false");
			// Values are already trimmed by req, so " SIM " gives true, while "yes" or "2" give
			// false.
			cfg.setPadraoSaidaTr("true".equalsIgnoreCase(padraoSaidaTr)
					|| "1".equals(padraoSaidaTr) 
					|| "sim".equalsIgnoreCase(padraoSaidaTr));

			// ===== Reforma Tributária =====
			String ignorarTagsReformaTributaria = req(props, "sync.ignorarTagsReformaTributaria", "false");
			cfg.setIgnorarTagsReformaTributaria("true".equalsIgnoreCase(ignorarTagsReformaTributaria)
					|| "1".equals(ignorarTagsReformaTributaria) 
					|| "sim".equalsIgnoreCase(ignorarTagsReformaTributaria));

			// ===== NF-e: pastas =====
			cfg.setNfePastasSincronizacao(req(props, "nfe.pastas.sincronizacao", "")); 
			// These defaults are relative paths using backslash separators.
			cfg.setNfePastaConvertido   (req(props, "nfe.pasta.convertido"   , ".\\convertidos\\nfe"));
			cfg.setNfePastaProcessamento(req(props, "nfe.pasta.processamento", ".\\processamento\\nfe"));
			cfg.setNfePastaRelatorio    (req(props, "nfe.pasta.relatorio"    , ".\\relatorios\\nfe"));

			// ===== NF-e: opções =====
			String criarTagVNFTot = req(props, "nfe.criarTagVNFTot", "false");
			cfg.setNfeCriarTagVNFTot("true".equalsIgnoreCase(criarTagVNFTot)
					|| "1".equals(criarTagVNFTot) 
					|| "sim".equalsIgnoreCase(criarTagVNFTot));

			// ===== CT-e: pastas =====
			cfg.setCtePastasSincronizacao(req(props, "cte.pastas.sincronizacao", ""));
			cfg.setCtePastaConvertido(req(props, "cte.pasta.convertido", ".\\convertidos\\cte"));
			cfg.setCtePastaProcessamento(req(props, "cte.pasta.processamento", ".\\processamento\\cte"));
			cfg.setCtePastaRelatorio(req(props, "cte.pasta.relatorio", ".\\relatorios\\cte"));

			// ===== NFS-e: pastas =====
			cfg.setNfsePastasSincronizacao(req(props, "nfse.pastas.sincronizacao", ""));
			cfg.setNfsePastaConvertido(req(props, "nfse.pasta.convertido", ".\\convertidos\\nfse"));
			cfg.setNfsePastaProcessamento(req(props, "nfse.pasta.processamento", ".\\processamento\\nfse"));
			cfg.setNfsePastaRelatorio(req(props, "nfse.pasta.relatorio", ".\\relatorios\\nfse"));

			// ===== Serviços =====
			cfg.setProxyTargetBaseUrl(req(props, "sync.proxyBaseUrl", "https://ws.h.dfe.mastersaf.com.br"));
			
			String proxyEstrategiaErro = req(props, "sync.proxyEstrategiaErro", "IGNORAR");
			// The value is first matched as an exact constant name; otherwise the fromDescricao
			// result is used. That fallback is evaluated on every call, even when the name
			// matches.
			cfg.setProxyEstrategiaErro(EnumUtils.getEnum(EstrategiaErroProxy.class, proxyEstrategiaErro,
					EstrategiaErroProxy.fromDescricao(proxyEstrategiaErro)));
			

			cfg.setProxyConfig(req(props, "sync.proxyConfig", ""));
			String salvarArquivoConvertido = req(props, "sync.proxySalvarArquivoConvertido", "true");
			cfg.setProxySalvarArquivoConvertido("true".equalsIgnoreCase(salvarArquivoConvertido)
					|| "1".equals(salvarArquivoConvertido) 
					|| "sim".equalsIgnoreCase(salvarArquivoConvertido));
			String salvarArquivoOriginal = req(props, "sync.proxySalvarArquivoOriginal", "true");
			cfg.setProxySalvarArquivoOriginal("true".equalsIgnoreCase(salvarArquivoOriginal)
					|| "1".equals(salvarArquivoOriginal)
					|| "sim".equalsIgnoreCase(salvarArquivoOriginal));			
			cfg.setProxyConfig(req(props, "sync.proxyConfig", ""));
			
			// ===== Tamanho do lote =====
			String vLote = req(props, "sync.tamanhoLoteEnvio", "500");
			// A non-numeric batch size throws NumberFormatException, which is not caught here and
			// ends in the generic handler below.
			cfg.setTamanhoLoteEnvio(!vLote.trim().isEmpty() ? Integer.parseInt(vLote.trim()) : 500);
			
	        // ===== Proxy de Internet =====
			String internetProxyEnabled = req(props, "internet.proxy.enabled", "false");
	        cfg.setInternetProxyEnabled("true".equalsIgnoreCase(internetProxyEnabled) 
	        		|| "1".equals(internetProxyEnabled)
	        		|| "sim".equalsIgnoreCase(internetProxyEnabled));

	        cfg.setInternetProxyHost(req(props, "internet.proxy.host", ""));

	        // An absent port defaults to 81.
	        String internetProxyPort = req(props, "internet.proxy.port", "81");
	        if (!internetProxyPort.isEmpty()) {
	        	try {
	        		// A value such as "70000" fails the range check; the NegocioException thrown
	        		// there is not a NumberFormatException, so it escapes this try unchanged. A
	        		// value such as "abc" is rethrown with the raw text.
	        		int port = Integer.parseInt(internetProxyPort.trim());
	        		if (port < 1 || port > 65535) {
	        			throw new NegocioException("Porta do proxy de Internet inválida: " + port + ". Deve estar entre 1 e 65535.");
	        		}
	        		cfg.setInternetProxyPort(port);
	        	} catch (NumberFormatException e) {
	        		throw new NegocioException("Valor inválido para internet.proxy.port: " + internetProxyPort);
	        	}
	        }

	        cfg.setInternetProxyUsername(req(props, "internet.proxy.username", ""));
	        cfg.setInternetProxyPassword(req(props, "internet.proxy.password", ""));

			return cfg;

		} catch (NegocioException e) {
			// Passed through as is so the specific business message is not replaced by the generic
			// one.
			throw e;
		} catch (Exception e) {
			// Any other failure, such as an unreadable file or a non-numeric
			// sync.intervaloMinutos, is logged with its stack trace, and the caller gets only a
			// generic message.
			log.error("Falha ao ler arquivo de configuração", e);
			throw new NegocioException("Falha ao ler arquivo de configuração (detalhes no log).");
		}
	}

	@Override
	public List<ProxyRuleDTO> obterProxyRules() {
		// Loads the full configuration, so a missing tenant or a bad port also makes this fail.
		Config config = buscar();
		String raw = config.getProxyConfig();
		if (StringUtils.isBlank(raw)) {
			return Collections.emptyList();
		}
		// Rules are separated by ';' and each entry is trimmed; entries for which
		// ProxyRuleDTO.fromString returns null are dropped.
		return Arrays.stream(raw.split(";"))
				.map(String::trim)
				.map(ProxyRuleDTO::fromString)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	@Override
	public boolean existeConfiguracao() {
		try {
			// Only checks that the file exists; its contents are not parsed, so buscar can still
			// fail afterwards.
			return Files.exists(Paths.get(resolveConfigPath()));
		} catch (NegocioException e) {
			// Não há caminho de config informado: trata como inexistente
			return false;
		}
	}

	@Override
	public void salvar(Config config) {
		// Always throws, in line with the read-only file source.
		throw new NegocioException("Salvar configuração não é suportado em modo headless (somente leitura).");
	}

	/**
	 * Whitespace-only values count as missing, and the returned value is trimmed.
	 */
	private static String req(Properties p, String k) {
		String v = p.getProperty(k);
		if (v == null || v.trim().isEmpty()) {
			throw new NegocioException("Propriedade obrigatória ausente: " + k);
		}
		return v.trim();
	}

	private static String req(Properties p, String k, String defaultValue) {
		String v = p.getProperty(k);
		// The default is returned exactly as passed, while a present value is trimmed.
		return (v == null || v.trim().isEmpty()) ? defaultValue : v.trim();
	}
}
