/*
 * Stand-in for the Tracker server, which cannot be had here. It answers the six calls of
 * TrackerFeignClient from the files in its data folder and stores the reports posted to it.
 *
 *   java stubs/tracker/TrackerStub.java [port] [data folder]     (defaults: 8099, stubs/tracker/data)
 *
 * Data folder:
 *   users.properties                      login=password;tenant
 *   tenants/<tenant>/converters.json      that tenant's converters (last change: the file's date)
 *   classes-tributarias.json              the tax classes (last change: the file's date)
 *   relatorios.jsonl                      written: one posted report per line
 * JDK only.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TrackerStub {

    private static Path data;
    private static final byte[] SEGREDO = new byte[32];

    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        data = Paths.get(args.length > 1 ? args[1] : "stubs/tracker/data").toAbsolutePath();
        new SecureRandom().nextBytes(SEGREDO);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/", TrackerStub::atender);
        server.start();
        System.out.println("Tracker stand-in on http://localhost:" + porta + "/ with data in " + data);
    }

    private static void atender(HttpExchange ex) throws IOException {
        try {
            String caminho = ex.getRequestURI().getPath().replaceAll("/+$", "");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String metodo = ex.getRequestMethod();
            System.out.println(metodo + " " + ex.getRequestURI());

            if (metodo.equals("POST") && caminho.equals("/api/v1/login")) {
                login(ex);
            } else if (metodo.equals("GET") && caminho.equals("/api/v1/dfeConverterNfe/converters")) {
                enviarArquivo(ex, arquivoConverters(query.get("tenant")), false);
            } else if (metodo.equals("GET") && caminho.equals("/api/v1/dfeConverterNfe/converters/ultima-atualizacao")) {
                enviarArquivo(ex, arquivoConverters(query.get("tenant")), true);
            } else if (metodo.equals("GET") && caminho.equals("/api/v1/tributacao/classe-tributaria/lista")) {
                enviarArquivo(ex, data.resolve("classes-tributarias.json"), false);
            } else if (metodo.equals("GET") && caminho.equals("/api/v1/tributacao/classe-tributaria/ultima-atualizacao")) {
                Path arquivo = data.resolve("classes-tributarias.json");
                if (Files.exists(arquivo)) {
                    responder(ex, 200, "\"" + dataDoArquivo(arquivo).toLocalDate() + "\"");
                } else {
                    erro(ex, 404, "Tabela de classes tributárias não encontrada");
                }
            } else if (metodo.equals("POST") && caminho.equals("/api/v1/dfeConverterRelatorio")) {
                String corpo = ler(ex.getRequestBody()).replaceAll("[\\r\\n]+", " ").trim();
                Files.writeString(data.resolve("relatorios.jsonl"), corpo + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                ex.sendResponseHeaders(200, -1);
            } else {
                erro(ex, 404, "Rota não encontrada: " + metodo + " " + caminho);
            }
        } catch (Exception e) {
            e.printStackTrace();
            erro(ex, 500, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private static void login(HttpExchange ex) throws Exception {
        String corpo = ler(ex.getRequestBody());
        String login = campo(corpo, "login");
        String senha = campo(corpo, "senha");
        if (login == null || senha == null) {
            erro(ex, 400, "Informe login e senha");
            return;
        }
        Properties usuarios = new Properties();
        try (Reader r = Files.newBufferedReader(data.resolve("users.properties"), StandardCharsets.UTF_8)) {
            usuarios.load(r);
        }
        String registro = usuarios.getProperty(login);
        String[] partes = registro == null ? new String[0] : registro.split(";", 2);
        if (partes.length != 2 || !partes[0].equals(senha)) {
            erro(ex, 401, "Usuário ou senha inválidos");
            return;
        }
        long agora = System.currentTimeMillis() / 1000;
        long expira = agora + 3600;
        String token = jwt("{\"sub\":\"" + json(login) + "\",\"tenant\":\"" + json(partes[1])
                + "\",\"iat\":" + agora + ",\"exp\":" + expira + "}");
        responder(ex, 200, "{\"accessToken\":\"" + token + "\",\"tokenType\":\"Bearer\",\"expiration\":"
                + expira * 1000 + ",\"refreshToken\":null}");
    }

    /** header.payload.signature, base64url, signed with HMAC-SHA256 under this run's key. */
    private static String jwt(String payload) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String corpo = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SEGREDO, "HmacSHA256"));
        return corpo + "." + b64.encodeToString(mac.doFinal(corpo.getBytes(StandardCharsets.UTF_8)));
    }

    private static Path arquivoConverters(String tenant) {
        if (tenant == null || !tenant.matches("[A-Za-z0-9_.-]+")) {
            return null;
        }
        return data.resolve("tenants").resolve(tenant).resolve("converters.json");
    }

    /** The file's JSON, or (ultimaAtualizacao) the date-time it last changed; 404 when absent. */
    private static void enviarArquivo(HttpExchange ex, Path arquivo, boolean ultimaAtualizacao) throws IOException {
        if (arquivo == null || !Files.exists(arquivo)) {
            erro(ex, 404, "Nenhum dado encontrado para o tenant informado");
        } else if (ultimaAtualizacao) {
            responder(ex, 200, "\"" + dataDoArquivo(arquivo) + "\"");
        } else {
            responder(ex, 200, Files.readString(arquivo, StandardCharsets.UTF_8));
        }
    }

    private static LocalDateTime dataDoArquivo(Path arquivo) throws IOException {
        return LocalDateTime.ofInstant(Files.getLastModifiedTime(arquivo).toInstant(), ZoneId.systemDefault())
                .truncatedTo(ChronoUnit.SECONDS);
    }

    private static void erro(HttpExchange ex, int status, String mensagem) throws IOException {
        responder(ex, status, "{\"message\":\"" + json(mensagem) + "\"}");
    }

    private static void responder(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String ler(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A string field of a flat JSON object. */
    private static String campo(String json, String nome) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(nome) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static String json(String texto) {
        return texto.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> mapa = new HashMap<>();
        if (raw != null) {
            for (String par : raw.split("&")) {
                String[] kv = par.split("=", 2);
                mapa.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return mapa;
    }
}
