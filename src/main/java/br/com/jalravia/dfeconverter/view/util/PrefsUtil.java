/*
 * Wraps a per-user java.util.prefs node that holds login, theme and batch settings under shared
 * key constants. init must run first, since state stays null until then. Dates are stored as epoch
 * milliseconds, and the saved token expiry decides whether the JWT counts as expired.
 */
package br.com.jalravia.dfeconverter.view.util;

import java.util.Date;
import java.util.prefs.Preferences;

public class PrefsUtil {

    public static String AUTH_TOKEN = "auth.token";
    public static String AUTH_TOKEN_EXPIRA = "auth.token.expira";
    public static String TEMA = "tema";
    public static String LEMBRAR_LOGIN = "lembrar.login";
    public static String USUARIO_LOGIN = "usuario.login";
    public static String TAMANHO_LOTE_ENVIO = "tamanho.lote.envio";

    public static String PAINEL_TRAY_MINIMIZAR_AUTOMATICO = "paineltray_minimizar_automatico";

    private static Preferences state;

    public static Preferences getState() {
        return state;
    }

    public static void init(String nodeName) {
        state = Preferences.userRoot().node(nodeName);
    }

    public static void putDate(String key, Date date) {
        getState().putLong(key, date.getTime());
    }

    public static Date getDate(String key) {
        // Epoch zero doubles as the absent marker, so a date stored as exactly epoch zero also
        // reads back as null.
        long ifDefaultValue = new Date(0).getTime();

        long dateLong = getState().getLong(key, ifDefaultValue);

        return dateLong == ifDefaultValue ? null : new Date(dateLong);
    }

    public static boolean isJwtExpirado() {
        Date expira = getDate(AUTH_TOKEN_EXPIRA);
        // A missing expiry counts as expired.
        return expira == null || expira.before(new Date());
    }

}
