package br.com.jalravia.dfeconverter.model.dto;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.springframework.http.HttpMethod;

/**
 * DTO que representa uma regra de processamento no formato
 * METODO|rota|campo.campo.campo
 * Ex: POST|/engenheiro/processo|instanceList.data.caCod.origem
 */
public class ProxyRuleDTO {

    private final HttpMethod method;
    private final String route;
    private final List<String> jsonPathSegments;

    /**
     * No validation here. Only fromString checks for empty routes and segments.
     */
    public ProxyRuleDTO(HttpMethod method, String route, List<String> jsonPathSegments) {
        this.method = method;
        this.route = route;
        this.jsonPathSegments = jsonPathSegments;
    }

    /**
     * Cria um ProxyRuleDTO a partir da string formatada.
     *
     * O formato esperado é:
     *   METODO|rota|campo.campo.campo
     *
     * Exemplo:
     *   PUT|/projetosComunicadoCa/approved|data.comunicadoCa.caId
     *
     * @param raw String bruta da regra
     * @return ProxyRuleDTO válido ou null se mal formatado.
     */
    public static ProxyRuleDTO fromString(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return null;

        // split drops trailing empty strings, so "POST|/a|" gives two parts and returns null.
        // Extra pipes also fail this check.
        String[] parts = trimmed.split("\\|");
        if (parts.length != 3) {
            // formato inválido
            return null;
        }

        // Locale.ROOT keeps upper-casing the same whatever the default locale is, so "post" always
        // becomes "POST".
        String methodStr = parts[0].trim().toUpperCase(Locale.ROOT);
        String route = parts[1].trim();
        String path = parts[2].trim();

        try {
            HttpMethod method = HttpMethod.valueOf(methodStr);
            // Empty pieces are dropped, so "a..b" or ".a" still give clean segments ([a, b], [a]).
            List<String> segments = Arrays.stream(path.split("\\."))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());

            if (route.isEmpty() || segments.isEmpty()) {
                return null;
            }

            return new ProxyRuleDTO(method, route, segments);
        } catch (IllegalArgumentException e) {
            // método inválido
            return null;
        }
    }

    /**
     * Verifica se a regra "combina" com o método e caminho dados.
     *
     * @param reqMethod método HTTP (POST, PUT, etc)
     * @param reqPath   caminho (ex: "/projetosComunicadoCa/approved")
     * @return true se bateu
     */
    public boolean matches(HttpMethod reqMethod, String reqPath) {
        if (reqMethod == null || reqPath == null) return false;
        // The route must match exactly and case matters. There are no wildcards, prefixes or
        // trailing-slash handling.
        return this.method == reqMethod
                && this.route.equals(reqPath);
    }

    @Override
    public String toString() {
        // This rebuilds the rule after trimming and dropping empty segments, so it can differ from
        // the raw text it came from.
        return this.method + "|" + this.route + "|" + String.join(".", this.jsonPathSegments);
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getRoute() {
        return route;
    }

    public List<String> getJsonPathSegments() {
        return jsonPathSegments;
    }
}
