/*
 * Pairs each of three XSD schema paths with an XML tag name; each path starts with a slash, which
 * marks it as absolute when it is resolved as a class-relative resource.
 */
package br.com.jalravia.dfeconverter.model.enums;

public enum SchemaXsd {
    PROC_NFE("/schemas/procNFe_v4.00.xsd", "nfeProc"),
    NFE("/schemas/nfe_v4.00.xsd", "NFe"),
    ICMS_TOT("/schemas/ICMSTot_v4.00.xsd", "ICMSTot")
    ;

    private final String classpath;
    private final String tag;

    SchemaXsd(final String classpath, final String tag) {
        this.classpath = classpath;
        this.tag = tag;
    }

    public String getClasspath() {
        return classpath;
    }

    public String getTag() {
        return tag;
    }
}
