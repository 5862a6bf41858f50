/*
 * Servlet filter that puts "v" plus the app version into the MDC for the duration of each request,
 * so request logs can include it.
 */
package br.com.jalravia.dfeconverter.config;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1)
public class MdcFilter implements Filter {

    @Value("${app.version}")
    private String appVersion;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            MDC.put("appVersion", "v" + appVersion);
            chain.doFilter(request, response);
        } finally {
            // Removing it in finally clears the entry even on exceptions, so a reused thread does
            // not carry it into unrelated logs.
            MDC.remove("appVersion");
        }
    }
}
