/*
 * Unchecked error carrying proxy-processing context: issuer CNPJ, action, a reference and an error
 * code, all exposed by getters and printed by toString. The constructors differ only in whether a
 * cause and that context are supplied and whether suppression and stack trace are enabled. No
 * handler in GlobalExceptionFilter names it, so a thrown instance reaching that advice falls to
 * the catch-all Exception handler and yields HTTP 500 with its message.
 */
package br.com.jalravia.dfeconverter.exception;

public class ProxyProcessamentoException extends RuntimeException {

    private final String cnpjEmitente;
    private final String action;
    private final String referencia;
    private final String errorCode;

    // Construtor básico
    public ProxyProcessamentoException(String message) {
        // Every context field is null here, so toString prints 'null' for each of them.
        super(message);
        this.cnpjEmitente = null;
        this.action = null;
        this.referencia = null;
        this.errorCode = null;
    }

    // Construtor com causa e contexto NF-e
    public ProxyProcessamentoException(String message, Throwable cause,
                                       String cnpjEmitente, String action,
                                       String referencia, String errorCode) {
        super(message, cause);
        this.cnpjEmitente = cnpjEmitente;
        this.action = action;
        this.referencia = referencia;
        this.errorCode = errorCode;
    }

    // Construtor com controle de supressão e stack trace
    public ProxyProcessamentoException(String message, Throwable cause, boolean enableSuppression,
                                       boolean writableStackTrace, String cnpjEmitente,
                                       String action, String referencia, String errorCode) {
        // With writableStackTrace false, no stack trace is captured.
        super(message, cause, enableSuppression, writableStackTrace);
        this.cnpjEmitente = cnpjEmitente;
        this.action = action;
        this.referencia = referencia;
        this.errorCode = errorCode;
    }

    public String getCnpjEmitente() {
        return cnpjEmitente;
    }

    public String getAction() {
        return action;
    }

    public String getReferencia() {
        return referencia;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // A null action yields text such as ProxyProcessamentoException{message=Falha,
        // cnpjEmitente='123', action='null', ...}, since concatenating null gives "null".
        return "ProxyProcessamentoException{" +
                "message=" + getMessage() +
                ", cnpjEmitente='" + cnpjEmitente + '\'' +
                ", action='" + action + '\'' +
                ", referencia='" + referencia + '\'' +
                ", errorCode='" + errorCode + '\'' +
                '}';
    }
}
