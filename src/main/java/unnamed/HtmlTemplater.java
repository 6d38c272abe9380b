/*
 * Rewrites an HTML page so that its opening html tag carries CSS classes describing the page
 * context and its head starts with expanded header markup. injectHeaders builds the classes and
 * expands placeholders in the headers through expandPlaceholders. It then splices both into the
 * page text. A page without a literal <html> tag comes back unchanged.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlTemplater {
	/**
	 * Placeholders are uppercase letters and underscores between double underscores, such as
	 * __LIB__.
	 */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("__([A-Z_]+)__");
	private static final Pattern HTML_TAG_PATTERN = Pattern.compile("<html>", Pattern.CASE_INSENSITIVE);
	private static final Pattern HEAD_TAG_PATTERN = Pattern.compile("<head>", Pattern.CASE_INSENSITIVE);

	public static String injectHeaders(CharSequence original, String headers, PageContext config, JsonMapper mapper) {
		StringBuilder cssClasses = new StringBuilder(128).append(config.platform).append(' ').append(config.variant);
		PageFeatures features = config.features;
		if (features != null && features.fonts != null) {
			cssClasses.append(' ').append(features.fonts ? "fonts" : "nofonts");
		}
		if (config.mcc != null) {
			cssClasses.append(' ').append("mcc-").append(config.mcc);
			if (config.mnc != null) {
				// The mnc class embeds the mcc too: mcc 1 and mnc 2 give the classes mcc-1 and
				// mnc-1-2.
				cssClasses.append(' ').append("mnc-").append(config.mcc).append("-").append(config.mnc);
			}
		}
		CharSequence expanded = expandPlaceholders(headers, config, mapper);
		Matcher html = HTML_TAG_PATTERN.matcher(original);
		if (!html.find()) {
			return original.toString();
		}
		StringBuffer result = new StringBuffer(original.length() + cssClasses.length() + expanded.length() + 32)
				.append(original.subSequence(0, html.start()))
				.append("<html class=\"")
				.append(cssClasses)
				.append("\">");
		Matcher head = HEAD_TAG_PATTERN.matcher(original);
		// The head is searched for only after the html tag. A head tag with attributes does not
		// match this pattern, so a new head element is inserted instead.
		if (head.find(html.end())) {
			result.append(original.subSequence(html.end(), head.end()))
					.append(expanded)
					.append(original.subSequence(head.end(), original.length()));
		} else {
			result.append("<head>").append(expanded)
					.append("</head>")
					.append(original.subSequence(html.end(), original.length()));
		}
		return result.toString();
	}

	private static CharSequence expandPlaceholders(String template, PageContext config, JsonMapper mapper) {
		StringBuilder result = new StringBuilder(1024 + template.length());
		int start = 0;
		Matcher m = PLACEHOLDER_PATTERN.matcher(template);
		while (m.find()) {
			String placeholder = m.group(1);
			String replacement;
			if ("PLUK_DATA".equals(placeholder)) {
				replacement = mapper.getPageData(config);
				// Keep embedded data from closing the surrounding script element
				replacement = replacement.replace("</", "<\\/");
			} else if ("DPI".equals(placeholder)) {
				replacement = config.variant;
			} else if ("LIB".equals(placeholder)) {
				replacement = config.lib;
			} else {
				// An unrecognized name is written back without its underscores, so __FOO__ becomes
				// FOO.
				replacement = placeholder;
			}
			result.append(template, start, m.start()).append(replacement);
			start = m.end();
		}
		return result.append(template, start, template.length());
	}

}
