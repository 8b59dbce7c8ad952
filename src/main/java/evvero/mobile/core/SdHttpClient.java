/*
 * Issues HTTP GET requests with gzip support, either on the calling thread through open or in the
 * background through openAsync. openAsync wraps the request in an AsyncDownload task that calls
 * open, stores its ResultState in the AsyncState handed back to the caller, then invokes the
 * open-complete callback. AsyncState.Cancel aborts whichever request is held in the httpGet field.
 * Credentials, scope and referer must be set before a request starts to take effect.
 */
package evvero.mobile.core;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SdHttpClient {
	
	/**
	 * Static, so shared by every instance: it counts consecutive failed opens, is reset by a
	 * success, and goes back to 0 once it has reached maxTries.
	 */
	private static int triesCount = 0; // to trap continuous flow
	private static int maxTries = 5;
	
	
	private Handler threadHandler;
	private AsyncDownload asyncDownloader = null;
	private Action1<AsyncState> openCompleteCallback = null;
	private Action1<ProgressState> progressChangedCallback = null;
	
	public Credentials credentials = null;
	public AuthScope authScope = null;
	public String referer = null;
	
	/**
	 * Volatile because open assigns it on the background thread while Cancel reads it from another
	 * thread to abort the request.
	 */
	volatile HttpGet httpGet = null;
	HttpParams httpParameters = new BasicHttpParams();
	
	public SdHttpClient ()
	{
		// These parameters are reused by every DefaultHttpClient that open builds.
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
	}
	
	public void setOnOpenComplete (Action1<AsyncState> callback)
	{
		openCompleteCallback = callback;
	}
	
	public void setOnProgressChangedCallback (Action1<ProgressState> callback)
	{
		progressChangedCallback = callback;
	}
	
	public AsyncState openAsync (String uri)
	{
		// Created as an inner instance so its Cancel can reach this client's httpGet.
		AsyncState asyncState = this.new AsyncState();
		asyncDownloader = new AsyncDownload (asyncState);
		threadHandler = new Handler();
		
		try
		{
			// An exception from starting the task is swallowed; the caller still gets the state,
			// but its resultState stays null and the callback never fires.
			asyncDownloader.execute(uri);
		}
		catch (Exception ex)
		{
			
		}
		
		return asyncState; 
	}
	
	/**
	 * Returns null on any exception; non-2xx responses still come back as a result. On success the
	 * caller owns the open stream and must release it through ResultState.close.
	 */
	public ResultState open (String uri)
	{
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		
		if(credentials!=null && authScope!=null)
		{
			httpClient.getCredentialsProvider().setCredentials(authScope, credentials);
		}	
			
		InputStream inputStream = null;
		
		try
		{
			
			httpGet = new HttpGet(uri);
			if(referer!=null)
				httpGet.addHeader("Referer", referer);
			
			// Asking for gzip is why the stream is unwrapped below when the response declares that
			// encoding.
			httpGet.addHeader("Accept-Encoding","gzip");
			httpGet.addHeader("X-MELS-DEVICE","ANDROID");
			
			HttpResponse response = httpClient.execute(httpGet);
			
			HttpEntity httpEntity = response.getEntity();
			// The entity reports -1 when the server sent no length, so contentLength is -1 in that
			// case.
			int contentLength = (int) httpEntity.getContentLength();			

			StatusLine statusLine = response.getStatusLine();			
			inputStream = httpEntity.getContent();
            
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			    inputStream = new GZIPInputStream(inputStream);
			}

			ResultState result = new ResultState ();
			result.inputStream = inputStream;
			result.contentLength = contentLength;
			result.httpStatus = statusLine.getStatusCode();
			result.errorMessage = statusLine.getReasonPhrase();
			triesCount = 0;
			
			return result;
			
		}
		catch (IOException ioe) {
		  // Example with maxTries 5: the first five failures in a row raise the count to 5, and
		  // the sixth resets it to 0.
		  if(triesCount >= maxTries)
          {
				triesCount = 0;
		  }
		  else
          {
				triesCount = triesCount + 1;
		  }
			
			if (inputStream != null)
				try
				{
					inputStream.close();
					inputStream = null;
				}
				catch(Exception e)
				{
					
				}
		} catch (Exception e) {
		  if(triesCount >= maxTries)
          {
				triesCount = 0;
		  }
		  else
          {
				triesCount = triesCount + 1;
		  }
			if (inputStream != null) try {
				inputStream.close();
				inputStream = null;
			}
			catch(Exception ex)
			{
				
			}
		}
		
		return null;
	}
	
	protected void onProccessProgressChanged (ProgressState progressState)
	{
		if (progressChangedCallback != null)
			progressChangedCallback.doProcess(progressState);
	}
	
	protected void onOpenComplete (AsyncState asyncState)
	{
		if (openCompleteCallback != null)
			openCompleteCallback.doProcess(asyncState);
	}
	
	protected void onPostOpen()
	{

	}
	
	public class ResultState 
	{
		public InputStream inputStream = null;
		public int httpStatus = -1;
		public String errorMessage = "";
		public int contentLength = -1;
		
		public void close ()
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
					inputStream = null;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public class AsyncState
	{
		public ResultState resultState;
		private boolean _isCancel;
		
		public boolean isCancel()
		{
			return _isCancel;
		}
		
		/**
		 * The flag is set before aborting; abort makes a pending execute in open throw, so open
		 * returns null for that request.
		 */
		public void Cancel()
		{
			_isCancel = true;
			
			// abort active http request
			if (httpGet != null)
				httpGet.abort();
		}
		
	}

	public class ProgressState
	{
		public int value;
		public int total;
		public AsyncState asyncState;
	}
	
	private class AsyncDownload extends AsyncTask<String, Integer, AsyncState>
	{
		private AsyncState asyncState = null;
		private ResultState resultState = null;
		
		private Runnable threadHandlerRunnable;
		
		public AsyncDownload (AsyncState asyncState)
		{
			this.asyncState = asyncState;
			
			threadHandlerRunnable= new Runnable(){
				public void run() {
					onOpenComplete (AsyncDownload.this.asyncState);
				}
			};
		}
		
		@Override
		protected AsyncState doInBackground(String... args)
		{			
			try
			{	
				try
				{
					if (args != null && args.length > 0)
					{
						String uri = args[0];
						
						resultState = open (uri);
						if (resultState != null)
							asyncState.resultState = resultState;
					}
				}
				catch  (Exception e)
				{
					SdLog.e (e.getMessage());
				}
			}
			catch (Throwable t)
			{
			}
			
			// Runs on the background thread even after a failure or a missing uri, so the callback
			// must check resultState for null and must not touch views directly.
			onOpenComplete (asyncState);
			
			return asyncState;
		}
		
		@Override
		protected void onPostExecute(AsyncState result)
		{
			// Runs on the main thread after the callback has returned; the hook is empty here and
			// left for subclasses.
			onPostOpen();
		}
	}
}
