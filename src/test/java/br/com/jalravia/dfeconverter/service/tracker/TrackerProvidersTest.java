/*
 * Runs the two providers and the error decoder inside the Spring context set up by
 * HeadlessContextTest, stubbing its trackerClient mock step by step so each assertion sees a known
 * server answer. Within a test the steps depend on their order: each call leaves a cached list
 * that the next step expects to be kept or replaced, and the times() checks count every call made
 * so far in that test. Tenants and dates are made unique with System.nanoTime so a cache left by
 * an earlier run or test cannot satisfy the first call. The decoder test builds Feign responses by
 * hand and checks both the exception type and the message text.
 */
package br.com.jalravia.dfeconverter.service.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import br.com.jalravia.dfeconverter.HeadlessContextTest;
import br.com.jalravia.dfeconverter.exception.BadRequestException;
import br.com.jalravia.dfeconverter.exception.InternalServerErrorException;
import br.com.jalravia.dfeconverter.exception.MainException;
import br.com.jalravia.dfeconverter.exception.NotFoundException;
import br.com.jalravia.dfeconverter.exception.UnauthorizedException;
import br.com.jalravia.dfeconverter.model.entity.Config;
import br.com.jalravia.dfeconverter.service.NfeServiceTest;
import br.com.jalravia.dfeconverter.util.PropUtil;

import feign.FeignException;
import feign.Request;
import feign.Response;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.FeignClientProperties;

/**
 * Converters and tax classes: fetched when the server's date changes, cached under .tracker/, read
 * from the cache when the server fails; and the Tracker's HTTP errors as the project's exceptions.
 */
class TrackerProvidersTest extends HeadlessContextTest {

	@Autowired
	private TrackerConvertersProvider convertersProvider;
	@Autowired
	private TrackerCstCClassProvider classesProvider;
	@Autowired
	private FeignClientProperties feignProperties;

	/**
	 * Only the tenant is set. The stubs below are keyed by that tenant, so they match only if the
	 * provider passes it to the client.
	 */
	private static Config config(String tenant) {
		Config config = new Config();
		config.setTenant(tenant);
		return config;
	}

	@Test
	void convertersAreCachedRefreshedOnANewDateAndReadFromCacheWhenTheServerFails() {
		// The nanoTime suffix gives a tenant with no cache yet, so the first call has to reach the
		// client; the times(1) check relies on that.
		String tenant = "cache-" + System.nanoTime();
		when(trackerClient.ultimaAtualizacao(tenant)).thenReturn(ATUALIZACAO);
		when(trackerClient.converters(tenant)).thenReturn(List.of(NfeServiceTest.converter("", "000", "000001")));

		assertEquals(1, convertersProvider.getConverters(config(tenant)).size());
		// Same date on the second call, so the list comes from the cache and converters is still
		// called only once.
		assertEquals(1, convertersProvider.getConverters(config(tenant)).size());
		verify(trackerClient, times(1)).converters(tenant);

		// A date one day later counts as a change, so the provider fetches again and the second
		// list of 2 replaces the cached one.
		when(trackerClient.ultimaAtualizacao(tenant)).thenReturn(ATUALIZACAO.plusDays(1));
		when(trackerClient.converters(tenant)).thenReturn(List.of(NfeServiceTest.converter("", "000", "000001"),
				NfeServiceTest.converter("30049099", "200", "200034")));
		assertEquals(2, convertersProvider.getConverters(config(tenant)).size());
		verify(trackerClient, times(2)).converters(tenant);

		when(trackerClient.ultimaAtualizacao(tenant)).thenThrow(new InternalServerErrorException("fora do ar"));
		// The date call now throws, and the 2 cached converters are still returned. The restub
		// that follows uses doReturn because when(trackerClient.ultimaAtualizacao(tenant)) would
		// call the method now stubbed to throw and fail right there.
		assertEquals(2, convertersProvider.getConverters(config(tenant)).size());
		// an empty answer never replaces the cache
		doReturn(ATUALIZACAO.plusDays(2)).when(trackerClient).ultimaAtualizacao(tenant);
		when(trackerClient.converters(tenant)).thenReturn(Collections.emptyList());
		// A newer date whose fetch comes back empty still yields the cached 2.
		assertEquals(2, convertersProvider.getConverters(config(tenant)).size());

		// A fresh tenant with a failing server has nothing cached to fall back on, so a
		// MainException whose message contains the tenant is expected.
		String semCache = "sem-cache-" + System.nanoTime();
		when(trackerClient.ultimaAtualizacao(semCache)).thenThrow(new InternalServerErrorException("fora do ar"));
		MainException ex = assertThrows(MainException.class, () -> convertersProvider.getConverters(config(semCache)));
		assertTrue(ex.getMessage().contains(semCache));
		// A tenant made of a single space is refused with a MainException too.
		assertThrows(MainException.class, () -> convertersProvider.getConverters(config(" ")));
	}

