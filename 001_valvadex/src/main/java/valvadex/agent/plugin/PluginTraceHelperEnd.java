/*
 * Forwards trace-end hook calls to the currently loaded TraceHelperEnd plugin with the context
 * wrapped in WrContext; it does nothing while no plugin is loaded and only logs plugin failures.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.TraceHelperEnd;
import valvadex.agent.trace.HookReturn;
import valvadex.agent.trace.TraceContext;

public class PluginTraceHelperEnd {

	static TraceHelperEnd plugIn;
	 
	static{
		 PluginLoaderManager.getInstance();
	}
	
	public static void process(TraceContext ctx, HookReturn point) {
		if(plugIn!=null){
			try{
				plugIn.process(new WrContext(ctx), point);
			}catch(Throwable t){
				Logger.println("PluginTraceHelperEnd",t.getClass().getName(),t);
			}	
		}
	}

}
