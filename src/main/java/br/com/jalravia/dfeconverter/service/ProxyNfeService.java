package br.com.jalravia.dfeconverter.service;

import br.com.jalravia.dfeconverter.exception.ConverterNotFoundException;
import br.com.jalravia.dfeconverter.exception.IgnorarReformaTributariaException;
import br.com.jalravia.dfeconverter.exception.ProxyProcessamentoException;
import br.com.jalravia.dfeconverter.model.dto.ProcessamentoDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.ClasseTributariaDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterNfeDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterRelatorioDTO;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.model.enums.EstrategiaErroProxy;
import br.com.jalravia.dfeconverter.model.enums.ModuloDfeConverterEnum;
import br.com.jalravia.dfeconverter.model.enums.StatusDfeConverterEnum;
import br.com.jalravia.dfeconverter.model.enums.TipoDocumento;
import br.com.jalravia.dfeconverter.service.tracker.TrackerConvertersProvider;
import br.com.jalravia.dfeconverter.service.tracker.TrackerCstCClassProvider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Serviço especializado para processar NFe capturadas via proxy.
 * Reutiliza NfeService mas adiciona lógica específica de JSON e tratamento de
 * erros.
 */
@Service
public class ProxyNfeService {

	private static final Logger log = LoggerFactory.getLogger(ProxyNfeService.class);

	private final NfeService nfeService;
	private final ObjectMapper objectMapper;
	private final TrackerConvertersProvider convertersProvider;
	private final TrackerCstCClassProvider trackerCstCClassProvider;
	private final ConfigPort configService;
	private final ProxyRelatorioService proxyRelatorioService;

	/**
	 * Extrai o CNPJ do emitente diretamente do campo XML do JSON interceptado.
	 */
	public String extrairCnpjEmitenteDoJson(String jsonBody, List<String> jsonPathSegments) {
		// A missing field and any exception, including unparsable JSON, both end in the same fixed
		// fallback value instead of null.
		try {
			JsonNode rootNode = objectMapper.readTree(jsonBody);
			JsonNode node = getNodeByPath(rootNode, jsonPathSegments);
			if (node == null || node.isMissingNode()) {
				log.warn("Campo {} nao encontrado no JSON", String.join(".", jsonPathSegments));
				return "00000000000000";
			}

			// On a non-text node asText yields a textual form or an empty string, not the raw
			// JSON.
			String xml = node.asText();

			return nfeService.extrairCpfCnpjEmitente(xml);

		} catch (Exception e) {
			log.error("Erro ao extrair CNPJ do emitente do JSON", e);
		}

		return "00000000000000";
	}

