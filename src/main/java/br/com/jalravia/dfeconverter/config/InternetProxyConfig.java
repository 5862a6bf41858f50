package br.com.jalravia.dfeconverter.config;

import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.service.ConfigPort;

import feign.Client;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Configuration responsible for setting up internet proxy settings for all
 * outgoing HTTP connections made by the Spring container.
 *
 * <p>
 * This class applies proxy configurations in three ways: 1. System properties -
 * for the entire JVM 2. RestTemplate objects - for all Spring HTTP calls 3.
 * Feign clients - for external web service calls
 * </p>
 *
 * <p><b>Configuration Sources:</b></p>
 * <ul>
 *   <li>UI mode: Reads from database via {@link ConfigPort}</li>
 *   <li>Headless mode: Reads from file via
 *       {@link br.com.jalravia.dfeconverter.service.FileConfigService}</li>
 * </ul>
 */
@Configuration
public class InternetProxyConfig implements ApplicationListener<ContextRefreshedEvent> {

	private static final Logger log
			= LoggerFactory.getLogger(InternetProxyConfig.class);

	private final ObjectProvider<ConfigPort> configPortProvider;
	/**
	 * ContextRefreshedEvent can fire more than once; this flag makes the JVM proxy setup run once
	 * per instance.
	 */
	private volatile boolean proxyConfigured = false;

	public InternetProxyConfig(ObjectProvider<ConfigPort> configPortProvider) {
		this.configPortProvider = configPortProvider;
	}

	/**
	 * A null password becomes empty so toCharArray and the credentials never see null.
	 */
	private static String getPasswordOrEmpty(String password) {
		return StringUtils.defaultString(password, "");
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		if (proxyConfigured) {
			return;
		}

		configureSystemProxy();
		// Set even when setup returned early or failed, so later refreshes never retry.
		proxyConfigured = true;
	}

