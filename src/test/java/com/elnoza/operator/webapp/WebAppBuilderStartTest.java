package com.elnoza.operator.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.Launcher;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.expression.ExpressionEvaluator;
import com.solrevex.tools.expression.ExpressionRegistry;
import com.solrevex.tools.expression.ExpressionType;
import com.solrevex.tools.expression.Function;
import com.solrevex.tools.expression.internal.SimpleExpressionEvaluator;
import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * What the start of the web-app builder registers: its settings, the static content repository
 * and the bcrypt expression function.
 */
class WebAppBuilderStartTest {

	@Test
	void registersSettingsAndTheStaticContentRepository() throws Exception {
		Launcher.startPlugins();
		assertNotNull(ParameterService.getParameterType("rmx_webapp_builder.data_directory"));
		assertNotNull(ParameterService.getParameterType("rmx_webapp_builder.webapp_api_url"));
		assertEquals("1000", ((ParameterTypeInt) ParameterService.getParameterType("rmx_webapp_builder.polynominal_threshold"))
				.getDefaultValueAsString());
		assertTrue(RepositoryManager.getInstance(null).getRepository("Web Apps Static Content").locate("README.txt") != null);
	}

	@Test
	void hashesTextsWithBcrypt() throws Exception {
		Launcher.startPlugins();
		Function bcrypt = ExpressionRegistry.INSTANCE.getFunction("bcrypt");
		ExpressionEvaluator hash = bcrypt.compute(new SimpleExpressionEvaluator(() -> "secret", ExpressionType.STRING, true),
				new SimpleExpressionEvaluator(() -> 4.9, ExpressionType.INTEGER, true));
		String first = hash.getStringFunction().call();
		assertEquals(ExpressionType.STRING, hash.getType());
		assertTrue(first.startsWith("$2a$04$"), "strength 4.9 counts as 4: " + first);
		assertTrue(new BCryptPasswordEncoder().matches("secret", first));
		assertNotEquals(first, hash.getStringFunction().call(), "each hash has its own salt");
	}
}
