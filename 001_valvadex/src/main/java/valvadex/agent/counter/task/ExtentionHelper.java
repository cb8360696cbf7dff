/*
 * When a plugin is present, builds an extension pack stamped with the counter time, lets
 * PluginExtension fill it, and sends it. Any Throwable is swallowed so the tick continues.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginExtension;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ExtensionPack;

public class ExtentionHelper implements ICounterTask {

	public void process(CounterPack1 p) {
		if (PluginExtension.plugIn == null)
			return;

		try {
			ExtensionPack pack = new ExtensionPack();
			pack.time = p.time;
			PluginExtension.process(pack);
			DataPackSender.send(pack);
		} catch (Throwable t) {
		}

	}

}
