package br.com.jalravia.dfeconverter.util;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * Reads tax amounts from an item's Imposto content list. Every getter returns the first amount
 * found, or zero when nothing matches, so a missing group and a zero value look the same to
 * callers.
 */
public class XmlImpostoUtil {

	/**
	 * Busca o valor do PIS (vPIS) independentemente do subgrupo (Aliq, Qtde, Outr).
	 */
	public static BigDecimal getVPIS(List<JAXBElement<?>> impostos) {
		// An empty list yields zero. A null list throws NullPointerException.
		for (JAXBElement<?> elem : impostos) {
			// Other elements in the list are skipped. A PIS group with no vPIS in any subgroup
			// lets the loop continue to later elements.
			if (elem.getValue() instanceof TNFe.InfNFe.Det.Imposto.PIS) {
				TNFe.InfNFe.Det.Imposto.PIS pis = (TNFe.InfNFe.Det.Imposto.PIS) elem.getValue();
				// Subgroups are tried in the order Aliq, Qtde, Outr, and the first one holding a
				// value wins.
				if (pis.getPISAliq() != null && pis.getPISAliq().getVPIS() != null) {
					// The amount is parsed from its text form, so a malformed value throws
					// NumberFormatException.
					return new BigDecimal(pis.getPISAliq().getVPIS());
				}
				if (pis.getPISQtde() != null && pis.getPISQtde().getVPIS() != null) {
					return new BigDecimal(pis.getPISQtde().getVPIS());
				}
				if (pis.getPISOutr() != null && pis.getPISOutr().getVPIS() != null) {
					return new BigDecimal(pis.getPISOutr().getVPIS());
				}
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Busca o valor do COFINS (vCOFINS) independentemente do subgrupo.
	 */
	public static BigDecimal getVCOFINS(List<JAXBElement<?>> impostos) {
		for (JAXBElement<?> elem : impostos) {
			if (elem.getValue() instanceof TNFe.InfNFe.Det.Imposto.COFINS) {
				TNFe.InfNFe.Det.Imposto.COFINS cof = (TNFe.InfNFe.Det.Imposto.COFINS) elem.getValue();
				// Same precedence as PIS: Aliq, then Qtde, then Outr.
				if (cof.getCOFINSAliq() != null && cof.getCOFINSAliq().getVCOFINS() != null) {
					return new BigDecimal(cof.getCOFINSAliq().getVCOFINS());
				}
				if (cof.getCOFINSQtde() != null && cof.getCOFINSQtde().getVCOFINS() != null) {
					return new BigDecimal(cof.getCOFINSQtde().getVCOFINS());
				}
				if (cof.getCOFINSOutr() != null && cof.getCOFINSOutr().getVCOFINS() != null) {
					return new BigDecimal(cof.getCOFINSOutr().getVCOFINS());
				}
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Busca o valor do ICMS (vICMS) procurando nos tipos de CST (00, 10, 20, 51, 70, 90) e no ICMSSN900.
	 */
	public static BigDecimal getVICMS(List<JAXBElement<?>> impostos) {
		for (JAXBElement<?> elem : impostos) {
			// 0. Verifica o Grupo de ICMS
			if (elem.getValue() instanceof TNFe.InfNFe.Det.Imposto.ICMS) {
				TNFe.InfNFe.Det.Imposto.ICMS icms = (TNFe.InfNFe.Det.Imposto.ICMS) elem.getValue();

				// 1. Verifica as possibilidades de CST/CSOSN
				// ICMS00 - Tributada integralmente
				if (icms.getICMS00() != null && icms.getICMS00().getVICMS() != null) {
					return new BigDecimal(icms.getICMS00().getVICMS());
				}

				// ICMS10 - Tributada com cobrança do ICMS por substituição tributária
				if (icms.getICMS10() != null && icms.getICMS10().getVICMS() != null) {
					return new BigDecimal(icms.getICMS10().getVICMS());
				}

				// ICMS20 - Com redução de base de cálculo
				if (icms.getICMS20() != null && icms.getICMS20().getVICMS() != null) {
					return new BigDecimal(icms.getICMS20().getVICMS());
				}

				// ICMS51 - Diferimento
				if (icms.getICMS51() != null && icms.getICMS51().getVICMS() != null) {
					return new BigDecimal(icms.getICMS51().getVICMS());
				}

				// ICMS70 - Com redução de base de cálculo e cobrança do ICMS por substituição tributária
				if (icms.getICMS70() != null && icms.getICMS70().getVICMS() != null) {
					return new BigDecimal(icms.getICMS70().getVICMS());
				}

				// ICMS90 - Outras
				if (icms.getICMS90() != null && icms.getICMS90().getVICMS() != null) {
					return new BigDecimal(icms.getICMS90().getVICMS());
				}

				// 2. ICMSSN900 - Simples Nacional
				if (icms.getICMSSN900() != null && icms.getICMSSN900().getVICMS() != null) {
					return new BigDecimal(icms.getICMSSN900().getVICMS());
				}
			}
		}
		return BigDecimal.ZERO;
	}

	// --- Extrai o valor do ICMS Destino (v_ICMSUF_DEST) ---
	public static BigDecimal getVICMSUFDest(List<JAXBElement<?>> impostos) {
		for(JAXBElement<?> elem : impostos) {
			if (elem.getValue() instanceof TNFe.InfNFe.Det.Imposto.ICMSUFDest) {
				TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsUfDest = (TNFe.InfNFe.Det.Imposto.ICMSUFDest) elem.getValue();
				if(icmsUfDest.getVICMSUFDest() != null) {
					return new BigDecimal(icmsUfDest.getVICMSUFDest());
				}
			}
		}
		return BigDecimal.ZERO;
	}

	// --- Extrai o valor do FCP (v_FCP) ---
	public static BigDecimal getVFCP(List<JAXBElement<?>> impostos) {
		// Procura nos grupos específicos (ICMS00, 20...) pois o FCP fica dentro deles
		for(JAXBElement<?> elem : impostos) {
			// FCP is read from the same CST groups as vICMS, but ICMSSN900 is not consulted.
			if (elem.getValue() instanceof TNFe.InfNFe.Det.Imposto.ICMS) {
				TNFe.InfNFe.Det.Imposto.ICMS icms = (TNFe.InfNFe.Det.Imposto.ICMS) elem.getValue();

				// Tenta pegar de ICMS00
				if(icms.getICMS00() != null && icms.getICMS00().getVFCP() != null) return new BigDecimal(icms.getICMS00().getVFCP());
				// Tenta pegar de ICMS10
				if(icms.getICMS10() != null && icms.getICMS10().getVFCP() != null) return new BigDecimal(icms.getICMS10().getVFCP());
				// Tenta pegar de ICMS20
				if(icms.getICMS20() != null && icms.getICMS20().getVFCP() != null) return new BigDecimal(icms.getICMS20().getVFCP());
				// Tenta pegar de ICMS51
				if(icms.getICMS51() != null && icms.getICMS51().getVFCP() != null) return new BigDecimal(icms.getICMS51().getVFCP());
				// Tenta pegar de ICMS70
				if(icms.getICMS70() != null && icms.getICMS70().getVFCP() != null) return new BigDecimal(icms.getICMS70().getVFCP());
				// Tenta pegar de ICMS90
				if(icms.getICMS90() != null && icms.getICMS90().getVFCP() != null) return new BigDecimal(icms.getICMS90().getVFCP());
			}
		}
		return BigDecimal.ZERO;
	}

	// --- Extrai o valor do FCP Destino (v_FCP_UF_DEST) ---
	public static BigDecimal getVFCPUFDest(List<JAXBElement<?>> impostos) {
		for(JAXBElement<?> elem : impostos) {
			// Same ICMSUFDest group as getVICMSUFDest, with a different field read.
			if (elem.getValue() instanceof TNFe.InfNFe.Det.Imposto.ICMSUFDest) {
				TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsUfDest = (TNFe.InfNFe.Det.Imposto.ICMSUFDest) elem.getValue();
				if(icmsUfDest.getVFCPUFDest() != null) {
					return new BigDecimal(icmsUfDest.getVFCPUFDest());
				}
			}
		}
		return BigDecimal.ZERO;
	}

	// Sempre retorna zero; os impostos informados não são consultados
	public static BigDecimal getVICMSMono(List<JAXBElement<?>> impostos) {
		return BigDecimal.ZERO;
	}

	public static BigDecimal getVISSQN(List<JAXBElement<?>> impostos) {
		for (JAXBElement<?> elem : impostos) {
			if (elem.getValue() instanceof TNFe.InfNFe.Det.Imposto.ISSQN) {
				TNFe.InfNFe.Det.Imposto.ISSQN issqn = (TNFe.InfNFe.Det.Imposto.ISSQN) elem.getValue();
				if (issqn.getVISSQN() != null) {
					return new BigDecimal(issqn.getVISSQN());
				}
			}
		}
		return BigDecimal.ZERO;
	}
}
