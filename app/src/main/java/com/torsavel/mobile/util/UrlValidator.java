package com.torsavel.mobile.util;

import java.net.URI;
import java.net.URISyntaxException;

public final class UrlValidator {

	/**
	 * True only for an absolute http or https URL with a host, such as the update server's
	 * app_download_url; null, other schemes and malformed text give false.
	 */
	public static boolean isValid(String url) {
		if (url == null) {
			return false;
		}
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			// getHost() is null for opaque or host-less forms such as "http:path", so those give
			// false as well.
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null;
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
