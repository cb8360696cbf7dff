/*
 * Runs stubs/Collector.java as a separate process on a free port and opens TcpSession against it,
 * reading the lines the process prints to see which frames arrived. A second test answers an
 * auto-name request from an in-process server socket and checks that the returned name is stored.
 */
package valvadex.agent.net;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.SecurityMaster;
import valvadex.agent.util.OidUtil;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The hello frame against the collector stand-in (stubs/Collector.java), which refuses every
 * licence: open() sends it only with a pcode, and a refusal leaves the session closed.
 */
public class TcpSessionTest {
	private static Process collector;
	private static BufferedReader said;

	@BeforeClass
	public static void setUp() throws Exception {
		// Binding port 0 and then closing the socket finds a free port for the child process to
		// bind.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		System.setProperty("valvadex.home", new File("target/tcp-home").getAbsolutePath());
		System.setProperty("valvadex_server_port", Integer.toString(port));
		System.setProperty("cypher_level", "0");
		System.setProperty("valvadex.oname", "tcp-test");
		// Launches this JVM's java in single-file source mode from the parent directory, where the
		// stubs path resolves.
		collector = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Collector.java",
				Integer.toString(port)).directory(new File("..").getCanonicalFile()).redirectErrorStream(true).start();
		said = new BufferedReader(new InputStreamReader(collector.getInputStream(), "UTF-8"));
		// Waits for the listening line so no open runs before the port is bound.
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
		// With PCODE 0, open fails without connecting, which the first line read below confirms.
		assertFalse(tcp.open());

		secu.PCODE = 77;
		secu.OID = 1234;
		secu.SECURE_KEY = "0123456789abcdef".getBytes("UTF-8");
		secu.cypher = new Cypher(secu.SECURE_KEY, 0);
		// With a licence set, the hello is sent and refused, and open returns false.
		assertFalse(tcp.open());
		assertFalse(tcp.isOpen());
		// the first frame the stand-in saw, so the open without a pcode did not connect
		assertEquals("hello ver=1 flag=-3 pcode=77 oid=" + OidUtil.mkOid("tcp-test")
				+ " trkey=0 len=21 text=hello oname=tcp-test ip=127.0.0.1", said.readLine());
		assertEquals("refused: licence not accepted", said.readLine());

		// At level 128 the hello flag becomes -1 and its payload is encrypted, whereas level 0
		// gave -3 and plain text.
		Configure.getInstance().cypher_level = 128;
		assertFalse(tcp.open());
		String line = said.readLine();
		assertTrue(line, line.startsWith("hello ver=1 flag=-1 pcode=77 ") && line.endsWith(" (encrypted)"));
		assertEquals("refused: licence not accepted", said.readLine());
		// The refused open leaves no output stream.
		assertNull(tcp.dout);
	}

	/**
	 * With auto naming on, a changed auto_oname_reset has the next open ask the server for a name,
	 * under the cypher level's transfer key, before its hello.
	 */
	@Test(timeout = 20000)
	public void autoNameAskedAgainAfterAReset() throws Exception {
		final Configure conf = Configure.getInstance();
		final SecurityMaster secu = SecurityMaster.getInstance();
		// A loopback server with backlog 1 serves the single connection that open makes.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final int[] seen = new int[2];
		// Reads one frame header (version byte, flag byte, long pcode, int oid, int transfer key,
		// then the payload) and keeps the flag and the key. It then replies with flag -4 and the
		// name under the licence cypher.
		Thread peer = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					DataInputX in = new DataInputX(s.getInputStream());
					in.readByte();
					seen[0] = in.readByte();
					in.readLong();
					in.readInt();
					seen[1] = in.readInt();
					in.readIntBytes(1024);
					DataOutputX out = new DataOutputX(s.getOutputStream());
					out.writeByte(1);
					out.writeByte(-4);
					out.writeLong(secu.PCODE);
					out.writeInt(0);
					out.writeInt(0);
					out.writeIntBytes(secu.cypher.encrypt(new DataOutputX().writeText("agent-7").toByteArray()));
					out.flush();
					s.close();
				} catch (Exception e) {
				}
			}
		};
		peer.start();
		TcpSession tcp = new TcpSession();
		// These values are saved so that the finally block can restore them for other tests.
		int port = conf.valvadex_server_port, level = conf.cypher_level;
		try {
			Configure.TCP_SESSION_ALLOWED = true;
			secu.PCODE = 77;
			secu.SECURE_KEY = "0123456789abcdef".getBytes("UTF-8");
			secu.cypher = new Cypher(secu.SECURE_KEY, 0);
			conf.valvadex_server_port = server.getLocalPort();
			conf.cypher_level = 32;
			conf.auto_oname_enabled = true;
			conf.auto_oname_reset++;
			System.setProperty("valvadex.oname", ""); // as run() clears it on the change
			// open returns false because the peer answers only the name request and then closes.
			assertFalse(tcp.open());
			// join ensures the reply was sent and makes seen visible to this thread.
			peer.join();
			// The request went out with flag -4 rather than as a hello.
			assertEquals(-4, seen[0]);
			assertEquals(DataInputX.toInt(new byte[] { 1, 4, 0, 0 }, 0), seen[1]);
			assertEquals("agent-7", System.getProperty("valvadex.oname"));
		} finally {
			server.close();
			conf.valvadex_server_port = port;
			conf.cypher_level = level;
			conf.auto_oname_enabled = false;
			System.setProperty("valvadex.oname", "tcp-test");
			secu.PCODE = 0;
		}
	}
}
