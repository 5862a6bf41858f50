/*
 * Picks the single primary ConfigPort for the context: file-based configuration in headless mode,
 * database-backed configuration with a UI. Both candidates are looked up lazily, so the one not
 * chosen need not exist.
 */
package br.com.jalravia.dfeconverter.config;

import br.com.jalravia.dfeconverter.service.ConfigPort;
import br.com.jalravia.dfeconverter.service.ConfigService;
import br.com.jalravia.dfeconverter.service.FileConfigService;

import java.awt.GraphicsEnvironment;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class ConfigPortConfig {

    @Bean
    @Primary
    public ConfigPort configPort(
        ObjectProvider<ConfigService> dbCfg,
        ObjectProvider<FileConfigService> fileCfg
    ) {
        // Boolean.getBoolean reads only the app.headless system property; the APP_HEADLESS
        // environment variable is not checked here.
        boolean headless = GraphicsEnvironment.isHeadless() ||
            Boolean.getBoolean("app.headless");

        if (headless) {
            // getIfAvailable returns null when no such bean exists, so startup fails fast with a
            // message naming the missing service.
            FileConfigService f = fileCfg.getIfAvailable();
            if (f == null) throw new IllegalStateException("Headless ativo, mas FileConfigService não está disponível.");
            return f;
        } else {
            ConfigService d = dbCfg.getIfAvailable();
            if (d == null) throw new IllegalStateException("GUI ativa, mas ConfigService não está disponível.");
            return d;
        }
    }
}
