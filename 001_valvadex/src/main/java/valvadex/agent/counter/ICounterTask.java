package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

/**
 * One counter task; CounterExecutingManager calls process on every tick to fill the pack.
 */
public interface ICounterTask {
	public void process(CounterPack1 p);
}
