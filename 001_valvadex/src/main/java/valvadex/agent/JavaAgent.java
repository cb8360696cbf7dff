package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.agent.boot.AgentBoot;

/**
 * Entry point: premain for -javaagent, agentmain for attach. instrumentation stays null when the
 * jar runs as a command line tool.
 */
public class JavaAgent {
	public static Instrumentation instrumentation;

	public static void premain(String args, Instrumentation inst) {
		instrumentation = inst;
		AgentBoot.pre_main = true;
		AgentBoot.can_redefine = inst.isRedefineClassesSupported();
		AgentBoot.boot(args);
	}

	public static void agentmain(String args, Instrumentation inst) {
		instrumentation = inst;
		AgentBoot.agent_main = true;
		AgentBoot.can_redefine = inst.isRedefineClassesSupported();
		AgentBoot.boot(args);
		Logger.println("WA104", "agentmain: booted in a running JVM");
	}
}
