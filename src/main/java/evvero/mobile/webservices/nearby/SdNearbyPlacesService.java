/*
 * Queries nearby places around a coordinate over HTTP and parses the XML reply itself, reporting
 * each place as it is read and then a final result. openAsync builds the URL from input and starts
 * an asynchronous request whose completion hook calls parseProcess. parseProcess runs a SAX
 * handler that sends a Progress for each data element to the progress callback. It then calls
 * onCompleted with the total and a marker that says whether more pages exist. cancel works through
 * the AsyncState that parseProcess saves, so it only acts once a reply has begun to be parsed.
 */
package evvero.mobile.webservices.nearby;

import android.graphics.Bitmap;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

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
import evvero.mobile.webservices.SdWebServiceData;
import evvero.mobile.webservices.SdWebServiceLibrary;

public class SdNearbyPlacesService
{
	public static final int TYPE_STREET = 1;
	public static final int TYPE_BUSINESS = 2;
	public static final int TYPE_LANDMARK = 3;
	
	public class SdNearbyPlacesItem extends SdWebServiceData
	{
		public String venue;
		public String address;
		public String stateId;
		public int type;
		public int totalBusiness;
		public String placeId;
		public String addressId;
		public String linkId;
		public String categoryId;
		public String placeName;
		public double longitude;
		public double latitude;
		public String distance;
		public Bitmap avatar;
		
		//non essential
		public String imageUri = null;
		public String ico = null;
	}
	
	/**
	 * Carries no data; it is placed in Result.item to signal that another page of places exists.
	 */
	public class SdNearbyPlacesNextItem extends SdWebServiceData {}
	
	/**
	 * value is the 1-based count of items read so far and total is the dataset total, e.g. the
	 * third data element of a 40-item set gives value 3, total 40.
	 */
	public class Progress
	{
		public SdWebServiceData item;
		public int total;
		public int value;
	}
	
	public class Result
	{
		public int total;
		public SdWebServiceData item;
	}
	
	/**
	 * start is also used after parsing to decide whether more pages remain; limit defaults to
	 * LIMIT_DEFAULT.
	 */
	public class Input
	{
		public double longitude = 0;
		public double latitude = 0;
		public String categoryId = "";
		public int start = 0;
		public int limit = SdWebServiceLibrary.LIMIT_DEFAULT;
		public int distance = 1;
		public String countryCode = "";
	}
	
