/*
 * Checks an IBS/CBS tax class against a document type and a note date, returning the first failure
 * as a Portuguese message, or null when every check passes. The checks run in this order: class
 * missing, document type not allowed, date before the start of validity, date after its end.
 */
package br.com.jalravia.dfeconverter.service;

import br.com.jalravia.dfeconverter.model.dto.tracker.ClasseTributariaDTO;

import java.time.LocalDate;

public class ValidacaoTributacaoHelper {
    public static String validarCstECClass(final LocalDate dataNota,
                                           final ClasseTributariaDTO classeTributariaDTO,
                                           final String docTipo) {
        if (classeTributariaDTO == null) {
            return "Classe Trib. IBS/CBS não encontrada para " + docTipo;
        }
        if (!isPermitidoParaDocumento(classeTributariaDTO, docTipo)) {
            return "CST " + classeTributariaDTO.getCodigoCst() + " e" +
                    " Classe Trib. " + classeTributariaDTO.getCodigoClassTrib() + " IBS/CBS não permitido para " + docTipo;
        }

        // Both bounds are inclusive, so a note dated on the same day as vigenciaInicio or
        // vigenciaFim passes. A null bound is not checked, and dataNota must be non-null whenever
        // a bound is set.
        if (classeTributariaDTO.getVigenciaInicio() != null && dataNota.isBefore(classeTributariaDTO.getVigenciaInicio())) {
            return "Classe Trib. " + classeTributariaDTO.getCodigoClassTrib() + " está fora da vigência inicial";
        }

        if (classeTributariaDTO.getVigenciaFim() != null && dataNota.isAfter(classeTributariaDTO.getVigenciaFim())) {
            return "Classe Trib. " + classeTributariaDTO.getCodigoClassTrib() + " está fora da vigência final";
        }

        return null;
    }

    private static boolean isPermitidoParaDocumento(final ClasseTributariaDTO dto, final String docTipo) {
        if (dto == null || docTipo == null) {
            return false;
        }
        // docTipo is upper-cased first, so "nfe" matches NFE; an unknown or null type counts as
        // not permitted.
        return switch (docTipo.toUpperCase()) {
            case "NFE" -> dto.isIndNFe();
            case "NFCE" -> dto.isIndNFCe();
            case "CTE" -> dto.isIndCTe();
            case "CTEOS" -> dto.isIndCTeOS();
            case "BPE" -> dto.isIndBPe();
            case "BPE_TM" -> dto.isIndBPeTM();
            case "NF3E" -> dto.isIndNF3e();
            case "NFCOM" -> dto.isIndNFCom();
            case "NFSE" -> dto.isIndNFSE();
            default -> false;
        };
    }
}
