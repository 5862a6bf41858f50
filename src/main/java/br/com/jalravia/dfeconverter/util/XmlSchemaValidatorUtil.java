package br.com.jalravia.dfeconverter.util;

import br.com.jalravia.dfeconverter.model.enums.SchemaXsd;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class XmlSchemaValidatorUtil {

	/**
	 * One buffer per thread. Each validation clears and refills it, so getErros reflects only the
	 * most recent call on the calling thread.
	 */
	private static final ThreadLocal<StringBuilder> erros = ThreadLocal.withInitial(StringBuilder::new);

	/**
	 * Valida o XML completo contra o XSD correspondente.
	 * 
	 * @param xmlCompleto XML completo da nota
	 * @param schemaEnum Enum do XSD
	 * @return true se válido, false se inválido
	 */
	public static boolean validarPorSchema(String xmlCompleto, SchemaXsd schemaEnum) {
		// Reset first so messages from an earlier call do not mix into this result.
		erros.get().setLength(0);

		try {
			// --- 1. Extrai a tag correta ---
			String fragmento = Util.getExtrairTagContent(xmlCompleto, schemaEnum.getTag());

			// A fragment that is only whitespace is treated as a missing tag.
			if (fragmento == null || fragmento.trim().isEmpty()) {
				erros.get().append("Tag '").append(schemaEnum.getTag()).append("' não encontrada no XML.\n");
				return false;
			}

			// --- 2. Busca o XSD no classpath ---
			InputStream xsdStream = XmlSchemaValidatorUtil.class.getResourceAsStream(schemaEnum.getClasspath());
			if (xsdStream == null) {
				erros.get().append("XSD não encontrado no classpath: ").append(schemaEnum.getClasspath()).append("\n");
				return false;
			}

			// --- 3. Cria o Schema ---
			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// Relative includes or imports inside the XSD have no system id to resolve against.
			Schema schema;
			try (xsdStream) {
				schema = sf.newSchema(new StreamSource(xsdStream));
			}

			// --- 4. Valida (sem acesso a DTDs ou schemas externos referenciados pelo XML) ---
			Validator validator = schema.newValidator();
			// Empty strings allow no protocol, so external DTD or schema references in the
			// fragment fail instead of being fetched.
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			// Only the extracted fragment is validated, not the whole document.
			validator.validate(new StreamSource(new StringReader(fragmento)));

			return true;

		} catch (SAXException e) {
			erros.get().append("Erro na validação XSD: ").append(tratarMensagemSax(e.getMessage())).append("\n");
			return false;

		} catch (IOException e) {
			erros.get().append("Erro de IO durante validação: ").append(e.getMessage()).append("\n");
			return false;

		} catch (Exception e) {
			erros.get().append("Erro inesperado durante validação: ").append(e.getMessage()).append("\n");
			return false;
		}
	}

	/**
	 * Retorna os erros formatados da validação.
	 */
	public static String getErros() {
		// Returns an empty string after a successful validation.
		return erros.get().toString();
	}

	/**
	 * Trata mensagens SAX removendo garbage e simplificando.
	 */
	private static String tratarMensagemSax(String msg) {
		if (msg == null) return "";

		// Removes the braces and quotes SAX puts around namespace-qualified names, together with
		// the NFe namespace prefix, leaving only local element names.
		msg = msg.replaceAll("\\{", "");
		msg = msg.replaceAll("\\}", "");
		msg = msg.replaceAll("\"", "");
		msg = msg.replace("http://www.portalfiscal.inf.br/nfe:", "");

		return msg;
	}
}
