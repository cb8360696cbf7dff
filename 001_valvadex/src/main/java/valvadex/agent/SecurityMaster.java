/*
 * Keeps the agent's identity. The product code and cypher come from the configured license, and
 * the IP, MAC hash, OID and ONAME are chosen at startup. An observer refreshes the license part on
 * every configuration change.
 */
package valvadex.agent;

import valvadex.agent.boot.JavaTypeEnum;
import valvadex.agent.util.OidUtil;
import valvadex.io.DataInputX;
import valvadex.lang.License;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class SecurityMaster {
	public long PCODE;
	public int OID;
	public String ONAME;
	public int IP;
	public int MAC_HASH;
	public byte[] SECURE_KEY;
	public Cypher cypher;

	private static SecurityMaster instance = null;

	public final static synchronized SecurityMaster getInstance() {
		if (instance == null) {
			instance = new SecurityMaster();
		}
		return instance;
	}

	String last_license = null;

	private SecurityMaster() {
		update();

		ConfObserver.add("SecurityMaster", new Runnable() {
			public void run() {
				update();
			}
		});
	}

	private void update() {
		Configure conf = Configure.getInstance();
		String license = conf.license;

		if (StringUtil.isNotEmpty(license)) {
			// A new Cypher is built only on first use or when the license text changes. An empty
			// license keeps the previous values.
			if (cypher == null || !license.equals(last_license)) {
				last_license = license;
				resetLicense(license);
			}
		}
	}

	private void resetLicense(String lic) {
		License.Key key = License.getKey(lic);
		this.PCODE = key.pcode;
		this.SECURE_KEY = key.security_key;
		this.cypher = new Cypher(SECURE_KEY, 0);
	}

	private long lastOid = 0;

	public void decideAgentOnameOid(String myIp, int mac) {
		System.setProperty("valvadex.ip", myIp);
		// Packs the dotted IP address into one int built from its bytes.
		this.IP = DataInputX.toInt(IPUtil.toBytes(myIp), 0);
		this.MAC_HASH = mac;

		String oname = StringUtil.trim(System.getProperty("valvadex.oname"));

		// An explicit valvadex.oname wins and skips generation. Because the generated path also
		// sets that property, later calls reuse the same name.
		if (StringUtil.isNotEmpty(oname)) {
			OID = OidUtil.mkOid(oname);
			ONAME = oname;
			System.setProperty("valvadex.oid", Integer.toString(OID));
			Logger.update(oname);
			return;
		}

		OidUtil ou = new OidUtil();
		ou.setIp(IPUtil.toString(IP));
		ou.setPort(CastUtil.cint(System.getProperty("valvadex.port")));
		ou.setPid(SysJMX.getProcessPID());
		ou.setHostName(SysJMX.getHostName());
		ou.setType(JavaTypeEnum.getShortName(System.getProperty("valvadex.type", "AP")));
		ou.setCmd(System.getProperty("sun.java.command"));
		// mkOname fills the placeholders in the valvadex.name template from the values set on ou
		// above.
		oname = ou.mkOname(System.getProperty("valvadex.name", "{type}-{ip2}-{ip3}-{port}"));
		Logger.update(oname);

		OID = OidUtil.mkOid(oname);
		ONAME = oname;
		System.setProperty("valvadex.oid", Integer.toString(OID));
		System.setProperty("valvadex.oname", ONAME);

		// lastOid starts at 0, so the first identity is logged, and later calls log only when the
		// OID differs.
		if (lastOid != OID) {
			lastOid = OID;
			Logger.println("WA168", AnsiPrint.red("OID: " + OID + " ONAME: " + ONAME + " IP: " + IPUtil.toString(IP)));

		}
	}

}