	/**
	 * Processa JSON recebido, extrai XML do campo indicado, processa com Converters e
	 * retorna JSON
	 * modificado.
	 */
	public String processarJsonComConverter(String jsonBody, String cnpjEmitente,
			List<String> jsonPathSegments,
			String rotaInterceptada,
			String rotaRedirecionada) {
		long inicioProcessamento = System.currentTimeMillis();
		Config config = configService.buscar();
		// vamos tentar guardar a chave quando disponível para evitar extrair do xml
		// convertido
		String chaveNfe = null;
		// manter referência ao xml original para poder gerar objeto do arquivo original
		// se necessário
		String xmlOriginal = null;

		try {
			JsonNode rootNode = objectMapper.readTree(jsonBody);

			// Only an ObjectNode can be edited in place. An array or scalar root is reported as an
			// error and returned untouched.
			if (!(rootNode instanceof ObjectNode objectNode)) {
				String erro = "JSON recebido nao e um objeto valido para modificacao";
				tratarErro(erro, null, cnpjEmitente, config, inicioProcessamento, rotaInterceptada, rotaRedirecionada,
						null, null);
				return jsonBody;
			}

			JsonNode xmlNode = getNodeByPath(objectNode, jsonPathSegments);
			// A missing field is not an error: the JSON passes through unchanged and no report
			// entry is written.
			if (xmlNode == null || xmlNode.isMissingNode()) {
				String erro = "Campo " + String.join(".", jsonPathSegments) + " nao encontrado no JSON";

				log.info(erro + ". Ignorando processamento.");

				return jsonBody;
			}

			// A null or blank field is skipped the same way, with no report entry.
			if (xmlNode.isNull() || (xmlNode.isTextual() && xmlNode.asText().trim().isEmpty())) {
				log.info("Campo {} encontrado mas esta nulo ou vazio. " +
						" Ignorando processamento.", String.join(".", jsonPathSegments));
				return jsonBody; // devolve o json original sem gerar erro
			}

			xmlOriginal = xmlNode.asText();
			log.debug("XML original extraido do JSON para CNPJ: {}", cnpjEmitente);
			// tentar extrair chave do xml original para uso em salvar original/erro
			try {
				if (xmlOriginal != null && !xmlOriginal.trim().isEmpty()) {
					chaveNfe = nfeService.extrairChaveNfe(xmlOriginal);
					if ("CHAVE_NAO_IDENTIFICADA".equals(chaveNfe)) {
						chaveNfe = null;
					}
				}
			} catch (Exception e) {
				// não fatal - continuaremos sem chave
				log.debug("Nao foi possivel extrair chave da NFe a partir do XML original", e);
				chaveNfe = null;
			}

			// se configurado salvar original ANTES de converter, faça aqui antes de mudar o
			// campo para o convertido
			if (config.isProxySalvarArquivoOriginal()) {
				salvarArquivoOriginal(xmlOriginal, cnpjEmitente, chaveNfe, config);
			}

			List<DfeConverterNfeDTO> convertersDisponiveis = buscarConvertersParaCnpj(cnpjEmitente);
			// An empty list also comes back when the provider lookup throws, so a lookup failure
			// is reported as "no converter found".
			if (convertersDisponiveis.isEmpty()) {
				String erro = "Nenhum converter encontrado para CNPJ: " + cnpjEmitente;
				tratarErro(erro, null, cnpjEmitente, config, inicioProcessamento, rotaInterceptada, rotaRedirecionada,
						chaveNfe, xmlOriginal);
				return jsonBody; // devolver original se nenhum converter encontrado
			}

			// processa o xml, chamando o processarXmlSimplificado
			String xmlProcessado;
			try {
				xmlProcessado = processarXmlSimplificado(xmlOriginal, convertersDisponiveis);
			} catch (IgnorarReformaTributariaException ire) {
				log.info(
						"NFe contem tags da reforma tributaria e esta configurada para ignorar.  Chave:  {}.  Registrando e mantendo envio original.",
						chaveNfe);
				// chave já extraída anteriormente na execução quando disponível
				registrarIgnoradoReformaTributaria(cnpjEmitente, config, inicioProcessamento,
						rotaInterceptada, rotaRedirecionada, chaveNfe, xmlOriginal);
				return jsonBody;
			} catch (ConverterNotFoundException cnfEx) {
				// The key carried by the exception wins over the one taken from the original XML.
				String chaveDoErro = cnfEx.getChaveNfe() != null ? cnfEx.getChaveNfe() : chaveNfe;

				tratarErro(cnfEx.getMessage(), cnfEx, cnpjEmitente, config, inicioProcessamento,
						rotaInterceptada, rotaRedirecionada, chaveDoErro, xmlOriginal);
				return jsonBody; // em vez de propagar exceção, retornamos o json original (ou tratado conforme
									// estratégia)
			}

			// verifica se a api retornou erro
			String motivoErroApi = extrairMotivoErroApi(xmlProcessado);
			if (motivoErroApi != null) {
				tratarErro(motivoErroApi, null, cnpjEmitente, config, inicioProcessamento,
						rotaInterceptada, rotaRedirecionada, chaveNfe, xmlOriginal);
				return jsonBody;
			}

			// salva o arquivo convertido quando configurado
			if (config.isProxySalvarArquivoConvertido()) {
				salvarArquivoConvertido(xmlProcessado, cnpjEmitente, chaveNfe, config);
			}

			boolean replaced = putTextAtPath(objectNode, jsonPathSegments, xmlProcessado);
			if (!replaced) {
				log.error("Nao foi possivel substituir o campo {} no JSON", String.join(".", jsonPathSegments));

				tratarErro("Falha ao substituir campo no JSON", null, cnpjEmitente, config, inicioProcessamento,
						rotaInterceptada, rotaRedirecionada, chaveNfe, xmlOriginal);

				return jsonBody; // fallback: retornar o original

			}

			// Adiciona metadados de monitoramento
			objectNode.put("processadoPeloConverter", true);
			objectNode.put("timestampProcessamento", System.currentTimeMillis());
			objectNode.put("cnpjProcessado", cnpjEmitente);
			objectNode.put("quantidadeConverters", convertersDisponiveis.size());

			String jsonProcessado = objectMapper.writeValueAsString(objectNode);
			// passar também a chave (se extraída no início) para evitar tentativa de
			// extração do xmlProcessado
			registrarSucesso(cnpjEmitente, config, inicioProcessamento, rotaInterceptada, rotaRedirecionada,
					xmlProcessado, chaveNfe);

			log.info("JSON processado com sucesso para CNPJ: {} com {} converters", cnpjEmitente,
					convertersDisponiveis.size());
			return jsonProcessado;

		} catch (ProxyProcessamentoException e) {
			// RETORNAR_ERRO: tratarErro already reported it.
			throw e;
		} catch (Exception e) {
			log.error("Erro ao processar JSON com converter para CNPJ:  {}", cnpjEmitente, e);

			// Mensagem amigável: priorizar mensagem da exceção quando presente
			String mensagem = e.getMessage();

			// The prefix is stripped for a friendlier message, e.g. "Erro no processamento:
			// timeout" becomes "timeout".
			if (mensagem != null && mensagem.startsWith("Erro no processamento: ")) {
				mensagem = mensagem.substring("Erro no processamento: ".length()).trim();
			}

			tratarErro(mensagem != null ? mensagem : "Erro no processamento", e, cnpjEmitente, config,
					inicioProcessamento,
					rotaInterceptada, rotaRedirecionada, chaveNfe, xmlOriginal);

			return jsonBody; // retorna json original
		}
	}

