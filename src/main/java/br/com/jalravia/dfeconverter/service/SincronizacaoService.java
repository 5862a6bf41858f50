/*
 * Runs the folder synchronization through ArquivoService, either on a repeating timer or once on
 * demand, and keeps the UI and StatusNotifier informed. agendaSchedulers cancels any earlier
 * periodic task held in scheduledSincronizacao, announces the next run time and starts a
 * fixed-rate task that calls executaSincronizacao and then announces the following run.
 * executaSincronizacaoManual hands one run to the same scheduler's pool without touching the
 * periodic task.
 */
package br.com.jalravia.dfeconverter.service;

import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.monitor.StatusNotifier;
import br.com.jalravia.dfeconverter.ui.SyncUiNotifier;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

/**
 * SincronizacaoService
 *
 * <p>Responsável por agendar execuções periódicas do processo de sincronização.</p>
 *
 * <p>O intervalo é definido em {@link Config#getIntervaloMinutos()}. O agendamento utiliza
 * {@link ThreadPoolTaskScheduler} com execução em taxa fixa.</p>
 *
 */
@Service
public class SincronizacaoService {
    private static final Logger log = LoggerFactory.getLogger(SincronizacaoService.class);

    private final ArquivoService arquivoService;

    private final ThreadPoolTaskScheduler scheduler;

    private final StatusNotifier notifier;

    private final SyncUiNotifier uiNotifier;

    /**
     * Handle of the current periodic task, kept so a later agendaSchedulers call can cancel it
     * before scheduling again; null until the first call.
     */
    private ScheduledFuture<?> scheduledSincronizacao;

    /**
     * A null config returns before any UI update. Any exception from the sync is logged and
     * swallowed, and refreshEventosIfVisible runs after success and failure alike.
     */
    public void executaSincronizacao(final Config config) {
        if (config == null) {
            return;
        }
        try {
            log.info("Iniciando Sincronizacao das pastas {}", config.getPastasMonitorar());
            uiNotifier.setStatusCarregando();
            arquivoService.verificaPastas(config);
            log.info("Finalizada Sincronizacao.");
        } catch (Exception e) {
            log.error("Erro ao executar Sincronização", e);
        }
        uiNotifier.refreshEventosIfVisible();
    }

    public void agendaSchedulers(final Config config) {
        if (scheduledSincronizacao != null) {
            // cancel(false) does not interrupt a run already in progress; it only stops future
            // runs.
            scheduledSincronizacao.cancel(false);
        }
        // A null interval falls back to 60, so the first run is at now plus 3600 seconds and then
        // repeats every 60 minutes; config itself must not be null here.
        int intervalo = Optional.ofNullable(config.getIntervaloMinutos()).orElse(60);

        atualizarProximaSincronizacao(intervalo);

        var tempoInicial = Instant.now().plusSeconds(TimeUnit.MINUTES.toSeconds(intervalo));
        var periodoExecucao = Duration.ofMinutes(intervalo);

        scheduledSincronizacao = scheduler.scheduleAtFixedRate(() -> {
            executaSincronizacao(config);
            // The next time shown is counted from when this run ends.
            atualizarProximaSincronizacao(intervalo);
        }, tempoInicial, periodoExecucao);
    }

    private void atualizarProximaSincronizacao(final int intervalInMinutes) {
        var nextExecutionTime = LocalDateTime.now().plusMinutes(intervalInMinutes);
        notifier.onNextSync(nextExecutionTime);
    }

    public void executaSincronizacaoManual(final Config config) {
        // Runs on the scheduler's pool, so the caller, such as a menu action, returns at once.
        scheduler.execute(() -> executaSincronizacao(config));
    }

    public SincronizacaoService(final ArquivoService arquivoService,
                                final ThreadPoolTaskScheduler scheduler,
                                final StatusNotifier notifier,
                                final SyncUiNotifier uiNotifier) {
        this.arquivoService = arquivoService;
        this.scheduler = scheduler;
        this.notifier = notifier;
        this.uiNotifier = uiNotifier;
    }
}
