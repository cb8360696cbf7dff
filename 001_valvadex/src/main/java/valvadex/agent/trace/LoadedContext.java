package valvadex.agent.trace;

import java.lang.ref.WeakReference;

import javax.sql.DataSource;

import valvadex.util.IntKeyLinkedMap;

/**
 * DataSources found by JNDI lookup, held weakly by identity.
 */
public class LoadedContext {
	static IntKeyLinkedMap<WeakReference<DataSource>> dataSources = new IntKeyLinkedMap<WeakReference<DataSource>>()
			.setMax(100);

	public static void put(DataSource ds) {
		dataSources.put(System.identityHashCode(ds), new WeakReference<DataSource>(ds));
	}
}
