/*
 * Adds the IBS/CBS tax-reform groups to an NF-e XML. processarXml extracts the <NFe> block and
 * parses it into a JAXB TNFe. Depending on configuration, it then either skips the document or
 * strips any existing IBSCBS/IBSCBSTot groups. Each <det> is matched to a converter and a tax
 * class, and its base is computed. montaImpostosIBSCBS then appends a new IBSCBS element and adds
 * into a totals map, which preencheTotaisIbsCbs later turns into IBSCBSTot. The object is
 * serialized and either wrapped in <root> or spliced back in place of the original block, while
 * the two extrair methods only read the emitter or the key.
 */
package br.com.jalravia.dfeconverter.service;

import static br.com.swconsultoria.nfe.util.XmlNfeUtil.objectToXml;
import static br.com.jalravia.dfeconverter.util.Util.converteStringToLocalDate;
import static br.com.jalravia.dfeconverter.util.Util.getBigDecimalOrZero;
import static br.com.jalravia.dfeconverter.util.Util.getOrZero;
import static br.com.jalravia.dfeconverter.util.Util.getValor2Casas;
import static br.com.jalravia.dfeconverter.util.Util.getValor4Casas;

import br.com.swconsultoria.nfe.exception.NfeException;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TIpi;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TRed;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TTribNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TTribRegular;
import br.com.swconsultoria.nfe.util.XmlNfeUtil;
import br.com.jalravia.dfeconverter.exception.ConverterNotFoundException;
import br.com.jalravia.dfeconverter.exception.ConverterValidacaoException;
import br.com.jalravia.dfeconverter.exception.IgnorarReformaTributariaException;
import br.com.jalravia.dfeconverter.exception.XmlMalformadoException;
import br.com.jalravia.dfeconverter.model.dto.ProcessamentoDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.ClasseTributariaDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterNfeDTO;
import br.com.jalravia.dfeconverter.model.enums.ModuloDfeConverterEnum;
import br.com.jalravia.dfeconverter.util.Util;
import br.com.jalravia.dfeconverter.util.XmlImpostoUtil;
import br.com.jalravia.dfeconverter.util.XmlValidator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NfeService {

	private static final Logger log = LoggerFactory.getLogger(NfeService.class);

	/**
	 * Keys of the totals map shared by processarXml, montaImpostosIBSCBS and preencheTotaisIbsCbs:
	 * the first holds the summed item bases, and the other three hold the summed IBS UF, IBS
	 * municipal and CBS values.
	 */
	private static final String TOTAL_BC_IBS_CBS = "TOTAL_BC_IBS_CBS";
	private static final String TOTAL_IBS_UF = "TOTAL_IBS_UF";
	private static final String TOTAL_IBS_MUN = "TOTAL_IBS_MUN";
	private static final String TOTAL_CBS = "TOTAL_CBS";

	/**
	 * Both patterns are case-insensitive and accept an optional namespace prefix. The trailing \b
	 * means <IBSCBSTot does not match the first pattern, so each pattern detects only its own tag.
	 */
	private static final Pattern PATTERN_IBSCBS = Pattern.compile("(?is)<(?:\\w+:)?IBSCBS\\b");
	private static final Pattern PATTERN_IBSCBSTOT = Pattern.compile("(?is)<(?:\\w+:)?IBSCBSTot\\b");

	/**
	 * Reads only the emitter's CNPJ, falling back to CPF when CNPJ is absent. Any failure while
	 * extracting or parsing is logged, and a fixed fallback string is returned instead of an
	 * exception.
	 */
	public String extrairCpfCnpjEmitente(final String xmlNormal) {
		try {
			String xmlApenasNfe = Util.getExtrairTagContent(xmlNormal, "NFe");
			TNFe nfeRt = XmlNfeUtil.xmlToObject(xmlApenasNfe, TNFe.class);
			return nfeRt.getInfNFe().getEmit().getCNPJ() != null ? nfeRt.getInfNFe().getEmit().getCNPJ()
					: nfeRt.getInfNFe().getEmit().getCPF();
		} catch (Exception ex) {
			log.error("Erro ao extrair CNPJ/CPF do emitente da NFe", ex);
			return "00000000000000"; // Retorna um valor padrão em caso de erro
		}
	}

	/**
	 * Drops the first three characters of the infNFe Id, which in the NF-e layout precede the
	 * access key. Like extrairCpfCnpjEmitente, it logs and returns a fixed marker string on any
	 * failure.
	 */
	public String extrairChaveNfe(final String xmlNormal) {
		try {
			String xmlApenasNfe = Util.getExtrairTagContent(xmlNormal, "NFe");
			TNFe nfeRt = XmlNfeUtil.xmlToObject(xmlApenasNfe, TNFe.class);
			return nfeRt.getInfNFe().getId().substring(3);
		} catch (Exception ex) {
			log.error("Erro ao extrair chave da NFe", ex);
			return "CHAVE_NAO_IDENTIFICADA"; // Retorna um valor padrão em caso de erro
		}
	}

	/**
	 * Mutates the parsed TNFe in place and returns the new XML text. Any item without a matching
	 * converter or tax class, or one that fails the validity check, throws and aborts the whole
	 * document, so no partial output is produced. IgnorarReformaTributariaException serves as a
	 * skip signal rather than an error.
	 */
	public String processarXml(final String xmlNormal, ProcessamentoDTO processamentoDTO, ModuloDfeConverterEnum modulo)
			throws NfeException, JAXBException, ConverterNotFoundException, ConverterValidacaoException,
			IgnorarReformaTributariaException, XmlMalformadoException {
		// 1. Extrair o bloco completo <NFe>...</NFe> do XML bruto
		String xmlApenasNfe = Util.getExtrairTagContent(xmlNormal, "NFe");
		// Rejects input with no <NFe> block before parsing and before the totals map is built.
		if (xmlApenasNfe == null || xmlApenasNfe.trim().isEmpty()) {
			throw new XmlMalformadoException("XML não contém a tag <NFe> ou está vazio");
		}

		// All four keys are seeded with zero. preencheTotaisIbsCbs adds them without null checks,
		// and IBSCBSTot is written even when no item accumulates anything.
		Map<String, BigDecimal> mapTotais = new HashMap<>();
		mapTotais.put(TOTAL_BC_IBS_CBS, BigDecimal.ZERO);
		mapTotais.put(TOTAL_IBS_UF, BigDecimal.ZERO);
		mapTotais.put(TOTAL_IBS_MUN, BigDecimal.ZERO);
		mapTotais.put(TOTAL_CBS, BigDecimal.ZERO);

		TNFe nfeRt;
		try {
			nfeRt = XmlNfeUtil.xmlToObject(xmlApenasNfe, TNFe.class);
		} catch (Exception e) {
			// The SAX message is translated into readable text for the log and the exception
			// message, while the raw message is kept as the exception's third argument.
			String mensagemAmigavel = XmlValidator.traduzirErroSax(e.getMessage());
			log.error("Erro ao converter XML para objeto NFe: {}", mensagemAmigavel, e);
			throw new XmlMalformadoException("Erro ao processar estrutura da NFe: " + mensagemAmigavel, null,
					e.getMessage());
		}

		// infNFe and emit are checked here because every later step, starting with the emitter
		// lookup below, dereferences them.
		if (nfeRt.getInfNFe() == null) {
			throw new XmlMalformadoException("XML da NFe não contém a tag <infNFe>");
		}

		if (nfeRt.getInfNFe().getEmit() == null) {
			throw new XmlMalformadoException("XML da NFe não contém informações do emitente");
		}

		// Same CNPJ-then-CPF rule as extrairCpfCnpjEmitente; this value is what selects the
		// converters further down.
		final String cpfCnpjEmitente = nfeRt.getInfNFe().getEmit().getCNPJ() != null
				? nfeRt.getInfNFe().getEmit().getCNPJ()
				: nfeRt.getInfNFe().getEmit().getCPF();
		// Same three-character strip as extrairChaveNfe; the key is used only in log lines and
		// exception messages.
		final String chNFe = nfeRt.getInfNFe().getId().substring(3);
		log.info("Processando NFe - Chave: {}, Emitente: {}", chNFe, cpfCnpjEmitente);

		// Flag de configuração: quando true, ignorar Reforma Tributária se tag IBSCBS
		// existe; quando false, substituir.
		// Garante segurança na leitura da configuração (NPE).
		boolean ignorarSeExistir = false;
		// Without a config the flag stays false, so existing reform groups are replaced instead of
		// causing a skip.
		if (processamentoDTO != null && processamentoDTO.getConfig() != null) {
			ignorarSeExistir = processamentoDTO.getConfig().isIgnorarTagsReformaTributaria();
		}

		// Se ignorarSeExistir == true e a NF-e já contiver a tag <IBSCBS> no XML
		// original,
		// ou conter IBSCBS dentro de algum <det>, então pular (skip) a NF-e por
		// completo.
		if (ignorarSeExistir) {
			// Verifica primeiro com regex no XML bruto
			if (PATTERN_IBSCBS.matcher(xmlApenasNfe).find() || PATTERN_IBSCBSTOT.matcher(xmlApenasNfe).find()) {
				// The regex scans the raw text of the whole block, so a match anywhere in it
				// counts, not only under det or total.
				log.info(
						"XML já contém tags da reforma tributária (detected by regex) e config indica ignorar.  ChNFe={}",
						chNFe);
				// Throwing here skips the document entirely: no item is processed and nothing is
				// serialized.
				throw new IgnorarReformaTributariaException(
						"NF-e já contém campos da reforma tributária");
			}

			// Se detectado via JAXB (fallback), também pular
			if (hasAnyIBSCBSTagInNFe(nfeRt) || hasIBSCBSTot(nfeRt)) {
				// Second check, on the parsed object: an imposto element named IBSCBS or holding a
				// TTribNFe, or a non-null IBSCBSTot.
				log.info(
						"XML (JAXB) já contém tags da reforma tributária e config indica ignorar. ChNFe={}",
						chNFe);
				throw new IgnorarReformaTributariaException(
						"NF-e já contém campos da reforma tributária");
			}
		} else {
			// Se o XML contém tags IBSCBS ou IBSCBSTot, remover antes de prosseguir
			// (substituição)
			if (hasAnyIBSCBSTagInNFe(nfeRt) || hasIBSCBSTot(nfeRt)) {
				log.info(
						"XML contém tags IBSCBS existentes - removendo para substituição (ignorarSeExistir=false). ChNFe={}",
						chNFe);
				// Removing the old item blocks is what keeps each det from carrying two IBSCBS
				// elements once a new one is appended below; the old IBSCBSTot would be
				// overwritten later anyway.
				removerTagsIBSCBSExistentes(nfeRt);
				removerIBSCBSTotExistente(nfeRt);
			}
		}

		// Only converters registered for this emitter's CNPJ or CPF are candidates for the
		// per-item match; processamentoDTO must be non-null by this point.
		List<DfeConverterNfeDTO> converters = processamentoDTO.getConverters().stream()
				.filter(c -> c.getCnpjEmitente().equals(cpfCnpjEmitente)).collect(Collectors.toList());

		// Fixed document type passed to the CST and class validity check for every item.
		final String docTipo = "NFE";
		// The emission date (dhEmi) is what getClassificacaoTributaria uses to check whether the
		// CST and class are in force for this document.
		final LocalDate dataNota = converteStringToLocalDate(nfeRt.getInfNFe().getIde().getDhEmi());

		// 2. Processamento de cada <det>
		for (TNFe.InfNFe.Det det : nfeRt.getInfNFe().getDet()) {
			// Selection uses each item's own CFOP, NCM and CSTs, so items of one invoice can map
			// to different converters and tax classes.
			final DfeConverterNfeDTO converter = getConverterByDet(det, converters, cpfCnpjEmitente, chNFe);
			final ClasseTributariaDTO classeTributaria = getClassificacaoTributaria(processamentoDTO, converter,
					dataNota, docTipo);

			// The base is computed before the new IBSCBS element is appended, so it reads only the
			// tax groups already present in the item.
			final BigDecimal baseCalculo = calcularBaseCalculoIBSCBS(det);

			// 3. Montagem do bloco IBSCBS
			final TTribNFe ibsCbs = montaImpostosIBSCBS(converter, baseCalculo, mapTotais, classeTributaria, chNFe);

			// 4. Anexar IBSCBS ao bloco de impostos da NFe
			// Adicionar o bloco <IBSCBS> ao detalhe da NF-e
			JAXBElement<TTribNFe> ibsCbsElement = new JAXBElement<>(
					new QName("IBSCBS"), TTribNFe.class, ibsCbs);
			// The new element goes at the end of the imposto content list, after the existing tax
			// groups, and JAXB writes the list in order.
			det.getImposto().getContent().add(ibsCbsElement);
		}

		// 5. Montagem do IBSCBSTot
		nfeRt.getInfNFe().getTotal().setIBSCBSTot(preencheTotaisIbsCbs(mapTotais));

		// 6. Preencher <vNFTot> se necessário
		if (processamentoDTO.getConfig() != null && processamentoDTO.getConfig().isNfeCriarTagVNFTot()) {
			// vNF is parsed from its string form, and only the three accumulated tax totals are
			// added to it, not the base total. For example, vNF 100.00 with IBS UF 0.10, IBS
			// municipal 0.00 and CBS 0.90 gives 101.00.
			BigDecimal vNfTot = new BigDecimal(nfeRt.getInfNFe().getTotal().getICMSTot().getVNF())
					.add(mapTotais.get(TOTAL_IBS_UF)).add(mapTotais.get(TOTAL_IBS_MUN))
					.add(mapTotais.get(TOTAL_CBS));
			nfeRt.getInfNFe().getTotal().setVNFTot(Util.getValor2Casas(vNfTot));
		}

		final String xmlFinalRt = objectToXml(nfeRt);
		// Remove a declaração XML duplicada do resultado
		String xmlFinalRtLimpo = xmlFinalRt.replaceFirst("<\\?\\s*xml[^>]*\\?>\\s*", "");

		// The <root> wrapper is used only when the config asks for the TR output pattern and the
		// module is PASTAS. In every other case the original document is kept and only its <NFe>
		// text is swapped.
		if (processamentoDTO.getConfig() != null && processamentoDTO.getConfig().isPadraoSaidaTr()
				&& ModuloDfeConverterEnum.PASTAS.equals(modulo)) {
			// Para PASTAS, retorna apenas o bloco NFe processado dentro de <root>
			return "<?xml version=\"1.0\"?>\n<root>\n" + xmlFinalRtLimpo + "\n</root>";
		} else {
			// String.replace substitutes every occurrence of the extracted text, leaving whatever
			// surrounded the <NFe> block in the input unchanged.
			return xmlNormal.replace(xmlApenasNfe, xmlFinalRtLimpo);
		}
	}

	/**
	 * Picks the first tax class whose CST and class code equal the converter's, skipping classes
	 * with a null class code. ConverterValidacaoException is thrown here without a throws clause,
	 * so it is unchecked and propagates straight out of processarXml.
	 */
	static ClasseTributariaDTO getClassificacaoTributaria(ProcessamentoDTO processamentoDTO, DfeConverterNfeDTO converter,
	                                                      LocalDate dataNota, String docTipo) {
		final ClasseTributariaDTO classeTributaria = processamentoDTO.getClassesTributarias().stream()
				.filter(c -> c.getCodigoCst().equals(converter.getCstIbsCbs())
						&& c.getCodigoClassTrib() != null
						&& c.getCodigoClassTrib().equals(converter.getCclassTrib()))
				.findFirst()
				.orElse(null);

		if (classeTributaria == null) {
			throw new ConverterValidacaoException(
					"Classe Tributária não encontrada na tabela da Sefaz para CCLASS_TRIB=" + converter.getCclassTrib());
		}

		// Validação de vigência CST x CClassTrib
		String erroValidacao = ValidacaoTributacaoHelper.validarCstECClass(dataNota, classeTributaria, docTipo);
		// The helper returns null when the CST and class are valid for the date and document type;
		// otherwise it returns the message that becomes the exception text.
		if (erroValidacao != null) {
			throw new ConverterValidacaoException(erroValidacao);
		}
		return classeTributaria;
	}

	/**
	 * Base = vProd + vFrete + vSeg + vOutro − vDesc, minus PIS, COFINS, ICMS, ICMS UF destination,
	 * FCP, FCP UF destination, ICMS mono and ISSQN taken from the item's tax groups. Example: 100
	 * + 10 − 5 − 1.65 − 7.60 − 18 = 77.75.
	 */
	private BigDecimal calcularBaseCalculoIBSCBS(TNFe.InfNFe.Det det) {
		final BigDecimal vProd = getBigDecimalOrZero(det.getProd().getVProd());

		final BigDecimal vFrete = getBigDecimalOrZero(det.getProd().getVFrete());

		final BigDecimal vSeg = getBigDecimalOrZero(det.getProd().getVSeg());

		final BigDecimal vOutro = getBigDecimalOrZero(det.getProd().getVOutro());

		final BigDecimal vDesc = getBigDecimalOrZero(det.getProd().getVDesc());

		final List<JAXBElement<?>> impostos = det.getImposto().getContent();
		final BigDecimal vPIS = XmlImpostoUtil.getVPIS(impostos);
		final BigDecimal vCOFINS = XmlImpostoUtil.getVCOFINS(impostos);
		final BigDecimal vICMS = XmlImpostoUtil.getVICMS(impostos);
		final BigDecimal vICMSUFDest = XmlImpostoUtil.getVICMSUFDest(impostos);
		final BigDecimal vFCP = XmlImpostoUtil.getVFCP(impostos);
		final BigDecimal vFCPUFDest = XmlImpostoUtil.getVFCPUFDest(impostos);
		final BigDecimal vICMSMono = XmlImpostoUtil.getVICMSMono(impostos);
		final BigDecimal vISSQN = XmlImpostoUtil.getVISSQN(impostos);

		final BigDecimal baseCalculo = vProd.add(vFrete).add(vSeg).add(vOutro).subtract(vDesc).subtract(vPIS)
				.subtract(vCOFINS).subtract(vICMS)
				.subtract(vICMSUFDest)
				.subtract(vFCP)
				.subtract(vFCPUFDest)
				.subtract(vICMSMono)
				.subtract(vISSQN);
		// Clamps at zero: when deductions exceed the gross amount (say 10 − 12 = −2), the base is
		// 0, and so is every IBS/CBS value computed from it.
		return baseCalculo.max(BigDecimal.ZERO);
	}

	/**
	 * Reads the CST of each IPI, ICMS, PIS and COFINS group in the item's tax content. It then
	 * returns the first converter, in list order, whose CFOP is a suffix of the item's CFOP and
	 * whose codes and NCM pass Util.equalsCode. Codes not found stay null and are still compared.
	 */
	private DfeConverterNfeDTO getConverterByDet(TNFe.InfNFe.Det det, List<DfeConverterNfeDTO> converters,
			String cpfCnpjEmitente, String chaveNfe) throws ConverterNotFoundException {
		final String cfop = det.getProd().getCFOP();
		final String ncm = det.getProd().getNCM();

		// Extrair corretamente os valores dos impostos
		String cstIcms = null;
		String cstIpi = null;
		String cstPis = null;
		String cstCofins = null;

		// Extrair CST do ICMS, IPI, PIS e COFINS
		if (det.getImposto() != null && det.getImposto().getContent() != null) {
			// If the content held two groups of the same type, the later one's code would win,
			// since each assignment overwrites the variable.
			for (JAXBElement<?> e : det.getImposto().getContent()) {
				if (e.getValue() instanceof TIpi) {
					final TIpi ipi = (TIpi) e.getValue();
					if (ipi.getIPITrib() != null && ipi.getIPITrib().getCST() != null) {
						cstIpi = ipi.getIPITrib().getCST();
					} else if (ipi.getIPINT() != null && ipi.getIPINT().getCST() != null) {
						cstIpi = ipi.getIPINT().getCST();
					}
				} else if (e.getValue() instanceof TNFe.InfNFe.Det.Imposto.ICMS) {
					final TNFe.InfNFe.Det.Imposto.ICMS icms = (TNFe.InfNFe.Det.Imposto.ICMS) e.getValue();
					// The ICMSSN groups are checked before the ICMS CST groups, and the first
					// non-null group with a code wins. Its CSOSN lands in the same variable as a
					// CST, so one converter field is compared against either kind of code.
					if (icms.getICMSSN101() != null && icms.getICMSSN101().getCSOSN() != null) {
						cstIcms = icms.getICMSSN101().getCSOSN();
					} else if (icms.getICMSSN102() != null && icms.getICMSSN102().getCSOSN() != null) {
						cstIcms = icms.getICMSSN102().getCSOSN();
					} else if (icms.getICMSSN201() != null && icms.getICMSSN201().getCSOSN() != null) {
						cstIcms = icms.getICMSSN201().getCSOSN();
					} else if (icms.getICMSSN202() != null && icms.getICMSSN202().getCSOSN() != null) {
						cstIcms = icms.getICMSSN202().getCSOSN();
					} else if (icms.getICMSSN500() != null && icms.getICMSSN500().getCSOSN() != null) {
						cstIcms = icms.getICMSSN500().getCSOSN();
					} else if (icms.getICMSSN900() != null && icms.getICMSSN900().getCSOSN() != null) {
						cstIcms = icms.getICMSSN900().getCSOSN();
					} else if (icms.getICMS00() != null && icms.getICMS00().getCST() != null) {
						cstIcms = icms.getICMS00().getCST();
					} else if (icms.getICMS10() != null && icms.getICMS10().getCST() != null) {
						cstIcms = icms.getICMS10().getCST();
					} else if (icms.getICMS20() != null && icms.getICMS20().getCST() != null) {
						cstIcms = icms.getICMS20().getCST();
					} else if (icms.getICMS30() != null && icms.getICMS30().getCST() != null) {
						cstIcms = icms.getICMS30().getCST();
					} else if (icms.getICMS40() != null && icms.getICMS40().getCST() != null) {
						cstIcms = icms.getICMS40().getCST();
					} else if (icms.getICMS51() != null && icms.getICMS51().getCST() != null) {
						cstIcms = icms.getICMS51().getCST();
					} else if (icms.getICMS60() != null && icms.getICMS60().getCST() != null) {
						cstIcms = icms.getICMS60().getCST();
					} else if (icms.getICMS70() != null && icms.getICMS70().getCST() != null) {
						cstIcms = icms.getICMS70().getCST();
					} else if (icms.getICMS90() != null && icms.getICMS90().getCST() != null) {
						cstIcms = icms.getICMS90().getCST();
					}
				} else if (e.getValue() instanceof TNFe.InfNFe.Det.Imposto.PIS) {
					final TNFe.InfNFe.Det.Imposto.PIS pis = (TNFe.InfNFe.Det.Imposto.PIS) e.getValue();
					if (pis.getPISAliq() != null && pis.getPISAliq().getCST() != null) {
						cstPis = pis.getPISAliq().getCST();
					} else if (pis.getPISQtde() != null && pis.getPISQtde().getCST() != null) {
						cstPis = pis.getPISQtde().getCST();
					} else if (pis.getPISNT() != null && pis.getPISNT().getCST() != null) {
						cstPis = pis.getPISNT().getCST();
					} else if (pis.getPISOutr() != null && pis.getPISOutr().getCST() != null) {
						cstPis = pis.getPISOutr().getCST();
					}
				} else if (e.getValue() instanceof TNFe.InfNFe.Det.Imposto.COFINS) {
					final TNFe.InfNFe.Det.Imposto.COFINS cof = (TNFe.InfNFe.Det.Imposto.COFINS) e.getValue();
					if (cof.getCOFINSAliq() != null && cof.getCOFINSAliq().getCST() != null) {
						cstCofins = cof.getCOFINSAliq().getCST();
					} else if (cof.getCOFINSQtde() != null && cof.getCOFINSQtde().getCST() != null) {
						cstCofins = cof.getCOFINSQtde().getCST();
					} else if (cof.getCOFINSNT() != null && cof.getCOFINSNT().getCST() != null) {
						cstCofins = cof.getCOFINSNT().getCST();
					} else if (cof.getCOFINSOutr() != null && cof.getCOFINSOutr().getCST() != null) {
						cstCofins = cof.getCOFINSOutr().getCST();
					}
				}
			}
		}

		// Variáveis finais para uso na lambda
		final String fCstIcms = cstIcms;
		final String fCstIpi = cstIpi;
		final String fCstPis = cstPis;
		final String fCstCofins = cstCofins;

		log.debug(
				"Valores extraídos - CFOP: {}, CST_ICMS: {}, CST_IPI: {}, CST_PIS: {}, CST_COFINS: {}, NCM: {}",
				cfop, fCstIcms, fCstIpi, fCstPis, fCstCofins, ncm);

		// endsWith lets a converter store a shorter CFOP: a converter CFOP of 102 matches item
		// CFOPs 5102 and 6102. When several converters match, list order decides. The exception
		// carries the key and emitter so the caller can report the document.
		return converters.stream()
				.filter(c -> (cfop.endsWith(c.getCfop()) &&
						Util.equalsCode(fCstIcms, c.getCstIcms()) &&
						Util.equalsCode(fCstIpi, c.getCstIpi()) &&
						Util.equalsCode(fCstPis, c.getCstPis()) &&
						Util.equalsCode(fCstCofins, c.getCstCofins()) &&
						Util.equalsCode(ncm, c.getNcm())))
				.findFirst()
				.orElseThrow(() -> new ConverterNotFoundException(
						String.format(
								"Converter não encontrado para CNPJ_EMITENTE=%s, CFOP=%s%s%s%s%s%s",
								cpfCnpjEmitente, cfop,
								", CST_ICMS/CSOSN=" + fCstIcms,
								", CST_IPI=" + fCstIpi,
								", CST_PIS=" + fCstPis,
								", CST_COFINS=" + fCstCofins,
								", NCM=" + ncm),
						chaveNfe, cpfCnpjEmitente));
	}

	/**
	 * vDif, vDevTrib, vCredPres and vCredPresCondSus are always written as the fixed string 0.00.
	 * vIBS is the UF total plus the municipal total before formatting; for example, 0.10 + 0.05
	 * gives 0.15.
	 */
	static TIBSCBSMonoTot preencheTotaisIbsCbs(Map<String, BigDecimal> mapTotais) {
		final TIBSCBSMonoTot totalIbsCbs = new TIBSCBSMonoTot();
		totalIbsCbs.setVBCIBSCBS(getValor2Casas(mapTotais.get(TOTAL_BC_IBS_CBS)));

		// Criação correta do bloco gIBS
		TIBSCBSMonoTot.GIBS gIbs = new TIBSCBSMonoTot.GIBS();

		// Preenchimento de GIBSUF
		TIBSCBSMonoTot.GIBS.GIBSUF gIbsUF = new TIBSCBSMonoTot.GIBS.GIBSUF();
		gIbsUF.setVDif("0.00");
		gIbsUF.setVDevTrib("0.00");
		gIbsUF.setVIBSUF(getValor2Casas(mapTotais.get(TOTAL_IBS_UF)));
		gIbs.setGIBSUF(gIbsUF);

		// Preenchimento de GIBSMun
		TIBSCBSMonoTot.GIBS.GIBSMun gIbsMun = new TIBSCBSMonoTot.GIBS.GIBSMun();
		gIbsMun.setVDif("0.00");
		gIbsMun.setVDevTrib("0.00");
		gIbsMun.setVIBSMun(getValor2Casas(mapTotais.get(TOTAL_IBS_MUN)));
		gIbs.setGIBSMun(gIbsMun);

		// gIBS - Totais gerais
		gIbs.setVIBS(getValor2Casas(mapTotais.get(TOTAL_IBS_UF).add(mapTotais.get(TOTAL_IBS_MUN))));
		gIbs.setVCredPres("0.00");
		gIbs.setVCredPresCondSus("0.00");

		totalIbsCbs.setGIBS(gIbs);

		// Criação e preenchimento correto do bloco gCBS
		TIBSCBSMonoTot.GCBS gCbs = new TIBSCBSMonoTot.GCBS();
		gCbs.setVDif("0.00");
		gCbs.setVDevTrib("0.00");
		gCbs.setVCBS(getValor2Casas(mapTotais.get(TOTAL_CBS)));
		gCbs.setVCredPres("0.00");
		gCbs.setVCredPresCondSus("0.00");

		totalIbsCbs.setGCBS(gCbs);

		return totalIbsCbs;
	}

	/**
	 * Always returns a block with the converter's CST and cClassTrib. gIBSCBS is filled, and the
	 * totals map updated, only when the class has indIBSCBS set; otherwise this item adds nothing
	 * to the totals. somenteCstClass is true when none of the five class flags is set.
	 */
	static TTribNFe montaImpostosIBSCBS(DfeConverterNfeDTO converter, BigDecimal baseCalculo, Map<String, BigDecimal> mapTotais, ClasseTributariaDTO classeTributaria, String chaveNfe) throws ConverterValidacaoException {
		final String cstIbsCbs = converter.getCstIbsCbs();
		final String cClassTrib = converter.getCclassTrib();

		boolean somenteCstClass = false;
		if (classeTributaria != null) {
			somenteCstClass = !classeTributaria.isIndIBSCBS()
					&& !classeTributaria.isIndIBSCBSMono()
					&& !classeTributaria.isIndRedutorBC()
					&& !classeTributaria.isIndDif()
					&& !classeTributaria.isIndTransfCred();
		}

		final TTribNFe ibsCbs = new TTribNFe();
		ibsCbs.setCST(cstIbsCbs);
		ibsCbs.setCClassTrib(cClassTrib);

		// se indIBSCBS estiver habilitado no cadastro tabela54
		if (!somenteCstClass && classeTributaria != null && classeTributaria.isIndIBSCBS()) {
			final TCIBS gIBSCBS = new TCIBS();
			// vBC comes from the raw base, and that same raw base is what gets summed into
			// TOTAL_BC_IBS_CBS below.
			gIBSCBS.setVBC(getValor2Casas(baseCalculo));

			// Validação regular
			boolean isTribRegular = classeTributaria.isIndTribRegular();

			// Para tributação regular os valores de aliquota são zerados
			// GIBSUF - usando classeTributaria para decidir usar redutor
			TCIBS.GIBSUF gIBSUF = criarGIBSUF(converter, classeTributaria, baseCalculo, classeTributaria.isIndRedAliq(),
					isTribRegular);
			gIBSCBS.setGIBSUF(gIBSUF);

			// GIBSMun - usando classeTributaria para decidir usar redutor.
			TCIBS.GIBSMun gIBSMun = criarGIBSMun(converter, classeTributaria, baseCalculo, classeTributaria.isIndRedAliq(),
					isTribRegular);
			gIBSCBS.setGIBSMun(gIBSMun);

			// vIBS
			gIBSCBS.setVIBS(getValor2Casas(new BigDecimal(gIBSUF.getVIBSUF()).add(new BigDecimal(gIBSMun.getVIBSMun()))));

			// GCBS - usando classeTributaria para decidir usar redutor.
			// Para tributação regular os valores de aliquota são zerados
			TCIBS.GCBS gCBS = criarGCBS(converter, classeTributaria, baseCalculo, classeTributaria.isIndRedAliq(),
					isTribRegular);
			gIBSCBS.setGCBS(gCBS);

			// verifica se deve criar a tag gTribRegular
			if (isTribRegular) {
				// With indTribRegular the groups above carry rate and value 0, so the converter's
				// actual rates are applied here instead; a blank regular class code makes
				// criarGTribRegular throw.
				TTribRegular gTribRegular = criarGTribRegular(converter, baseCalculo, chaveNfe);
				gIBSCBS.setGTribRegular(gTribRegular);
			}

			// Acumulando os totais
			mapTotais.merge(TOTAL_BC_IBS_CBS, baseCalculo, BigDecimal::add);
			mapTotais.merge(TOTAL_IBS_UF, new BigDecimal(gIBSUF.getVIBSUF()), BigDecimal::add);
			mapTotais.merge(TOTAL_IBS_MUN, new BigDecimal(gIBSMun.getVIBSMun()), BigDecimal::add);
			mapTotais.merge(TOTAL_CBS, new BigDecimal(gCBS.getVCBS()), BigDecimal::add);

			ibsCbs.setGIBSCBS(gIBSCBS);
		}

		return ibsCbs;
	}

	/**
	 * The rate is the converter's IBS UF rate, or 0 under regular taxation. With exigeRedutor (the
	 * class's indRedAliq), a gRed group is added, and the effective rate read back from the string
	 * gRed stores is used. Value = base × rate/100: base 1000 at rate 0.1 gives 1000 × 0.00100 =
	 * 1.00000 before getValor2Casas.
	 */
	static TCIBS.GIBSUF criarGIBSUF(DfeConverterNfeDTO converter, ClasseTributariaDTO classeTributaria,
							   BigDecimal baseCalculo, boolean exigeRedutor, boolean isTribRegular) {
		final TCIBS.GIBSUF gIBSUF = new TCIBS.GIBSUF();

		// verificar se deve usar a aliquota do converter ou zero se for tributação
		// regular
		BigDecimal aliq = isTribRegular ? BigDecimal.ZERO : getOrZero(converter.getAliqIbsUf());
		gIBSUF.setPIBSUF(getValor4Casas(aliq));

		// verificar se deve usar o redutor com base no cadastro tabela54
		BigDecimal percentRed = getOrZero(
				classeTributaria != null ? classeTributaria.getPercentualReducaoIBS() : null);

		// aliquota efetiva para calculo do valor do imposto
		BigDecimal aliqEfet = aliq;
		if (exigeRedutor) {
			TRed gRed = criarRedutor(percentRed, aliq);
			gIBSUF.setGRed(gRed);
			aliqEfet = new BigDecimal(gRed.getPAliqEfet());
		}
		// The division keeps only 5 decimals, so a rate with four decimals loses digits: 0.1234 /
		// 100 becomes 0.00123 rather than 0.001234.
		BigDecimal valor = baseCalculo.multiply(aliqEfet.divide(BigDecimal.valueOf(100), 5, RoundingMode.HALF_UP));
		gIBSUF.setVIBSUF(getValor2Casas(valor)); // NOSONAR
		return gIBSUF;
	}

	/**
	 * Same steps as criarGIBSUF but with the municipal rate; the reduction percentage is the
	 * class's IBS one, shared with the UF group.
	 */
	static TCIBS.GIBSMun criarGIBSMun(DfeConverterNfeDTO converter, ClasseTributariaDTO classeTributaria,
							   BigDecimal baseCalculo, boolean exigeRedutor, boolean isTribRegular) {
		final TCIBS.GIBSMun gIBSMun = new TCIBS.GIBSMun();

		// verificar se deve usar a aliquota do converter ou zero se for tributação
		// regular
		BigDecimal aliq = isTribRegular ? BigDecimal.ZERO : getOrZero(converter.getAliqIbsMun());
		gIBSMun.setPIBSMun(getValor4Casas(aliq));

		// verificar se deve usar o redutor com base no cadastro tabela54
		BigDecimal percentRed = getOrZero(
				classeTributaria != null ? classeTributaria.getPercentualReducaoIBS() : null);

		// aliquota efetiva para calculo do valor do imposto
		BigDecimal aliqEfet = aliq;
		if (exigeRedutor) {
			TRed gRed = criarRedutor(percentRed, aliq);
			gIBSMun.setGRed(gRed);
			aliqEfet = new BigDecimal(gRed.getPAliqEfet());
		}
		BigDecimal valor = baseCalculo.multiply(aliqEfet.divide(BigDecimal.valueOf(100), 5, RoundingMode.HALF_UP));
		gIBSMun.setVIBSMun(getValor2Casas(valor));
		return gIBSMun;
	}

	/**
	 * Same steps as criarGIBSUF, using the converter's CBS rate and the class's CBS reduction
	 * percentage.
	 */
	static TCIBS.GCBS criarGCBS(DfeConverterNfeDTO converter, ClasseTributariaDTO classeTributaria,
							   BigDecimal baseCalculo, boolean exigeRedutor, boolean isTribRegular) {
		final TCIBS.GCBS gCBS = new TCIBS.GCBS();

		// verificar se deve usar a aliquota do converter ou zero se for tributação
		// regular
		BigDecimal aliq = isTribRegular ? BigDecimal.ZERO : getOrZero(converter.getAliqCbs());
		gCBS.setPCBS(getValor4Casas(aliq));

		// verificar se deve usar o redutor com base no cadastro tabela54
		BigDecimal percentRed = getOrZero(
				classeTributaria != null ? classeTributaria.getPercentualReducaoCBS() : null);

		// aliquota efetiva para calculo do valor do imposto
		BigDecimal aliqEfet = aliq;
		if (exigeRedutor) {
			TRed gRed = criarRedutor(percentRed, aliq);
			gCBS.setGRed(gRed);
			aliqEfet = new BigDecimal(gRed.getPAliqEfet());
		}
		BigDecimal valor = baseCalculo.multiply(aliqEfet.divide(BigDecimal.valueOf(100), 5, RoundingMode.HALF_UP));
		gCBS.setVCBS(getValor2Casas(valor));
		return gCBS;
	}

	/**
	 * Cria a instância de TTribRegular com os dados necessários.
	 * 
	 * @param converter    O DTO com os dados do conversor.
	 * @param baseCalculo  A base de cálculo do imposto.
	 * @param chaveNfe     Chave da NFe para registro de erro.
	 * @return Instância de TTribRegular.
	 * @throws ConverterValidacaoException se a classificação tributária regular não estiver informada.
	 */
	static TTribRegular criarGTribRegular(DfeConverterNfeDTO converter, BigDecimal baseCalculo, String chaveNfe) throws ConverterValidacaoException {
		// Verifica se o CClassTrib regular está preenchido
		if (converter.getCclassTribRegular() != null && !converter.getCclassTribRegular().trim().isEmpty()) {
			// Only the regular class code is checked; CSTReg is copied from the converter as is.
			// The rates here always come from the converter, with no reduction. With base 1000 and
			// a CBS rate of 0.9, vTribRegCBS is 1000 × 0.00900 = 9.00000 before formatting.
			TTribRegular gTribRegular = new TTribRegular();

			// Seta os CST's Regulares
			gTribRegular.setCSTReg(converter.getCstIbsCbsRegular());
			gTribRegular.setCClassTribReg(converter.getCclassTribRegular());

			// Cálculo para IBS UF
			BigDecimal pAliqEfetRegIBSUF = getOrZero(converter.getAliqIbsUf());
			gTribRegular.setPAliqEfetRegIBSUF(getValor4Casas(pAliqEfetRegIBSUF));

			BigDecimal vTribRegIBSUF = baseCalculo.multiply(pAliqEfetRegIBSUF.divide(BigDecimal.valueOf(100), 5, RoundingMode.HALF_UP));
			gTribRegular.setVTribRegIBSUF(getValor2Casas(vTribRegIBSUF));

			// Cálculo para IBS MUN
			BigDecimal pAliqEfetRegIBSMun = getOrZero(converter.getAliqIbsMun());
			gTribRegular.setPAliqEfetRegIBSMun(getValor4Casas(pAliqEfetRegIBSMun));

			BigDecimal vTribRegIBSMun = baseCalculo.multiply(pAliqEfetRegIBSMun.divide(BigDecimal.valueOf(100), 5, RoundingMode.HALF_UP));
			gTribRegular.setVTribRegIBSMun(getValor2Casas(vTribRegIBSMun));

			// Cálculo para CBS
			BigDecimal pAliqEfetRegCBS = getOrZero(converter.getAliqCbs());
			gTribRegular.setPAliqEfetRegCBS(getValor4Casas(pAliqEfetRegCBS));

			BigDecimal vTribRegCBS = baseCalculo.multiply(pAliqEfetRegCBS.divide(BigDecimal.valueOf(100), 5, RoundingMode.HALF_UP));
			gTribRegular.setVTribRegCBS(getValor2Casas(vTribRegCBS));

			return gTribRegular;
		} else {
			// The message names the document key and the main cClassTrib, and it is logged before
			// being thrown.
			String mensagemErro = String.format("Tributação Regular obrigatória mas não informado. Chave %s, Class. Trib. %s",
					chaveNfe, converter.getCclassTrib());

			log.error(mensagemErro);
			throw new ConverterValidacaoException(mensagemErro);
		}
	}

	/**
	 * Effective rate = rate × (1 − reduction/100), with the fraction held to 5 decimals. Example:
	 * rate 0.9 and reduction 60 give 0.9 × 0.40000 = 0.360000, which is stored through
	 * getValor4Casas along with the reduction itself.
	 */
	private static TRed criarRedutor(BigDecimal percentualReducao, BigDecimal aliqOriginal) {
		TRed gRed = new TRed();
		gRed.setPRedAliq(getValor4Casas(percentualReducao));
		BigDecimal aliqEfet = aliqOriginal.multiply(
				BigDecimal.ONE.subtract(percentualReducao.divide(BigDecimal.valueOf(100), 5, RoundingMode.HALF_UP)));
		gRed.setPAliqEfet(getValor4Casas(aliqEfet));
		return gRed;
	}

	/**
	 * Verifica se algum item (det) do objeto TNFe possui a tag IBSCBS
	 */
	private static boolean hasAnyIBSCBSTagInNFe(TNFe nfeRt) {
		if (nfeRt == null || nfeRt.getInfNFe() == null) {
			return false;
		}

		// Verifica nos detalhes
		List<TNFe.InfNFe.Det> dets = nfeRt.getInfNFe().getDet();
		if (dets == null || dets.isEmpty()) {
			return false;
		}

		// Returns on the first item found; items without imposto are skipped rather than counted
		// as a match.
		for (TNFe.InfNFe.Det det : dets) {
			if (det == null || det.getImposto() == null) {
				continue;
			}
			if (hasIBSCBSTag(det.getImposto())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Verifica se o objeto Imposto possui a tag IBSCBS
	 */
	private static boolean hasIBSCBSTag(TNFe.InfNFe.Det.Imposto imposto) {
		if (imposto == null || imposto.getContent() == null) {
			return false;
		}

		// The name-or-type test here must stay in step with the removeIf predicate in
		// removerTagsIBSCBSExistentes, so that every block detected is also one that gets removed.
		for (JAXBElement<?> elem : imposto.getContent()) {
			if (elem == null) {
				continue;
			}

			// Verifica pelo nome da tag
			QName name = elem.getName();
			// The local name is compared case-insensitively, and the namespace is ignored.
			if (name != null && "IBSCBS".equalsIgnoreCase(name.getLocalPart())) {
				return true;
			}

			// Verifica pelo tipo Java
			Object val = elem.getValue();
			if (val instanceof TTribNFe) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Verifica se o objeto TNFe possui o bloco IBSCBSTot
	 */
	private static boolean hasIBSCBSTot(TNFe nfeRt) {
		if (nfeRt == null || nfeRt.getInfNFe() == null || nfeRt.getInfNFe().getTotal() == null) {
			return false;
		}
		return nfeRt.getInfNFe().getTotal().getIBSCBSTot() != null;
	}

	/**
	 * Remove todas as tags IBSCBS existentes nos itens da NFe
	 */
	private static void removerTagsIBSCBSExistentes(TNFe nfeRt) {
		if (nfeRt == null || nfeRt.getInfNFe() == null) {
			return;
		}

		List<TNFe.InfNFe.Det> dets = nfeRt.getInfNFe().getDet();
		if (dets == null || dets.isEmpty()) {
			return;
		}

		// Counts items that lost at least one element, not the number of elements removed.
		int totalRemovidos = 0;
		for (TNFe.InfNFe.Det det : dets) {
			if (det == null || det.getImposto() == null || det.getImposto().getContent() == null) {
				continue;
			}

			// Remove os elementos IBSCBS do conteúdo do imposto
			List<JAXBElement<?>> content = det.getImposto().getContent();
			// Same name-or-type test as hasIBSCBSTag; null elements are kept.
			boolean removeu = content.removeIf(elem -> {
				if (elem == null) {
					return false;
				}
				// Verifica pelo nome da tag
				QName name = elem.getName();
				if (name != null && "IBSCBS".equalsIgnoreCase(name.getLocalPart())) {
					return true;
				}
				// Verifica pelo valor
				Object val = elem.getValue();
				return val instanceof TTribNFe;
			});

			if (removeu) {
				totalRemovidos++;
			}
		}

		if (totalRemovidos > 0) {
			log.info("Removidas {} tags IBSCBS existentes dos itens da NFe", totalRemovidos);
		}
	}

	/**
	 * Remove o bloco IBSCBSTot existente do total da NFe
	 */
	private static void removerIBSCBSTotExistente(TNFe nfeRt) {
		// Does nothing when the total or its IBSCBSTot is missing, so it can run right after the
		// item removal without extra checks.
		if (nfeRt == null || nfeRt.getInfNFe() == null || nfeRt.getInfNFe().getTotal() == null) {
			return;
		}

		TNFe.InfNFe.Total total = nfeRt.getInfNFe().getTotal();
		// Setting null drops the group from serialization until processarXml sets a fresh one
		// after all items are processed.
		if (total.getIBSCBSTot() != null) {
			total.setIBSCBSTot(null);
			log.info("Removido bloco IBSCBSTot existente do total da NFe");
		}
	}

}
