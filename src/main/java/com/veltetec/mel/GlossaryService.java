/*
 * Reads the glossary file on a background task and reports each parsed entry as a GlossaryItem
 * through the base class's progress callback. It then delivers the result through onCompleted on
 * the main thread.
 */
package com.veltetec.mel;

import evvero.mobile.core.AsyncTaskNoParams;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;
import evvero.mobile.webservices.WebServiceLibrary;

/**
 * No URL is given, so the terms come only from the "glossary" file under the app path, which
 * MainApp seeds from assets.
 */
public class GlossaryService extends SdWebServiceBasic<Void> {

	public class GlossaryItem extends SdWebServiceData {
		public String title;
		public String definition;
		public String abbreviation;

		@Override
		protected void populateData() {
			// Each field is read by its library key; a null abbreviation makes the list row hide
			// that view.
			title = getString(WebServiceLibrary.GLOSSARY_TITLE);
			definition = getString(WebServiceLibrary.GLOSSARY_DEFINITION);
			abbreviation = getString(WebServiceLibrary.GLOSSARY_ABBREVIATION);
		}
	}

	@Override
	protected String getUrl() {
		return null;
	}

	@Override
	protected SdWebServiceData createData() {
		return new GlossaryItem();
	}

	@Override
	public void loadFromFileAsync() {
		new AsyncTaskNoParams<Void, Result>() {

			@Override
			protected Result doInBackground(Void... params) {
				// Runs off the main thread; MainApp.appPath is set in MainApp.onCreate, which runs
				// before any activity.
				return loadFromFile(MainApp.appPath + CACHE_PATH_PREFIX + "glossary");
			}

			@Override
			protected void onPostExecute(Result result) {
				// onPostExecute runs on the main thread, so the completion callback may touch
				// views.
				onCompleted(result);
			}
		}.execute();
	}
}
