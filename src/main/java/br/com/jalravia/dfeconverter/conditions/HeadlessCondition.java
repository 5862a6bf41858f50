/*
 * Spring condition that matches exactly when AWT reports headless; it gates the beans for the mode
 * without a user interface.
 */
package br.com.jalravia.dfeconverter.conditions;

import java.awt.GraphicsEnvironment;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class HeadlessCondition implements Condition {
	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		return GraphicsEnvironment.isHeadless();
	}
}
