/*
 * Holds a login and senha pair; Lombok generates constructors, builder, getters and setters.
 */
package br.com.jalravia.dfeconverter.model.dto.tracker;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class AuthDTO {

    private String login;
    private String senha;

}
