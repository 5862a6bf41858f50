/*
 * Carries one tax classification record as a plain data object: CST and classification codes with
 * their descriptions, a rate type, IBS and CBS reduction percentages, a set of boolean flags, an
 * annex number, a link and three dates. Lombok generates its accessors, constructors, builder and
 * equality.
 */
package br.com.jalravia.dfeconverter.model.dto.tracker;

import br.com.jalravia.dfeconverter.model.enums.ClassTribTipoAliquotaEnum;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(name = "Classe Tributaria DTO")
@EqualsAndHashCode
public class ClasseTributariaDTO {

  private String codigoCst;

  private String descricaoCst;

  private String codigoClassTrib;

  private String descricaoClassTrib;

  private ClassTribTipoAliquotaEnum tipoAliquota;

  /**
   * Generated equals compares BigDecimal with equals, so 10.0 and 10.00 make two DTOs unequal.
   */
  private BigDecimal percentualReducaoIBS;

  private BigDecimal percentualReducaoCBS;

  private boolean indRedutorBC;

  private boolean indTribRegular;

  private boolean indCredPresOper;

  private boolean indEstornoCred;

  private boolean indNFe;

  private boolean indNFCe;

  private boolean indCTe;

  private boolean indCTeOS;

  private boolean indBPe;

  private boolean indNF3e;

  private boolean indNFCom;

  private boolean indNFSE;

  private boolean indBPeTM;

  private boolean indBPeTA;

  private boolean indNFAg;

  private boolean indNFSVIA;

  private boolean indNFABI;

  private boolean indNFGas;

  private boolean indDERE;

  private boolean indIBSCBS;

  private boolean indRedBC;

  private boolean indRedAliq;

  private boolean indTransfCred;

  private boolean indDif;

  private boolean indAjusteCompet;

  private boolean indIBSCBSMono;

  private boolean indCredPresIBSZFM;

  private Integer anexo;

  private String link;

  private LocalDate vigenciaInicio;
  
  private LocalDate vigenciaFim;
  
  private LocalDate dataAtualizacao;

}
