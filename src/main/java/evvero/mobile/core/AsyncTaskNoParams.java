package evvero.mobile.core;

import android.os.AsyncTask;

/**
 * An AsyncTask that takes no parameters: Params is fixed to Void, so subclasses name only the
 * progress and result types, in that order, and are started with execute().
 */
public abstract class AsyncTaskNoParams<Progress, Result> extends AsyncTask<Void, Progress, Result> {
}
