/*
 * Rewrites an NF-e XML whose item taxes are listed as `<imposto>` blocks tagged with `<codigo>`,
 * inserting an IBS/CBS tax block into each item and an IBS/CBS totals group into the totals.
 * processarXmlTotvs parses the XML once with XmlNfeUtil to read structured values, while it edits
 * a separate string copy by text searches and splicing. For each item it chooses a converter by
 * CFOP, CSTs and NCM, computes a base value from the item, and hands both to NfeService. The
 * totals map is shared by the per-item calls and is read only after the item loop ends, to build
 * the totals group and the optional vNFTot.
 */
package br.com.jalravia.dfeconverter.service;

import br.com.swconsultoria.nfe.exception.NfeException;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TTribNFe;
import br.com.swconsultoria.nfe.util.XmlNfeUtil;
import br.com.jalravia.dfeconverter.exception.ConverterNotFoundException;
import br.com.jalravia.dfeconverter.exception.ConverterValidacaoException;
import br.com.jalravia.dfeconverter.exception.IgnorarReformaTributariaException;
import br.com.jalravia.dfeconverter.model.dto.ProcessamentoDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.ClasseTributariaDTO;
import br.com.jalravia.dfeconverter.model.dto.tracker.DfeConverterNfeDTO;
import br.com.jalravia.dfeconverter.util.Util;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NfeTotvsService {

    private static final Logger log = LoggerFactory.getLogger(NfeTotvsService.class);

    /**
     * Keys of the totals map; all four start at zero so the map passed to each montaImpostosIBSCBS
     * call and later read by preencheTotaisIbsCbs and the vNFTot sum holds every key.
     */
    private static final String TOTAL_BC_IBS_CBS = "TOTAL_BC_IBS_CBS";
    private static final String TOTAL_IBS_UF = "TOTAL_IBS_UF";
    private static final String TOTAL_IBS_MUN = "TOTAL_IBS_MUN";
    private static final String TOTAL_CBS = "TOTAL_CBS";
    /**
     * Literal (quoted) pattern used only to count how many `<imposto>` blocks an item has.
     */
    private static final Pattern IMPOSTO_PATTERN = Pattern.compile(Pattern.quote("<imposto>"));


    /**
     * Returns the edited XML string. The parsed TNFe and the string copy are kept apart, so
     * inserted text never shifts anything read from the object.
     */
    public String processarXmlTotvs(final String xmlNormal, ProcessamentoDTO processamentoDTO) throws NfeException, JAXBException, ConverterNotFoundException, ConverterValidacaoException, IgnorarReformaTributariaException {
        // Removes the NFe root opening tag, only in this exact form with the portal namespace, and
        // its closing tag, then prepends a declaration; all later edits work on this string.
        var xmlOriginal = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                xmlNormal.replace("<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">", "").replace("</NFe>", "");
        Map<String, BigDecimal> mapTotais = new HashMap<>();
        mapTotais.put(TOTAL_BC_IBS_CBS, BigDecimal.ZERO);
        mapTotais.put(TOTAL_IBS_UF, BigDecimal.ZERO);
        mapTotais.put(TOTAL_IBS_MUN, BigDecimal.ZERO);
        mapTotais.put(TOTAL_CBS, BigDecimal.ZERO);

        TNFe nfeRt = (TNFe) XmlNfeUtil.xmlToObject(xmlNormal, TNFe.class);

        // The CNPJ is preferred and the CPF used when it is null; the result must equal a
        // converter's getCnpjEmitente exactly to keep that converter.
        var cpfCnpjEmitente = nfeRt.getInfNFe().getEmit().getCNPJ() != null ? nfeRt.getInfNFe().getEmit().getCNPJ() : nfeRt.getInfNFe().getEmit().getCPF();
        // Drops the first three characters of the Id attribute to get the access key used in logs
        // and exceptions.
        var chNFe = nfeRt.getInfNFe().getId().substring(3);
        log.info("Processando NFe TOTVs - Chave: {}, Emitente: {}", chNFe, cpfCnpjEmitente);

        var converters = processamentoDTO.getConverters()
                .stream().filter(c -> c.getCnpjEmitente().equals(cpfCnpjEmitente)).collect(Collectors.toList());
        var docTipo = "NFE";

        LocalDate dataNota = Util.converteStringToLocalDate(nfeRt.getInfNFe().getIde().getDhEmi());
        // Items are located by the exact text `<det nItem="i">` with i counted from 1, and paired
        // with the parsed list at i - 1, so nItem numbering and list order must agree.
        for (int i = 1; i <= nfeRt.getInfNFe().getDet().size(); i++) {
            var indexInicial = xmlOriginal.indexOf("<det nItem=\"" + i + "\">");
            var indexFinal = xmlOriginal.indexOf("</det>", indexInicial);
            // Adding 6, the length of "</det>", keeps the closing tag inside xmlDet.
            var xmlDet = xmlOriginal.substring(indexInicial, indexFinal + 6);

            DfeConverterNfeDTO converter = getConverterByDet(xmlDet, converters, cpfCnpjEmitente, chNFe);
            ClasseTributariaDTO classeTributaria = NfeService.getClassificacaoTributaria(processamentoDTO, converter, dataNota, docTipo);

            TNFe.InfNFe.Det det = nfeRt.getInfNFe().getDet().get(i - 1);
            BigDecimal baseCalculo = calcularBaseCalculoIBSCBS(det, xmlDet);

            TTribNFe ibsCbs = NfeService.montaImpostosIBSCBS(converter, baseCalculo, mapTotais, classeTributaria, chNFe);

            // The tax object is serialized under root "Tributo", its declaration and namespace
            // removed, then wrapped with `<imposto><codigo>IBSCBS</codigo>` to match the layout of
            // the item's other tax blocks.
            var xmlIbsCbs = "<imposto><codigo>IBSCBS</codigo>" + XmlNfeUtil.objectToXml(ibsCbs, TTribNFe.class, "Tributo")
                    .replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "")
                    .replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "")
                    .replace(" xmlns=\"http://www.portalfiscal.inf.br/nfe\"", "") + "</imposto>";

            // the IBS/CBS block goes right after the item's COFINS tax
            var indexCofins = xmlOriginal.indexOf("<codigo>COFINS</codigo>", indexInicial);
            // Searching from the COFINS code finds that block's own closing tag; adding 10, the
            // length of "</imposto>", puts the insertion point just after it.
            var indexUltimoImposto = xmlOriginal.indexOf("</imposto>", indexCofins) + 10;

            // Splicing inside item i leaves later items findable by their opening text, since only
            // positions change.
            xmlOriginal = xmlOriginal.substring(0, indexUltimoImposto) + xmlIbsCbs + xmlOriginal.substring(indexUltimoImposto);
        }

        // Built only after every item has passed through montaImpostosIBSCBS with the shared map.
        TIBSCBSMonoTot totalIbsCbs = NfeService.preencheTotaisIbsCbs(mapTotais);
        String totaisIbsCbs = XmlNfeUtil.objectToXml(totalIbsCbs, TIBSCBSMonoTot.class, "IBSCBSTot")
                .replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "")
                .replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "")
                .replace(" xmlns=\"http://www.portalfiscal.inf.br/nfe\"", "");

        // The totals group goes before an existing `<vNFTot>`, or before `</total>` when there is
        // none.
        int indexVnTot = xmlOriginal.indexOf("<vNFTot>");
        if (indexVnTot == -1) {
            indexVnTot = xmlOriginal.indexOf("</total>");
        }
        xmlOriginal = xmlOriginal.substring(0, indexVnTot) + totaisIbsCbs + xmlOriginal.substring(indexVnTot);

        // Skipped when there is no config.
        if (processamentoDTO.getConfig() != null && processamentoDTO.getConfig().isNfeCriarTagVNFTot()) {
            // Example: vNF 100.00 with IBS UF 0.10, IBS municipal 0.00 and CBS 0.90 gives 101.00,
            // written with two decimals by Util.getValor2Casas.
            BigDecimal vnfTot = new BigDecimal(nfeRt.getInfNFe().getTotal().getICMSTot().getVNF())
                    .add(mapTotais.get(TOTAL_IBS_UF))
                    .add(mapTotais.get(TOTAL_IBS_MUN))
                    .add(mapTotais.get(TOTAL_CBS));
            // Points just past the inserted totals group, so the new vNFTot follows IBSCBSTot
            // directly.
            int indexFimTot = indexVnTot + totaisIbsCbs.length();
            xmlOriginal = xmlOriginal.substring(0, indexFimTot) + "<vNFTot>" + Util.getValor2Casas(vnfTot) + "</vNFTot>" + xmlOriginal.substring(indexFimTot);
        }

        return xmlOriginal;
    }

    /**
     * Base is vProd + vFrete + vSeg + vOutro - vDesc minus the item's tax values read from its
     * XML. Example: 100 + 10 - 5 - ICMS 18 - PIS 1.65 - COFINS 7.60 = 77.75. The ICMSST value is
     * subtracted through vICMSUFDest; vFCP, vFCPUFDest, vICMSMono and vISSQN stay zero here.
     */
    private BigDecimal calcularBaseCalculoIBSCBS(TNFe.InfNFe.Det det, String detXml) {
        BigDecimal vProd = Util.getBigDecimalOrZero(det.getProd().getVProd());
        BigDecimal vFrete = Util.getBigDecimalOrZero(det.getProd().getVFrete());
        BigDecimal vSeg = Util.getBigDecimalOrZero(det.getProd().getVSeg());
        BigDecimal vOutro = Util.getBigDecimalOrZero(det.getProd().getVOutro());
        BigDecimal vDesc = Util.getBigDecimalOrZero(det.getProd().getVDesc());

        BigDecimal vPIS = BigDecimal.ZERO;
        BigDecimal vCOFINS = BigDecimal.ZERO;
        BigDecimal vICMS = BigDecimal.ZERO;
        BigDecimal vICMSUFDest = BigDecimal.ZERO;
        BigDecimal vFCP = BigDecimal.ZERO;
        BigDecimal vFCPUFDest = BigDecimal.ZERO;
        BigDecimal vICMSMono = BigDecimal.ZERO;
        BigDecimal vISSQN = BigDecimal.ZERO;

        // Counting first fixes how many blocks the loop walks; ultimoIndex moves to each closing
        // tag so every search starts after the previous block.
        Matcher m = IMPOSTO_PATTERN.matcher(detXml);
        int count = 0;
        while (m.find()) {
            count++;
        }
        int ultimoIndex = 0;
        for (int i = 0; i < count; i++) {
            var indexInicial = detXml.indexOf("<imposto>", ultimoIndex);
            ultimoIndex = detXml.indexOf("</imposto>", indexInicial);

            var xmlImposto = detXml.substring(indexInicial, ultimoIndex + "</imposto>".length());

            // Checks include the closing `</codigo>`, so an ICMSST block does not match ICMS; when
            // a code repeats, its last block's value wins.
            if (xmlImposto.contains("<codigo>ICMS</codigo>")) {
                vICMS = new BigDecimal(Util.getConteudoTag(xmlImposto, "valor"));
            } else if (xmlImposto.contains("<codigo>ICMSST</codigo>")) {
                vICMSUFDest = new BigDecimal(Util.getConteudoTag(xmlImposto, "valor"));
            } else if (xmlImposto.contains("<codigo>PIS</codigo>")) {
                vPIS = new BigDecimal(Util.getConteudoTag(xmlImposto, "valor"));
            } else if (xmlImposto.contains("<codigo>COFINS</codigo>")) {
                vCOFINS = new BigDecimal(Util.getConteudoTag(xmlImposto, "valor"));
            }
        }

        return vProd.add(vFrete).add(vSeg).add(vOutro)
                .subtract(vDesc).subtract(vPIS).subtract(vCOFINS)
                .subtract(vICMS).subtract(vICMSUFDest).subtract(vFCP)
                .subtract(vFCPUFDest).subtract(vICMSMono).subtract(vISSQN);
    }

    /**
     * Picks the first converter, in list order, whose CFOP and codes match the item; the list is
     * already filtered to this emitter.
     */
    private DfeConverterNfeDTO getConverterByDet(String det, List<DfeConverterNfeDTO> converters,
                                                 String cpfCnpjEmitente, String chaveNfe) throws ConverterNotFoundException {
        // CFOP and NCM come from the first such tag inside the item XML.
        String cfop = Util.getConteudoTag(det, "CFOP");
        String ncm = Util.getConteudoTag(det, "NCM");
        String cstIcms = null;
        String cstIpi = null;
        String cstPis = null;
        String cstCofins = null;

        Matcher m = IMPOSTO_PATTERN.matcher(det);
        int count = 0;
        while (m.find()) {
            count++;
        }
        int ultimoIndex = 0;
        for (int i = 0; i < count; i++) {
            var indexInicial = det.indexOf("<imposto>", ultimoIndex);
            ultimoIndex = det.indexOf("</imposto>", indexInicial);

            var xmlImposto = det.substring(indexInicial, ultimoIndex + "</imposto>".length());

            // Each CST comes from the block with that code; a code whose block is absent stays
            // null and is compared as null by Util.equalsCode.
            if (xmlImposto.contains("<codigo>IPI</codigo>")) {
                cstIpi = Util.getConteudoTag(xmlImposto, "CST");
            } else if (xmlImposto.contains("<codigo>ICMS</codigo>")) {
                cstIcms = Util.getConteudoTag(xmlImposto, "CST");
            } else if (xmlImposto.contains("<codigo>PIS</codigo>")) {
                cstPis = Util.getConteudoTag(xmlImposto, "CST");
            } else if (xmlImposto.contains("<codigo>COFINS</codigo>")) {
                cstCofins = Util.getConteudoTag(xmlImposto, "CST");
            }
        }

        // Final copies so the filter lambda can capture the values.
        final String fCstIcms = cstIcms;
        final String fCstIpi = cstIpi;
        final String fCstPis = cstPis;
        final String fCstCofins = cstCofins;

        log.debug("Valores extraídos - CFOP: {}, CST_ICMS: {}, CST_IPI: {}, CST_PIS: {}, CST_COFINS: {}, NCM: {}",
                cfop, fCstIcms, fCstIpi, fCstPis, fCstCofins, ncm);

        // CFOP matches when the item CFOP ends with the converter's, e.g. converter "102" matches
        // item "5102". With no match, the exception carries the emitter, CFOP, all CSTs, NCM and
        // the key.
        return converters
                .stream()
                .filter(c -> cfop.endsWith(c.getCfop()) &&
                        Util.equalsCode(fCstIcms, c.getCstIcms()) &&
                        Util.equalsCode(fCstIpi, c.getCstIpi()) &&
                        Util.equalsCode(fCstPis, c.getCstPis()) &&
                        Util.equalsCode(fCstCofins, c.getCstCofins()) &&
                        Util.equalsCode(ncm, c.getNcm()))
                .findFirst()
                .orElseThrow(() -> new ConverterNotFoundException(
                        String.format("Converter não encontrado para CNPJ_EMITENTE=%s, CFOP=%s%s%s%s%s%s",
                                cpfCnpjEmitente,
                                cfop,
                                ", CST_ICMS/CSOSN=" + fCstIcms,
                                ", CST_IPI=" + fCstIpi,
                                ", CST_PIS=" + fCstPis,
                                ", CST_COFINS=" + fCstCofins,
                                ", NCM=" + ncm),
                        chaveNfe, cpfCnpjEmitente));
    }
}
