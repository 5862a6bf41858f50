/*
 * Turns exceptions thrown by Spring MVC controllers into ErrorDTO JSON bodies holding status code,
 * message, current timestamp and request URI. Spring picks the handler whose declared exception
 * type is closest to the thrown one, so the Exception handler only receives what no other handler
 * here matches. Validation failures, type mismatches and the project's business exceptions map to
 * 400, NotFoundException to 404, and everything else to 500. Every handler except
 * handleTypeMismatch logs the exception, at warn level for client errors and at error level for
 * the catch-all.
 */
package br.com.jalravia.dfeconverter.filter;

import br.com.jalravia.dfeconverter.exception.BadRequestException;
import br.com.jalravia.dfeconverter.exception.ConverterNotFoundException;
import br.com.jalravia.dfeconverter.exception.ConverterValidacaoException;
import br.com.jalravia.dfeconverter.exception.IgnorarReformaTributariaException;
import br.com.jalravia.dfeconverter.exception.MainException;
import br.com.jalravia.dfeconverter.exception.NotFoundException;
import br.com.jalravia.dfeconverter.exception.XmlMalformadoException;
import br.com.jalravia.dfeconverter.model.dto.ErrorDTO;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

@RestControllerAdvice
public class GlobalExceptionFilter {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionFilter.class);

    // Erros de validação (@Valid)
    @ResponseBody
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ErrorDTO validationException(final MethodArgumentNotValidException ex, final HttpServletRequest request) {
        log.warn("GlobalExceptionHandler::validationException", ex);
        StringBuilder erro = new StringBuilder();
        // Builds one sentence per field error, in the order getFieldErrors returns them. For
        // example, field cnpj with message 'must not be blank' gives "Campo 'cnpj' must not be
        // blank. " with a trailing space. Object-level errors are not included, and with no field
        // errors the message is empty.
        for (FieldError fieldError : ex.getBindingResult().getFieldErrors()) {
            erro.append(String.format("Campo '%s' %s. ", fieldError.getField(), fieldError.getDefaultMessage()));
        }
        return ErrorDTO.builder()
                .status(HttpStatus.BAD_REQUEST.value())
                .message(erro.toString())
                .timestamp(LocalDateTime.now())
                .uriRequest(request.getRequestURI())
                .build();
    }

    // Erro genérico principal (ex: MainException)
    @ResponseBody
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(MainException.class)
    public ErrorDTO mainException(final HttpServletRequest request, final MainException ex) {
        log.warn("GlobalExceptionHandler::mainException", ex);
        return ErrorDTO.builder()
                .status(HttpStatus.BAD_REQUEST.value())
                .message(ex.getMessage())
                .timestamp(LocalDateTime.now())
                .uriRequest(request.getRequestURI())
                .build();
    }

    // Converter não encontrado
    @ResponseBody
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(ConverterNotFoundException.class)
    public ErrorDTO converterNotFoundException(final HttpServletRequest request, final ConverterNotFoundException ex) {
        log.warn("GlobalExceptionHandler::converterNotFoundException", ex);

        // Only the NF-e key enters the message; for an exception built without it, the text
        // becomes e.g. "Converter não encontrado. Detalhe: sem regra".
        String chave = ex.getChaveNfe();
        String cnpj = ex.getCnpjEmitente();

        StringBuilder msg = new StringBuilder();
        msg.append("Converter não encontrado.");
        if (chave != null) {
            msg.append(" Chave: ").append(chave).append(".");
        }
        msg.append(" Detalhe: ").append(ex.getMessage());

        return ErrorDTO.builder()
                .status(HttpStatus.BAD_REQUEST.value())
                .message(msg.toString())
                .timestamp(LocalDateTime.now())
                .uriRequest(request.getRequestURI())
                .build();
    }

    // Erros de conteúdo / negócio (validações internas do conversor)
    @ResponseBody
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler({
            // IgnorarReformaTributariaException is checked, while ConverterValidacaoException and
            // XmlMalformadoException are unchecked; all five types share one 400 reply. Subclasses
            // of IllegalArgumentException such as NumberFormatException also land here instead of
            // the 500 handler.
            ConverterValidacaoException.class,
            XmlMalformadoException.class,
            IgnorarReformaTributariaException.class,
            BadRequestException.class,
            IllegalArgumentException.class
    })
    public ErrorDTO handleBadRequestExceptions(final HttpServletRequest request, final Exception ex) {
        log.warn("GlobalExceptionHandler::handleBadRequestExceptions", ex);
        return ErrorDTO.builder()
                .status(HttpStatus.BAD_REQUEST.value())
                .message(ex.getMessage() != null ? ex.getMessage() : "Requisição inválida")
                .timestamp(LocalDateTime.now())
                .uriRequest(request.getRequestURI())
                .build();
    }

    // Recursos inexistentes (404)
    @ResponseBody
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ExceptionHandler(NotFoundException.class)
    public ErrorDTO notFoundException(final HttpServletRequest request, final NotFoundException ex) {
        log.warn("GlobalExceptionHandler::notFoundException", ex);
        // Appends a suffix to the message, so a message of "Cliente" yields "Cliente
        // inexistente.".
        return ErrorDTO.builder()
                .status(HttpStatus.NOT_FOUND.value())
                .message(ex.getMessage() + " inexistente.")
                .timestamp(LocalDateTime.now())
                .uriRequest(request.getRequestURI())
                .build();
    }

    // Erros inesperados
    @ResponseBody
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(Exception.class)
    public ErrorDTO exception(final HttpServletRequest request, final HttpServletResponse response, final Exception ex) {
        log.error("GlobalExceptionHandler::exception", ex);
        // Forces a JSON content type on the response so the ErrorDTO body is declared as JSON.
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        return ErrorDTO.builder()
                .status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                .message(ex.getMessage() != null ? ex.getMessage() : "Erro interno")
                .timestamp(LocalDateTime.now())
                .uriRequest(request.getRequestURI())
                .build();
    }

    /**
     * Handles request parameters or path variables that fail conversion to the controller
     * argument's type, replying 400 without logging.
     */
    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ErrorDTO handleTypeMismatch(MethodArgumentTypeMismatchException ex, HttpServletRequest request) {
        // For enum targets, the reply lists the accepted values: a parameter status typed as an
        // enum with constants ATIVO and INATIVO, given x, produces "'x' não é um valor válido para
        // 'status'. Valores permitidos: ATIVO, INATIVO".
        if (ex.getRequiredType() != null && ex.getRequiredType().isEnum()) {
            String campo = ex.getName();
            // A null raw value is shown as an empty string rather than "null".
            String valorInvalido = Objects.toString(ex.getValue(), "");
            // Uses each constant's toString, so an enum that overrides it lists those texts
            // instead of the constant names.
            String permitidos = Arrays.stream(ex.getRequiredType().getEnumConstants())
                    .map(Object::toString)
                    .collect(Collectors.joining(", "));

            String mensagem = String.format(
                    "'%s' não é um valor válido para '%s'. Valores permitidos: %s",
                    valorInvalido, campo, permitidos
            );

            return ErrorDTO.builder()
                    .status(HttpStatus.BAD_REQUEST.value())
                    .message(mensagem)
                    .timestamp(LocalDateTime.now())
                    .uriRequest(request.getRequestURI())
                    .build();
        }

        // Other target types reuse Spring's own exception message unchanged.
        return ErrorDTO.builder()
                .status(HttpStatus.BAD_REQUEST.value())
                .message(ex.getMessage())
                .timestamp(LocalDateTime.now())
                .uriRequest(request.getRequestURI())
                .build();
    }
}
