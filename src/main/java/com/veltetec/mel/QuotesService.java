/*
 * Describes a web service whose items are quotes with a source, and loads them from a cache file.
 * loadFromFileAsync reads the file named quotes under MainApp.appPath and the cache prefix in the
 * task's background step. It then passes the result to onCompleted when the task finishes, and
 * createData gives the base class QuoteItem as the type to fill.
 */
package com.veltetec.mel;

import evvero.mobile.core.AsyncTaskNoParams;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class QuotesService extends SdWebServiceBasic<Void> {

	/**
	 * populateData copies the quote and source values by their field names.
	 */
	public class QuoteItem extends SdWebServiceData {
		public String quote;
		public String source;

		@Override
		protected void populateData() {
			quote = getString("quote");
			source = getString("source");
		}
	}

	@Override
	protected String getUrl() {
		return null;
	}
	
	@Override
	protected SdWebServiceData createData() {
		return new QuoteItem();
	}
	
	@Override
	public void loadFromFileAsync() {
		class AsyncLoadTask extends AsyncTaskNoParams<Void, Result> {

			@Override
			protected Result doInBackground(Void... params) {
				String filenameToLoad = MainApp.appPath + CACHE_PATH_PREFIX + "quotes";
				return loadFromFile(filenameToLoad);
			}
			
			@Override
			protected void onPostExecute(Result result) {
				onCompleted(result);
			}
		}
		
		new AsyncLoadTask().execute();
	}
}
