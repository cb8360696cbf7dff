/*
 * Stamps outgoing packs with the agent's PCODE and OID from SecurityMaster and queues them on
 * TcpRequestMgr, with one method per pack type. The configured encrypt_level selects the first
 * argument passed on. Most packs map level 1 to 0, level 2 to 1, and anything else to 2. Text,
 * boot, response and event packs map level 1 to 1 and anything else to 2. The boolean argument is
 * fixed per pack type. Profile and active stack packs go through addProfile instead of add.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ErrorSnapPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ExtensionPack;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.RealtimeUserPack1;
import valvadex.lang.pack.StatErrorPack;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.StatUserAgentPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.bsm.BsmRecordPack;
import valvadex.util.DateUtil;

public class DataPackSender {
	/**
	 * Fetched once when the class loads. Each send reads PCODE, OID and encrypt_level from these
	 * instances at the time of the call.
	 */
	static SecurityMaster secuMaster = SecurityMaster.getInstance();
	private static Configure conf = Configure.getInstance();

	/**
	 * Counter packs are the only ones that also get apType set to 1, and they are queued with the
	 * flag true.
	 */
	public static void send(CounterPack1 p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.apType = 1;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		}
	}

	/**
	 * The pack's time is left as the caller set it. This method only stamps identity and queues
	 * with the flag true.
	 */
	public static void send(BsmRecordPack p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		}
	}

	/**
	 * Empty extension packs are dropped as well as null ones, so nothing is queued when there is
	 * no data.
	 */
	public static void send(ExtensionPack p) {
		if (p == null || p.isEmpty())
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}
	}

	/**
	 * Queued with the flag false under the common level mapping.
	 */
	public static void send(HitMapPack1 p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}
	}

	/**
	 * No null check, so p must not be null because its fields are written first. The caller's
	 * reqFlush is passed straight to addProfile.
	 */
	public static void send(ActiveStackPack1 p, boolean reqFlush) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().addProfile(0, reqFlush, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().addProfile(1, reqFlush, p);
			break;
		default:
			TcpRequestMgr.getInstance().addProfile(2, reqFlush, p);
			break;
		}
	}

	/**
	 * Precondition: p is non-null. The time is overwritten with the current time, and any level
	 * other than 1 gives 2.
	 */
	public static void send(TextPack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		}
	}

	/**
	 * Precondition: p is non-null. The pack is stamped with the current time and queued with the
	 * flag false under the common mapping.
	 */
	public static void send(ErrorSnapPack1 p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}

	}

	/**
	 * Precondition: p is non-null. Always goes through addProfile with the flag false, unlike
	 * ActiveStackPack1, whose flag comes from the caller.
	 */
	public static void send(ProfilePack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().addProfile(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().addProfile(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().addProfile(2, false, p);
			break;
		}
	}

	/**
	 * The statistic packs from here through StatRemoteIpPack share one pattern: null is ignored,
	 * the flag is false, and the common level mapping applies.
	 */
	public static void send(StatTransactionPack p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}

	}

	public static void send(StatSqlPack p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}
	}

	public static void send(StatHttpcPack p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}
	}

	public static void send(StatErrorPack p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}
	}

	public static void send(RealtimeUserPack1 p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}
	}

	public static void send(StatRemoteIpPack p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}
	}

	/**
	 * Unlike the other statistic packs, user agent packs are queued with the flag true.
	 */
	public static void send(StatUserAgentPack p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(0, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		}
	}

	/**
	 * Overwrites the caller's id with 2 and the time with the current time. p must be non-null.
	 */
	public static void sendBoot(ParamPack p) {
		p.id = 2;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		}
	}

	/**
	 * Overwrites id with 5. Here levels 1 and 2 both give 1, only other levels give 2, and the
	 * flag is false.
	 */
	public static void sendCompVer(ParamPack p) {
		p.id = 5;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(1, false, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, false, p);
			break;
		}
	}

	/**
	 * Keeps the caller's id and time and stamps only pcode and oid.
	 */
	public static void sendResponse(ParamPack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		}
	}

	/**
	 * The body matches sendResponse line for line: the same level mapping and the flag true.
	 */
	public static void sendResponseHide(ParamPack p) {
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		}
	}

	/**
	 * Null is ignored, and the time is overwritten with the current time.
	 */
	public static void send(EventPack p) {
		if (p == null)
			return;
		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.time = DateUtil.currentTime();
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, p);
			break;
		case 2:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, p);
			break;
		}
	}

	/**
	 * Does not set pcode or oid, so the pack goes out with whatever identity the caller filled in.
	 * Level 1 gives 1, and every other level, including 2, gives 2.
	 */
	public static void sendDownEvent(EventPack pack) {
		pack.time = DateUtil.currentTime();
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add(1, true, pack);
			break;
		default:
			TcpRequestMgr.getInstance().add(2, true, pack);
			break;
		}

	}

}
