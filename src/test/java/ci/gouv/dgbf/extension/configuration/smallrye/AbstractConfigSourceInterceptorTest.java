/*
 * Tests an interceptor subclass on a SmallRye config built from an in-memory properties source. A
 * blankable name is expected to yield a marker value. A name under a registered namespace is
 * expected to prefer its environment variant (for "app.url" in dev, "app.dev.url") and to fall
 * back to the plain name. Names outside any namespace should pass through unchanged. Each test
 * sets the system property "environment" to dev and restores its prior value afterwards, because
 * the environment is read at lookup time.
 */
package ci.gouv.dgbf.extension.configuration.smallrye;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.smallrye.config.PropertiesConfigSource;
import io.smallrye.config.SmallRyeConfig;
import io.smallrye.config.SmallRyeConfigBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AbstractConfigSourceInterceptorTest {
	static class Interceptor extends AbstractConfigSourceInterceptor {
		Interceptor() {
			propertiesNamesBlankable.add("app.secret");
		}
	}

	String environment;

	@BeforeEach
	void setEnvironment() {
		// setProperty returns the previous value, or null if there was none, so it can be put back
		// after the test.
		environment = System.setProperty("environment", "dev");
	}

	@AfterEach
	void restoreEnvironment() {
		if(environment == null)
			System.clearProperty("environment");
		else
			System.setProperty("environment", environment);
	}

	static SmallRyeConfig config(AbstractConfigSourceInterceptor interceptor) {
		// "app.dev.url" and "app.prod.url" are the environment variants of "app.url".
		// "other.dev.url" shows that a dev variant outside the namespace is not used.
		return new SmallRyeConfigBuilder().withSources(new PropertiesConfigSource(Map.of("app.secret", "s3cret", "app.url", "http://plain"
				, "app.dev.url", "http://dev", "app.prod.url", "http://prod", "app.name", "name", "other.url", "http://other", "other.dev.url", "x"), "test", 100))
				.withInterceptors(interceptor).build();
	}

	static SmallRyeConfig config() {
		return config(new Interceptor().addEnvironmentsNamespaces(new AbstractConfigSourceInterceptor.EnvironmentNamespace("app.")));
	}

	@Test
	void blankableNameResolvesToMarkerOverSourceValue() {
		assertEquals("<<THIS-IS-A-BLANK-VALUE>>", config().getValue("app.secret", String.class));
	}

	@Test
	void namespacedNameResolvesToEnvironmentProperty() {
		assertEquals("http://dev", config().getConfigValue("app.url").getValue());
	}

	@Test
	void namespacedNameFallsBackToPlainName() {
		assertEquals("name", config().getValue("app.name", String.class));
	}

	@Test
	void firstLookupsAtOnceSeeEveryName() throws Exception {
		AtomicBoolean armed = new AtomicBoolean();
		// "reading" signals that the first lookup is inside getPropertyNames, and "release" lets
		// that lookup continue.
		CompletableFuture<Void> reading = new CompletableFuture<>(), release = new CompletableFuture<>();
		SmallRyeConfig config = new SmallRyeConfigBuilder().withSources(new PropertiesConfigSource(Map.of("app.url", "http://plain", "app.dev.url", "http://dev"), "test", 100) {
			@Override
			public Set<String> getPropertyNames() {
				// getAndSet clears the flag, so only the first name read after arming blocks. The
				// build and the second lookup pass straight through.
				if(armed.getAndSet(false)) {
					reading.complete(null);
					release.join();
				}
				return super.getPropertyNames();
			}
		}).withInterceptors(new Interceptor().addEnvironmentsNamespaces(new AbstractConfigSourceInterceptor.EnvironmentNamespace("app."))).build();
		armed.set(true);
		Thread first = new Thread(() -> config.getValue("app.url", String.class));
		first.start();
		// Waits at most ten seconds for the first thread to block mid-read; otherwise the test
		// fails with a timeout.
		reading.get(10, TimeUnit.SECONDS);
		// This second lookup runs while the first is still reading names, yet it must still
		// resolve the dev variant.
		String value = config.getValue("app.url", String.class);
		release.complete(null);
		first.join();
		assertEquals("http://dev", value);
	}

	@Test
	void namesOutsideNamespacesPassThrough() {
		assertEquals("http://other", config().getValue("other.url", String.class));
	}

	@Test
	void namespacesAreRegisteredFromCollectionOrArray() {
		assertEquals("http://dev", config(new Interceptor().addEnvironmentsNamespaces(List.of(new AbstractConfigSourceInterceptor.EnvironmentNamespace("app."))))
				.getValue("app.url", String.class));
		// An empty collection or empty varargs registers no namespace, so the plain value comes
		// back.
		assertEquals("http://plain", config(new Interceptor().addEnvironmentsNamespaces(List.of())).getValue("app.url", String.class));
		assertEquals("http://plain", config(new Interceptor().addEnvironmentsNamespaces()).getValue("app.url", String.class));
	}

	@Test
	void currentEnvironmentComesFromItsSetting() {
		SmallRyeConfig config = config();
		System.setProperty("environment", "prod");
		assertEquals("http://prod", config.getValue("app.url", String.class));
		// The test is skipped when ENVIRONMENT is set, because that variable would still supply an
		// identifier after the property is cleared.
		Assumptions.assumeTrue(System.getenv("ENVIRONMENT") == null);
		System.clearProperty("environment");
		assertEquals("http://plain", config.getValue("app.url", String.class));
	}
}
