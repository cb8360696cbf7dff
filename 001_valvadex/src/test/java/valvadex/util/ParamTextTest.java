/*
 * Checks that the agent's object-name pattern fills each known placeholder and leaves unknown or
 * unbalanced ones as text, and that ParamText lists every closed key, empty ones included.
 */
package valvadex.util;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.agent.SecurityMaster;

public class ParamTextTest {

	@Test
	public void theObjectNamePatternIsFilledFromItsPlaceholders() {
		System.setProperty("valvadex.type", "TOMCAT");
		System.setProperty("valvadex.port", "8080");
		System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{port}{nokey}}{ip0");
		SecurityMaster secu = SecurityMaster.getInstance();
		secu.decideAgentOnameOid("127.0.0.1", 0);
		assertEquals("TC-0-1-8080{nokey}}{ip0", secu.ONAME);
		assertEquals("[a, , b]", new ParamText("{a}{}x}{b}{c", "{", "}").getKeyList().toString());
	}
}
