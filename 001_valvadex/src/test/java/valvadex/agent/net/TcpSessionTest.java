package valvadex.agent.net;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.SecurityMaster;
import valvadex.agent.util.OidUtil;

/**
 * The hello frame against the collector stand-in (stubs/Collector.java), which refuses every
 * licence: open() sends it only with a pcode, and a refusal leaves the session closed.
 */
public class TcpSessionTest {
	private static Process collector;
	private static BufferedReader said;

	@BeforeClass
	public static void setUp() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		System.setProperty("valvadex.home", new File("target/tcp-home").getAbsolutePath());
		System.setProperty("valvadex_server_port", Integer.toString(port));
		System.setProperty("cypher_level", "0");
		System.setProperty("valvadex.oname", "tcp-test");
		collector = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Collector.java",
				Integer.toString(port)).directory(new File("..").getCanonicalFile()).redirectErrorStream(true).start();
		said = new BufferedReader(new InputStreamReader(collector.getInputStream(), "UTF-8"));
		assertEquals("listening " + port, said.readLine());
	}

	@AfterClass
	public static void tearDown() {
		collector.destroy();
	}

	@Test(timeout = 20000)
	public void helloOnlyWithPcodeAndRefused() throws Exception {
		Configure.TCP_SESSION_ALLOWED = true;
		SecurityMaster secu = SecurityMaster.getInstance();
		TcpSession tcp = new TcpSession();
		assertEquals(0, secu.PCODE);
		assertFalse(tcp.open());

		secu.PCODE = 77;
		secu.OID = 1234;
		secu.SECURE_KEY = "0123456789abcdef".getBytes("UTF-8");
		secu.cypher = new Cypher(secu.SECURE_KEY, 0);
		assertFalse(tcp.open());
		assertFalse(tcp.isOpen());
		// the first frame the stand-in saw, so the open without a pcode did not connect
		assertEquals("hello ver=1 flag=-3 pcode=77 oid=" + OidUtil.mkOid("tcp-test")
				+ " trkey=0 len=21 text=hello oname=tcp-test ip=127.0.0.1", said.readLine());
		assertEquals("refused: licence not accepted", said.readLine());

		Configure.getInstance().cypher_level = 128;
		assertFalse(tcp.open());
		String line = said.readLine();
		assertTrue(line, line.startsWith("hello ver=1 flag=-1 pcode=77 ") && line.endsWith(" (encrypted)"));
		assertEquals("refused: licence not accepted", said.readLine());
		assertNull(tcp.dout);
	}
}
