/*
 * Mutable holder for an access token, its type, its expiry and a refresh token.
 */
package br.com.jalravia.dfeconverter.model.dto.tracker;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Date;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TokenDTO {
	private String accessToken;
	private String tokenType;
	/**
	 * The expiry is a mutable java.util.Date.
	 */
	private Date expiration;
	private String refreshToken;
}
