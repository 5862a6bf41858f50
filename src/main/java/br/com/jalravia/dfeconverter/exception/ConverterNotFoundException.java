/*
 * Checked exception for when no converter fits an NF-e, optionally carrying the NF-e key and
 * issuer CNPJ; GlobalExceptionFilter turns it into a 400 reply whose text shows only the key.
 */
package br.com.jalravia.dfeconverter.exception;

public class ConverterNotFoundException extends Exception {

    private final String chaveNfe;
    private final String cnpjEmitente;

    //  Construtor padrão
    public ConverterNotFoundException(String message) {
        super(message);
        // Context fields stay null here and in the cause constructor, so callers must null-check
        // the getters.
        this.chaveNfe = null;
        this.cnpjEmitente = null;
    }

    //  Construtor com dados da NF-e
    public ConverterNotFoundException(String message, String chaveNfe, String cnpjEmitente) {
        super(message);
        this.chaveNfe = chaveNfe;
        this.cnpjEmitente = cnpjEmitente;
    }

    //  Construtor com causa
    public ConverterNotFoundException(String message, Throwable cause) {
        super(message, cause);
        this.chaveNfe = null;
        this.cnpjEmitente = null;
    }

    public String getChaveNfe() {
        return chaveNfe;
    }

    public String getCnpjEmitente() {
        return cnpjEmitente;
    }
}
