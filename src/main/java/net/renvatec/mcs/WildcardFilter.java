package net.renvatec.mcs;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * The * and ? patterns of a directory query: * matches any run of characters, ? any one character,
 * and every other character only itself, case-sensitively over the whole name.
 */
public class WildcardFilter implements FileFilter {

	private final Pattern regex;

	public WildcardFilter(String pattern) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*')
				re.append(".*");
			else if (c == '?')
				re.append('.');
			else
				re.append(Pattern.quote(String.valueOf(c)));
		}
		regex = Pattern.compile(re.toString(), Pattern.DOTALL);
	}

	@Override
	public boolean accept(File file) {
		return regex.matcher(file.getName()).matches();
	}
}
