/*
 * Turns failed HTTP responses from a Feign client into application exceptions. decode reads the
 * whole body once as text and logs it with the method key, status, URL and reason. It then maps
 * 400, 401, 404 and 500 to specific exceptions. Their message comes from the JSON "message" field
 * of that text, or else from a fixed label. Any other status goes to Feign's default decoder,
 * which receives a response rebuilt from the text already read.
 */
package br.com.jalravia.dfeconverter.service.tracker;

import br.com.jalravia.dfeconverter.exception.BadRequestException;
import br.com.jalravia.dfeconverter.exception.InternalServerErrorException;
import br.com.jalravia.dfeconverter.exception.NotFoundException;
import br.com.jalravia.dfeconverter.exception.UnauthorizedException;

import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerErrorDecoder implements ErrorDecoder {

    private static final Logger log = LoggerFactory.getLogger(TrackerErrorDecoder.class);
    /**
     * Feign's built-in decoder, reached only for statuses that have no exception of their own
     * here.
     */
    private final ErrorDecoder defaultErrorDecoder = new Default();
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public Exception decode(String methodKey, Response response) {
        String requestUrl = response.request().url();
        int status = response.status();
        String reason = response.reason();
        // The result is never null: a missing, empty or unreadable body becomes a placeholder
        // sentence, and that sentence is logged and parsed below as if it were the body.
        String responseBody = extractResponseBody(response);

        log.error("Error occurred while calling {}. Status code: {}. URL: {}. Reason: {}. Response Body: {}",
                methodKey, status, requestUrl, reason, responseBody);

        switch (status) {
            case 400:
                return new BadRequestException(parseDetailedMessage(responseBody, "Bad Request"));
            case 401:
                return new UnauthorizedException(parseDetailedMessage(responseBody, "Unauthorized"));
            case 404:
                return new NotFoundException(parseDetailedMessage(responseBody, "Not Found"));
            case 500:
                return new InternalServerErrorException(parseDetailedMessage(responseBody, "Internal Server Error"));
            default:
                // The body stream was consumed above, so the default decoder gets the text read.
                return defaultErrorDecoder.decode(methodKey, response.body() == null ? response
                        : response.toBuilder().body(responseBody, StandardCharsets.UTF_8).build());
        }
    }

    private String extractResponseBody(Response response) {
        if (response.body() == null) {
            return "No response body";
        }

        try (Scanner scanner = new Scanner(response.body().asInputStream(), StandardCharsets.UTF_8.name())) {
            // "\\A" makes the whole stream a single token
            scanner.useDelimiter("\\A");
            // An empty stream has no token, so hasNext is false and the placeholder is returned
            // instead of calling next.
            return scanner.hasNext() ? scanner.next() : "Empty response body";
        } catch (IOException e) {
            log.warn("Failed to read the response body: {}", e.getMessage());
            return "Failed to read response body";
        }
    }

    private String parseDetailedMessage(String responseBody, String defaultMsg) {
        try {
            // Jackson's default mapper fails on fields the target class lacks, so only a body
            // whose fields are limited to "message" parses. {"message":"x"} yields "x", while
            // {"error":"y"} on a 404 falls to the catch and yields "Not Found: {"error":"y"}".
            ErrorResponse errorResponse = objectMapper.readValue(responseBody, ErrorResponse.class);
            return errorResponse.getMessage() != null ? errorResponse.getMessage() : defaultMsg;
        } catch (IOException e) {
            log.warn("Failed to parse error response body: {}", e.getMessage());
            return defaultMsg + ": " + responseBody;
        }
    }

    /**
     * Target type for the error JSON; its only field is the message text.
     */
    private static class ErrorResponse {

        private String message;

        public void setMessage(final String message) {
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }
    }
}