	/**
	 * tenta extrair o motivo de erro da resposta da api de conversao.
	 * 
	 * @param respostaApi resposta crua da api que pode ser json
	 * @return a mensagem de erro se encontrada, null caso contrario
	 */
	private String extrairMotivoErroApi(String respostaApi) {
		try {
			JsonNode root = objectMapper.readTree(respostaApi);
			JsonNode resultArray = root.path("result");

			// Only the first element of "result" is inspected.
			if (!resultArray.isArray() || resultArray.isEmpty()) {
				return null;
			}

			JsonNode result = resultArray.get(0);

			// Only tipoMensagemRetorno 1 with a non-empty xDescricao is an error; anything else
			// means "no error".
			if (!result.has("tipoMensagemRetorno") || result.get("tipoMensagemRetorno").asInt() != 1) {
				return null;
			}

			String motivo = result.path("xDescricao").asText();

			if (motivo == null || motivo.isEmpty()) {
				return null;
			}

			return motivo;

		} catch (Exception e) {
			log.debug("Nao foi possivel extrair motivo de erro da resposta da API", e);
			return null;
		}
	}

	/**
	 * centraliza tratamento de erro do proxy
	 */
	private void tratarErro(String mensagemErro, Exception exception, String cnpjEmitente, Config config,
			long inicioProcessamento, String rotaInterceptada, String rotaRedirecionada,
			String chave, String conteudoArquivo) {
		tratarErro(mensagemErro, exception, cnpjEmitente, config, inicioProcessamento, true, rotaInterceptada,
				rotaRedirecionada, chave, conteudoArquivo);
	}

