/*
 * Stand-in for Max's Java API (max.jar), so that the library builds and runs outside Max.
 * Only what this library calls is here.
 */
package com.cycling74.max;

/**
 * A task that a clock or the scheduler of Max runs.
 */
public interface Executable {
	public void execute();
}
