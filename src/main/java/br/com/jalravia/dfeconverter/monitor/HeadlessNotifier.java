/*
 * Reports status without a user interface by writing each waiting-file update and each next-sync
 * time to the log.
 */
package br.com.jalravia.dfeconverter.monitor;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeadlessNotifier implements StatusNotifier {

    private static final Logger log = LoggerFactory.getLogger(HeadlessNotifier.class);
    /**
     * Keeps the last next-sync time as HH:mm text, starting as "-". The atomic reference lets any
     * thread replace it without locking.
     */
    private final AtomicReference<String> proxSyncHHmm = new AtomicReference<>("-");
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");

    @Override
    public void onUpdate(int arquivosAguardando, boolean carregando) {
        log.info("Arquivos aguardando: {}, carregando: {}", arquivosAguardando, carregando);
    }

    @Override
    public void onNextSync(LocalDateTime nextRun) {
        // A null time is shown as "-"; otherwise only hour and minute are kept, so 14:05:30
        // becomes "14:05".
        String hhmm = (nextRun != null) ? nextRun.format(DATE_TIME_FORMATTER) : "-";
        proxSyncHHmm.set(hhmm);
        log.info("Proxima sincronizacao agendada para {}", hhmm);
    }
}