	/**
	 * Versao overload de tratarErro que permite suprimir o registro no relatorio
	 */
	private void tratarErro(String mensagemErro, Exception exception, String cnpjEmitente, Config config,
			long inicioProcessamento, boolean registrarRelatorio,
			String rotaInterceptada, String rotaRedirecionada,
			String chave, String conteudoArquivo) {

		// A null strategy in config means IGNORAR: the error is logged and the caller keeps the
		// original JSON.
		EstrategiaErroProxy estrategia = Optional.ofNullable(config.getProxyEstrategiaErro())
				.orElse(EstrategiaErroProxy.IGNORAR);

		String contexto = String.format("cnpj=%s, chave=%s", cnpjEmitente, chave);
		String causaResumo = exception != null ? exception.getClass().getSimpleName() + ": "
				+ exception.getMessage() : "nenhuma";

		// registrar sempre que solicitado (por padrao true). Entradas por erro
		// gravam relatorio uma unica vez aqui
		if (registrarRelatorio) {
			registrarErro(mensagemErro, cnpjEmitente, config, inicioProcessamento, exception, rotaInterceptada,
					rotaRedirecionada, chave, conteudoArquivo);
		}

		log.error("Erro no proxy | {} | motivo='{}' | causa='{}'", contexto, mensagemErro, causaResumo);

		boolean suprimirStackTrace = config.isProxySuprimirStackTraceAoRetornarErro();

		switch (estrategia) {
			// The stack-trace flag is the inverse of the suppression setting.
			case RETORNAR_ERRO -> throw new ProxyProcessamentoException(mensagemErro,
					exception,
					true,
					!suprimirStackTrace,
					cnpjEmitente,
					null,
					null,
					null);

			case SALVAR_ERRO_E_SEGUIR -> {
				salvarArquivoErroComDetalhes(cnpjEmitente, mensagemErro, exception, config, suprimirStackTrace, chave);

				log.info("Erro salvo em pasta de erros, seguindo com arquivo original para CNPJ: {}", cnpjEmitente);
			}
			// IGNORAR and any other value only log; nothing is written to disk here.
			default -> log.info("Erro ignorado, seguindo com arquivo original para CNPJ: {}", cnpjEmitente);
		}
	}

	/**
	 * salva arquivo de erro com detalhes completos
	 */
	private void salvarArquivoErroComDetalhes(String cnpjEmitente, String mensagemErro, Exception exception,
			Config config, boolean suprimirStackTrace, String chave) {
		try {
			// Error files go under the converted folder in erros/proxy.
			Path pastaErros = Paths.get(config.getNfePastaConvertido(), "erros", "proxy");
			Files.createDirectories(pastaErros);

			String nomeArquivo = construirNomeArquivo("erro", cnpjEmitente, chave);

			Path arquivoErro = pastaErros.resolve(nomeArquivo);

			StringBuilder sb = new StringBuilder();
			sb.append("ERRO PROCESSAMENTO PROXY\n");
			sb.append("CNPJ: ").append(cnpjEmitente).append("\n");
			sb.append("Chave: ").append(chave != null ? chave : "null").append("\n");
			sb.append("Timestamp: ").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
					.append("\n");
			sb.append("Erro: ").append(mensagemErro).append("\n");

			// With suppression on, only the exception class and message are written.
			if (exception != null && !suprimirStackTrace) {
				sb.append("\n--- STACKTRACE ---\n");

				sb.append(ExceptionUtils.getStackTrace(exception));

			} else if (exception != null) {
				sb.append("\nCausa resumida: ").append(exception.getClass().getSimpleName()).append(": ")
						.append(exception.getMessage()).append("\n");
			}

			Files.write(arquivoErro, sb.toString().getBytes(StandardCharsets.UTF_8));

			log.info("Arquivo de erro salvo:  {}", arquivoErro);

		} catch (IOException ioEx) {
			// IOException is swallowed so a failed error file never changes the proxy flow.
			log.error("Erro ao salvar arquivo de erro para CNPJ:  {}", cnpjEmitente, ioEx);
		}

	}

	/**
	 * salva arquivo original em pasta backup
	 */
	private void salvarArquivoOriginal(String xmlOriginal, String cnpjEmitente, String chave, Config config) {

		try {
			// Backups go under the processing folder, not the converted one.
			Path pastaBackup = Paths.get(config.getNfePastaProcessamento(), "backup", "proxy");
			Files.createDirectories(pastaBackup);
			String nomeArquivo = construirNomeArquivo("original", cnpjEmitente, chave);

			Path arquivoBackup = pastaBackup.resolve(nomeArquivo);
			Files.write(arquivoBackup, xmlOriginal.getBytes(StandardCharsets.UTF_8));

			log.debug("Arquivo original salvo:  {}", arquivoBackup);

		} catch (IOException ioEx) {
			log.error("Erro ao salvar arquivo original para CNPJ: {}", cnpjEmitente, ioEx);
		}
	}

