/*
 * Holds the logging switch that the SDK loader checks before every log call. Also builds the two
 * HTTP endpoints the loader fetches: the plain-text version number and the package archive.
 */
package cn.com.ralvivan.sdkupdate;

import java.net.MalformedURLException;
import java.net.URL;

class SdkConfig {

	static boolean logEnabled = false;

	static URL buildVersionUrl(String domain, int port) throws MalformedURLException {
		// Both endpoints use the given port plus one, with the domain trimmed of surrounding
		// whitespace; for example, port 8080 is requested as 8081.
		String versionIdentificationUrlString = "http://" + domain.trim() //
				+ ":" //
				+ (port + 1) //
				+ "/wltbmp/IdCardVersion";
		return new URL(versionIdentificationUrlString);
	}

	static URL buildPackageUrl(String domain, int port) throws MalformedURLException {

		String sdkUrlString = "http://" + domain.trim() //
				+ ":" //
				+ (port + 1) //
				+ "/wltbmp/IdCard";

		return new URL(sdkUrlString);

	}
}
