/*
 * Implements the sync notifier contract with no display. Messages and status changes go to the
 * SLF4J logger at info or error level, and beep and the event-list refresh do nothing.
 */
package br.com.jalravia.dfeconverter.ui;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementação headless (somente logs).
 */
public class HeadlessSyncUiNotifier implements SyncUiNotifier {

    private static final Logger log = LoggerFactory.getLogger(HeadlessSyncUiNotifier.class);

    /** Armazena internamente o último valor passado pra próxima sincronização. */
    private volatile String prox = "-";

    @Override public void info(String msg)  { log.info(msg);  }
    @Override public void error(String msg) { log.error(msg); }

    @Override public void beep() { /* no-op */ }

    @Override public void setStatusCarregando()    { log.info("Status: CARREGANDO");  }
    @Override public void setStatusFinalizado()    { log.info("Status: FINALIZADO");  }
    /**
     * Free-text status goes through a placeholder, while the two fixed states log constant
     * upper-case labels.
     */
    @Override public void setStatusMensagem(String msg) { log.info("Status: {}", msg); }

    /**
     * Keeps the value in prox and logs it, so every new schedule shows up in the log.
     */
    @Override public void setProximaSincronizacao(String hhmm) {
        prox = hhmm;
        log.info("Próxima sincronização: {}", hhmm);
    }

    @Override public void refreshEventosIfVisible() { /* no-op */ }
    @Override public boolean isGui() { return false; }
}
