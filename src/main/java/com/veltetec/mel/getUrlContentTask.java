/*
 * Runs an HTTP GET for the first URL on a background thread and passes the body text to a listener
 * from onPostExecute on the main thread. Any exception is logged and ends reading, so the listener
 * gets whatever was read so far, usually an empty string. A cancelled task never calls
 * onPostExecute, so its listener is not notified.
 */
package com.veltetec.mel;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class getUrlContentTask extends AsyncTask<String, Integer, String>{
	
	private static String TAG = "MEL";
	private completeListener listener;
	
	public getUrlContentTask(completeListener listener) {
		
		super();
		this.listener = listener;
	}

	protected String doInBackground(String... params) {
		String result = "";
		  
		try {
		   // Only params[0] is used; any further URLs are ignored.
		   URL url = new URL(params[0]);
		   HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		   connection.setRequestMethod("GET");
		   connection.setDoOutput(true);
		   connection.connect();
		   BufferedReader rd = new BufferedReader(new InputStreamReader(
		      connection.getInputStream()));
		   String line;
		   while ((line = rd.readLine()) != null) {
		    // Each line gets '\n' appended, so a body "a\nb" without a final newline becomes
		    // "a\nb\n".
		    result += line +'\n';
		   }
		  } catch (Exception e) {
			  Log.v(TAG,e.getMessage());
		  }
		return result;
	}
	
    // Callback receiving the downloaded content
    public interface completeListener {
    	public void onCompete(String result);
    }
	
	@Override
	protected void onPostExecute(String result) {
		// Runs on the main thread, and only if the task was not cancelled.
		listener.onCompete(result);
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		
	}

}
