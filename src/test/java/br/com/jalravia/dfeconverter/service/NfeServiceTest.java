/*
 * Unit-tests NfeService and NfeTotvsService without Spring, on a sample NF-e with two items. Each
 * test edits the note text, the converter list or the tax classes prepared in setUp, then converts
 * through the converter() helper and reads the output as plain text. The expected values are
 * worked by hand from the note's amounts, the converter rates and the class reductions. The
 * converted output is also run through XmlValidator and the schema checks.
 */
package br.com.jalravia.dfeconverter.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalravia.dfeconverter.exception.ConverterNotFoundException;
import br.com.jalravia.dfeconverter.exception.ConverterValidacaoException;
import br.com.jalravia.dfeconverter.exception.IgnorarReformaTributariaException;
import br.com.jalravia.dfeconverter.exception.XmlMalformadoException;
import br.com.jalravia.dfeconverter.model.dto.ProcessamentoDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.ClasseTributariaDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterNfeDTO;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.model.enums.ModuloDfeConverterEnum;
import br.com.jalravia.dfeconverter.model.enums.SchemaXsd;
import br.com.jalravia.dfeconverter.util.Util;
import br.com.jalravia.dfeconverter.util.XmlSchemaValidatorUtil;
import br.com.jalravia.dfeconverter.util.XmlValidator;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The IBS/CBS conversion of an NF-e: the sample note of the Tracker stand-in has two items, one
 * taxed in full (class 000001) and one medicine with a 60% reduction (class 200034).
 */
public class NfeServiceTest {

	/**
	 * The path is relative to the working directory, so the tests must run from the project root.
	 */
	public static final String NOTA = "stubs/tracker/exemplo/nfe-exemplo.xml";

	private final NfeService nfeService = new NfeService();
	private String xml;
	private Config config;
	private List<DfeConverterNfeDTO> converters;
	private List<ClasseTributariaDTO> classes;

	@BeforeEach
	void setUp() throws Exception {
		xml = Files.readString(Path.of(NOTA));
		config = new Config();
		// Item 2 matches the NCM-specific converter. Item 1, with NCM 84713012, matches only the
		// converter with a blank NCM, which aNoteWithoutMatchingConverterFails removes.
		converters = new ArrayList<>(List.of(
				converter("30049099", "200", "200034"),
				converter("", "000", "000001")));
		classes = new ArrayList<>(List.of(
				classe("000", "000001", null),
				classe("200", "200034", BigDecimal.valueOf(60))));
		// Only class 200034 has the reduced-rate flag set, so only item 2 gets gRed groups.
		classes.get(1).setIndRedAliq(true);
	}

	/**
	 * Every converter shares the emitter CNPJ, the CFOP and the ICMS, PIS and COFINS CSTs. The
	 * rates are percentages (IBS UF 0.1%, IBS municipal 0, CBS 0.9%), as the worked values below
	 * show.
	 */
	public static DfeConverterNfeDTO converter(String ncm, String cst, String cClassTrib) {
		return DfeConverterNfeDTO.builder().cnpjEmitente("12345678000195").cfop("102").cstIcms("00")
				.cstPis("01").cstCofins("01").ncm(ncm).cstIbsCbs(cst).cclassTrib(cClassTrib)
				.aliqIbsUf(new BigDecimal("0.1000")).aliqIbsMun(BigDecimal.ZERO).aliqCbs(new BigDecimal("0.9000"))
				.build();
	}

	/**
	 * The class is allowed for NF-e and for IBS/CBS, has a start of validity and no end. The same
	 * reducao is applied to both IBS and CBS.
	 */
	public static ClasseTributariaDTO classe(String cst, String cClassTrib, BigDecimal reducao) {
		return ClasseTributariaDTO.builder().codigoCst(cst).codigoClassTrib(cClassTrib).indNFe(true).indIBSCBS(true)
				.percentualReducaoIBS(reducao).percentualReducaoCBS(reducao)
				.vigenciaInicio(LocalDate.of(2026, 1, 1)).build();
	}

	/**
	 * Builds the DTO from the current fields on each call, so changes a test makes after setUp are
	 * seen. Conversions run as the API module.
	 */
	private String converter() throws Exception {
		ProcessamentoDTO dto = ProcessamentoDTO.builder().config(config).converters(converters)
				.classesTributarias(classes).build();
		return nfeService.processarXml(xml, dto, ModuloDfeConverterEnum.API);
	}