	/**
	 * salva arquivo xml processado na pasta de convertidos do config
	 */
	private void salvarArquivoConvertido(String xmlConvertido, String cnpjEmitente, String chave, Config config) {
		try {
			Path pastaSaida = Paths.get(config.getNfePastaConvertido(), "proxy");
			Files.createDirectories(pastaSaida);

			String nomeArquivo = construirNomeArquivo("convertido", cnpjEmitente, chave);

			Path arquivoSaida = pastaSaida.resolve(nomeArquivo);

			Files.write(arquivoSaida, xmlConvertido.getBytes(StandardCharsets.UTF_8));

			log.debug("Arquivo convertido salvo: {}", arquivoSaida);

		} catch (IOException ioEx) {
			log.error("Erro ao salvar arquivo convertido para CNPJ: {}", cnpjEmitente, ioEx);
		}

	}

	/**
	 * constroi nome padrao para arquivos do proxy
	 */
	private String construirNomeArquivo(String tipo, String cnpjEmitente, String chave) {
		// Second resolution: two files of the same type, CNPJ and key within one second get the
		// same name, and the later write replaces the earlier file.
		String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
		// Every character other than a letter, digit, dot or hyphen becomes "_", e.g. "a/b c"
		// becomes "a_b_c".
		String chaveLimpa = chave != null ? chave.replaceAll("[^a-zA-Z0-9.-]", "_") : "sem_chave";

		return String.format("proxy-%s-%s-%s-%s.xml", tipo, timestamp, cnpjEmitente, chaveLimpa);
	}

	/**
	 * Registra sucesso no relatorio
	 */
	private void registrarSucesso(String cnpjEmitente, Config config, long inicioProcessamento,
			String rotaInterceptada, String rotaRedirecionada,
			String xmlProcessado, String chavePreferida) {

		long tempoProcessamento = System.currentTimeMillis() - inicioProcessamento;
		// preferir chave fornecida explicitamente para evitar extrair a partir de
		// representações convertidas

		String chave = chavePreferida;

		try {

			// The converted XML is searched only when no key was obtained from the original.
			if (chave == null && xmlProcessado != null) {
				chave = nfeService.extrairChaveNfe(xmlProcessado);
				if ("CHAVE_NAO_IDENTIFICADA".equals(chave)) {
					chave = null;
				}
			}

		} catch (Exception ex) {
			log.debug("Nao foi possivel extrair chave no registrarSucesso", ex);
			// manter chave como null ou preferida
			chave = chave == null ? null : chave;
		}

		DfeConverterRelatorioDTO relatorio = DfeConverterRelatorioDTO.builder()
				.data(LocalDateTime.now())
				.cnpjEmitente(cnpjEmitente)
				.tipoDocumento(TipoDocumento.NFE)

				.status(StatusDfeConverterEnum.SUCESSO)
				.descricaoStatus("Processado com sucesso")
				.erroInternoStackTrace(null)
				.modulo(ModuloDfeConverterEnum.PROXY)
				.tenant(config != null ? config.getTenant() : null)
				.nomeArquivo(null)
				.caminhoOrigem(null)
				.caminhoDestino(null)
				.chave(chave)
				.rotaInterceptada(rotaInterceptada)
				.rotaRedirecionada(rotaRedirecionada)
				.conteudoArquivo(xmlProcessado)
				.build();

		proxyRelatorioService.gerarRelatorioProxyIncremental(relatorio, config.getNfePastaRelatorio());
	}

