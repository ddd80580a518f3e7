package com.sellefen.easytools.plugin.release.impl.util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class URIHelper {

	/**
	 * @param dir a folder, e.g. file:/ci/product/dev/
	 * @param name a name inside this folder, e.g. stable
	 * @return the URI of name inside dir, e.g. file:/ci/product/dev/stable
	 */
	public static URI resolve(URI dir, String name) throws MalformedURLException, URISyntaxException {
		return new URL(dir.toURL(), name).toURI();
	}
}