	/**
	 * Cuts out the text of item nItem's det element, without its closing tag. If the item is
	 * absent, indexOf returns -1 and substring throws.
	 */
	private static String det(String xml, int item) {
		int inicio = xml.indexOf("<det nItem=\"" + item + "\">");
		return xml.substring(inicio, xml.indexOf("</det>", inicio));
	}

	@Test
	void convertsEachItemAndTheTotals() throws Exception {
		// Item 1 amounts: IBS UF is 727.50 × 0.1% = 0.7275, shown as 0.73, and CBS is 727.50 ×
		// 0.9% = 6.5475, shown as 6.55. IBS municipal is 0.
		String convertido = converter();

		// item 1: base 1000 - ICMS 180 - PIS 16.50 - COFINS 76 = 727.50
		assertTrue(det(convertido, 1).contains("<IBSCBS><CST>000</CST><cClassTrib>000001</cClassTrib><gIBSCBS>"
				+ "<vBC>727.50</vBC><gIBSUF><pIBSUF>0.1000</pIBSUF><vIBSUF>0.73</vIBSUF></gIBSUF>"
				+ "<gIBSMun><pIBSMun>0.0000</pIBSMun><vIBSMun>0.00</vIBSMun></gIBSMun><vIBS>0.73</vIBS>"
				+ "<gCBS><pCBS>0.9000</pCBS><vCBS>6.55</vCBS></gCBS></gIBSCBS></IBSCBS>"), convertido);
		// item 2: base 363.75, rates reduced by 60%
		assertTrue(det(convertido, 2).contains("<CST>200</CST><cClassTrib>200034</cClassTrib><gIBSCBS><vBC>363.75</vBC>"
				+ "<gIBSUF><pIBSUF>0.1000</pIBSUF><gRed><pRedAliq>60.0000</pRedAliq><pAliqEfet>0.0400</pAliqEfet></gRed>"
				+ "<vIBSUF>0.15</vIBSUF></gIBSUF>"), convertido);
		// Item 2 at a 60% reduction keeps 40% of each rate, so IBS UF is 0.04% and CBS 0.36%. The
		// amounts are 363.75 × 0.04% = 0.1455, shown as 0.15, and 363.75 × 0.36% = 1.3095, shown
		// as 1.31.
		assertTrue(det(convertido, 2).contains("<gCBS><pCBS>0.9000</pCBS><gRed><pRedAliq>60.0000</pRedAliq>"
				+ "<pAliqEfet>0.3600</pAliqEfet></gRed><vCBS>1.31</vCBS></gCBS>"), convertido);
		String total = Util.getExtrairTagContent(convertido, "IBSCBSTot");
		// The totals add the two items: base 727.50 + 363.75 = 1091.25, IBS UF 0.73 + 0.15 = 0.88,
		// and CBS 6.55 + 1.31 = 7.86. vNFTot is off by default.
		assertTrue(total.contains("<vBCIBSCBS>1091.25</vBCIBSCBS>"), total);
		assertTrue(total.contains("<vIBSUF>0.88</vIBSUF>"), total);
		assertTrue(total.contains("<vCBS>7.86</vCBS>"), total);
		assertFalse(convertido.contains("<vNFTot>"));
		// the note keeps its protocol around the converted NFe
		assertTrue(convertido.contains("<nProt>135260000000001</nProt>"));
		assertTrue(XmlValidator.validate(convertido).isValid());
	}

