package br.com.jalravia.dfeconverter.view.util;

public final class FormatterUtil {

	private FormatterUtil() {
	}

	/** Digits to 000.000.000-00; text with another number of digits is returned as digits. */
	public static String formatarCPF(final String valor) {
		String d = somenteDigitos(valor);
		return d.length() != 11 ? d : d.replaceFirst("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
	}

	/** Digits to 00.000.000/0000-00; text with another number of digits is returned as digits. */
	public static String formatarCNPJ(final String valor) {
		String d = somenteDigitos(valor);
		return d.length() != 14 ? d : d.replaceFirst("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5");
	}

	/** CPF up to 11 digits, CNPJ above. */
	public static String formatarCPFCNPJ(final String valor) {
		return somenteDigitos(valor).length() <= 11 ? formatarCPF(valor) : formatarCNPJ(valor);
	}

	private static String somenteDigitos(final String valor) {
		return valor == null ? "" : valor.replaceAll("\\D", "");
	}
}
