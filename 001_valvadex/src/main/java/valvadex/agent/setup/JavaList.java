package valvadex.agent.setup;

import java.util.List;
import java.util.Properties;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

/**
 * Lists the local JVMs (id and display name) and marks those that already carry the agent, the
 * same test InternalMain makes before attaching.
 */
public class JavaList {
	public static void main(String[] args) {
		List<VirtualMachineDescriptor> vmdList = VirtualMachine.list();
		for (int i = 0; i < vmdList.size(); i++) {
			VirtualMachineDescriptor vmd = vmdList.get(i);
			String state;
			try {
				VirtualMachine vm = VirtualMachine.attach(vmd);
				try {
					Properties vmProp = vm.getSystemProperties();
					boolean attached = vmProp.containsKey("valvadex.enabled") || vmProp.containsKey("valvadex.home");
					state = attached ? "agent attached" : "";
				} finally {
					vm.detach();
				}
			} catch (Throwable t) {
				state = "unknown (" + t + ")";
			}
			System.out.println("[" + vmd.id() + "] " + vmd.displayName() + "  " + state);
		}
	}
}
