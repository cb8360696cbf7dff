/*
 * Contract for recording a transaction's steps: parents are pushed and popped, leaves are added,
 * and recorded steps are read back.
 */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

public interface IProfileCollector {
	public Step[] getLastSteps(int n);

	public Step[] getSteps();

	public void add(Step step);

	public void push(Step step);

	public boolean hasStep();

	public void pop(Step step);

	public Step[] getStep4Error();

	public void addTail(Step step);
}
