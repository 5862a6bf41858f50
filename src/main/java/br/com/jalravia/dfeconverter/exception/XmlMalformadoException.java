/*
 * Unchecked error for malformed XML, optionally holding the NF-e key and a technical detail;
 * GlobalExceptionFilter replies 400 with the message only.
 */
package br.com.jalravia.dfeconverter.exception;

public class XmlMalformadoException extends RuntimeException {
    private final String chaveNfe;
    private final String detalheTecnico;

    public XmlMalformadoException(String mensagem) {
        // The shorter constructors delegate here, leaving the key and the detail null when
        // omitted.
        this(mensagem, null, null);
    }

    public XmlMalformadoException(String mensagem, String chaveNfe) {
        this(mensagem, chaveNfe, null);
    }

    public XmlMalformadoException(String mensagem, String chaveNfe, String detalheTecnico) {
        super(mensagem);
        this.chaveNfe = chaveNfe;
        this.detalheTecnico = detalheTecnico;
    }

    public String getChaveNfe() {
        return chaveNfe;
    }

    public String getDetalheTecnico() {
        return detalheTecnico;
    }
}
