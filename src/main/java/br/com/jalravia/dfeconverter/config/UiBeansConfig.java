/*
 * Chooses, from the AWT headless state, which implementation backs each notifier interface.
 * Headless runs get the Headless variants; runs with a display get the Swing ones for
 * synchronization status and tray notices.
 */
package br.com.jalravia.dfeconverter.config;

import br.com.jalravia.dfeconverter.monitor.HeadlessNotifier;
import br.com.jalravia.dfeconverter.monitor.StatusNotifier;
import br.com.jalravia.dfeconverter.monitor.SwingTrayNotifier;
import br.com.jalravia.dfeconverter.ui.HeadlessSyncUiNotifier;
import br.com.jalravia.dfeconverter.ui.SwingSyncUiNotifier;
import br.com.jalravia.dfeconverter.ui.SyncUiNotifier;

import java.awt.GraphicsEnvironment;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UiBeansConfig {

    @Bean
    public SyncUiNotifier syncUiNotifier() {
        // The same check decides both beans, so the two notifiers always belong to the same mode.
        return GraphicsEnvironment.isHeadless()
            ? new HeadlessSyncUiNotifier()
            : new SwingSyncUiNotifier();
    }
    
    @Bean
    public StatusNotifier statusNotifier() {
    	return GraphicsEnvironment.isHeadless() ? new HeadlessNotifier() : new SwingTrayNotifier();
    }
}
