/*
 * Receives monitor status: the waiting-file count with a loading flag, and the next sync time.
 */
package br.com.jalravia.dfeconverter.monitor;

import java.time.LocalDateTime;

public interface StatusNotifier {
    void onUpdate(int arquivosAguardando, boolean carregando);
    void onNextSync(LocalDateTime nextRun);
}
