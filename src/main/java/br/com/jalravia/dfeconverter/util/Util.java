package br.com.jalravia.dfeconverter.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for reading XML text and formatting the NF-e decimal values.
 */
public final class Util {

	private Util() {
	}

	/**
	 * The file's whole text, read as UTF-8.
	 */
	public static String leXml(final String path) throws IOException {
		return Files.readString(Path.of(path), StandardCharsets.UTF_8);
	}

	/**
	 * The first whole element {@code <tag ...>...</tag>} (an optional namespace prefix allowed),
	 * exactly as it stands in the input, or null when the tag is absent.
	 */
	public static String getExtrairTagContent(final String xml, final String tag) {
		if (xml == null || tag == null) {
			return null;
		}
		String nome = "(?:\\w+:)?" + Pattern.quote(tag);
		Matcher inicio = Pattern.compile("<" + nome + "(?=[\\s/>])").matcher(xml);
		if (!inicio.find()) {
			return null;
		}
		Matcher fim = Pattern.compile("</" + nome + "\\s*>").matcher(xml);
		if (!fim.find(inicio.start())) {
			return null;
		}
		return xml.substring(inicio.start(), fim.end());
	}

	/**
	 * The text inside the first {@code <tag>}, or null when the tag is absent.
	 */
	public static String getConteudoTag(final String xml, final String tag) {
		String elemento = getExtrairTagContent(xml, tag);
		if (elemento == null) {
			return null;
		}
		return elemento.substring(elemento.indexOf('>') + 1, elemento.lastIndexOf("</"));
	}

	/**
	 * The date of an NF-e date-time such as {@code 2025-01-15T10:00:00-03:00}.
	 */
	public static LocalDate converteStringToLocalDate(final String dataHora) {
		return OffsetDateTime.parse(dataHora.trim()).toLocalDate();
	}

	public static BigDecimal getBigDecimalOrZero(final String valor) {
		return StringUtils.isBlank(valor) ? BigDecimal.ZERO : new BigDecimal(valor.trim());
	}

	public static BigDecimal getOrZero(final BigDecimal valor) {
		return valor == null ? BigDecimal.ZERO : valor;
	}

	public static String getValor2Casas(final BigDecimal valor) {
		return getOrZero(valor).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	public static String getValor4Casas(final BigDecimal valor) {
		return getOrZero(valor).setScale(4, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * A converter code left blank matches any code of the note; otherwise both must be equal
	 * after trimming.
	 */
	public static boolean equalsCode(final String codigoNota, final String codigoConverter) {
		if (StringUtils.isBlank(codigoConverter)) {
			return true;
		}
		return codigoNota != null && codigoNota.trim().equals(codigoConverter.trim());
	}
}
