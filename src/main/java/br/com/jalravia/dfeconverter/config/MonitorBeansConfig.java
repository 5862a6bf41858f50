/*
 * Creates the folder monitor shared by both modes and registers exactly one startup runner
 * depending on headless state. In headless mode the runner reads configuration, points the monitor
 * at its folders, starts monitoring and schedules synchronization; with a UI it hands startup to
 * ViewService.
 */
package br.com.jalravia.dfeconverter.config;

import br.com.jalravia.dfeconverter.conditions.HeadlessCondition;
import br.com.jalravia.dfeconverter.conditions.NotHeadlessCondition;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.monitor.MonitorPastasParaProcessar;
import br.com.jalravia.dfeconverter.monitor.StatusNotifier;
import br.com.jalravia.dfeconverter.service.ConfigPort;
import br.com.jalravia.dfeconverter.service.SincronizacaoService;
import br.com.jalravia.dfeconverter.service.ViewService;

import java.awt.GraphicsEnvironment;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MonitorBeansConfig {

	/** versão do sistema */
	@Value("${app.version}")
	private String appVersion;

	private final ViewService viewService;

	public MonitorBeansConfig(final ViewService viewService) {
		this.viewService = viewService;
	}

	/**
	 * Bean principal do monitor, compartilhado por ambos os modos.
	 */
	@Bean
	public MonitorPastasParaProcessar monitorBean(StatusNotifier notifier) {
		// The notifier is the mode-specific StatusNotifier from UiBeansConfig.
		return new MonitorPastasParaProcessar(notifier, appVersion);
	}

	// ---------- Inicialização depende da flag headless ----------

	/**
	 * Modo headless: roda direto no Spring.
	 */
	@Bean
	@Conditional(HeadlessCondition.class)
	public CommandLineRunner headlessMonitorStarter(
			MonitorPastasParaProcessar monitor,
			ConfigPort configPort,
			SincronizacaoService sincronizacaoService) {
		// Order matters: directories must be set before startMonitoring, and the same Config
		// instance feeds both the monitor and the schedulers.
		return args -> {
			Config cfg = configPort.buscar();
			monitor.setDirectories(cfg.getPastasMonitorar());
			monitor.startMonitoring();
			sincronizacaoService.agendaSchedulers(cfg);
		};
	}

	/**
	 * Modo não-headless: inicializa a UI via ViewService.
	 */
	@Bean
	@Conditional(NotHeadlessCondition.class)
	public CommandLineRunner notHeadlessMonitorStarter() {
		// Inside this bean the headless check is false, because the condition registers it only
		// when AWT is not headless.
		return args -> viewService.iniciaSistema(
				GraphicsEnvironment.isHeadless());
	}
}
