/*
 * Starts the headless application context, with file config, folder monitor and scheduled sync,
 * and drives real folder syncs through SincronizacaoService. The first test checks what startup
 * did and waits for the monitor to see a file. It then syncs five input files and checks where
 * each one lands, the CSV report, the Tracker report calls and the recorded events. The second
 * test reruns a sync with a report limited to errors.
 */
package br.com.jalravia.dfeconverter.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import br.com.jalravia.dfeconverter.HeadlessContextTest;
import br.com.jalravia.dfeconverter.model.dto.evento.EventoQueryDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterRelatorioDTO;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.model.entity.Evento;
import br.com.jalravia.dfeconverter.model.enums.StatusEvento;
import br.com.jalravia.dfeconverter.model.enums.TipoRelatorio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The headless start (file config, folder monitor, schedule) and one folder sync through the
 * program's beans. Methods run by name: the first checks what the start did before the spy is reset.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class HeadlessSyncTest extends HeadlessContextTest {

	@Autowired
	private ConfigPort configPort;
	@Autowired
	private SincronizacaoService sincronizacaoService;
	@Autowired
	private EventoService eventoService;

	@Test
	void syncConvertsMovesReportsAndRecordsEachFile() throws Exception {
		// started headless: the file config is used, the sync scheduled, the folder watched
		assertTrue(configPort instanceof FileConfigService);
		// At startup the sync was scheduled, and the notifier was told when it will run.
		verify(statusNotifier).onNextSync(any(LocalDateTime.class));

		Path entrada = DIR.resolve("entrada");
		String nota = nota();
		Files.writeString(entrada.resolve("ok.xml"), nota);
		// Waits up to 10 seconds for the folder monitor to report one file in entrada, which shows
		// the folder is watched before the other files are added.
		verify(statusNotifier, timeout(10000).atLeastOnce()).onUpdate(eq(1), anyBoolean());
		Files.writeString(entrada.resolve("sem-converter.xml"), nota.replace("<CFOP>5102<", "<CFOP>5405<"));
		Files.writeString(entrada.resolve("malformado.xml"), nota.substring(0, 1200));
		Files.writeString(entrada.resolve("com-ibscbs.xml"), nota.replace("</COFINS></imposto>",
				"</COFINS><IBSCBS><CST>000</CST><cClassTrib>000001</cClassTrib></IBSCBS></imposto>"));
		Files.writeString(entrada.resolve("cte.xml"), "<cteProc versao=\"4.00\"><CTe/></cteProc>");

		// Calls the sync directly with the file config instead of waiting for the schedule, so all
		// five files are handled in one run.
		sincronizacaoService.executaSincronizacao(configPort.buscar());

		// Each outcome has its own folder. Converted notes go to convertidos with the original in
		// processados, failures go to convertidos/erros, notes already carrying IBSCBS go to
		// convertidos/ignorados, and the CT-e goes to processados/ignorados. entrada ends empty.
		assertTrue(Files.readString(DIR.resolve("convertidos/ok.xml")).contains("<IBSCBSTot>"));
		assertEquals(nota, Files.readString(DIR.resolve("processados/ok.xml")));
		assertTrue(Files.exists(DIR.resolve("convertidos/erros/sem-converter.xml")));
		assertTrue(Files.exists(DIR.resolve("convertidos/erros/malformado.xml")));
		assertTrue(Files.exists(DIR.resolve("convertidos/ignorados/com-ibscbs.xml")));
		assertTrue(Files.exists(DIR.resolve("processados/ignorados/cte.xml")));
		try (var restantes = Files.list(entrada)) {
			assertEquals(0, restantes.count());
		}

		List<String> csv = Files.readAllLines(DIR.resolve("relatorios/Relatorio-" + LocalDate.now() + ".csv"));
		// The report holds six lines for the five files. The success, the missing converter and
		// the malformed XML each get a row with their status or message.
		assertEquals(6, csv.size(), String.join("\n", csv));
		assertTrue(csv.stream().anyMatch(l -> l.contains(";ok.xml;") && l.contains(";SUCESSO;")));
		assertTrue(csv.stream().anyMatch(l -> l.contains(";sem-converter.xml;") && l.contains("Converter não encontrado")));
		assertTrue(csv.stream().anyMatch(l -> l.contains(";malformado.xml;") && l.contains("XML mal formado")));
		// The five calls to the Tracker client match the five files synced.
		verify(trackerClient, times(5)).saveRelatorio(any(DfeConverterRelatorioDTO.class));

		EventoQueryDTO filtro = new EventoQueryDTO();
		filtro.setStatus(StatusEvento.IGNORADO);
		// Skipped files are recorded as IGNORADO events, and the IBSCBS case has a fixed
		// description. Finding files also records an ARQUIVOS_ENCONTRADOS event.
		List<String> ignorados = eventoService.findAll(filtro).stream().map(Evento::getDescricao)
				.collect(Collectors.toList());
		assertTrue(ignorados.contains("Arquivo com-ibscbs.xml ignorado (contém tags reforma tributária)"), ignorados.toString());
		assertTrue(ignorados.stream().anyMatch(d -> d.startsWith("Arquivo cte.xml ignorado")), ignorados.toString());
		filtro.setStatus(StatusEvento.ARQUIVOS_ENCONTRADOS);
		assertFalse(eventoService.findAll(filtro).isEmpty());
	}

	@Test
	void syncWithOnlyErrorsReportListsOnlyTheFailingFile() throws Exception {
		Path entrada = DIR.resolve("entrada");
		String nota = nota();
		Files.writeString(entrada.resolve("certo.xml"), nota);
		Files.writeString(entrada.resolve("errado.xml"), nota.replace("<CFOP>5102<", "<CFOP>5405<"));
		Config config = configPort.buscar();
		// APENAS_ERROS and a separate report folder keep the first test's rows out, so this CSV
		// has the failing row plus one other line.
		config.setTipoRelatorio(TipoRelatorio.APENAS_ERROS);
		config.setNfePastaRelatorio(DIR.resolve("relatorios-erros").toString());

		sincronizacaoService.executaSincronizacao(config);

		// The successful file is still converted; only its report row is left out.
		assertTrue(Files.exists(DIR.resolve("convertidos/certo.xml")));
		List<String> csv = Files.readAllLines(DIR.resolve("relatorios-erros/Relatorio-" + LocalDate.now() + ".csv"));
		assertEquals(2, csv.size(), String.join("\n", csv));
		assertTrue(csv.get(1).contains(";errado.xml;") && csv.get(1).contains(";ERRO;"), csv.get(1));
	}
}
