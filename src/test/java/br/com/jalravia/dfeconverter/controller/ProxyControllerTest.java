package br.com.jalravia.dfeconverter.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.jalravia.dfeconverter.HeadlessContextTest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

/**
 * /proxy/** against a local HTTP server standing for the target: the rule
 * POST|/api/nfe|txt_conteudo.xml rewrites the NF-e at that JSON path; anything else passes.
 */
class ProxyControllerTest extends HeadlessContextTest {

	@Autowired
	private MockMvc mvc;
	private final ObjectMapper mapper = new ObjectMapper();
	private HttpServer destino;
	/** method, path?query, X-Token header and body of each request the target received */
	private final List<String[]> recebidas = new ArrayList<>();

	@BeforeEach
	void iniciarDestino() throws Exception {
		// Port 0 lets the OS choose a free port, and configurar reads the actual port back from
		// the server address.
		destino = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		destino.createContext("/", ex -> {
			recebidas.add(new String[] {ex.getRequestMethod(), ex.getRequestURI().toString(),
					ex.getRequestHeaders().getFirst("X-Token"),
					new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
			byte[] resposta = "{\"recebido\":true}".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			// Only the exact header value gzip triggers compression. The reply then declares
			// Content-Encoding gzip, which lets the test check that the proxy hands the client a
			// body it can read as JSON.
			if ("gzip".equals(ex.getRequestHeaders().getFirst("Accept-Encoding"))) {
				ByteArrayOutputStream gzip = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
					out.write(resposta);
				}
				resposta = gzip.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			// Paths under /inexistente answer 404 with the same body, so the test can show that
			// target errors reach the client unchanged.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/inexistente") ? 404 : 200, resposta.length);
			ex.getResponseBody().write(resposta);
			ex.close();
		});
		destino.start();
		// Clears the output folders so that the file counts below see only this test's files.
		FileSystemUtils.deleteRecursively(DIR.resolve("convertidos"));
		FileSystemUtils.deleteRecursively(DIR.resolve("processados"));
	}

	@AfterEach
	void pararDestino() {
		destino.stop(0);
		// Empties the config file so that this test's proxy target and strategy do not carry over.
		escreverConfig("");
	}

	private void configurar(String estrategia) {
		escreverConfig("sync.proxyBaseUrl=http://127.0.0.1:" + destino.getAddress().getPort() + "/\n"
				+ "sync.proxyEstrategiaErro=" + estrategia);
	}

	private String corpo(String xml) throws Exception {
		// Map.of has no fixed order, so the JSON text of one call is only compared with itself, as
		// when a body is checked to pass through unchanged.
		return mapper.writeValueAsString(Map.of("lote", 7, "txt_conteudo", Map.of("xml", xml)));
	}

	@Test
	void rewritesTheNoteOfAMatchingRouteAndKeepsQueryAndHeaders() throws Exception {
		configurar("IGNORAR");

		// The target receives the path without the /proxy prefix but keeps the query and the
		// X-Token header. lote stays 7, while the XML at txt_conteudo.xml is replaced and two
		// fields are added.
		mvc.perform(post("/proxy/api/nfe").queryParam("empresa", "1").header("X-Token", "abc")
				.contentType(MediaType.APPLICATION_JSON).content(corpo(nota())))
				.andExpect(status().isOk()).andExpect(content().json("{\"recebido\":true}"));

		String[] req = recebidas.get(0);
		assertEquals("POST", req[0]);
		assertEquals("/api/nfe?empresa=1", req[1]);
		assertEquals("abc", req[2]);
		JsonNode enviado = mapper.readTree(req[3]);
		assertTrue(enviado.at("/txt_conteudo/xml").asText().contains("<vBCIBSCBS>1091.25</vBCIBSCBS>"), req[3]);
		assertTrue(enviado.get("processadoPeloConverter").asBoolean());
		assertEquals("12345678000195", enviado.get("cnpjProcessado").asText());
		assertEquals(7, enviado.get("lote").asInt());
		// The proxy stores one copy of the original body in the backup folder and one converted
		// note in convertidos, each under a proxy subfolder.
		assertEquals(1, arquivos(DIR.resolve("processados/backup/proxy")));
		assertEquals(1, arquivos(DIR.resolve("convertidos/proxy")));
	}

	@Test
	void otherRoutesAndTargetErrorsPassThrough() throws Exception {
		configurar("IGNORAR");

		mvc.perform(get("/proxy/inexistente/consulta").queryParam("id", "5"))
				.andExpect(status().isNotFound()).andExpect(content().json("{\"recebido\":true}"));
		String corpo = corpo(nota());
		// /api/outra matches no rule, so the body, note included, is forwarded byte for byte.
		mvc.perform(post("/proxy/api/outra").contentType(MediaType.APPLICATION_JSON).content(corpo))
				.andExpect(status().isOk());

		assertEquals("GET", recebidas.get(0)[0]);
		assertEquals("/inexistente/consulta?id=5", recebidas.get(0)[1]);
		assertEquals(corpo, recebidas.get(1)[3]);

		// an encoded path and query reach the target as sent, and a client accepting gzip gets the body readable
		mvc.perform(get(URI.create("/proxy/consulta/a%20b?filtro=%7Bx%7D")).header("Accept-Encoding", "gzip"))
				.andExpect(status().isOk()).andExpect(content().json("{\"recebido\":true}"));
		assertEquals("/consulta/a%20b?filtro=%7Bx%7D", recebidas.get(2)[1]);
	}

	@Test
	void errorStrategies() throws Exception {
		String semConverter = corpo(nota().replace("<CFOP>5102<", "<CFOP>5405<"));

		configurar("IGNORAR");
		// With IGNORAR, a note that matches no converter is forwarded unconverted.
		mvc.perform(post("/proxy/api/nfe").contentType(MediaType.APPLICATION_JSON).content(semConverter))
				.andExpect(status().isOk());
		assertEquals(semConverter, recebidas.get(0)[3]);

		configurar("RETORNAR_ERRO");
		// The count is taken before the call, because earlier tests may already have written PROXY
		// lines to the same day's report.
		long relatados = linhasProxyNoRelatorio();
		mvc.perform(post("/proxy/api/nfe").contentType(MediaType.APPLICATION_JSON).content(semConverter))
				.andExpect(status().isUnprocessableEntity());
		// RETORNAR_ERRO answers 422 without calling the target, so the received list still holds
		// only the IGNORAR request.
		assertEquals(1, recebidas.size());
		assertEquals(relatados + 1, linhasProxyNoRelatorio(), "the error is reported once");

		configurar("SALVAR_ERRO_E_SEGUIR");
		// SALVAR_ERRO_E_SEGUIR forwards the original as IGNORAR does, and also writes the error to
		// convertidos/erros/proxy; no converted file is created.
		mvc.perform(post("/proxy/api/nfe").contentType(MediaType.APPLICATION_JSON).content(semConverter))
				.andExpect(status().isOk());
		assertEquals(semConverter, recebidas.get(1)[3]);
		File[] erros = DIR.resolve("convertidos/erros/proxy").toFile().listFiles();
		assertEquals(1, erros.length);
		assertTrue(Files.readString(erros[0].toPath()).contains("Converter não encontrado"));
		assertFalse(Files.exists(DIR.resolve("convertidos/proxy")));
	}

	private static long linhasProxyNoRelatorio() throws Exception {
		Path csv = DIR.resolve("relatorios/Relatorio-" + LocalDate.now() + ".csv");
		// Counts the lines that start with PROXY; by splitting on a newline placed before it, so a
		// match on the file's first line is not counted. The -1 limit keeps a trailing empty
		// piece, so the number of pieces minus one is the match count; two matches give three
		// pieces. A missing report counts as 0.
		return Files.exists(csv) ? Files.readString(csv).split("\nPROXY;", -1).length - 1 : 0;
	}

	private static long arquivos(Path pasta) throws Exception {
		// Files.list keeps the directory open until the stream is closed, hence the try block; a
		// missing folder throws instead of counting 0.
		try (var lista = Files.list(pasta)) {
			return lista.count();
		}
	}
}