	/**
	 * Registra erro no relatorio
	 */
	private void registrarErro(String mensagemErro, String cnpjEmitente, Config config, long inicioProcessamento,
			Exception ex, String rotaInterceptada, String rotaRedirecionada,
			String chave, String conteudoArquivo) {

		long tempoProcessamento = System.currentTimeMillis() - inicioProcessamento;
		// Preferir stacktrace da exceção original se disponível, caso contrário manter
		// a mensagem
		String stack = null;
		if (ex != null) {
			try {
				stack = org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(ex);
			} catch (Exception e) {
				// em caso de falha ao extrair, logar em debug e manter stack = null
				log.debug("Nao foi possivel obter stacktrace da exception original", e);
			}

		}

		// montar descrição curta: remover prefixo técnico se presente
		String descricao = mensagemErro != null ? mensagemErro : "";

		// Both technical prefixes are stripped in this order. For example, "Erro no processamento
		// do XML: falha" becomes "falha".
		String prefix1 = "Erro no processamento: ";

		if (descricao.startsWith(prefix1)) {
			descricao = descricao.substring(prefix1.length()).trim();
		}
		String prefix2 = "Erro no processamento do XML:";
		if (descricao.startsWith(prefix2)) {
			descricao = descricao.substring(prefix2.length()).trim();
		}
		// If still empty, fallback to mensagemErro
		if (descricao.isEmpty()) {
			descricao = mensagemErro;
		}

		DfeConverterRelatorioDTO relatorio = DfeConverterRelatorioDTO.builder()
				.data(LocalDateTime.now())
				.cnpjEmitente(cnpjEmitente)
				.tipoDocumento(TipoDocumento.NFE)
				.status(StatusDfeConverterEnum.ERRO)
				.descricaoStatus(descricao)
				.erroInternoStackTrace(stack)
				.modulo(ModuloDfeConverterEnum.PROXY)
				.tenant(config != null ? config.getTenant() : null)
				.nomeArquivo(null)
				.caminhoOrigem(null)
				.caminhoDestino(null)
				.chave(chave)
				.rotaInterceptada(rotaInterceptada)
				.rotaRedirecionada(rotaRedirecionada)
				.conteudoArquivo(conteudoArquivo)
				.build();

		proxyRelatorioService.gerarRelatorioProxyIncremental(relatorio, config.getNfePastaRelatorio());
	}

	/**
	 * Registra que a nota foi ignorada por conter tags da reforma tributaria
	 */
	private void registrarIgnoradoReformaTributaria(
			String cnpjEmitente,
			Config config,
			long inicioProcessamento,
			String rotaInterceptada,
			String rotaRedirecionada,
			String chave,
			String conteudoArquivo) {

		DfeConverterRelatorioDTO relatorio = DfeConverterRelatorioDTO.builder()
				.data(LocalDateTime.now())
				.cnpjEmitente(cnpjEmitente)
				.tipoDocumento(TipoDocumento.NFE)
				.status(StatusDfeConverterEnum.IGNORADO_CONTEM_TAGS_RT)
				.descricaoStatus("NF-e ja contem campos da reforma tributaria")
				.erroInternoStackTrace(null)
				.modulo(ModuloDfeConverterEnum.PROXY)
				.tenant(config != null ? config.getTenant() : null)
				.nomeArquivo(null)
				.caminhoOrigem(null)
				.caminhoDestino(null)
				.chave(chave)
				.rotaInterceptada(rotaInterceptada)
				.rotaRedirecionada(rotaRedirecionada)
				.conteudoArquivo(conteudoArquivo)
				.build();

		proxyRelatorioService.gerarRelatorioProxyIncremental(relatorio, config.getNfePastaRelatorio());
	}

	/**
	 * usa o nfeservice existente para processar o xml
	 */
	private String processarXmlSimplificado(String xmlOriginal, List<DfeConverterNfeDTO> converters)
			throws IgnorarReformaTributariaException, ConverterNotFoundException {
		try {

			// Tax classes and config are fetched again on every call.
			List<ClasseTributariaDTO> classesTributarias = trackerCstCClassProvider.getClasseTributaria();

			ProcessamentoDTO processamentoDTO = new ProcessamentoDTO();
			processamentoDTO.setConverters(converters);
			processamentoDTO.setClassesTributarias(classesTributarias);
			Config config = configService.buscar();
			processamentoDTO.setConfig(config);

			return nfeService.processarXml(xmlOriginal, processamentoDTO, ModuloDfeConverterEnum.PROXY);

		} catch (IgnorarReformaTributariaException | ConverterNotFoundException ire) {
			// Repropaga para que processarJsonComConverter trate adequadamente
			throw ire;
		} catch (Exception e) {
			log.error("Erro ao processar XML simplificado", e);

			String motivo = "Erro no processamento do XML";

			Config config = configService.buscar();
			boolean suprimirStackTrace = config != null && config.isProxySuprimirStackTraceAoRetornarErro();

			throw new ProxyProcessamentoException(motivo + ": " + e.getMessage(),
					e,
					true,
					!suprimirStackTrace,
					null,
					null,
					null,
					"ERR_PROCESSAMENTO_XML");

		}

	}

