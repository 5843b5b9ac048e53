/*
 * Loads a KEY=value settings file from the classpath into a ConfigObject whose values stay
 * strings. The static config holds the program's default settings file until a new Configurator
 * replaces it with the file it names.
 */
package com.talmelio.dataio.utils

class Configurator {

	static ConfigObject config = load("simopt-adapter.properties")

	Configurator(String fileName) {
		config = load(fileName)
	}

	private static ConfigObject load(String fileName) {
		InputStream input = Configurator.class.getClassLoader().getResourceAsStream(fileName)
		if (input == null) {
			throw new FileNotFoundException("settings file not found on the classpath: " + fileName)
		}
		Properties properties = new Properties()
		input.withCloseable { properties.load(it) }
		ConfigObject configObject = new ConfigObject()
		configObject.putAll(properties)
		return configObject
	}
}
