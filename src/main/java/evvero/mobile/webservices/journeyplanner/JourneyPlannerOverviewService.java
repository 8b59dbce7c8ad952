/*
 * Fetches route overviews between a start and an end coordinate and hands each parsed route option
 * to a callback the caller sets. The base SdWebServiceBasic gets two things from this class: the
 * URL from getUrl, built from the Input given to setInput, and the SAX handler from
 * createXmlHandler. The handler builds one item for each driving, taxi, bus or bustrain element.
 * It passes each item through onProgressChanged to the callback registered with
 * setOnItemReceivedCallback. The callback is read at the moment each item arrives, so it must be
 * set before the reply is parsed or the items are lost.
 */
package evvero.mobile.webservices.journeyplanner;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evvero.mobile.core.Action1;
import evvero.mobile.core.SdLog;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;
import evvero.mobile.webservices.SdWebServiceLibrary;

public class JourneyPlannerOverviewService extends SdWebServiceBasic<JourneyPlannerOverviewService.Input>
{
	public class Result
	{
		public int total;		
		public Exception err = null;
	}
	/**
	 * Carries one parsed route to the item callback; item holds the subclass for that route kind
	 * (driving, taxi, bus or bus-train).
	 */
	public class Progress
	{
		public SdWebServiceData item;
	}
	/**
	 * Common route fields are filled from the leaf elements total_length, time_cost and
	 * total_time. length and time keep the raw text, while timeCost is parsed and stays 0 when
	 * parsing fails.
	 */
	public class JourneyPlannerOverviewItem extends SdWebServiceData
	{
		public String length;
		public double timeCost;
		public String time;
	}
	
	public class DrivingOverviewItem extends JourneyPlannerOverviewItem
	{
		
	}
	
	public class TaxiFare
	{
		public double value;
		public String unit;
		public String name;
	}
	
	/**
	 * Fares are appended in document order while parsing, and getFares returns this same list
	 * rather than a copy.
	 */
	public class TaxiOverviewItem extends JourneyPlannerOverviewItem
	{
		private ArrayList<TaxiFare> taxiFares = new ArrayList<TaxiFare>();
		public void addFare(TaxiFare taxiFare)
		{
			taxiFares.add(taxiFare);
		}
		public ArrayList<TaxiFare> getFares()
		{
			return taxiFares;
		}
	}
	
	/**
	 * total_fare is parsed only into bus and bus-train items; other route kinds ignore it.
	 */
	public class BusOverviewItem extends JourneyPlannerOverviewItem
	{
		public double totalFare;
	}
	public class BusTrainOverviewItem extends JourneyPlannerOverviewItem
	{
		public double totalFare;
	}
	
	
	/**
	 * Stays null until setOnItemReceivedCallback is called; while it is null, parsed items are
	 * dropped.
	 */
	private Action1<JourneyPlannerOverviewService.Progress> itemReceivedCallback = null;
		
	public void setOnItemReceivedCallback(Action1<JourneyPlannerOverviewService.Progress> callback)
	{
		itemReceivedCallback = callback;
	}
	
	public void onProgressChanged(JourneyPlannerOverviewService.Progress progress)
	{
		if (itemReceivedCallback != null)
		{
			itemReceivedCallback.doProcess(progress);
		}
	}
	
	/**
	 * Builds route items from the SAX stream. An opening driving, taxi, bus or bustrain element
	 * starts a new currentItem, its leaf elements fill it, and its closing element hands it to
	 * onProgressChanged.
	 */
	private class JourneyPlannerHandler extends DefaultXmlHandler
	{
		/**
		 * Holds the text seen since the most recent element start. It is reset in startElement so
		 * that each leaf's end sees only its own text, e.g. <time_cost>12.5</time_cost> leaves
		 * "12.5".
		 */
		private StringBuffer buffer = new StringBuffer();
		
		private JourneyPlannerOverviewItem currentItem = null;
		/**
		 * Non-null only between the start and end of a fare inside a taxi item, so label, value
		 * and unit outside a fare are not applied.
		 */
		private TaxiFare currentFare = null;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			buffer.setLength(0);
			
