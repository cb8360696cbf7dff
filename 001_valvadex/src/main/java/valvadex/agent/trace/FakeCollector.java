/*
 * Do-nothing IProfileCollector shared through one static instance: every read returns the same
 * zero-length array, hasStep is false, and every step passed in is discarded.
 */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

public class FakeCollector implements IProfileCollector {
	public static FakeCollector instance = new FakeCollector();

	private static Step[] empty = new Step[0];

	public Step[] getLastSteps(int n) {
		return empty;
	}

	public Step[] getSteps() {
		return empty;
	}

	public void add(Step step) {
	}

	public void push(Step step) {
	}

	public boolean hasStep() {
		return false;
	}

	public void pop(Step step) {
	}

	public Step[] getStep4Error() {
		return empty;
	}

	public void addTail(Step step) {
	}
}
