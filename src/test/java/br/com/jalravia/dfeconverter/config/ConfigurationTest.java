/*
 * Checks that FileConfigService rejects an empty path, a missing tenant and a bad proxy port, and
 * that it fills defaults and parsed values from a properties file. It then checks that
 * InternetProxyConfig copies an enabled internet proxy onto the JVM's http and https system
 * properties. Each config is read through ler, which writes a temporary file and points the
 * service at it. The proxy test hands that Config to the listener through a mocked ConfigPort and
 * ObjectProvider. System properties and the default Authenticator belong to the whole JVM, so
 * limparProxy clears them after each test.
 */
package br.com.jalravia.dfeconverter.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import br.com.jalravia.dfeconverter.exception.NegocioException;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.model.enums.EstrategiaErroProxy;
import br.com.jalravia.dfeconverter.service.ConfigPort;
import br.com.jalravia.dfeconverter.service.FileConfigService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The headless config file's checks, and the internet proxy set on the JVM at startup.
 */
class ConfigurationTest {

	@TempDir
	Path dir;

	/**
	 * Writes the given properties text to a fresh file in the JUnit temp folder. The test builds
	 * the service without Spring, so it sets the private configFileProp to that path by reflection
	 * before buscar parses the file.
	 */
	private Config ler(String conteudo) throws Exception {
		Path arquivo = dir.resolve("sync.properties");
		Files.writeString(arquivo, conteudo);
		FileConfigService service = new FileConfigService();
		ReflectionTestUtils.setField(service, "configFileProp", arquivo.toString());
		return service.buscar();
	}

	@Test
	void headlessConfigFileChecks() throws Exception {
		FileConfigService semArquivo = new FileConfigService();
		// An empty path is rejected. Only the start of the message is compared, so any text after
		// that first sentence can change without breaking the test.
		ReflectionTestUtils.setField(semArquivo, "configFileProp", "");
		assertTrue(assertThrows(NegocioException.class, semArquivo::buscar).getMessage()
				.startsWith("Caminho do arquivo de configuração não informado."));

		assertEquals("Propriedade obrigatória ausente: sync.tenant",
				assertThrows(NegocioException.class, () -> ler("sync.intervaloMinutos=5")).getMessage());
		// 70000 is above 65535, the largest TCP port, so a number that parses still fails here. A
		// value that is not a number fails with the generic invalid-value message checked next.
		assertTrue(assertThrows(NegocioException.class, () -> ler("sync.tenant=t\ninternet.proxy.port=70000"))
				.getMessage().startsWith("Porta do proxy de Internet inválida: 70000"));
		assertEquals("Valor inválido para internet.proxy.port: x",
				assertThrows(NegocioException.class, () -> ler("sync.tenant=t\ninternet.proxy.port=x")).getMessage());

		// The tenant " t1 " comes back trimmed, the absent sync.intervaloMinutos defaults to 60,
		// and "sim" is read as true.
		Config config = ler("sync.tenant= t1 \nsync.proxyEstrategiaErro=RETORNAR_ERRO\nnfe.criarTagVNFTot=sim");
		assertEquals("t1", config.getTenant());
		assertEquals(60, config.getIntervaloMinutos());
		assertEquals(EstrategiaErroProxy.RETORNAR_ERRO, config.getProxyEstrategiaErro());
		assertTrue(config.isNfeCriarTagVNFTot());
	}

	/**
	 * Runs after every test. The proxy test also calls it partway through, so its second listener
	 * run starts from a JVM with no proxy set.
	 */
	@AfterEach
	void limparProxy() {
		for (String p : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
				"http.proxyUser", "http.proxyPassword", "https.proxyUser", "https.proxyPassword"}) {
			System.clearProperty(p);
		}
		java.net.Authenticator.setDefault(null);
	}

	@Test
	@SuppressWarnings("unchecked")
	void internetProxyIsSetOnTheJvmAtStartup() throws Exception {
		Config config = ler("sync.tenant=t\ninternet.proxy.enabled=true\ninternet.proxy.host=proxy.local\n"
				+ "internet.proxy.port=3128\ninternet.proxy.username=user\ninternet.proxy.password=senha");
		ConfigPort port = mock(ConfigPort.class);
		when(port.existeConfiguracao()).thenReturn(true);
		when(port.buscar()).thenReturn(config);
		ObjectProvider<ConfigPort> provider = mock(ObjectProvider.class);
		when(provider.getIfAvailable()).thenReturn(port);

		// The listener gets the config through the provider, not from the event, so a null event
		// is enough here.
		new InternetProxyConfig(provider).onApplicationEvent(null);

		assertEquals("proxy.local", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("https.proxyPort"));
		assertEquals("user", System.getProperty("https.proxyUser"));
		assertEquals("senha", System.getProperty("http.proxyPassword"));

		limparProxy();
		// The mock returns this same Config object, so disabling the proxy here changes what the
		// second listener run reads; with the proxy off, no property is set.
		config.setInternetProxyEnabled(false);
		new InternetProxyConfig(provider).onApplicationEvent(null);
		assertEquals(null, System.getProperty("http.proxyHost"));
	}
}
