/*
 * Validates XML text in two stages and returns a ValidationResult with its errors and warnings. A
 * namespace-aware DOM parse checks well-formedness first: SAX warnings are collected as translated
 * text, while errors and fatal errors are rethrown, so the first problem ends the parse with a
 * single "XML mal formado" error. The schema checks run only if that parse succeeds. For every
 * SchemaXsd constant that fails validarPorSchema, the trimmed text of
 * XmlSchemaValidatorUtil.getErros is added to the errors.
 */
package br.com.jalravia.dfeconverter.util;

import br.com.jalravia.dfeconverter.model.enums.SchemaXsd;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Checks a converted NF-e: well-formedness first, then each of its nfeProc, NFe and ICMSTot
 * elements against its bundled schema through {@link XmlSchemaValidatorUtil}.
 */
public class XmlValidator {

	public static ValidationResult validate(final String xml) {
		List<String> avisos = new ArrayList<>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Without a handler that throws, the parser would report recoverable errors and keep
			// going; rethrowing them sends every error to the catch below, so it is reported as
			// malformed XML.
			db.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(SAXParseException e) {
					avisos.add(traduzirErroSax(e.getMessage()));
				}

				@Override
				public void error(SAXParseException e) throws SAXParseException {
					throw e;
				}

				@Override
				public void fatalError(SAXParseException e) throws SAXParseException {
					throw e;
				}
			});
			db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return new ValidationResult(false,
					Collections.singletonList("XML mal formado: " + traduzirErroSax(e.getMessage())), avisos);
		}

		// NFe is always checked, so a text without it is reported as missing the tag.
		List<String> erros = new ArrayList<>();
		for (SchemaXsd schema : SchemaXsd.values()) {
			if ((schema == SchemaXsd.NFE || Util.getExtrairTagContent(xml, schema.getTag()) != null)
					&& !XmlSchemaValidatorUtil.validarPorSchema(xml, schema)) {
				// Read right after the failing call, so the text added here belongs to that
				// schema's check.
				erros.add(XmlSchemaValidatorUtil.getErros().trim());
			}
		}
		// Valid means no schema failed; warnings never affect the outcome.
		return new ValidationResult(erros.isEmpty(), erros, avisos);
	}

	/**
	 * Short Portuguese text for the usual SAX/JAXB messages; other messages are returned cleaned.
	 */
	public static String traduzirErroSax(final String msg) {
		if (msg == null) {
			return "Erro desconhecido ao ler o XML";
		}
		// Drops one leading bracketed prefix and collapses whitespace. For example, "[Fatal Error]
		// :1:1: Content is not allowed in prolog." becomes ":1:1: Content is not allowed in
		// prolog.", which then matches the prolog case below. The checks run in order and the
		// first match wins.
		String texto = msg.replaceAll("^\\[[^\\]]*\\]\\s*", "").replaceAll("\\s+", " ").trim();
		if (texto.contains("Premature end of file")) {
			return "O XML está vazio ou incompleto";
		}
		if (texto.contains("must be terminated by the matching end-tag")) {
			return "Tag de abertura sem a tag de fechamento correspondente";
		}
		if (texto.contains("Content is not allowed in prolog")) {
			return "Conteúdo inválido antes da declaração do XML";
		}
		if (texto.contains("Content is not allowed in trailing section")) {
			return "Conteúdo inválido após o fim do XML";
		}
		if (texto.contains("must be followed by either attribute specifications")) {
			return "Tag ou atributo mal formado";
		}
		if (texto.contains("unexpected element")) {
			return "Elemento inesperado no XML: " + texto;
		}
		return texto;
	}

	/**
	 * The lists are kept as passed, not copied. The messages join with "; ", so errors ["a", "b"]
	 * read "a; b".
	 */
	public static class ValidationResult {
		private final boolean valid;
		private final List<String> errors;
		private final List<String> warnings;

		public ValidationResult(final boolean valid, final List<String> errors, final List<String> warnings) {
			this.valid = valid;
			this.errors = errors;
			this.warnings = warnings;
		}

		public boolean isValid() {
			return valid;
		}

		public boolean hasWarnings() {
			return !warnings.isEmpty();
		}

		public String getErrorMessage() {
			return String.join("; ", errors);
		}

		public String getWarningMessage() {
			return String.join("; ", warnings);
		}
	}
}
