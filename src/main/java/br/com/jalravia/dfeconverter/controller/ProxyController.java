package br.com.jalravia.dfeconverter.controller;

import br.com.jalravia.dfeconverter.exception.ProxyProcessamentoException;
import br.com.jalravia.dfeconverter.model.dto.ProxyRuleDTO;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.service.ConfigPort;
import br.com.jalravia.dfeconverter.service.ProxyNfeService;
import br.com.jalravia.dfeconverter.util.XmlValidator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/proxy")
public class ProxyController {

    private static final Logger log = LoggerFactory.getLogger(ProxyController.class);

    /**
     * One instance is shared by all requests and configured only in the constructor.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    private final ProxyNfeService proxyNfeService;
    private final ConfigPort configService;
    private final ObjectMapper objectMapper;

    @Autowired
    public ProxyController(ProxyNfeService proxyNfeService, ConfigPort configService) {
        // Garante que o converter de string utilize UTF-8
        restTemplate.getMessageConverters().removeIf(c -> c instanceof StringHttpMessageConverter);
        // Removing and re-adding at index 0 makes the UTF-8 string converter take precedence over
        // the default one, which uses ISO-8859-1.
        restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
        this.proxyNfeService = proxyNfeService;
        this.configService = configService;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Captura todas as requisições /proxy/**, extrai o path, e redireciona para targetBaseUrl + path
     */
    @RequestMapping(value = "/**", method = {
            RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT,
            RequestMethod.DELETE, RequestMethod.PATCH
    })
    public ResponseEntity<String> proxyRequest(HttpServletRequest request) {
        // Errors fall into three tiers. HTTP errors from the target pass through with their
        // status, processing errors become 422, and anything else becomes 500 with the exception
        // message.
        try {
            // Obter URL de destino da configuração
            String targetBaseUrl = obterTargetBaseUrl();

            // Extrair o path após /proxy
            String path = request.getRequestURI().substring("/proxy".length());
            // The path keeps its leading slash and the base URL has its trailing slash removed.
            // For example, "/proxy/nfe/enviar" becomes base + "/nfe/enviar".
            String targetUrl = targetBaseUrl + path;
            HttpMethod method = HttpMethod.valueOf(request.getMethod());

            // Adicionar query string se existir
            if (request.getQueryString() != null) {
                // The query string is appended exactly as received from the client.
                targetUrl += "?" + request.getQueryString();
            }

            // Buscar todas as regras uma única vez
            List<ProxyRuleDTO> proxyRules = obterProxyRules();

            // Ler o body como bytes para preservar a codificação original
            byte[] bodyBytes = readRequestBodyAsBytes(request);
            // The same charset decodes the body for the rule and re-encodes the modified body, so
            // characters the service leaves untouched keep their original bytes.
            Charset charsetDetectado = detectCharset(bodyBytes, request.getCharacterEncoding());
            log.info("Proxy: Request recebida | method={} | path={} | query={} | bodyBytes={} | charsetDetectado={}",
                    method, path, request.getQueryString(), bodyBytes != null ? bodyBytes.length : 0, charsetDetectado.name());

            // Verificar se existe regra aplicável
            Optional<ProxyRuleDTO> matched = proxyRules.stream()
                    .filter(r -> r.matches(method, path))
                    .findFirst();

            // The original bytes are sent unless the service returns text that differs from the
            // decoded body; null or identical text keeps the request as received.
            byte[] bytesParaEnviar = bodyBytes;
            boolean bodyFoiModificado = false;

            // Only the first matching rule is used, so the order of rules in the configuration
            // decides precedence. An empty body is never rewritten; bodyBytes is never null
            // because the reader returns an empty array on failure.
            if (matched.isPresent() && bodyBytes.length > 0) {
                ProxyRuleDTO rule = matched.get();

                // Joined only for the log line.
                String jsonPath = String.join(".", rule.getJsonPathSegments());
                log.info("Proxy: Regra aplicada | method={} | route={} | jsonPath={}", rule.getMethod(),
                        rule.getRoute(), jsonPath);

                // Converter bytes para string usando o charset detectado
                String bodyAsString = new String(bodyBytes, charsetDetectado);

                String cnpj = proxyNfeService.extrairCnpjEmitenteDoJson(bodyAsString, rule.getJsonPathSegments());

                // Se não conseguiu extrair o CNPJ, enviar requisição original
                if ("00000000000000".equals(cnpj)) {
                    log.info("Proxy: CNPJ nao extraido | route={} | ignorando processamento e enviando requisicao original", path);
                } else {
                    String bodyModificado = proxyNfeService.processarJsonComConverter(
                            bodyAsString,
                            cnpj,
                            rule.getJsonPathSegments(),
                            path,
                            targetUrl
                    );

                    // Verificar se o body foi realmente modificado
                    if (bodyModificado != null && !bodyModificado.equals(bodyAsString)) {
                        // Converter body modificado para bytes com o charset detectado
                        bytesParaEnviar = bodyModificado.getBytes(charsetDetectado);
                        // This flag decides below whether Content-Type is forced to JSON.
                        bodyFoiModificado = true;
                        log.info("Proxy: Body string original={}", bodyAsString);

                        log.info("Proxy: Body modificado | route={} | charset={} | bytesOriginal={} | bytesModificado={}",
                                path, charsetDetectado.name(), bodyBytes.length, bytesParaEnviar.length);

                        // Validar XMLs incluídos no body convertido
                        XmlValidator.ValidationResult validationResult = validateXmlInBody(bodyModificado);
                        // Validation never blocks forwarding; problems are only logged.
                        if (!validationResult.isValid()) {
                            String erros = validationResult.getErrorMessage();
                            String avisos = validationResult.getWarningMessage();
                            log.warn("Proxy: XML com problemas detectado após conversão (requisição não bloqueada) | erros={} | avisos={}", erros, avisos);
                        } else if (validationResult.hasWarnings()) {
                            log.info("Proxy: XML validado com avisos | avisos={}", validationResult.getWarningMessage());
                        }
                    } else {
                        log.info("Proxy: Nenhuma modificação realizada | route={} | mantendo requisição original", path);
                    }
                }
            }

            // Preparar headers
            HttpHeaders headers = new HttpHeaders();
            // getHeader returns only the first value, so a header sent several times is forwarded
            // with its first value only.
            Enumeration<String> headerNames = request.getHeaderNames();
            if (headerNames != null) {
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    String headerValue = request.getHeader(headerName);
                    // Filtrar headers problemáticos
                    if (!isRestrictedHeader(headerName)) {
                        headers.add(headerName, headerValue);
                    }
                }
            }

            // O valor do header Authorization é mascarado no log
            String headersLog = headers.entrySet().stream()
                    .map(entry -> entry.getKey() + "=[" + ("authorization".equalsIgnoreCase(entry.getKey())
                            ? "***" : String.join(",", entry.getValue())) + "]")
                    .collect(Collectors.joining(" | "));
            log.info("Proxy: Headers encaminhados | targetUrl={} | headers=[{}]", targetUrl, headersLog);

            // Remover headers problemáticos após adicionar
            headers.remove("content-length");

            // Definir content-type com charset correto
            if (bodyFoiModificado) {
                // Body foi modificado, então forçar JSON com o charset correto
                headers.setContentType(new MediaType(
                        MediaType.APPLICATION_JSON.getType(),
                        MediaType.APPLICATION_JSON.getSubtype(),
                        charsetDetectado
                ));
                // A rewritten body is always labelled application/json, whatever Content-Type the
                // client sent.
                log.info("Proxy: Content-Type ajustado | type=application/json | charset={} | motivo=body modificado", charsetDetectado.name());
            } else {
                // Body não foi modificado, usar o Content-Type original da requisição
                String incomingContentType = request.getContentType();
                if (StringUtils.isNotBlank(incomingContentType)) {
                    try {
                        // An unparseable Content-Type is only logged, and the request is forwarded
                        // without one.
                        MediaType mt = MediaType.parseMediaType(incomingContentType);
                        // Se o content-type original não tem charset, usar o charset detectado
                        if (mt.getCharset() == null) {
                            // Adds the detected charset when the client declared none, so the
                            // target decodes the bytes the same way they were read here.
                            mt = new MediaType(
                                    mt.getType(),
                                    mt.getSubtype(),
                                    charsetDetectado
                            );
                        }
                        headers.setContentType(mt);
                    } catch (Exception e) {
                        log.warn("Proxy: Content-Type inválido | received={} | erro={}", incomingContentType, e.getMessage());
                    }
                }
            }

            // Decoded only for the log line; the bytes themselves are what gets sent.
            String bodyCompleto = "";
            if (bytesParaEnviar != null && bytesParaEnviar.length > 0) {
                bodyCompleto = new String(bytesParaEnviar, charsetDetectado);
            }
            log.info("Proxy: ENVIANDO >> method={} | targetUrl={} | contentType={} | bodyModificado={} | bodyCompleto=[{}]",
                    method, targetUrl, headers.getContentType(), bodyFoiModificado, bodyCompleto);

            // Sending byte[] keeps the encoding chosen above; no string converter re-encodes the
            // body.
            HttpEntity<byte[]> entity = new HttpEntity<>(bytesParaEnviar, headers);

            // Fazer requisição para o destino; a URI goes out as received, not expanded as a template
            ResponseEntity<byte[]> response = restTemplate.exchange(URI.create(targetUrl), method, entity, byte[].class);

            // Converter o body da resposta de bytes para String (UTF-8 como padrão)
            String responseBody = null;
            // Uses the charset from the response Content-Type, otherwise UTF-8. For example,
            // "text/xml;charset=ISO-8859-1" decodes as ISO-8859-1.
            if (response.hasBody() && response.getBody() != null) {
                // Detectar charset da resposta
                Charset responseCharset = StandardCharsets.UTF_8;
                MediaType contentType = response.getHeaders().getContentType();
                if (contentType != null && contentType.getCharset() != null) {
                    responseCharset = contentType.getCharset();
                }
                responseBody = new String(response.getBody(), responseCharset);
            }

            log.info("Proxy: RECEBIDO << status={} | contentType={} | bodyBytes={} | bodyCompleto=[{}]",
                    response.getStatusCode(), response.getHeaders().getContentType(),
                    responseBody != null ? responseBody.length() : 0,
                    responseBody != null ? responseBody : "<vazio>");

            // Filtrar e copiar headers da resposta
            HttpHeaders filteredHeaders = filterResponseHeaders(response.getHeaders());

            // Retornar resposta com o mesmo status code e headers
            return ResponseEntity.status(response.getStatusCode())
                    .headers(filteredHeaders)
                    .body(responseBody);

        } catch (HttpStatusCodeException e) {
            // Lidar com erros HTTP do servidor destino - repassar o status e corpo do erro
            try {
                // If reading the error response fails, the inner catch still returns the target's
                // status code.
                String respBody = e.getResponseBodyAsString();
                log.warn("Proxy: ERRO HTTP << status={} | statusText={} | bodyBytes={} | contentType={} | bodyCompleto=[{}]",
                        e.getStatusCode(), e.getStatusText(), respBody != null ? respBody.length() : 0, e.getResponseHeaders().getContentType(),
                        StringUtils.isNotBlank(respBody) ? respBody : "<vazio>");
                HttpHeaders filteredHeaders = filterResponseHeaders(e.getResponseHeaders());
                return ResponseEntity.status(e.getStatusCode())
                        .headers(filteredHeaders)
                        .body(StringUtils.isNotBlank(respBody) ? respBody : "Erro sem corpo de resposta");
            } catch (Exception ex) {
                // Se falhar ao processar o erro, pelo menos retornar o status
                log.error("Proxy: Erro ao processar resposta de erro | exception={} | message={}", ex.getClass().getSimpleName(), ex.getMessage());
                String errorMsg = objectMapper.createObjectNode().put("erro", "Falha ao processar erro do servidor destino")
                        .put("status", String.valueOf(e.getStatusCode())).put("mensagem", String.valueOf(e.getMessage())).toString();
                return ResponseEntity.status(e.getStatusCode()).body(errorMsg);
            }
        } catch (ProxyProcessamentoException e) {
            log.error("Proxy: Erro de processamento | cnpj={} | action={} | referencia={} | message={}",
                    e.getCnpjEmitente(), e.getAction(), e.getReferencia(), e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body(objectMapper.createObjectNode().put("erro", "Erro no processamento do proxy")
                            .put("mensagem", String.valueOf(e.getMessage())).put("cnpj", String.valueOf(e.getCnpjEmitente()))
                            .put("action", String.valueOf(e.getAction())).put("referencia", String.valueOf(e.getReferencia())).toString());
        } catch (Exception e) {
            log.error("Proxy: Erro geral | exception={} | message={}", e.getClass().getSimpleName(), e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("Erro interno do proxy: " + e.getMessage());
        }
    }

    /**
     * Valida XMLs incluídos em um JSON de request body
     * Suporta payloads como: [{"txt_conteudo": "<?xml version=\"1.0\"..."}]
     * Não bloqueia a requisição, apenas loga avisos
     */
    private XmlValidator.ValidationResult validateXmlInBody(String jsonBody) {
        try {
            // Any parse or validation exception is caught below and reported as valid with a
            // warning, so this method never throws.
            JsonNode root = objectMapper.readTree(jsonBody);
            
            // Procurar por XMLs em diferentes estruturas comuns (array em primeira posição ou objeto direto)
            if (root.isArray() && root.size() > 0) {
                // Only the first element of an array is inspected.
                root = root.get(0);
            }

            String xml = extractXmlFromJson(root);
            
            if (xml != null && !xml.isEmpty()) {
                return XmlValidator.validate(xml);
            } else {
                log.debug("Proxy: Nenhum XML encontrado no body para validação");
                // A body with no XML counts as valid, with no errors and no warnings.
                return new XmlValidator.ValidationResult(true, Collections.emptyList(), Collections.emptyList());
            }
        } catch (Exception e) {
            log.warn("Proxy: Erro ao validar XML no body | erro={}", e.getMessage());
            return new XmlValidator.ValidationResult(true, Collections.emptyList(), Collections.singletonList("Não foi possível validar XML: " + e.getMessage()));
        }
    }

    /**
     * Extrai conteúdo XML de um nó JSON
     * Procura por campos comuns que contêm XML
     */
    private String extractXmlFromJson(JsonNode node) {
        // Lista de campos comuns que podem conter XML
        String[] xmlFields = new String[]{"xml", "txt_conteudo", "conteudo", "content"};
        
        // Fields are checked in this order and the first present one wins. A field holding an
        // object with an "xml" member is also accepted. A field that matches neither shape is
        // skipped.
        for (String field : xmlFields) {
            if (node.has(field)) {
                JsonNode xmlNode = node.get(field);
                if (xmlNode.isTextual()) {
                    return xmlNode.asText();
                } else if (xmlNode.isObject() && xmlNode.has("xml")) {
                    return xmlNode.get("xml").asText();
                }
            }
        }
        
        // Procura recursivamente em objetos
        if (node.isObject()) {
            // Recursion enters only object children, not arrays, depth-first in field order; an
            // empty string from a child does not stop the search.
            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode childNode = node.get(fieldName);
                if (childNode.isObject()) {
                    String xml = extractXmlFromJson(childNode);
                    if (xml != null && !xml.isEmpty()) {
                        return xml;
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Filtra os headers da resposta, removendo headers que podem causar problemas
     */
    private HttpHeaders filterResponseHeaders(HttpHeaders originalHeaders) {
        HttpHeaders filtered = new HttpHeaders();

        // Lista de headers que não devem ser repassados
        // Content-Length is left to the server, since the body sent back may differ from the target's.
        String[] restrictedResponseHeaders = {
                "content-length",
                "transfer-encoding",
                "connection",
                "server",
                "x-powered-by"
        };

        // Names are compared case-insensitively; all values of an allowed header are copied.
        originalHeaders.forEach((key, values) -> {
            boolean isRestricted = Arrays.stream(restrictedResponseHeaders)
                    .anyMatch(restricted -> restricted.equalsIgnoreCase(key));

            if (!isRestricted) {
                filtered.addAll(key, values);
            }
        });

        return filtered;
    }

    /**
     * Lê o body da requisição como bytes para preservar a codificação original
     */
    private byte[] readRequestBodyAsBytes(HttpServletRequest request) {
        // The whole body is buffered in memory in 4096-byte reads; try-with-resources closes the
        // stream.
        try (ServletInputStream inputStream = request.getInputStream();
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] data = new byte[4096];
            int nRead;
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            byte[] result = buffer.toByteArray();
            log.debug("Proxy: Body lido do request | bytes={}", result.length);
            return result;
        } catch (Exception e) {
            log.debug("Proxy: Nenhum body lido ou erro na leitura | exception={} | message={}", e.getClass().getSimpleName(), e.getMessage());
            // A read failure is treated as an empty body, so the request is forwarded without one.
            return new byte[0];
        }
    }

    /**
     * Detecta o charset apropriado para decodificar o body da requisição.
     * Verifica o charset declarado na requisição e faz fallback para ISO-8859-1 se o body não for UTF-8 válido.
     *
     * @param bodyBytes Bytes do body
     * @param declaredCharset Charset declarado na requisição (pode ser null)
     * @return Charset a ser usado para decodificar
     */
    private Charset detectCharset(byte[] bodyBytes, String declaredCharset) {
        // With no body there is nothing to detect, so UTF-8 is returned.
        if (bodyBytes == null || bodyBytes.length == 0) {
            return StandardCharsets.UTF_8;
        }

        // Se há um charset declarado, tenta usá-lo
        if (declaredCharset != null) {
            try {
                // A declared charset is used without checking the bytes against it. An unknown
                // name is only logged, and detection continues below.
                return Charset.forName(declaredCharset);
            } catch (Exception e) {
                log.warn("Proxy: Charset declarado inválido | declared={} | usando UTF-8 como fallback", declaredCharset);
            }
        }

        // Verifica se o body é UTF-8 válido
        String asUtf8 = new String(bodyBytes, StandardCharsets.UTF_8);
        // Decoding as UTF-8 replaces malformed sequences with U+FFFD, so finding none means the
        // bytes are valid UTF-8. A body that really contains U+FFFD also falls through to
        // ISO-8859-1.
        if (asUtf8.indexOf('\uFFFD') < 0) {
            // Sem caracteres de substituição = válido como UTF-8
            return StandardCharsets.UTF_8;
        }

        // Fallback para ISO-8859-1 que sempre consegue decodificar qualquer byte
        log.info("Proxy: UTF-8 inválido detectado | usando ISO-8859-1 como fallback");
        // ISO-8859-1 maps every byte to exactly one character, so decoding and re-encoding gives
        // back the same bytes.
        return StandardCharsets.ISO_8859_1;
    }

    /**
     * Obtém a URL de destino da configuração
     */
    private String obterTargetBaseUrl() {
        try {
            // Configuration is read on every request, and obterProxyRules reads it again.
            Config config = configService.buscar();
            String targetUrl = config.getProxyTargetBaseUrl();

            if (StringUtils.isBlank(targetUrl)) {
                log.warn("URL de destino do proxy não configurada, usando padrão");
                // A blank or failing configuration falls back to a fixed default base URL instead
                // of failing the request.
                return "https://ws.h.dfe.mastersaf.com.br";
            }

            // Remove trailing slash se existir
            if (targetUrl.endsWith("/")) {
                targetUrl = targetUrl.substring(0, targetUrl.length() - 1);
            }

            log.debug("Proxy: URL de destino carregada | targetUrl={}", targetUrl);
            return targetUrl;

        } catch (Exception e) {
            log.error("Erro ao buscar configuração do proxy, usando URL padrão", e);
            return "https://ws.h.dfe.mastersaf.com.br";
        }
    }

    /**
     * Obtém as regras de proxy configuradas
     */
    private List<ProxyRuleDTO> obterProxyRules() {
        try {
            Config config = configService.buscar();
            String raw = config.getProxyConfig();

            if (StringUtils.isBlank(raw)) {
                return Collections.emptyList();
            }

            // Rules are separated by ";" and trimmed. Entries that fromString turns into null are
            // dropped, and any exception yields no rules at all.
            return Arrays.stream(raw.split(";"))
                    .map(String::trim)
                    .map(ProxyRuleDTO::fromString)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            log.error("Erro ao obter regras de proxy da configuração", e);
            return Collections.emptyList();
        }
    }

    /**
     * Verifica se o header é restrito e não deve ser repassado
     */
    private boolean isRestrictedHeader(String headerName) {
        // Host is dropped so the outgoing request takes it from the target URL. Content-Length is
        // dropped because a rewritten body can change size. Accept-Encoding is dropped so the target
        // answers uncompressed, since its body is decoded as text here.
        String[] restrictedHeaders = {
                "host",
                "accept-encoding",
                "connection",
                "content-length",
                "transfer-encoding",
                "upgrade"
        };

        return Arrays.stream(restrictedHeaders)
                .anyMatch(restricted -> restricted.equalsIgnoreCase(headerName));
    }
}
