/*
 * Abstract base whose openAsync and cancel do nothing unless overridden.
 */
package evvero.mobile.webservices;

public abstract class SdWebServiceBase<Input, Progress, Result> {
	public void openAsync() {}
	public void cancel() {}
}