	/**
	 * Busca converters disponíveis para o CNPJ especificado
	 */
	private List<DfeConverterNfeDTO> buscarConvertersParaCnpj(String cnpj) {
		try {

			Config config = configService.buscar();

			List<DfeConverterNfeDTO> todosConverters = convertersProvider.getConverters(config);

			// Exact string match. A converter with a null CNPJ never matches. A null cnpj argument
			// throws inside the stream and ends in the empty list below.
			List<DfeConverterNfeDTO> convertersParaCnpj = todosConverters.stream()
					.filter(converter -> cnpj.equals(converter.getCnpjEmitente()))
					.collect(Collectors.toList());

			log.debug("Encontrados {} converters para CNPJ:  {}", convertersParaCnpj.size(), cnpj);

			return convertersParaCnpj;

		} catch (Exception e) {

			log.error("Erro ao buscar converters para CNPJ:  {}", cnpj, e);

			return Collections.emptyList();

		}
	}

	/**
	 * Navega no nó JSON seguindo os segmentos informados e retorna o nó final.
	 *
	 * @param root
	 *             nó raiz
	 * @param pathSegments
	 *                     segmentos do caminho
	 *
	 * @return JsonNode do caminho seguido ou MissingNode se não existir
	 */
	private JsonNode getNodeByPath(JsonNode root, List<String> pathSegments) {

		// path() never yields null; a missing segment gives MissingNode for all later segments. An
		// empty segment list returns the root itself.
		JsonNode current = root;

		for (String seg : pathSegments) {

			if (current == null)
				return null;

			current = current.path(seg);

		}

		return current;

	}

	/**
	 * Tenta colocar o textValue no campo apontado por pathSegments navegando no
	 * JSON. Retorna
	 * true se sucedeu.
	 *
	 * @param root
	 *                     nó raiz (ObjectNode)
	 * @param pathSegments
	 *                     segmentos do caminho
	 * @param textValue
	 *                     valor em texto a colocar
	 *
	 * @return true se sucedeu, false se não existe ou nao é ObjectNode
	 *
	 */
	private boolean putTextAtPath(ObjectNode root, List<String> pathSegments, String textValue) {

		// An empty path returns false, so the root object is never replaced.
		if (pathSegments == null || pathSegments.isEmpty())
			return false;

		ObjectNode parent = root;

		// Intermediate segments must already exist as objects; none are created. Only the last
		// field is created or overwritten, whatever its previous type.
		for (int i = 0; i < pathSegments.size() - 1; i++) {

			String seg = pathSegments.get(i);
			JsonNode next = parent.get(seg);

			if (next == null || next.isMissingNode() || !next.isObject())
				return false;

			parent = (ObjectNode) next;
		}

		String last = pathSegments.get(pathSegments.size() - 1);
		parent.put(last, textValue);
		return true;
	}

	public ProxyNfeService(
			final NfeService nfeService,
			final ObjectMapper objectMapper,
			final TrackerConvertersProvider convertersProvider,
			final TrackerCstCClassProvider trackerCstCClassProvider,
			final ConfigPort configService,
			final ProxyRelatorioService proxyRelatorioService) {
		this.nfeService = nfeService;
		this.objectMapper = objectMapper;
		this.convertersProvider = convertersProvider;
		this.trackerCstCClassProvider = trackerCstCClassProvider;
		this.configService = configService;
		this.proxyRelatorioService = proxyRelatorioService;
	}

}