	/**
	 * Abstract so that each finished item goes out through onProgressChanged; parseProcess
	 * supplies an anonymous subclass that forwards to the service.
	 */
	public abstract class SdNearbyPlacesXmlHandler extends DefaultHandler
	{
		private StringBuffer buffer = new StringBuffer();
		/**
		 * total comes from the dataset element's total attribute and stays 0 if that attribute is
		 * missing or not a number; currentCount counts the data elements closed so far.
		 */
		public int total = 0;
		public int currentCount = 0;
		private SdNearbyPlacesItem currentItem = null; 
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			buffer.setLength(0);			
			if (localName.equals("dataset"))
			{
				// getIndex returns -1 when the attribute is absent, which leaves total at 0.
				if (attributes.getIndex("total") > -1)
				{
					try
					{
						total = Integer.parseInt(attributes.getValue("total"));						
					}
					catch (NumberFormatException ex)
					{
						ex.printStackTrace();
					}
				}
			}
			else if (localName.equals("data"))
			{
				currentItem = new SdNearbyPlacesItem();
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{			
			// Every leaf is also stored in raw under its local name before the field-specific
			// branch, so elements without a dedicated field are still kept. This relies on
			// currentItem having been set by an enclosing data start.
			if (!localName.equals("data") && !localName.equals("dataset"))
			{
				currentItem.raw.put(localName, buffer.toString()); //general fall back
			}
			
			if (localName.equals("data"))
			{				
				// Incremented before reporting, so Progress.value is 1-based.
				currentCount++;
				Progress progress = new Progress();
				progress.item = currentItem;
				progress.total = total;
				progress.value = currentCount;
				
				onProgressChanged(progress);
			}
			else if (localName.equals("v"))
			{
				currentItem.venue = buffer.toString();
			}
			else if (localName.equals("a"))
			{
				currentItem.address = buffer.toString();
			}
			else if (localName.equals("stid"))
			{
				currentItem.stateId = buffer.toString();
			}
			else if (localName.equals("t"))
			{
				try
				{
					currentItem.type = Integer.parseInt(buffer.toString());					
				}
				catch (NumberFormatException ex)
				{
					ex.printStackTrace();
				}
			}
			else if (localName.equals("tbiz"))
			{
				try
				{
					currentItem.totalBusiness = Integer.parseInt(buffer.toString());
				}
				catch (NumberFormatException ex)
				{
					ex.printStackTrace();
				}
			}
			else if (localName.equals("pid"))
			{
				currentItem.placeId = buffer.toString();
			}
			else if (localName.equals("aid"))
			{
				currentItem.addressId = buffer.toString();
			}
			else if (localName.equals("lid"))
			{
				currentItem.linkId = buffer.toString();
			}
			else if (localName.equals("cat"))
			{
				currentItem.categoryId = buffer.toString();
			}
			else if (localName.equals("pcn"))
			{
				currentItem.placeName = buffer.toString();
			}
			else if (localName.equals("x"))
			{
				try
				{
					currentItem.longitude = Double.parseDouble(buffer.toString());					
				}
				catch (NumberFormatException ex)
				{
					ex.printStackTrace();
				}
			}
			else if (localName.equals("y"))
			{
				try
				{
					currentItem.latitude = Double.parseDouble(buffer.toString());					
				}
				catch (NumberFormatException ex)
				{
					ex.printStackTrace();
				}
			}
			else if (localName.equals("d"))
			{
				// Distance is kept as text, not parsed.
				currentItem.distance = buffer.toString();
			}
			else if (localName.equals("img"))
			{
				currentItem.imageUri = buffer.toString();
			}
			else if (localName.equals("ico"))
			{
				currentItem.ico = buffer.toString();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			buffer.append(ch, start, length);
		}
		
		protected abstract void onProgressChanged(SdNearbyPlacesService.Progress progress);
	};
	
	
	public SdNearbyPlacesService.Input input = new Input();
	private SdHttpClient httpClient = new SdHttpClient();
	/**
	 * Set only in parseProcess, so cancel has nothing to act on before the reply arrives.
	 */
	private SdHttpClient.AsyncState asyncState = null;
	private Action1<SdNearbyPlacesService.Progress> progressChangedCallback = null;
	private Action1<SdNearbyPlacesService.Result> onCompletedCallback = null;
	
	public void setInput(SdNearbyPlacesService.Input input)
	{
		this.input = input;
	}
	
	/**
	 * Each call replaces httpClient with a new client whose completion hook parses the reply.
	 * Input is read once here, so later changes to it affect only the next call.
	 */
	public void openAsync()
	{
		String url = SdWebServiceLibrary.getNearbyPlaceUri(input.longitude, input.latitude, input.categoryId, input.countryCode, input.distance, input.start, input.limit);
		httpClient = new SdHttpClient()
		{
			@Override
			protected void onOpenComplete(SdHttpClient.AsyncState asyncState)
			{
				SdNearbyPlacesService.this.parseProcess(asyncState);
			}
		};
		
		httpClient.openAsync(url);
	}
	
	private void parseProcess(SdHttpClient.AsyncState asyncState)
	{
		// Saved so that cancel can reach the reply stream while parsing is in progress.
		this.asyncState = asyncState;
		
		SdNearbyPlacesService.Result result = new SdNearbyPlacesService.Result();		
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			SdNearbyPlacesXmlHandler xmlHandler = new SdNearbyPlacesXmlHandler()
			{				
				@Override
				protected void onProgressChanged(Progress progress)
				{					
					SdNearbyPlacesService.this.onProgressChanged(progress);
				}
			};
			xmlReader.setContentHandler(xmlHandler);
			try
			{
				xmlReader.parse(new InputSource(asyncState.resultState.inputStream));
				result.total = xmlHandler.total;
				// Decides whether another page exists. For example, start 20 with 10 items read
				// and total 50 gives 30 < 50, so the next marker is set; with total 30 it is not
				// set.
				if (input.start + xmlHandler.currentCount < xmlHandler.total)
				{
					result.item = new SdNearbyPlacesNextItem(); //placeholder marking that more items are available
				}
			}
			catch (Exception ex)
			{
				SdLog.e(ex.getMessage());
				// Any partial total is dropped; progress callbacks already made for earlier items
				// are not undone.
				result = null;
			}
		}
		catch (FactoryConfigurationError e)
		{
			// A parser setup failure leaves the result non-null, with total 0 and no next marker,
			// unlike a failure while reading.
			e.printStackTrace();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		
		// Runs on every path. If reading or parsing the reply fails, the result is null.
		onCompleted(result);
	}
	
	public void cancel()
	{
		// Cancels the request state first; then, if a reply stream exists, shuts that stream from
		// a background task.
		if (asyncState != null)
		{
			asyncState.Cancel();
			
			if (asyncState.resultState != null)
			{
				try
				{
					new AsyncTaskNoParams<String, String>()
					{
						@Override
						protected String doInBackground(Void... params)
						{
							try
							{
								// An EofSensorInputStream is aborted so its connection is dropped;
								// other streams are just closed. Errors are ignored because the
								// request is being abandoned.
								if (SdNearbyPlacesService.this.asyncState.resultState.inputStream instanceof EofSensorInputStream)
								{
									((EofSensorInputStream) SdNearbyPlacesService.this.asyncState.resultState.inputStream).abortConnection();
								}
								else
								{
									SdNearbyPlacesService.this.asyncState.resultState.inputStream.close(); //try closing input stream
								}
							}
							catch (Exception ex)
							{
								
							}
							
							return null;
						}
					}.execute();					
				}
				catch (Exception ex)
				{
					
				}
			}
		}
	}
	
	public void setProgressChangedCallback(Action1<SdNearbyPlacesService.Progress> progressChangedCallback)
	{
		this.progressChangedCallback = progressChangedCallback;
	}
	
	public void setOnCompletedCallback(Action1<SdNearbyPlacesService.Result> onCompletedCallback)
	{
		this.onCompletedCallback = onCompletedCallback;
	}
	
	/**
	 * Called from inside parsing, once per data element; with no callback set, progress is
	 * discarded.
	 */
	public void onProgressChanged(SdNearbyPlacesService.Progress progress)
	{
		if (progressChangedCallback != null)
		{
			progressChangedCallback.doProcess(progress);
		}
	}
	
	/**
	 * Callbacks must accept a null result.
	 */
	public void onCompleted(SdNearbyPlacesService.Result result)
	{
		if (onCompletedCallback != null)
		{
			onCompletedCallback.doProcess(result);
		}
	}
	
	public Input createInput()
	{
		return new SdNearbyPlacesService.Input();
	}
}
