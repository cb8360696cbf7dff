/*
 * Checks how Configure merges its file under a temporary valvadex.home with system properties and
 * the JSON agent option. It also checks when observers fire on reload, and when the hook signature
 * and the transformer's hook list change. Each test writes a whole file, so none relies on another
 * test's content.
 */
package valvadex.agent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.lang.conf.ConfObserver;
import valvadex.lang.conf.ConfigValueUtil;

public class ConfigureTest {
	private static File file;
	private static Configure conf;

	@BeforeClass
	public static void boot() throws Exception {
		File home = new File("target", "conf-home");
		home.mkdirs();
		// This is set before the first getInstance, which reads its file under this home.
		System.setProperty("valvadex.home", home.getPath());
		file = new File(home, "valvadex.conf");
		// as AgentBoot does with the agent option, before the first load; a bad option is ignored
		ConfigValueUtil.jsonToSystemProperties("{\"object_name\":\"json\",\"profile_step_max_count\":77}");
		ConfigValueUtil.jsonToSystemProperties("{not json");
		System.setProperty("mtrace_rate", "9");
		conf = Configure.getInstance();
	}

	// whole file at once (the watcher thread reloads too), always a newer time than the last
	private static void write(String text) throws Exception {
		File tmp = new File(file.getPath() + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		out.write(text.getBytes("UTF-8"));
		out.close();
		// If the last write was stamped T and now is T + 300 ms, the new file gets T + 2000, so
		// its time always differs.
		tmp.setLastModified(Math.max(System.currentTimeMillis(), file.lastModified() + 2000));
		assertTrue(tmp.renameTo(file));
		conf.reload();
	}

	@Test
	public void fileValueOverriddenBySystemPropertyAndJsonOption() throws Exception {
		// mtrace_rate, object_name and profile_step_max_count in the file lose to the property and
		// the JSON option set in boot; profile_basetime and sql_enabled come only from the file.
		write("mtrace_rate=5\nobject_name=file\nprofile_step_max_count=1\nprofile_basetime=700\nsql_enabled=false\n");
		assertEquals(700, conf.profile_basetime);
		assertEquals(9, conf.mtrace_rate);
		assertEquals("json", conf.object_name);
		assertEquals(77, conf.profile_step_max_count);
		assertFalse(conf.getBoolean("sql_enabled", true));
	}

	@Test
	public void aChangedFileRunsTheObserversOnceAndAnUnchangedOneNone() throws Exception {
		final int[] runs = { 0, 0 };
		ConfObserver.add("test", new Runnable() {
			public void run() {
				// Records the value the observer sees, which shows that fields are updated before
				// observers run.
				runs[0]++;
				runs[1] = conf.profile_basetime;
			}
		});
		write("profile_basetime=123\n");
		assertEquals(1, runs[0]);
		assertEquals(123, runs[1]);
		// what AgentBoot turns off during boot stays off
		conf.transaction_enabled = false;
		// Reloading the unchanged file must neither run the observer nor reset the field set in
		// code.
		conf.reload();
		assertEquals(1, runs[0]);
		assertFalse(conf.transaction_enabled);
	}

	@Test
	public void theHooksAreRebuiltOnlyWhenAHookSettingChanges() throws Exception {
		write("profile_basetime=1\n");
		AgentTransformer t = AgentTransformer.getInstance();
		// The list is held by identity, so a rebuilt list can be told from the kept one.
		List asms = t.asms;
		int sig = conf.getHookSignature();
		write("profile_basetime=22\n");
		assertEquals(sig, conf.getHookSignature());
		assertSame(asms, t.asms);
		// Adding a hook pattern changes the signature and replaces the list.
		write("profile_basetime=22\nhook_method_patterns=a.B.c\n");
		assertTrue(sig != conf.getHookSignature());
		assertNotSame(asms, t.asms);
	}
}
