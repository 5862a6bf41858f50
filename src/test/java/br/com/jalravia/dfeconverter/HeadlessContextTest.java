/*
 * Abstract Spring Boot test base that starts the whole context with the test profile and MockMvc,
 * pointing sync.config.file at a file under the temp directory. Its static block runs when the
 * class loads: it empties that folder and writes the config with no extra lines.
 * TrackerFeignClient is a mock restubbed before each test. StatusNotifier is a spy, so tests can
 * verify its calls while its real code still runs. Subclasses may call escreverConfig to rewrite
 * the file with extra properties.
 */
package br.com.jalravia.dfeconverter;

import br.com.jalravia.dfeconverter.monitor.StatusNotifier;
import br.com.jalravia.dfeconverter.service.NfeServiceTest;
import br.com.jalravia.dfeconverter.service.tracker.TrackerFeignClient;
import br.com.jalravia.dfeconverter.view.util.PrefsUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.mockito.Mockito;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.util.FileSystemUtils;

/**
 * The program's headless context (config from a .properties file), shared by the tests that
 * extend it; only the Tracker client is replaced, answering with the sample note's converters and
 * tax classes under a tenant of its own.
 */
@SpringBootTest(properties = "sync.config.file=${java.io.tmpdir}/dfe-converter-headless-test/sync.properties")
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class HeadlessContextTest {

	/**
	 * A fixed path, so each run reuses and first wipes the same folder.
	 */
	protected static final Path DIR = Path.of(System.getProperty("java.io.tmpdir"), "dfe-converter-headless-test");
	/**
	 * Unique per JVM run; stubbed calls answer only for this tenant, and a call with any other
	 * tenant gets Mockito's defaults, such as null or an empty list.
	 */
	protected static final String TENANT = "headless-" + System.nanoTime();
	/**
	 * The fixed timestamp the mock returns as the last update.
	 */
	protected static final LocalDateTime ATUALIZACAO = LocalDateTime.of(2026, 1, 2, 3, 4, 5);

	static {
		// as Application.main does before the context starts
		PrefsUtil.init("br/com/jalravia/dfeconverter");
		// Removes files left by an earlier run before the config is written.
		FileSystemUtils.deleteRecursively(DIR.toFile());
		escreverConfig("");
	}

	@MockBean
	protected TrackerFeignClient trackerClient;

	@SpyBean
	protected StatusNotifier statusNotifier;

	/** The config file with the folders under DIR, plus the extra lines given. */
	protected static void escreverConfig(String extra) {
		try {
			// Only the input folder is created here.
			Files.createDirectories(DIR.resolve("entrada"));
			// The lines are joined with newlines and extra comes last; an empty extra only adds a
			// blank final line.
			Files.writeString(DIR.resolve("sync.properties"), String.join("\n",
					"sync.tenant=" + TENANT,
					"sync.intervaloMinutos=30",
					"sync.ignorarTagsReformaTributaria=true",
					"nfe.pastas.sincronizacao=" + DIR.resolve("entrada"),
					"nfe.pasta.convertido=" + DIR.resolve("convertidos"),
					"nfe.pasta.processamento=" + DIR.resolve("processados"),
					"nfe.pasta.relatorio=" + DIR.resolve("relatorios"),
					"sync.proxyConfig=POST|/api/nfe|txt_conteudo.xml",
					extra));
		} catch (IOException e) {
			// Unchecked, because this method runs from the static initializer, which can't throw
			// checked exceptions.
			throw new UncheckedIOException(e);
		}
	}

	@BeforeEach
	void trackerRespondeComDadosDeExemplo() {
		// Clears stubs and recorded calls from an earlier test before stubbing again.
		Mockito.reset(trackerClient);
		Mockito.when(trackerClient.ultimaAtualizacao(TENANT)).thenReturn(ATUALIZACAO);
		Mockito.when(trackerClient.converters(TENANT)).thenReturn(List.of(
				NfeServiceTest.converter("30049099", "200", "200034"),
				NfeServiceTest.converter("", "000", "000001")));
		// The no-argument overload returns a LocalDate, while the tenant one returns a
		// LocalDateTime.
		Mockito.when(trackerClient.ultimaAtualizacao()).thenReturn(LocalDate.of(2026, 1, 2));
		Mockito.when(trackerClient.findAllClasseTrib()).thenReturn(List.of(
				NfeServiceTest.classe("000", "000001", null),
				NfeServiceTest.classe("200", "200034", null)));
	}

	protected static String nota() throws IOException {
		// Files.readString decodes the sample note as UTF-8.
		return Files.readString(Path.of(NfeServiceTest.NOTA));
	}
}
