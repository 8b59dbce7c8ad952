package evvero.mobile.core;

/**
 * A cancel flag shared between the UI thread and background work.
 */
public class CancelState {
	public volatile boolean isCancel = false;
}