	/**
	 * Configures proxy via system properties for the entire JVM.
	 */
	private void configureSystemProxy() {
		ConfigPort configPort = configPortProvider.getIfAvailable();

		if (configPort == null) {
			log.info("InternetProxy:  ConfigPort not available, system proxy not configured");
			return;
		}

		try {
			// Checked first so buscar is not called when no configuration is stored.
			if (!configPort.existeConfiguracao()) {
				log.info("InternetProxy:  No configuration found, system proxy not configured");
				return;
			}

			Config config = configPort.buscar();

			// Host, port and the enabled flag are all required. Otherwise no proxy properties are
			// set, and any already present stay as they are.
			if (config.isInternetProxyEnabled()
					&& StringUtils.isNotBlank(config.getInternetProxyHost())
					&& config.getInternetProxyPort() != null) {

				String proxyHost = config.getInternetProxyHost();
				String proxyPort = String.valueOf(config.getInternetProxyPort());

				// HTTP and HTTPS share the same proxy host and port.
				System.setProperty("http.proxyHost", proxyHost);
				System.setProperty("http.proxyPort", proxyPort);
				System.setProperty("https.proxyHost", proxyHost);
				System.setProperty("https.proxyPort", proxyPort);

				if (StringUtils.isNotBlank(config.getInternetProxyUsername())) {
					String username = config.getInternetProxyUsername();
					String password = getPasswordOrEmpty(config.getInternetProxyPassword());

					// Replaces the JVM-wide default Authenticator. It answers only proxy
					// challenges and returns null for server challenges, so servers never receive
					// the proxy credentials.
					Authenticator.setDefault(new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							if (getRequestorType() == RequestorType.PROXY) {
								return new PasswordAuthentication(username, password.toCharArray());
							}
							return null;
						}
					});

					// Also exposed as properties for clients that read these keys rather than the
					// Authenticator.
					System.setProperty("http.proxyUser", username);
					System.setProperty("http.proxyPassword", password);
					System.setProperty("https.proxyUser", username);
					System.setProperty("https.proxyPassword", password);

					// The password is deliberately left out of the log.
					log.info("InternetProxy: System proxy configured with authentication - {}:{} user={}",
							proxyHost, proxyPort, username);
				} else {
					log.info("InternetProxy: System proxy configured without authentication - {}: {}",
							proxyHost, proxyPort);
				}
			} else {
				log.info("InternetProxy: Internet proxy is disabled or not fully configured");
			}
		} catch (Exception e) {
			// Any failure only logs a warning; startup continues without a proxy.
			log.warn("InternetProxy:  Error configuring system proxy", e);
		}
	}
	/**
	 * RestTemplate with default Spring configuration. Proxy configuration is
	 * applied via system properties configured in
	 * {@link #configureSystemProxy()}, which is called on the
	 * ContextRefreshedEvent.
	 *
	 * @return RestTemplate instance configured by Spring.
	 */
	@Bean
	@Primary
	public RestTemplate restTemplate() {
		// Connect and read timeouts come from the constants below: 10 s and 30 s.
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setRequestFactory(createDefaultRequestFactory());
		return restTemplate;
	}

	/**
	 * Feign client with default Spring configuration. Proxy configuration is
	 * applied via system properties configured in
	 * {@link #configureSystemProxy()}, which is called on the
	 * ContextRefreshedEvent.
	 *
	 * @return Feign Client instance configured by Spring.
	 */
	@Bean
	@Primary
	public Client feignClient() {
		log.info("InternetProxy:  Feign client created (uses system proxy properties)");
		// Null SSL factory and hostname verifier keep the HttpURLConnection defaults. That
		// connection honours the proxy properties and the default Authenticator set above. Request
		// bodies stay buffered: in streaming mode HttpURLConnection drops the body of a 401 answer.
		return new Client.Default(null, null, false);
	}

	/**
	 * Creates default RequestFactory (without custom proxy).
	 */
	private HttpComponentsClientHttpRequestFactory createDefaultRequestFactory() {
		HttpComponentsClientHttpRequestFactory factory
				= new HttpComponentsClientHttpRequestFactory();
		factory.setConnectTimeout(CONNECT_TIMEOUT_MS);
		factory.setReadTimeout(READ_TIMEOUT_MS);
		return factory;
	}
	/**
	 * Values in milliseconds: 10000 is 10 s, 30000 is 30 s.
	 */
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int READ_TIMEOUT_MS = 30000;

	/**
	 * Creates HttpClient with proxy configuration if enabled, or default client
	 * without proxy if disabled.
	 *
	 * @param config Proxy configuration to apply.
	 * @return Configured CloseableHttpClient instance.
	 */
	private CloseableHttpClient createHttpClient(Config config) {
		HttpClientBuilder builder
				= HttpClients.custom();

		// Configure proxy only if enabled AND host/port are defined
		if (config.isInternetProxyEnabled()
				&& StringUtils.isNotBlank(config.getInternetProxyHost())
				&& config.getInternetProxyPort() != null) {

			HttpHost proxyHost = new HttpHost(
					config.getInternetProxyHost(),
					config.getInternetProxyPort()
			);
			builder.setProxy(proxyHost);

			// Configure credentials only if username is provided
			// If username is empty, proxy is used without authentication
			if (StringUtils.isNotBlank(config.getInternetProxyUsername())) {
				CredentialsProvider credentialsProvider
						= new BasicCredentialsProvider();
				credentialsProvider.setCredentials(
						new AuthScope(
								config.getInternetProxyHost(),
								config.getInternetProxyPort()
						),
						new UsernamePasswordCredentials(
								config.getInternetProxyUsername(),
								getPasswordOrEmpty(config.getInternetProxyPassword())
						)
				);
				builder.setDefaultCredentialsProvider(credentialsProvider);

				log.info("InternetProxy: HttpClient configured with proxy authentication for user: {}",
						config.getInternetProxyUsername());
			}
		}

		return builder.build();
	}
}
