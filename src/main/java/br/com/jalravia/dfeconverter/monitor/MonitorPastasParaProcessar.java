/*
 * Watches a set of folders for created and deleted entries, keeps a running count of waiting files
 * and reports it through a StatusNotifier. setDirectories parses a semicolon list, re-registers
 * the folders with the WatchService when the set changes, and recounts XML files by walking each
 * tree. After that, the single background thread started by startMonitoring moves the count by one
 * for every create or delete event. Event-driven notifications are debounced on a separate
 * scheduler, so a burst of events produces one update 500 ms after the last. stop closes the
 * WatchService, which ends the event loop, and shuts down both executors.
 */
package br.com.jalravia.dfeconverter.monitor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class MonitorPastasParaProcessar {
    private static final Logger log = LoggerFactory.getLogger(MonitorPastasParaProcessar.class);

    /**
     * Folders currently registered, in registration order; only folders that existed when they
     * were registered are in this list.
     */
    private final List<Path> pathsToWatch = new CopyOnWriteArrayList<>();
    /**
     * Watch key per registered folder, kept so that a folder dropped from the list can have its
     * key cancelled.
     */
    private final Map<Path, WatchKey> watchKeys = new ConcurrentHashMap<>();
    /**
     * Stays null if creation fails in the constructor; processEvents then returns at once, and
     * stop skips closing it.
     */
    private WatchService watchService;
    private final ExecutorService executorService;
    /**
     * Number of waiting files: updateFileCount sets it to an absolute total, and the event loop
     * then moves it up or down by one per event.
     */
    private final AtomicInteger arquivosContagem = new AtomicInteger();
    /**
     * Volatile so the event thread sees the write from stop. The loop checks it only after take
     * returns, which is why stop also closes the service to wake the thread.
     */
    private volatile boolean running = true;
    /**
     * Serialises registering folders with watchService against closing it in stop.
     */
    private final Object watchServiceLock = new Object();
    private final StatusNotifier notifier;
    private final String appVersion;
    /**
     * Separate thread for debounced notifications, so delays never block the event loop.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Most recent scheduled notification; it is read and replaced only while holding this object's
     * lock.
     */
    private ScheduledFuture<?> pendingUpdate;
    /**
     * Quiet period after the last event before a notification is sent.
     */
    private final long debounceMs = 500L;

    public MonitorPastasParaProcessar(StatusNotifier notifier, String appVersion) {
        this.executorService = Executors.newSingleThreadExecutor();
        this.notifier = notifier;
        this.appVersion = appVersion;
        try {
            this.watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException ex) {
            log.error("Erro ao inicializar WatchService: {}", ex.getMessage(), ex);
        }
    }

    /**
     * Each call submits another processEvents run to the single-thread executor, where it queues
     * behind any loop that is still running.
     */
    public synchronized void startMonitoring() {
        executorService.submit(() -> {
            // MDC is thread-local, so the value must be set inside the task to tag the event
            // thread's log lines; the finally block removes it so the pooled thread does not keep
            // it.
            MDC.put("appVersion", "v" + appVersion);
            try {
                processEvents();
            } finally {
                MDC.remove("appVersion");
            }
        });
    }

    /**
     * Trims a semicolon-separated list and drops empty items, so " C:/a ; ;C:/b" becomes [C:/a,
     * C:/b]. Nothing happens when that set equals the registered one; otherwise the folders are
     * re-registered and the count is rebuilt. IO failures are logged, not thrown.
     */
    public synchronized void setDirectories(String directories) {
        List<Path> directoriesList = Arrays.stream(directories.split(";"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(Paths::get)
                .collect(Collectors.toList());

        if (!compareListsIgnoringOrder(pathsToWatch, directoriesList)) {
            try {
                reRegisterAllPaths(directoriesList);
                updateFileCount();
            } catch (IOException ex) {
                log.error("Erro ao registrar diretórios: {}", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Requires equal sizes and equal sets: [a,b] vs [b,a] is true and [a,a] vs [a,b] is false, but
     * [a,a,b] vs [a,b,b] is true, because duplicate counts are not compared.
     */
    public static boolean compareListsIgnoringOrder(List<Path> list1, List<Path> list2) {
        if (list1.size() != list2.size()) {
            return false;
        }
        return new HashSet<>(list1).equals(new HashSet<>(list2));
    }

    /**
     * Drops removed folders, then registers each listed folder that exists, for create and delete
     * events directly inside it but not in its subfolders. A missing folder is skipped without a
     * log line. A registration failure throws partway through and leaves the earlier changes in
     * place.
     */
    private synchronized void reRegisterAllPaths(List<Path> directories) throws IOException {
        synchronized (watchServiceLock) {
            Set<Path> newDirs = new HashSet<>(directories);
            // A dropped directory's key is cancelled so its events stop moving the count.
            pathsToWatch.stream().filter(p -> !newDirs.contains(p)).map(watchKeys::remove)
                    .filter(k -> k != null).forEach(WatchKey::cancel);
            pathsToWatch.removeIf(p -> !newDirs.contains(p));
            for (Path path : directories) {
                // The contains check keeps a folder that is kept or listed twice from being
                // registered again.
                if (Files.exists(path) && !pathsToWatch.contains(path)) {
                    pathsToWatch.add(path);
                    watchKeys.put(path, path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE));
                    log.info("Diretório registrado: {}", path.toString());
                }
            }
        }
    }

    /**
     * Clearing running before closing the service makes the ClosedWatchServiceException that the
     * event thread then receives count as a normal stop, not an error.
     */
    public synchronized void stop() {
        running = false;
        try {
            synchronized (watchServiceLock) {
                if (watchService != null) {
                    watchService.close();
                }
            }
            // shutdownNow interrupts the event thread and discards any pending debounced
            // notification.
            executorService.shutdownNow();
            scheduler.shutdownNow();
        } catch (IOException ex) {
            log.error("Erro ao fechar WatchService: {}", ex.getMessage(), ex);
        }
    }

    /**
     * Runs on the executor thread. It blocks in take until any registered folder has events,
     * applies each event to the count and schedules a debounced notification. OVERFLOW events are
     * skipped, so events lost that way leave the count unchanged until the next updateFileCount.
     */
    private void processEvents() {
        if (watchService == null) {
            log.warn("WatchService não está inicializado. Abandonando monitoramento.");
            return;
        }
        try {
            while (running) {
                WatchKey key;
                try {
                    key = watchService.take();
                } catch (ClosedWatchServiceException cwse) {
                    if (running) {
                        log.error("WatchService fechado inesperadamente: {}", cwse.getMessage(), cwse);
                    }
                    break;
                }
                for (WatchEvent<?> event : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        arquivosContagem.incrementAndGet();
                    } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        arquivosContagem.decrementAndGet();
                    }
                    queueUpdateInformativo();
                }
                // The key must be reset to report further events; a false result means that folder
                // is no longer watched, while the loop keeps serving the other keys.
                boolean valid = key.reset();
                if (!valid) {
                    log.warn("Chave de monitoramento inválida. Encerrando monitoramento para este diretório.");
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that take cleared, so code above this call can still see
            // the interruption.
            Thread.currentThread().interrupt();
            log.error("Thread de monitoramento interrompida: {}", e.getMessage(), e);
        } catch (Exception e) {
            log.error("Erro inesperado no monitoramento de diretórios: {}", e.getMessage(), e);
        }
    }

    /**
     * Recounts from scratch by walking every registered folder recursively and counting regular
     * files whose names end in .xml in any letter case: A.XML and b.xml count, c.txt does not. A
     * folder that fails to walk is logged and adds nothing. The total replaces the event-driven
     * count and is reported with carregando false.
     */
    private synchronized void updateFileCount() {
        int count = 0;
        for (Path path : pathsToWatch) {
            Stream<Path> stream = null;
            try {
                stream = Files.walk(path);
                count += (int) stream.filter(Files::isRegularFile)
                        .filter(file -> file.getFileName().toString().toLowerCase().endsWith(".xml"))
                        .count();
            } catch (IOException | UncheckedIOException ex) {
                log.error("Erro ao contar arquivos em {}: {}", new Object[]{path.toString(), ex.getMessage(), ex});
            } finally {
                if (stream != null) {
                    // Closing the stream releases the directory handles that Files.walk holds
                    // open.
                    stream.close();
                }
            }
        }
        arquivosContagem.set(count);
        notifyStatus(false);
    }

    /**
     * Debounces by cancelling a notification that has not run yet and scheduling a fresh one 500
     * ms ahead; events at 0, 200 and 400 ms therefore give a single notification at about 900 ms.
     * cancel(false) lets a notification that is already running finish.
     */
    private void queueUpdateInformativo() {
        synchronized (this) {
            if (pendingUpdate != null && !pendingUpdate.isDone()) {
                pendingUpdate.cancel(false);
            }
            pendingUpdate = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    notifyStatus(false);
                }
            }, debounceMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Reads the count when the notification runs, not when it was scheduled, so a debounced call
     * reports the latest value.
     */
    private void notifyStatus(boolean carregando) {
        int aguardando = arquivosContagem.get();
        notifier.onUpdate(aguardando, carregando);
    }
}
