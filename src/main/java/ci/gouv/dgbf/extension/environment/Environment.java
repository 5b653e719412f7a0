package ci.gouv.dgbf.extension.environment;

/**
 * The environment the application runs in. Its identifier (dev, test, prod, ...) is read from the
 * system property "environment", else from the environment variable "ENVIRONMENT"; it is null when
 * neither is set.
 */
@lombok.Getter @lombok.AllArgsConstructor
public class Environment {
	String identifier;

	/**
	 * Reads the settings on each call, so later property changes are seen.
	 */
	public static Environment getCurrent() {
		String identifier = System.getProperty("environment");
		return new Environment(identifier == null ? System.getenv("ENVIRONMENT") : identifier);
	}
}
