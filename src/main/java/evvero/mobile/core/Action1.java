package evvero.mobile.core;

/**
 * A callback with one argument.
 */
public interface Action1<T> {
	public void doProcess(T arg);
}
