package valvadex.test;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shop.Shop;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

/**
 * Plugin scripts in <valvadex.home>/plugin, compiled by the agent and run at the app-service and
 * trace-helper points; a changed script is taken on the loader's next pass.
 */
public class PluginScriptTest {
	private static final File DIR = new File(System.getProperty("valvadex.home"), "plugin");
	private static final String[] SCRIPTS = { "AppServiceStart", "TraceHelperStart", "TraceHelperEnd" };

	@BeforeClass
	public static void setUp() throws Exception {
		LicensedAgent.settings("hook_service_patterns", "shop.Shop.view", "hook_trace_helper_patterns", "shop.Shop.hint",
				"hook_trace_helper_start_patterns", "shop.Shop.first", "hook_trace_helper_end_patterns", "shop.Shop.last",
				"plugin_reload_interval", "100", "profile_basetime", "0");
		LicensedAgent.start();
	}

	@AfterClass
	public static void tearDown() {
		for (int i = 0; i < SCRIPTS.length; i++)
			new File(DIR, SCRIPTS[i] + ".x").delete();
	}

	@Test
	public void traceHelperPointsRunTheirScripts() throws Exception {
		script("TraceHelperStart", "$ctx.profile(\"helper-start\", $point.method);");
		script("TraceHelperEnd", "$ctx.profile(\"helper-end\", $point.method + \"=\" + $point.returnValue);");
		ProfilePack p = viewUntil("helper-end", "last=6", "hint=/A.JSP6");
		assertEquals(Arrays.asList("first", "hint"), descs(p, "helper-start"));
	}

	@Test
	public void serviceScriptRunsReloadsAndIsSkippedWhenBroken() throws Exception {
		script("AppServiceStart", "$ctx.profile(\"plugin\", \"v1 \" + $point.method);");
		viewUntil("plugin", "v1 view");
		script("AppServiceStart", "$ctx.profile(\"plugin\", \"v2\");");
		viewUntil("plugin", "v2");

		String broken = "broken" + System.nanoTime();
		File log = new File(DIR.getParentFile(), "logs/valvadex-" + SysJMX.getProcessPID() + ".log");
		script("AppServiceStart", "$ctx.profile(\"plugin\", " + broken + ");");
		viewUntil("plugin");
		assertTrue(FileUtil.load(log, "UTF-8").contains("[WA134] [source error] no such field: " + broken));
	}

	private static void script(String name, String body) throws Exception {
		File f = new File(DIR, name + ".x");
		long last = f.lastModified();
		DIR.mkdirs();
		FileUtil.save(f, body.getBytes("UTF-8"));
		f.setLastModified(Math.max(System.currentTimeMillis(), last + 1000));
	}

	/** Calls the service until its profile's messages of this name are these (a script loads on the loader's next pass). */
	private static ProfilePack viewUntil(String name, String... want) throws Exception {
		long until = System.currentTimeMillis() + 5000;
		while (true) {
			new Shop().view("/a.jsp");
			ProfilePack p = AppServiceTest.profile("shop.Shop.view(Ljava/lang/String;)V");
			if (descs(p, name).equals(Arrays.asList(want)))
				return p;
			assertTrue("messages " + name + " " + descs(p, name), System.currentTimeMillis() < until);
			Thread.sleep(50);
		}
	}

	private static List<String> descs(ProfilePack p, String name) {
		List<String> list = new ArrayList<String>();
		Step[] steps = Step.toObjects(p.profile);
		for (int i = 0; i < steps.length; i++) {
			if (steps[i] instanceof MessageStep && ((MessageStep) steps[i]).hash == HashUtil.hash(name))
				list.add(((MessageStep) steps[i]).desc);
		}
		return list;
	}
}
