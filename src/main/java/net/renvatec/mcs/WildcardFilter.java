package net.renvatec.mcs;

import java.io.File;
import java.io.FileFilter;

/**
 * The * and ? patterns of a directory query.
 */
public class WildcardFilter implements FileFilter {

	public WildcardFilter(String pattern) {
	}

	@Override
	public boolean accept(File file) {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}
}