	@Test
	void taxClassesAreCachedRefreshedAndReadFromCacheWhenTheServerFails() {
		// the cache file is named after a tenant holding a hyphen
		String tenant = PropUtil.get("sync.tenant", "teste");
		// The previous value of sync.tenant, with "teste" as the default, is kept in tenant and
		// put back at the end of the test.
		PropUtil.set("sync.tenant", "empresa-filial");
		// The day varies between runs. For example, a remainder of 13 gives day 14, so the first
		// call sees a date unlike one cached before. Days stay within 28, which exist in every
		// month, including after plusYears.
		LocalDate data = LocalDate.of(2025, 1, (int) (System.nanoTime() % 28) + 1);
		// The tax-class provider uses the argument-free ultimaAtualizacao(), so these stubs are
		// not per tenant.
		when(trackerClient.ultimaAtualizacao()).thenReturn(data);
		when(trackerClient.findAllClasseTrib()).thenReturn(List.of(NfeServiceTest.classe("000", "000001", null)));
		assertEquals(1, classesProvider.getClasseTributaria().size());
		assertEquals(1, classesProvider.getClasseTributaria().size());
		// Two reads with the same date, but only one fetch.
		verify(trackerClient, times(1)).findAllClasseTrib();

		// A year later is a new date, so the next read fetches the list of 2.
		when(trackerClient.ultimaAtualizacao()).thenReturn(data.plusYears(1));
		when(trackerClient.findAllClasseTrib()).thenReturn(List.of(NfeServiceTest.classe("000", "000001", null),
				NfeServiceTest.classe("200", "200034", null)));
		assertEquals(2, classesProvider.getClasseTributaria().size());

		// A failing date call falls back to the 2 cached classes.
		when(trackerClient.ultimaAtualizacao()).thenThrow(new InternalServerErrorException("fora do ar"));
		assertEquals(2, classesProvider.getClasseTributaria().size());
		// a new date whose list comes back empty keeps the cache
		doReturn(data.plusYears(2)).when(trackerClient).ultimaAtualizacao();
		// A newer date with an empty list leaves the cache of 2 in place.
		when(trackerClient.findAllClasseTrib()).thenReturn(Collections.emptyList());
		assertEquals(2, classesProvider.getClasseTributaria().size());
		PropUtil.set("sync.tenant", tenant);
	}

	@Test
	void trackerErrorsBecomeTheProjectsExceptions() {
		// Checks that the decoder class is registered in the Feign client configuration under the
		// client name "TRACKER-CLIENT", so the client's errors go through it.
		assertEquals(TrackerErrorDecoder.class, feignProperties.getConfig().get("TRACKER-CLIENT").getErrorDecoder());

		TrackerErrorDecoder decoder = new TrackerErrorDecoder();
		// Comparing classes, not using instanceof, means a subclass of BadRequestException would
		// fail this check for status 400.
		assertEquals(new BadRequestException("x").getClass(), decoder.decode("m", resposta(400, "{\"message\":\"CNPJ inválido\"}")).getClass());
		Exception e401 = decoder.decode("m", resposta(401, "{\"message\":\"Usuário ou senha inválidos\"}"));
		assertTrue(e401 instanceof UnauthorizedException);
		// For 401 the message is the body's "message" field, not the raw body.
		assertEquals("Usuário ou senha inválidos", e401.getMessage());
		Exception e404 = decoder.decode("m", resposta(404, "{\"message\":\"x\",\"status\":404}"));
		assertTrue(e404 instanceof NotFoundException);
		// For 404 the message is "Not Found: " followed by the whole raw body; the "message" field
		// is not extracted here, unlike for 401.
		assertEquals("Not Found: {\"message\":\"x\",\"status\":404}", e404.getMessage());
		// Status 500 with no body at all gives the status text followed by "No response body".
		assertEquals("Internal Server Error: No response body",
				decoder.decode("m", resposta(500, null)).getMessage());
		// For 503 with an empty body only the type FeignException is required.
		assertTrue(decoder.decode("m", resposta(503, "")) instanceof FeignException);
	}

	/**
	 * Builds a minimal Feign response: a GET to a local URL with no headers and reason "r". The
	 * body is set only when corpo is not null, so null gives a response without a body (the 500
	 * case) while "" gives an empty one (the 503 case).
	 */
	private static Response resposta(int status, String corpo) {
		Request request = Request.create(Request.HttpMethod.GET, "http://localhost/api", Collections.emptyMap(),
				null, StandardCharsets.UTF_8, null);
		Response.Builder builder = Response.builder().status(status).reason("r").request(request)
				.headers(Collections.emptyMap());
		if (corpo != null) {
			builder.body(corpo, StandardCharsets.UTF_8);
		}
		return builder.build();
	}
}
