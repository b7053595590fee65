/*
 * Tests what starting the plugins registers: the builder's settings with their defaults, a
 * repository for static web-app content, and a bcrypt function usable in attribute expressions.
 */
package com.elnoza.operator.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.test.ProcessRunner;
import com.solrevex.Launcher;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.ParameterService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import java.nio.file.Path;

/**
 * What the start of the web-app builder registers: its settings, the static content repository
 * and the bcrypt expression function.
 */
class WebAppBuilderStartTest {

	@Test
	void registersSettingsAndTheStaticContentRepository() throws Exception {
		// The settings and the repository below are only looked up after the plugins have started.
		Launcher.startPlugins();
		assertNotNull(ParameterService.getParameterType("rmx_webapp_builder.data_directory"));
		assertNotNull(ParameterService.getParameterType("rmx_webapp_builder.webapp_api_url"));
		assertEquals("1000", ((ParameterTypeInt) ParameterService.getParameterType("rmx_webapp_builder.polynominal_threshold"))
				.getDefaultValueAsString());
		// The static content repository must be found by its name and must contain README.txt.
		assertTrue(RepositoryManager.getInstance(null).getRepository("Web Apps Static Content").locate("README.txt") != null);
	}

	@Test
	void hashesTextsWithBcrypt(@TempDir Path dir) throws Exception {
		// Builds an attribute 'hash' from the expression bcrypt(password, 4.9) over a two-row
		// table in which both rows hold the same password.
		ExampleSet hashed = (ExampleSet) ProcessRunner.run(dir, "<process><operator name='generate' class='"
				+ "com.solrevex.operator.preprocessing.GenerateAttributesOperator'><list key='function_descriptions'>"
				+ "<parameter key='hash' value='bcrypt(password, 4.9)'/></list></operator>"
				+ "<connect from_port='input 1' to_op='generate' to_port='example set input'/>"
				+ "<connect from_op='generate' from_port='example set output' to_port='result 1'/></process>",
				ProcessRunner.csv("password", "secret", "secret")).getElementAt(0);
		Attribute hash = hashed.getAttributes().get("hash");
		String first = hashed.getExample(0).getValueAsString(hash);
		// A strength of 4.9 gives cost 04 in the hash prefix, so the fraction is dropped rather
		// than rounded up.
		assertTrue(first.startsWith("$2a$04$"), "strength 4.9 counts as 4: " + first);
		// Spring's BCryptPasswordEncoder has to accept the hash for the original text.
		assertTrue(new BCryptPasswordEncoder().matches("secret", first));
		// Both rows hash the same text, so differing results show that every hash gets its own
		// salt.
		assertNotEquals(first, hashed.getExample(1).getValueAsString(hash), "each hash has its own salt");
	}
}
