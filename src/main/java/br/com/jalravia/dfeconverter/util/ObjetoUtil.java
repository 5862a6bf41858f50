package br.com.jalravia.dfeconverter.util;

import java.util.Collection;
import java.util.Optional;

/**
 * Utilitários para validação de objetos.
 * 
 */
public final class ObjetoUtil {

	/**
	 * Recebe um object e o verifica se não é nulo, sendo uma lista null ou vazia
	 * retorna um Optional empty ou verificado o item.
	 * 
	 * @param obj Object a ser analisado
	 * @return um objeto {@link Optional} com o objeto analisado
	 */
	public static <T> Optional<T> verifica(T obj) {
		if (obj == null) {
			return Optional.empty();
		}
		// A Map is not a Collection, so an empty map reaches the text check as "{}" and is kept.
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).size() == 0 ? Optional.empty() : Optional.of(obj);
		}
		// Blank text or "null" in any case, such as " NULL ", also counts as empty.
		String s = String.valueOf(obj).trim();
		return s.length() == 0 || s.equalsIgnoreCase("null") ? Optional.empty() : Optional.of(obj);
	}

	private ObjetoUtil() {
	}
}
