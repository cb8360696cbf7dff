package valvadex;

public final class Version {
	public static final String AGENT = "1.0.0";

	/**
	 * The agent version, followed by the build when the jar's manifest carries an
	 * Implementation-Version.
	 */
	public static String getAgentFullVersion() {
		Package p = Version.class.getPackage();
		String build = p == null ? null : p.getImplementationVersion();
		return build == null ? AGENT : AGENT + " (" + build + ")";
	}
}
