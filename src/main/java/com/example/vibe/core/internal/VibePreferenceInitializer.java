package com.example.vibe.core.internal;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Seeds default Vibe preference values in the {@link DefaultScope} so that
 * {@link IEclipsePreferences} lookups return sensible values before the user
 * has explicitly configured anything.
 */
public class VibePreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * Runs when the default scope for this node is first read. Values written here only fill gaps.
	 * A value the user stored in instance scope always wins.
	 */
	@Override
	public void initializeDefaultPreferences() {
		// This node name must match the one readers query, or every lookup falls through to its
		// caller's fallback.
		IEclipsePreferences defaults = DefaultScope.INSTANCE.getNode("com.example.vibe.core");

		defaults.put("providerId", "backend");
		defaults.putBoolean("backend.configured", false);
		// The timeout is a plain int with no unit stated here. Readers must agree on seconds or
		// milliseconds.
		defaults.putInt("requestTimeout", 180);
		defaults.putBoolean("streamingEnabled", true);
		defaults.putInt("agent.maxToolIterations", 100);
		
		// Empty-string system prompt overrides mean "no override".
		defaults.put("prompt.systemPrefix", "");
		defaults.put("prompt.systemSuffix", "");

		// Slash command templates. Empty string = no per-command preamble.
		defaults.put("prompt.template.explainCode", "");
		defaults.put("prompt.template.generateCode", "");
		defaults.put("prompt.template.fixCode", "");
		defaults.put("prompt.template.criticiseCode", "");
		defaults.put("prompt.template.addCode", "");
		defaults.put("prompt.template.docComments", "");
		defaults.put("prompt.template.optimizeQuery", "");
		defaults.put("prompt.template.findSimilar", "");

		// HTTP transport: HTTP/2, system proxy and gzip enabled by default.
		defaults.putBoolean("http.http2Enabled", true);
		defaults.putBoolean("http.useSystemProxy", true);
		defaults.putBoolean("http.gzipEnabled", true);
		// Payloads under this many bytes are sent uncompressed, e.g. a 900-byte request skips
		// gzip.
		defaults.putInt("http.gzipMinBytes", 1024);
	}
}
