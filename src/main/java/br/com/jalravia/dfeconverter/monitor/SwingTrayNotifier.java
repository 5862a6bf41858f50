/*
 * Shows monitor status in the tray panel, handing every update to the Swing event thread through
 * invokeLater, so callers on worker threads never touch the components directly.
 */
package br.com.jalravia.dfeconverter.monitor;

import br.com.jalravia.dfeconverter.view.enums.PainelStatus;
import br.com.jalravia.dfeconverter.view.forms.PainelTray;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.SwingUtilities;

public class SwingTrayNotifier implements StatusNotifier {
    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");

    @Override
    public void onUpdate(int arquivosAguardando, boolean carregando) {
        SwingUtilities.invokeLater(() -> {
            PainelTray painel = PainelTray.getInstancia();

            // While loading, the status text and state stay as they were and only the count
            // changes. Otherwise zero waiting files means FINALIZADO, and any other count,
            // negative included, means PENDENTE.
            if (!carregando) {
                if (arquivosAguardando == 0) {
                    painel.setStatus("Todos arquivos processados");
                    painel.setStatus(PainelStatus.FINALIZADO);
                } else {
                    painel.setStatus("Arquivos aguardando próxima sincronização");
                    painel.setStatus(PainelStatus.PENDENTE);
                }
            }

            painel.setArquivosAguardando(arquivosAguardando);

        });
    }

    @Override
    public void onNextSync(final LocalDateTime nextRun) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Formatted on the event thread; a null time shows as "-", otherwise as hour and
                // minute, for example "09:30".
                String hhmm = (nextRun != null) ? nextRun.format(HHMM) : "-";
                PainelTray.getInstancia().setProximaSincronizacao(hhmm);
            }
        });
    }
}
