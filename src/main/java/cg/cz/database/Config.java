/*
 * Decides whether the server runs as a development environment. It locates the server core
 * configuration file from the WAR path and checks whether the "develop" parameter equals "1". The
 * file is read and parsed again on every call, and I/O or XML failures propagate to the caller.
 */
package cg.cz.database;

import cg.cz.IWarPathResolver;

import com.cg.brevir.support.ConfigHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class Config implements IConfig {
	private final IWarPathResolver warPathResolver;

	public Config(IWarPathResolver warPathResolver){
		this.warPathResolver = warPathResolver;
	}

	private static boolean isSimulatorInConfig(IWarPathResolver warPathResolver)
			throws IOException,
			SAXException, ParserConfigurationException,
			XPathExpressionException {
		Path configPath = ConfigHelper
				.getServerCoreConfigPath(warPathResolver.ResolveWarPath());

		byte[] configContent = Files
				.readAllBytes(configPath);
		String configValue = ConfigHelper.getConfigValueByParameter(
				configContent, IS_DEVELOPMENT_ENVIRONMENT_CONFIG_KEY);

		// Only the exact string "1" counts; a missing parameter or values such as "true" or " 1"
		// give false.
		boolean result = (configValue != null && "1".equals(configValue));
		return result;
	}

	final private static String IS_DEVELOPMENT_ENVIRONMENT_CONFIG_KEY = "develop";

	@Override
	public boolean isDevelopmentEnvironment() throws IOException, SAXException,
	ParserConfigurationException, XPathExpressionException {
		boolean result = Config
		.isSimulatorInConfig(warPathResolver);

		return result;
	}

}
