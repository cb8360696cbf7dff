/*
 * Redefines classes that are already loaded and match reserved names, passing them through
 * Instrumentation.redefineClasses. run first lets every registered IASM reserve names into a
 * ReservedSet and redefines the matches. It then does the same for DirectPatch targets, if any.
 * Each pass scans all loaded classes and reads their bytes with ClassUtil. It then redefines them
 * in batches of boot_redefine_size, logging each batch.
 */
package valvadex.agent.dyna;

import java.lang.instrument.ClassDefinition;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.DirectPatch;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.util.ClassUtil;
import valvadex.util.ThreadUtil;

public class DynamicBootHook {

	// 예약된 클래스와 직접 패치 대상 클래스를 재정의한다
	public void run() {

		// Each pass has its own try, so a failure in the hook pass does not stop the direct
		// patches.
		try {
			ReservedSet classSet = new ReservedSet();
			List<IASM> asms = AgentTransformer.getInstance().asms;
			for(int i=0;i<asms.size();i++) {
				asms.get(i).reserved(classSet);
			}
			redefine(classSet);
	
			ThreadUtil.sleep(5L);
		}catch(Throwable t) {
			Logger.println("WA116", "boot hook fail: "+t);
		}

		try{
			if(DirectPatch.hasPatch()) {
				ReservedSet classSet = new ReservedSet();
				DirectPatch.reserved(classSet);
				redefine(classSet);
			}
			
			ThreadUtil.sleep(5L);
		} catch (Throwable t) {
			Logger.println("WA117", "boot patch fail: "+t);
		}


	}

	private void redefine(List<ClassDefinition> classSubSet) throws Exception {
		// An empty list is skipped, since there is nothing to redefine.
		if (classSubSet.size() > 0) {
			ClassDefinition[] cd = classSubSet.toArray(new ClassDefinition[classSubSet.size()]);
			JavaAgent.instrumentation.redefineClasses(cd);
		}
	}

	/**
	 * Supplies boot_redefine_size, the batch size for redefinition.
	 */
	Configure conf = Configure.getInstance();
	private void redefine(ReservedSet classSet) {
		List<ClassDefinition> classDefList = new ArrayList<ClassDefinition>();
		Class[] classes = JavaAgent.instrumentation.getAllLoadedClasses();
		Class lastClass = null;
		for (int i = 0; i < classes.length; i++) {
			if (classSet.include(classes[i])) {
				byte[] body = ClassUtil.getByteCode(classes[i]);
				if (body != null) {
					lastClass = classes[i];
					classDefList.add(new ClassDefinition(classes[i], body));
					
					// With size 50 and 120 matches, batches of 50, 50 and a final 20 go out; a
					// failing batch is logged and dropped, and scanning continues.
					if(classDefList.size()>=conf.boot_redefine_size) {
						try {
							redefine(classDefList);
							Logger.println("WA118","Redefine Class : "+lastClass + "+" + classDefList.size());
						} catch (Exception e) {
							Logger.println("WA118","Fail to redefine : "+lastClass + "+" + classDefList.size());
						}
						classDefList.clear();
					}
				}
			}
		}

		// Sends the remainder smaller than one batch; lastClass in the log is the last class
		// added.
		if (classDefList.size() > 0) {
			try {
				redefine(classDefList);
				Logger.println("WA119","Redefine Class : "+lastClass + "+" + classDefList.size());
			} catch (Exception e) {
				Logger.println("WA120","Fail to redefine : "+lastClass + "+" + classDefList.size());
			}
		}
	}
	

}
