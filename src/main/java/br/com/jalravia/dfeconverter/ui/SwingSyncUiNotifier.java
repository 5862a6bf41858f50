/*
 * Implements the sync notifier contract for the Swing desktop. Info and error show toast
 * notifications, and beep uses the AWT toolkit. Every status, schedule and refresh update is
 * queued with SwingUtilities.invokeLater, so the singleton tray panel and events window are
 * changed only on the event dispatch thread.
 */
package br.com.jalravia.dfeconverter.ui;

import br.com.jalravia.dfeconverter.view.components.toast.Notifications;
import br.com.jalravia.dfeconverter.view.enums.PainelStatus;
import br.com.jalravia.dfeconverter.view.forms.Eventos;
import br.com.jalravia.dfeconverter.view.forms.PainelTray;

import java.awt.Toolkit;

import javax.swing.SwingUtilities;

public class SwingSyncUiNotifier implements SyncUiNotifier {

    @Override public void info(String msg)  { Notifications.getInstance().show(Notifications.Type.INFO, msg); }
    @Override public void error(String msg) { Notifications.getInstance().show(Notifications.Type.ERROR, msg); }
    @Override public void beep()            { Toolkit.getDefaultToolkit().beep(); }

    @Override public void setStatusCarregando() { 
        SwingUtilities.invokeLater(() -> PainelTray.getInstancia().setStatus(PainelStatus.CARREGANDO)); 
    }

    @Override public void setStatusFinalizado() { 
        SwingUtilities.invokeLater(() -> {
            // The text and the FINALIZADO state are set in this order inside one queued task, so
            // no other queued update runs between them.
            PainelTray.getInstancia().setStatus("Finalizado operações");
            PainelTray.getInstancia().setStatus(PainelStatus.FINALIZADO);
        }); 
    }

    @Override public void setStatusMensagem(String msg)     { 
        SwingUtilities.invokeLater(() -> PainelTray.getInstancia().setStatus(msg)); 
    }

    @Override public void setProximaSincronizacao(String hhmm) { 
        SwingUtilities.invokeLater(() -> PainelTray.getInstancia().setProximaSincronizacao(hhmm)); 
    }

    @Override public void refreshEventosIfVisible() {
        SwingUtilities.invokeLater(() -> {
            // The event list reloads only while its window is open, but the tray's ignored-error
            // list reloads on every call.
            if (Eventos.getInstance().isVisible()) Eventos.getInstance().listarEventos();
            PainelTray.getInstancia().carregarErroIgnorados();
        });
    }

    @Override public boolean isGui() { return true; }
}
