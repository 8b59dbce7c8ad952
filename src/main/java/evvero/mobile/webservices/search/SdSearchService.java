/*
 * Runs a search against a web API and streams the XML reply into SdSearchItem objects. A caller
 * fills input, registers the progress and completion callbacks, then calls openAsync. The HTTP
 * client's completion hook hands the response stream to parseProcess, whose SAX handler builds one
 * item per data element and reports each one through onProgressChanged. onCompleted then receives
 * a Result carrying an SdSearchNextItem if more hits remain, a Result with no item if not, or null
 * on failure. cancel stops the request and closes the response stream in a background task.
 */
package evvero.mobile.webservices.search;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.EofSensorInputStream;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import evvero.mobile.core.Action1;
import evvero.mobile.core.AsyncTaskNoParams;
import evvero.mobile.core.SdHttpClient;
import evvero.mobile.core.SdLog;
import evvero.mobile.webservices.SdWebServiceBase;
import evvero.mobile.webservices.SdWebServiceData;
import evvero.mobile.webservices.SdWebServiceLibrary;

public class SdSearchService extends SdWebServiceBase<SdSearchService.Input, SdSearchService.Progress, SdSearchService.Result> {

	/**
	 * Sent once per parsed item. value is the count read so far, and total comes from the dataset
	 * element's total attribute, or 0.
	 */
	public class Progress {
		public SdWebServiceData item;
		public int value;
		public int total;
	}
	
	/**
	 * Query parameters for openAsync; start is 1-based and limit is the page size.
	 */
	public class Input {
		public String act = SdSearchService.SEARCH_TYPE_ALL;
		public String query = "";
		public boolean showAdditional = false;
		public int start = 1;
		public int limit = 20;
		public String countryCode = "";
	}
	
	public class Result {
		public SdWebServiceData item;
	}
	
	private SdHttpClient httpClient = new SdHttpClient();
	/**
	 * Saved by parseProcess so that cancel can reach the open response stream. It is null until a
	 * response arrives.
	 */
	private SdHttpClient.AsyncState asyncState = null;
	private Action1<SdSearchService.Progress> progressChangedCallback = null;
	private Action1<SdSearchService.Result> onCompletedCallback = null;
	
	public Input input = new Input();
	
	public void setInput(Input input)
	{
		this.input = input;
	}
	
	

	@Override
	public void openAsync() {
		String uri = SdWebServiceLibrary.getSearchApiUri(input.query, input.countryCode, input.act, input.showAdditional, input.start, input.limit);
		
		// A fresh client is created on each call, and its completion hook feeds the response to
		// parseProcess.
		this.httpClient = new SdHttpClient() {
			
			@Override
			protected void onOpenComplete(SdHttpClient.AsyncState state) {
				parseProcess(state);
			}
		};
		
		// Credentials are scoped to that host on port 80, for any realm.
		this.httpClient.authScope = new AuthScope("beta.mapsearch.example", 80, AuthScope.ANY_REALM);
		this.httpClient.credentials = new UsernamePasswordCredentials("USERNAME", "PASSWORD");
		
		this.httpClient.openAsync(uri);
	}
	
	private void parseProcess(SdHttpClient.AsyncState state)
	{
		this.asyncState = state;
		SdSearchService.Result result = null;

		
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) { }

			
			SdSearchXmlHandler handler = new SdSearchXmlHandler()
			{
				@Override
				protected void onProgressChanged(SdSearchService.Progress progress) {
					SdSearchService.this.onProgressChanged(progress);
				}				
			};
			
			xmlReader.setContentHandler(handler);
			
			
			try {
				xmlReader.parse(new InputSource(this.asyncState.resultState.inputStream));
				
				result = new Result();
				
				// Example: start 1 with 20 items read and a total of 45 gives 21 < 45, so a
				// next-page marker is added. Start 21 with 20 items and a total of 40 gives 41 <
				// 40, which is false, so no marker is added.
				if (this.input.start + handler.currentCount < handler.total)
				{
					result.item = new SdSearchNextItem();
				}
				
				onCompleted(result);
				return;
			} catch (Exception e) {
				// A failed parse falls through with result still null, so onCompleted receives
				// null.
				SdLog.e(e.getMessage());
			}
			