	@Test
	void vNFTotAndOutputInsideRootWhenConfigured() throws Exception {
		config.setNfeCriarTagVNFTot(true);
		// padraoSaidaTr wraps the NFe in a root element after an XML declaration and leaves out
		// the protocol.
		config.setPadraoSaidaTr(true);
		ProcessamentoDTO dto = ProcessamentoDTO.builder().config(config).converters(converters)
				.classesTributarias(classes).build();

		// PASTAS is the folder-sync module. The vNFTot sum below uses the totals worked out in
		// convertsEachItemAndTheTotals.
		String convertido = nfeService.processarXml(xml, dto, ModuloDfeConverterEnum.PASTAS);

		// 1500.00 + IBS UF 0.88 + IBS Mun 0.00 + CBS 7.86
		assertTrue(convertido.contains("<vNFTot>1508.74</vNFTot>"), convertido);
		assertTrue(convertido.startsWith("<?xml version=\"1.0\"?>\n<root>\n<NFe"), convertido);
		assertFalse(convertido.contains("protNFe"));

		// without a config, neither
		dto.setConfig(null);
		// A null config turns both options off instead of failing.
		convertido = nfeService.processarXml(xml, dto, ModuloDfeConverterEnum.PASTAS);
		assertFalse(convertido.contains("<vNFTot>") || convertido.contains("<root>"), convertido);
	}

	@Test
	void theBaseDeductsIcmsAndFcpOfACst70Item() throws Exception {
		// Item 1's converter gets ICMS CST 70 so that it agrees with the ICMS70 group put into the
		// note.
		converters.get(1).setCstIcms("70");
		xml = xml.replace("<ICMS00><orig>0</orig><CST>00</CST><modBC>3</modBC><vBC>1000.00</vBC><pICMS>18.00</pICMS>"
				+ "<vICMS>180.00</vICMS></ICMS00>", "<ICMS70><orig>0</orig><CST>70</CST><modBC>3</modBC><pRedBC>0.00</pRedBC>"
				+ "<vBC>1000.00</vBC><pICMS>18.00</pICMS><vICMS>180.00</vICMS><vBCFCP>1000.00</vBCFCP><pFCP>2.00</pFCP>"
				+ "<vFCP>20.00</vFCP></ICMS70>");

		// 1000 - ICMS 180 - FCP 20 - PIS 16.50 - COFINS 76
		assertTrue(det(converter(), 1).contains("<vBC>707.50</vBC>"), det(converter(), 1));
	}

	@Test
	void regularTaxationZeroesTheRatesAndFillsGTribRegular() throws Exception {
		// With indTribRegular on class 000001, item 1's own IBS/CBS rates become zero.
		// gTribRegular then carries the regular CST and class from the converter, plus the normal
		// rates and the amounts 0.73 and 6.55.
		classes.get(0).setIndTribRegular(true);
		converters.get(1).setCstIbsCbsRegular("000");
		converters.get(1).setCclassTribRegular("000001");

		String item = det(converter(), 1);

		assertTrue(item.contains("<pIBSUF>0.0000</pIBSUF><vIBSUF>0.00</vIBSUF>"), item);
		assertTrue(item.contains("<gTribRegular><CSTReg>000</CSTReg><cClassTribReg>000001</cClassTribReg>"
				+ "<pAliqEfetRegIBSUF>0.1000</pAliqEfetRegIBSUF><vTribRegIBSUF>0.73</vTribRegIBSUF>"), item);
		assertTrue(item.contains("<pAliqEfetRegCBS>0.9000</pAliqEfetRegCBS><vTribRegCBS>6.55</vTribRegCBS>"), item);

		// A blank regular class, even a single space, makes the conversion fail validation.
		converters.get(1).setCclassTribRegular(" ");
		assertThrows(ConverterValidacaoException.class, this::converter);
	}

	@Test
	void aClassWithoutIndIBSCBSWritesOnlyCstAndClass() throws Exception {
		// Class 000001 without indIBSCBS leaves item 1 with only its CST and class, and the item
		// adds nothing to the totals.
		classes.get(0).setIndIBSCBS(false);

		String convertido = converter();

		assertTrue(det(convertido, 1).contains("<IBSCBS><CST>000</CST><cClassTrib>000001</cClassTrib></IBSCBS>"));
		assertTrue(convertido.contains("<vBCIBSCBS>363.75</vBCIBSCBS>"), "only item 2 enters the totals");
	}

	@Test
	void aNoteWithoutMatchingConverterFails() {
		// Removing the blank-NCM converter leaves item 1 with none, and the message names the
		// item's CFOP and NCM.
		converters.remove(1);

		ConverterNotFoundException ex = assertThrows(ConverterNotFoundException.class, this::converter);
		assertTrue(ex.getMessage().contains("CFOP=5102"), ex.getMessage());
		assertTrue(ex.getMessage().contains("NCM=84713012"), ex.getMessage());
	}

