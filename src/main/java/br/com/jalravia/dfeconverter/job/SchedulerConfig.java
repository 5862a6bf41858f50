/*
 * Provides a single-thread task scheduler whose execute calls run with the submitter's MDC logging
 * context plus an appVersion entry.
 */
package br.com.jalravia.dfeconverter.job;

import java.util.Map;

import lombok.NonNull;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
public class SchedulerConfig {

    @Value("${app.version}")
    private String appVersion;

    @Bean
    public ThreadPoolTaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler() {
            @Override
            public void execute(@NonNull Runnable task) {
                // Only tasks handed to execute are wrapped; the MDC copy is taken on the
                // submitting thread at this moment.
                super.execute(wrapWithMdc(task));
            }
        };
        scheduler.setPoolSize(1);  // Apenas 1 thread
        scheduler.setThreadNamePrefix("SincXmlThread-");
        scheduler.initialize();
        return scheduler;
    }

    private Runnable wrapWithMdc(Runnable task) {
        Map<String, String> contextMap = MDC.getCopyOfContextMap();
        return () -> {
            try {
                if (contextMap != null) {
                    MDC.setContextMap(contextMap);
                }
                // Set after restoring the copy so it overrides any captured value, e.g.
                // app.version 2.1.0 gives v2.1.0.
                MDC.put("appVersion", "v" + appVersion);
                task.run();
            } finally {
                // Clears the pooled thread's MDC so context does not leak into the next task.
                MDC.clear();
            }
        };
    }
}
