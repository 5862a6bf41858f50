/*
 * Receives a conversion request as a validated body, logs its document and file type, hands it to
 * ConverterAPIService and returns the service's result with status 200. A separate GET endpoint
 * answers with fixed text. The service is supplied through the constructor, and any exception it
 * throws is not caught here but leaves the request method as is.
 */
package br.com.jalravia.dfeconverter.controller;

import br.com.jalravia.dfeconverter.model.dto.ConverterAPIDTO;
import br.com.jalravia.dfeconverter.service.ConverterAPIService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller REST para conversão de XMLs da Reforma Tributária
 * <p>
 * Endpoint principal:
 * - POST /api/v1/converter/arquivo - Converte arquivo XML ou ZIP para novo padrão
 * </p>
 */
@RestController
@RequestMapping("/api/v1/converter")
@Tag(name = "Converter DFe")
public class ConverterController {

    private static final Logger log = LoggerFactory.getLogger(ConverterController.class);

    /**
     * Set once in the constructor and shared by every request this controller handles.
     */
    private final ConverterAPIService converterAPIService;

    /**
     * Endpoint principal de conversão de arquivo
     * <p>
     * Retorna ConverterAPIDTO com o resultado da conversão
     * </p>
     */
    @PostMapping("/arquivo")
    @Operation(summary = "Converte Arquivo XML ou ZIP para novo padrão da reforma tributária")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Arquivo convertido com sucesso"),
            @ApiResponse(responseCode = "400", description = "Dados de entrada inválidos"),
            @ApiResponse(responseCode = "500", description = "Erro interno do servidor")
    })
    public ResponseEntity<ConverterAPIDTO> converterArquivo(
            @Validated @RequestBody ConverterAPIDTO dto) throws Exception {
        // Each getter is guarded against a null body, so the log line itself never throws; the
        // service still receives whatever arrived.
        log.info("Recebida solicitação de conversão - Tipo: {}, Arquivo: {}", 
                dto != null ? dto.getTipoDocumento() : null, 
                dto != null ? dto.getTipoArquivo() : null);
        // All conversion work happens in the service; if it throws, the following log and response
        // lines are skipped.
        ConverterAPIDTO resultado = converterAPIService.converterArquivo(dto);
        // Reached only after the service returns normally, so this log marks success for that
        // document type.
        log.info("Conversão concluída com sucesso - Tipo: {}", dto != null ? dto.getTipoDocumento() : null);
        // Status is 200 whatever the returned object contains; the caller must read the result
        // itself to learn more.
        return ResponseEntity.ok(resultado);
    }

    /**
     * Endpoint de saúde do serviço
     */
    @GetMapping("/health")
    @Operation(summary = "Verifica se o serviço de conversão está funcionando")
    public ResponseEntity<String> health() {
        // Returns a constant without touching the service, so it shows only that the application
        // answers requests, not that conversion works.
        return ResponseEntity.ok("Serviço de conversão funcionando normalmente");
    }

    /**
     * Construtor para injeção de dependência do ConverterAPIService
     *
     * @param converterAPIService Serviço de conversão
     */
    public ConverterController(final ConverterAPIService converterAPIService) {
        this.converterAPIService = converterAPIService;
    }
}
