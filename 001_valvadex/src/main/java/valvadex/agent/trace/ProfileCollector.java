/*
 * Records a transaction's profile steps in a fixed array in call order and forms a tree by storing
 * each step's own index and the index of the parent open at that moment. push opens a parent and
 * pop closes it. Once NORMAL_LEN steps are stored, pushed steps are marked drop and later entries
 * are rejected. On pop, a dropped step is still recorded if it ran at least heavy_time and fewer
 * than HEAVY_LEN steps are stored. addTail can fill up to the whole buffer.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.lang.step.Step;

public class ProfileCollector implements IProfileCollector{
	
	private Configure conf = Configure.getInstance();
	
	protected Step[] buffer = new Step[conf.profile_step_max_count];
	protected int NORMAL_LEN = conf.profile_step_normal_count;
	protected int HEAVY_LEN = conf.profile_step_heavy_count;
	protected int heavy_time = conf.profile_step_heavy_time;

	public int position = 0;

	public int parent_index = -1;

	public boolean hasStep() {
		return position > 0;
	}

	// parent(partial)
	public synchronized void push(Step step) {
		if (position < NORMAL_LEN) {
			step.index = position;
			step.parent = parent_index;
			parent_index = position;
			buffer[position] = step;
			position++;
		} else {
			step.drop = true;
		}
	}

	// leaf
	public synchronized void add(Step step) {
		if (position < NORMAL_LEN) {
			step.index = position;
			step.parent = parent_index;
			buffer[position] = step;
			position++;
		}
	}

	// single force
	public synchronized void addTail(Step step) {
		if (position < buffer.length) {
			step.index = position;
			step.parent = parent_index;
			buffer[position] = step;
			position++;
		}
	}

	// long tail
	public synchronized void pop(Step step) {
		if (step.drop) {
			// skip short tail
			if (position < HEAVY_LEN && step.getElapsed() >= heavy_time) {
				step.index = position;
				step.parent = parent_index;
				buffer[position] = step;
				position++;
			}
		} else {
			// Only a step that was really pushed restores the enclosing parent; a dropped step
			// never became parent_index.
			parent_index = step.parent;
		}
	}
	
	public synchronized Step[] getLastSteps(int n) {
		// Copies the most recent steps, oldest first; for example, with position 8 and n 5, it
		// copies indexes 3 to 7.
		int cnt = position > n ? n : position;
		Step[] buff = new Step[cnt];
		int x = position - cnt;
		for (int i = 0; i < cnt; i++)
			buff[i] = buffer[x + i];
		return buff;
	}
	public synchronized Step[] getSteps() {
		// A full buffer is returned as the array itself, not as a copy.
		if (position >= buffer.length)
			return buffer;

		Step[] buff = new Step[position];
		if (position > 0)
			System.arraycopy(buffer, 0, buff, 0, position);
		return buff;
	}

	public byte[] toBytes() {
		return Step.toBytes(this.getSteps());
	}

	public Step[] getStep4Error() {
		return getLastSteps(5);
	}

}
