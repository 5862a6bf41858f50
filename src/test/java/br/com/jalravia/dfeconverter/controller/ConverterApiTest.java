/*
 * Exercises the conversion endpoint end to end through MockMvc in the headless context. enviar
 * wraps a file as Base64 in the JSON request, expects a given status and parses the JSON reply,
 * and the tests decode its arquivoBase64 field. Plain and TOTVS-layout XML come back converted,
 * and a ZIP comes back as a new ZIP holding the converted files and a processing report. Bad input
 * yields the error DTO with status 400, and the health text and the OpenAPI document are served.
 * DIR and nota() come from HeadlessContextTest.
 */
package br.com.jalravia.dfeconverter.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.jalravia.dfeconverter.HeadlessContextTest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * POST /api/v1/converter/arquivo with XML, the TOTVS layout and ZIP; bad input; health; docs.
 */
class ConverterApiTest extends HeadlessContextTest {

	@Autowired
	private MockMvc mvc;
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Builds the body by string concatenation, which needs no JSON escaping because Base64 uses
	 * only letters, digits, +, / and =. The reply is decoded as UTF-8 so that accented messages
	 * compare correctly.
	 */
	private JsonNode enviar(String tipoArquivo, byte[] arquivo, int status) throws Exception {
		String corpo = "{\"tipoDocumento\":\"NFE\",\"tipoArquivo\":\"" + tipoArquivo + "\",\"arquivoBase64\":\""
				+ Base64.getEncoder().encodeToString(arquivo) + "\"}";
		String resposta = mvc.perform(post("/api/v1/converter/arquivo").contentType(MediaType.APPLICATION_JSON).content(corpo))
				.andExpect(status().is(status)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		return mapper.readTree(resposta);
	}

	@Test
	void convertsAnXmlAndATotvsNote() throws Exception {
		JsonNode resposta = enviar("XML", nota().getBytes(StandardCharsets.UTF_8), 200);
		String xml = new String(resposta.get("arquivoBase64").binaryValue(), StandardCharsets.UTF_8);
		// The IBS/CBS base total of 1091.25 for the sample note shows it went through the full
		// item and totals conversion.
		assertTrue(xml.contains("<vBCIBSCBS>1091.25</vBCIBSCBS>"), xml);

		resposta = enviar("XML_TOTVS", Files.readAllBytes(Path.of("src/test/resources/nfe/nfe-totvs.xml")), 200);
		xml = new String(resposta.get("arquivoBase64").binaryValue(), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<imposto><codigo>IBSCBS</codigo>"), xml);

		// Each API conversion also adds a line to the day's CSV report under DIR, and that line
		// carries the module and the document type.
		assertTrue(Files.readString(DIR.resolve("relatorios/Relatorio-" + LocalDate.now() + ".csv"))
				.contains("API;NFE;"));
	}

	@Test
	void convertsAZipReportingEachFile() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("boa.xml"));
			out.write(nota().getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("sem-converter.xml"));
			// Swapping CFOP 5102 for 5405 leaves no converter for the item, so this entry fails
			// conversion.
			out.write(nota().replace("<CFOP>5102<", "<CFOP>5405<").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("leia-me.txt"));
			out.write("texto".getBytes(StandardCharsets.UTF_8));
			// inflates past the 10 MB an entry may take
			out.putNextEntry(new ZipEntry("grande.xml"));
			// Zeros keep the compressed ZIP small, so only the inflated size can trip the
			// per-entry limit.
			out.write(new byte[11 * 1024 * 1024]);
		}

		JsonNode resposta = enviar("ZIP", zip.toByteArray(), 200);

		Map<String, String> entradas = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(resposta.get("arquivoBase64").binaryValue()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				entradas.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		assertTrue(entradas.get("convertidos/boa.xml").contains("<IBSCBSTot>"));
		// Only the converted file and the report are written back. The failing XML, the text file
		// and the oversized entry appear only as lines of relatorio_processamento.txt.
		assertEquals(2, entradas.size(), entradas.keySet().toString());
		String relatorio = entradas.get("relatorio_processamento.txt");
		assertTrue(relatorio.contains("Arquivos convertidos com sucesso: 1"), relatorio);
		assertTrue(relatorio.contains("- leia-me.txt"), relatorio);
		assertTrue(relatorio.contains("sem-converter.xml"), relatorio);
		assertTrue(relatorio.contains("grande.xml - Arquivo do ZIP excede o tamanho máximo"), relatorio);
	}

	@Test
	void badInputGives400WithErrorDto() throws Exception {
		// A request without arquivoBase64 is rejected before any conversion, and the reply still
		// uses the standard error DTO.
		mvc.perform(post("/api/v1/converter/arquivo").contentType(MediaType.APPLICATION_JSON)
				.content("{\"tipoDocumento\":\"NFE\",\"tipoArquivo\":\"XML\"}"))
				.andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.status").value(400))
				.andExpect(jsonPath("$.message").value("Arquivo é obrigatório"))
				.andExpect(jsonPath("$.uriRequest").value("/api/v1/converter/arquivo"))
				.andExpect(jsonPath("$.timestamp").exists());

		// A conversion failure also maps to 400, and its message starts with the note's access
		// key.
		JsonNode erro = enviar("XML", nota().replace("<CFOP>5102<", "<CFOP>5405<").getBytes(StandardCharsets.UTF_8), 400);
		assertTrue(erro.get("message").asText().startsWith(
				"Converter não encontrado. Chave: 35260112345678000195550010000001231000001234."), erro.toString());
	}

	@Test
	void healthAndApiDocs() throws Exception {
		mvc.perform(get("/api/v1/converter/health")).andExpect(status().isOk())
				.andExpect(content().string("Serviço de conversão funcionando normalmente"));
		// The OpenAPI document must list the conversion path, so removing the endpoint's
		// documentation breaks this test.
		mvc.perform(get("/v3/api-docs")).andExpect(status().isOk())
				.andExpect(jsonPath("$.paths['/api/v1/converter/arquivo']").exists());
	}
}
