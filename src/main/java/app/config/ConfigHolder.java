package app.config;

/**
 * Holds no state. DbInitializer only creates one while it writes the config defaults.
 */
public class ConfigHolder {

	public ConfigHolder() {
	}
}