			if (localName.equals("driving"))
			{
				currentItem = new DrivingOverviewItem();
			}
			else if (localName.equals("taxi"))
			{
				currentItem = new TaxiOverviewItem();
			}
			else if (localName.equals("bus"))
			{
				currentItem = new BusOverviewItem();
			}
			else if (localName.equals("bustrain"))
			{
				currentItem = new BusTrainOverviewItem();
			}
			else if (localName.equals("fare") && currentItem != null && currentItem instanceof TaxiOverviewItem)
			{
				TaxiOverviewItem taxiOverviewItem = (TaxiOverviewItem) currentItem;
				currentFare = new TaxiFare();
				taxiOverviewItem.addFare(currentFare);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// Leaf fields are written to the route item started most recently, so these elements
			// are expected inside a route element.
			if (localName.equals("total_length"))
			{
				currentItem.length = buffer.toString();
			}
			else if (localName.equals("time_cost"))
			{
				// A non-numeric value is printed and skipped, which leaves timeCost unchanged.
				try
				{
					currentItem.timeCost = Double.parseDouble(buffer.toString());					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (localName.equals("total_time"))
			{
				currentItem.time = buffer.toString();
			}
			else if (localName.equals("fare"))
			{
				// Closing the fare detaches it, so later leaf elements cannot overwrite its
				// fields.
				currentFare = null;
			}
			else if (localName.equals("label") && currentFare != null)
			{
				currentFare.name = buffer.toString();
			}
			else if (localName.equals("value") && currentFare != null)
			{
				try
				{
					currentFare.value = Double.parseDouble(buffer.toString());					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (localName.equals("unit") && currentFare != null)
			{
				currentFare.unit = buffer.toString();
			}
			else if (localName.equals("total_fare"))
			{				
				if (currentItem instanceof BusOverviewItem)
				{
					BusOverviewItem busOverviewItem = (BusOverviewItem) currentItem;
					try
					{
						busOverviewItem.totalFare = Double.parseDouble(buffer.toString());						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}					
				}
				else if (currentItem instanceof BusTrainOverviewItem)
				{
					BusTrainOverviewItem busTrainOverviewItem = (BusTrainOverviewItem) currentItem;
					try
					{
						busTrainOverviewItem.totalFare = Double.parseDouble(buffer.toString());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}					
				}				
			}
			else if (localName.equals("driving"))
			{
				// Each route is reported once, when its element closes and all its children have
				// been read; a new Progress is built for each item.
				JourneyPlannerOverviewService.Progress progress = new JourneyPlannerOverviewService.Progress();
				progress.item = currentItem;
				JourneyPlannerOverviewService.this.onProgressChanged(progress);
			}
			else if (localName.equals("taxi"))
			{
				JourneyPlannerOverviewService.Progress progress = new JourneyPlannerOverviewService.Progress();
				progress.item = currentItem;
				JourneyPlannerOverviewService.this.onProgressChanged(progress);
			}
			else if (localName.equals("bus"))
			{
				JourneyPlannerOverviewService.Progress progress = new JourneyPlannerOverviewService.Progress();
				progress.item = currentItem;
				JourneyPlannerOverviewService.this.onProgressChanged(progress);
			}
			else if (localName.equals("bustrain"))
			{
				JourneyPlannerOverviewService.Progress progress = new JourneyPlannerOverviewService.Progress();
				progress.item = currentItem;
				JourneyPlannerOverviewService.this.onProgressChanged(progress);
			}
			else if (localName.equals("label") && currentFare != null)
			{
				currentFare.name = buffer.toString();
			}
			else if (localName.equals("value") && currentFare != null)
			{
				try
				{
					currentFare.value = Double.parseDouble(buffer.toString());
				}
				catch (Exception e)
				{
					SdLog.e(e.getMessage());
				}
			}
			else if (localName.equals("unit") && currentFare != null)
			{
				currentFare.unit = buffer.toString();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			// SAX may deliver one element's text in several chunks, so the text is appended rather
			// than assigned.
			buffer.append(ch, start, length);
		}
	}
	
	/**
	 * Reads the input fields directly, so setInput must have been called before the request is
	 * built.
	 */
	protected String getUrl()
	{
		return SdWebServiceLibrary.getJourneyPlannerOverviewUrl(input.startLongitude, input.startLatitude, input.endLongitude, input.endLatitude, input.method, input.vehicle, input.countryCode, input.isDetail, input.time);
	}

	public class Input
	{
		public double startLongitude;
		public double startLatitude;
		public double endLongitude;
		public double endLatitude;
		public long time;
		public String countryCode;
		public String vehicle;
		/**
		 * Private with fixed defaults, and nothing in this class changes them, so every request
		 * sends "All" and false.
		 */
		private String method = "All";
		private boolean isDetail = false;
	}
	
	public void setInput(Input input)
	{
		this.input = input;
	}
	/**
	 * Input is an inner class and needs an enclosing service instance; callers fill the returned
	 * object and pass it to setInput.
	 */
	public JourneyPlannerOverviewService.Input createInput()
	{
		return new JourneyPlannerOverviewService.Input();
	}

	@Override
	protected DefaultXmlHandler createXmlHandler()
	{
		return new JourneyPlannerHandler();
	}

	@Override
	protected SdWebServiceData createData()
	{
		return null;
	}

}