			onCompleted(result);
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
			onCompleted(result);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			onCompleted(result);
		} catch (SAXException e) {
			e.printStackTrace();
			onCompleted(result);
		}

	}
	
	/**
	 * Inner class so it can create SdSearchService.Progress. startElement clears the text buffer,
	 * characters collects text, and endElement stores it.
	 */
	public abstract class SdSearchXmlHandler extends DefaultHandler
	{
		private StringBuffer buffer = new StringBuffer();
		public int total = 0;
		public int currentCount = 0;
		private SdSearchItem currentItem = null;
		
		protected abstract void onProgressChanged(SdSearchService.Progress progress);
		
	    @Override  
	    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	        // Clearing at every start tag means each stored value is the text after that element's
	        // last start tag, which for a leaf element is its whole content.
	        buffer.setLength(0);
	        
	        if (localName.equals("dataset"))
	        {
	        	// we need to parse the total attribute
	        	int index = attributes.getIndex("total");
	        	if (index > -1)
	        	{
	        		try
	        		{
	        			// A non-numeric total is logged and leaves total at 0 or its earlier
	        			// value.
	        			this.total = Integer.parseInt(attributes.getValue("total"));
	        		}
	        		catch (NumberFormatException nfe)
	        		{
	        			nfe.printStackTrace();
	        		}
	        	}
	        }
	        else if (localName.equals("data"))
	        {
	        	currentItem = new SdSearchItem();
	        }

	    }  
	      
	    @Override  
	    public void endElement(String uri, String localName, String qName) throws SAXException {
	        if (!localName.equals("data") && !localName.equals("dataset"))
	        {
	        	// Every element other than data and dataset is stored in the current item's raw
	        	// map under its local name.
	        	currentItem.raw.put(localName, buffer.toString());
	        }
	        
	        if (localName.equals("data"))
	        {
	        	// end of the item
	        	currentCount++;
	        	// populateData runs here, after all of the item's child values are in raw.
	        	currentItem.populateData();
	        	
	        	SdSearchService.Progress progress = new SdSearchService.Progress();
	        	progress.item = currentItem;
	        	progress.total = total;
	        	progress.value = currentCount;
	        	
	        	onProgressChanged(progress);
	        }
	    }  
	      
	    @Override  
	    public void characters(char[] ch, int start, int length) throws SAXException {
	      buffer.append(ch, start, length);  
	    }
	}
	
	@Override
	public void cancel()
	{
		// we need to disconnect
		if (this.asyncState != null)
		{
			// The async state is cancelled even before a response exists. The stream is closed
			// only once resultState is present.
			this.asyncState.Cancel();
			
			if (this.asyncState.resultState != null)
			{
				// we need to call a new AsyncTaskNoParams
				// to close this connection
				try 
				{
					// The close runs in a background task, so the caller does not wait on it.
					new AsyncTaskNoParams<String, String>()
					{
						@Override
						protected String doInBackground(Void... params) { 
							try
								{
								// abortConnection drops the HTTP connection without reading the
								// rest of the body; any other stream is simply closed. Errors
								// during closing are ignored.
								if (asyncState.resultState.inputStream instanceof EofSensorInputStream)
								{
									// we call it with the abortConnection
									((EofSensorInputStream) asyncState.resultState.inputStream).abortConnection();
								}
								else
								{
									asyncState.resultState.inputStream.close();
								}
								}
								catch (Exception e) { } 
								
								return null;  
						};
						
				    }.execute();
					
				}
				catch (Exception e)
				{
					SdLog.e(e.getMessage());
				}
			}
		}
	}
	
	public void setProgressChangedCallback(Action1<SdSearchService.Progress> callback)
	{
		this.progressChangedCallback = callback;
	}
	
	public void setOnCompletedCallback(Action1<SdSearchService.Result> callback)
	{
		this.onCompletedCallback = callback;
	}
	
	/**
	 * Forwards to the registered callback and does nothing when none is set; onCompleted works the
	 * same way.
	 */
	public void onProgressChanged(SdSearchService.Progress progress) 
	{
		if (this.progressChangedCallback != null)
		{
			this.progressChangedCallback.doProcess(progress);
		}
	}
	
	public void onCompleted(SdSearchService.Result result) {  
		if (this.onCompletedCallback != null)
		{
			this.onCompletedCallback.doProcess(result);
		}
	}

	/**
	 * Empty marker type; its presence as Result.item signals that another page exists.
	 */
	public class SdSearchNextItem extends SdWebServiceData
	{
		
	}

	/**
	 * Input is an inner class, so outside code needs an instance of this service to create one.
	 */
	public Input createInput() {
		return new Input();
	}
	
	/**
	 * Values for Input.act; "all" is the default.
	 */
	public final static String SEARCH_TYPE_ALL = "all";
	public final static String SEARCH_TYPE_LOCATION = "location";
	public final static String SEARCH_TYPE_BUSINESS = "business";

	public final static int TYPE_LANDMARK = 1;
	public final static int TYPE_BUSINESS = 2;
	public final static int TYPE_CATEGORY = 11;
}
