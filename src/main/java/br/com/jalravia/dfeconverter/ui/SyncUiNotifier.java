/*
 * Contract through which sync work reports messages, status, next run time and refreshes, plus
 * whether a GUI is present.
 */
package br.com.jalravia.dfeconverter.ui;

public interface SyncUiNotifier {
    void info(String msg);
    void error(String msg);
    void beep();

    void setStatusCarregando();
    void setStatusFinalizado();
    void setStatusMensagem(String msg);
    void setProximaSincronizacao(String hhmm);

    void refreshEventosIfVisible();
    boolean isGui();
}