	@Test
	void taxClassChecks() {
		// outside its validity (both bounds inclusive)
		classes.get(0).setVigenciaFim(LocalDate.of(2026, 1, 14));
		// An end set one day earlier, then a start set one day later, each reject the class, so
		// the note's date lies strictly between them.
		ConverterValidacaoException ex = assertThrows(ConverterValidacaoException.class, this::converter);
		assertTrue(ex.getMessage().contains("fora da vigência final"), ex.getMessage());
		classes.get(0).setVigenciaFim(null);
		classes.get(0).setVigenciaInicio(LocalDate.of(2026, 1, 16));
		ex = assertThrows(ConverterValidacaoException.class, this::converter);
		assertTrue(ex.getMessage().contains("fora da vigência inicial"), ex.getMessage());
		classes.get(0).setVigenciaFim(LocalDate.of(2026, 1, 16));
		// With the check date equal to both start and end, no error is returned, so both bounds
		// count as inside the validity period.
		assertNull(ValidacaoTributacaoHelper.validarCstECClass(LocalDate.of(2026, 1, 16), classes.get(0), "NFE"));

		// not allowed for NF-e
		classes.get(0).setVigenciaInicio(null);
		// Clearing indNFe rejects the class for this document type, and the message names the
		// type.
		classes.get(0).setIndNFe(false);
		ex = assertThrows(ConverterValidacaoException.class, this::converter);
		assertTrue(ex.getMessage().contains("não permitido para NFE"), ex.getMessage());

		// no class record at all
		assertTrue(ValidacaoTributacaoHelper.validarCstECClass(LocalDate.of(2026, 1, 16), null, "NFE").contains("não encontrada"));

		// not in the table
		classes.remove(0);
		// With class 000001 gone from the list, item 1's converter points at a class that is not
		// there.
		ex = assertThrows(ConverterValidacaoException.class, this::converter);
		assertTrue(ex.getMessage().contains("CCLASS_TRIB=000001"), ex.getMessage());
	}

	@Test
	void aNoteThatAlreadyHasIbsCbsIsSkippedOrItsGroupsReplaced() throws Exception {
		xml = xml.replace("</COFINS></imposto>",
				"</COFINS><IBSCBS><CST>410</CST><cClassTrib>410999</cClassTrib></IBSCBS></imposto>");

		config.setIgnorarTagsReformaTributaria(true);
		// With ignorarTagsReformaTributaria on, the whole note is rejected by throwing
		// IgnorarReformaTributariaException.
		assertThrows(IgnorarReformaTributariaException.class, this::converter);

		config.setIgnorarTagsReformaTributaria(false);
		// With the option off, the existing group is dropped and each of the two items gets a
		// fresh one. Exactly two IBSCBS tags remain; split with -1 counts them as pieces minus
		// one.
		String convertido = converter();
		assertFalse(convertido.contains("410999"));
		assertEquals(2, convertido.split("<IBSCBS>", -1).length - 1);
	}

	@Test
	void malformedNotes() {
		xml = "<nota/>";
		// A root that is not an NFe fails. A broken NFe gets a prefixed message whose detail
		// mentions the closing tag.
		assertThrows(XmlMalformadoException.class, this::converter);

		xml = "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe><ide></infNFe></NFe>";
		XmlMalformadoException ex = assertThrows(XmlMalformadoException.class, this::converter);
		assertTrue(ex.getMessage().startsWith("Erro ao processar estrutura da NFe: "), ex.getMessage());
		assertTrue(ex.getMessage().contains("fechamento"), ex.getMessage());
	}

