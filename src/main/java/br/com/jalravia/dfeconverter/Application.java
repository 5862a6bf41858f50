/*
 * Starts the desktop/server app in one of two modes chosen by a single headless flag. The flag is
 * true if the app.headless system property or the APP_HEADLESS environment variable equals "true"
 * (any case), or if AWT already reports headless. With a UI, preferences must load first, then the
 * theme, then the splash screen, and only after that Spring starts. Any startup exception is
 * turned into a short user message, shown in a notification or printed to stderr, and the process
 * exits with status 1.
 */
package br.com.jalravia.dfeconverter;

import br.com.jalravia.dfeconverter.view.components.ui.ENotificacao;
import br.com.jalravia.dfeconverter.view.forms.Splashscreen;
import br.com.jalravia.dfeconverter.view.util.PrefsUtil;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;

import java.awt.GraphicsEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableAsync
@EnableScheduling
@EnableFeignClients
@SpringBootApplication
public class Application {

	/**
	 * Logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(Application.class);

	/**
	 * Inicializa a aplicação.
	 *
	 * @param args argumentos da linha de comando
	 */
	public static void main(String[] args) {
		// Flag única de headless: property, environment ou GraphicsEnvironment
		boolean headlessFlag = "true".equalsIgnoreCase(System.getProperty("app.headless"))
				|| "true".equalsIgnoreCase(System.getenv("APP_HEADLESS"))
				|| GraphicsEnvironment.isHeadless();

		// The flag is written to java.awt.headless before any Swing or Spring code runs.
		System.setProperty("java.awt.headless", String.valueOf(headlessFlag));

		// Exceptions from preferences, theme, splash or the whole Spring startup (including
		// command-line runners) all reach the single catch below.
		try {
			// This must run before PrefsUtil.getState() is read for the theme.
			PrefsUtil.init("br/com/jalravia/dfeconverter");

			// --- Fluxo com UI ---
			if (!headlessFlag) {
				// The custom defaults source must be registered before setup() so the theme's
				// extra properties are loaded with it.
				FlatLaf.registerCustomDefaultsSource("tema");

				// Carrega o tema

				String tema = PrefsUtil.getState().get(PrefsUtil.TEMA,
						"claro");
				// An absent preference defaults to "claro" and gives the light theme; any other
				// stored value gives the dark theme.
				if ("claro".equalsIgnoreCase(tema)) {
					FlatMacLightLaf.setup();
				} else {
					FlatMacDarkLaf.setup();
				}

				// Inicializa o splashscreen
				Splashscreen.getInstance().setVisible(true);
			}

			// --- Inicializa Spring ---
			SpringApplicationBuilder builder = new SpringApplicationBuilder(Application.class);
			builder.headless(headlessFlag); // deixa o Spring alinhado com a mesma flag
			builder.run(args);

		} catch (Exception ex) {
			// Uses only the top-level exception's message, not its causes.
			String mensagemErro = getMessageException(ex);

			// Reads back the property set from the flag, so the UI path is taken only when the
			// flag was false.
			if (!Boolean.parseBoolean(System.getProperty("java.awt.headless"))) {
				// UI disponível
				ENotificacao
						.monta(ENotificacao.Tipo.ERRO, "DFe Converter - Inicialização", mensagemErro)
						.get();
			} else {
				// Headless
				System.err.println("DFe Converter - Inicialização (headless): " + mensagemErro);
				// The stack trace is logged only in headless mode; the UI branch shows just the
				// friendly text.
				log.error("Falha ao iniciar a aplicação", ex);
			}

			System.exit(1);
		}
	}


	/**
	 * Formata mensagens de erro para o usuário.
	 */
	private static String getMessageException(Exception ex) {
		String mensagemErro = ex.getMessage();

		// Matching is by substring, e.g. a message containing "Database may be already in use"
		// gets the in-use text; a null message falls to the generic text.
		if (mensagemErro != null && mensagemErro.contains("Database may be already in use")) {
			mensagemErro = "O banco de dados já está em uso!\nFeche outras instâncias do sistema ou reinicie o computador.";
		} else if (mensagemErro != null && mensagemErro.contains("Unable to open JDBC Connection")) {
			mensagemErro = "Problemas ao conectar no banco de dados.\nVerifique se aplicação já não está aberta ou contate o suporte.";
		} else {
			mensagemErro = "Erro ao iniciar a aplicação.\nDetalhes técnicos no log.";
		}

		return mensagemErro;
	}

}
