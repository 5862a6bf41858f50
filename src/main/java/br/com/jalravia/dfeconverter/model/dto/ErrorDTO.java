/*
 * Error payload of status, message, time and request URI, built through Lombok's builder or
 * constructors and exposed read-only through getters.
 */
package br.com.jalravia.dfeconverter.model.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ErrorDTO {
	private int status;
	private String message;
	private LocalDateTime timestamp;
	private String uriRequest;
}
