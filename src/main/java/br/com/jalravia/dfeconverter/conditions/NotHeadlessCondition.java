/*
 * Spring condition that matches exactly when AWT does not report headless; it gates the beans that
 * start the Swing interface.
 */
package br.com.jalravia.dfeconverter.conditions;

import java.awt.GraphicsEnvironment;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class NotHeadlessCondition implements Condition {
	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		return !GraphicsEnvironment.isHeadless();
	}
}
