/*
 * Forwards trace-start hook calls and their HookArgs to the currently loaded TraceHelperStart
 * plugin with the context wrapped in WrContext; it does nothing while no plugin is loaded and only
 * logs plugin failures.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.TraceHelperStart;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

public class PluginTraceHelperStart {

	static TraceHelperStart plugIn;
	 
	static{
		 PluginLoaderManager.getInstance();
	}
	
	public static void process(TraceContext ctx, HookArgs point) {
		if(plugIn!=null){
			try{
				plugIn.process(new WrContext(ctx), point);
			}catch(Throwable t){
				Logger.println("PluginTraceHelperStart",t.getClass().getName(),t);
			}	
		}
	}

}