	@Test
	void convertsANoteInTheTotvsLayout() throws Exception {
		// The XML declaration is stripped because the file is wrapped in an NFe element with the
		// portal namespace before conversion, and a declaration may only open a document.
		String totvs = Files.readString(Path.of("src/test/resources/nfe/nfe-totvs.xml"))
				.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
		ProcessamentoDTO dto = ProcessamentoDTO.builder().config(config).converters(converters)
				.classesTributarias(classes).build();

		String convertido = new NfeTotvsService().processarXmlTotvs(
				"<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">" + totvs + "</NFe>", dto);

		// base 200 + 10 - 36 - 3.30 - 15.20 = 155.50; the group follows the COFINS imposto
		assertTrue(convertido.contains("<codigo>COFINS</codigo><CST>01</CST><valor>15.20</valor></imposto>"
				+ "<imposto><codigo>IBSCBS</codigo><Tributo><CST>000</CST><cClassTrib>000001</cClassTrib>"
				+ "<gIBSCBS><vBC>155.50</vBC><gIBSUF><pIBSUF>0.1000</pIBSUF><vIBSUF>0.16</vIBSUF>"), convertido);
		// CBS is 155.50 × 0.9% = 1.3995, shown as 1.40, and IBS UF is 155.50 × 0.1% = 0.1555,
		// shown as 0.16.
		assertTrue(convertido.contains("<vCBS>1.40</vCBS>"), convertido);
		assertTrue(convertido.contains("<vBCIBSCBS>155.50</vBCIBSCBS>") && convertido.contains("</IBSCBSTot></total>"),
				convertido);

		// with the option on, vNFTot = vNF 210.00 + IBS UF 0.16 + IBS Mun 0.00 + CBS 1.40 follows IBSCBSTot
		config.setNfeCriarTagVNFTot(true);
		convertido = new NfeTotvsService().processarXmlTotvs(
				"<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">" + totvs + "</NFe>", dto);
		assertTrue(convertido.contains("</IBSCBSTot><vNFTot>211.56</vNFTot></total>"), convertido);
	}

	@Test
	void validatorAndSchemas() throws Exception {
		// Cut at 500 characters, the note is no longer well formed.
		XmlValidator.ValidationResult quebrado = XmlValidator.validate(xml.substring(0, 500));
		assertFalse(quebrado.isValid());
		assertTrue(quebrado.getErrorMessage().startsWith("XML mal formado"), quebrado.getErrorMessage());

		// a well-formed NFe whose infNFe lacks its required groups
		XmlValidator.ValidationResult incompleto = XmlValidator.validate(
				Util.getExtrairTagContent(xml, "NFe").replaceAll("<transp>.*</pag>", ""));
		assertFalse(incompleto.isValid());
		assertTrue(incompleto.getErrorMessage().contains("transp"), incompleto.getErrorMessage());

		// the converted authorized note passes every schema; the NFe and ICMSTot inside it are checked too
		String convertido = converter();
		assertTrue(convertido.contains("<nfeProc") && XmlValidator.validate(convertido).isValid(),
				XmlValidator.validate(convertido).getErrorMessage());
		// Removing transp from the converted note must also fail, so the NFe inside the wrapper is
		// validated, not only the outer element.
		XmlValidator.ValidationResult semTransp = XmlValidator.validate(convertido.replaceAll("<transp>.*</transp>", ""));
		assertFalse(semTransp.isValid());
		assertTrue(semTransp.getErrorMessage().contains("transp"), semTransp.getErrorMessage());
		XmlValidator.ValidationResult totalInvalido = XmlValidator.validate(
				convertido.replace("<vNF>1500.00</vNF>", "<vNF>1.500,00</vNF>"));
		assertFalse(totalInvalido.isValid());
		assertTrue(totalInvalido.getErrorMessage().contains("1.500,00"), totalInvalido.getErrorMessage());

		// getErros reads the errors left by the latest validarPorSchema call. Java evaluates the
		// condition before the message argument, so each message belongs to its own call.
		assertTrue(XmlSchemaValidatorUtil.validarPorSchema(xml, SchemaXsd.NFE), XmlSchemaValidatorUtil.getErros());
		assertTrue(XmlSchemaValidatorUtil.validarPorSchema(xml, SchemaXsd.ICMS_TOT), XmlSchemaValidatorUtil.getErros());
		// A comma-formatted vNF does not fit ICMSTot's decimal type, and the error text quotes the
		// value.
		assertFalse(XmlSchemaValidatorUtil.validarPorSchema(xml.replace("<vNF>1500.00</vNF>", "<vNF>1.500,00</vNF>"),
				SchemaXsd.ICMS_TOT));
		assertTrue(XmlSchemaValidatorUtil.getErros().contains("1.500,00"), XmlSchemaValidatorUtil.getErros());
	}
}
