/*
 * Customizes the embedded web server's port, reading sync.port through PropUtil with 9393 as the
 * default. The customizer also stores "v" plus the app version in the MDC of the thread that runs
 * it and logs all properties once.
 */
package br.com.jalravia.dfeconverter;

import br.com.jalravia.dfeconverter.util.PropUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SpringPortConfig {
	private final static Logger log = LoggerFactory.getLogger(SpringPortConfig.class);
	/** versão do sistema */
	@Value("${app.version}")
	private String appVersion;

	@Bean
	public WebServerFactoryCustomizer<ConfigurableWebServerFactory> webServerFactoryCustomizer() {

		return factory -> {
			// The MDC entry is never removed here, so it stays on that thread.
			MDC.put("appVersion", "v" + appVersion);
			try {
				// Obtém a porta do arquivo de propriedades
				int port = PropUtil.getInt("sync.port", 9393);
				PropUtil.logAllProperties(false);
				factory.setPort(port);

			} catch (NumberFormatException ex) {
				log.error("Erro ao converter a porta", ex);
				factory.setPort(9393);
			}
		};
	}
}
