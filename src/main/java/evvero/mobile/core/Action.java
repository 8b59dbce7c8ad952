package evvero.mobile.core;

/**
 * A callback without arguments.
 */
public interface Action {
	public void doProcess();
}
