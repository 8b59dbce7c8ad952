/*
 * Fetches the next two bus arrival times for one service at one stop from a web API and turns them
 * into display text. A caller sets stopId and serviceNo, calls getTimer, and later reads nextBus
 * and subsequentBus in an override of onFinish. getTimer does one of two things: it replays the
 * values cached from the last parse when they are under a minute old, or it starts an AsyncTask
 * that downloads and parses the XML reply. cancel stops a running task. The task writes the shared
 * display and cache fields, then reports through onPostExecute, which stamps the request time and
 * calls onFinish.
 */
package evvero.mobile.webservices.nextbus;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.veltetec.mel.MainApp;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BusStopService {

	/**
	 * Inputs the caller sets before getTimer: the stop code and the service number, which the task
	 * pads to at least two digits for the request.
	 */
	public String stopId = "";
	public String serviceNo = "";
	/**
	 * Display text to read in onFinish: "Loading..." while a request runs, "Arriving" or "N
	 * minutes" from the reply, or "NA" on failure.
	 */
	public String nextBus = "";
	public String subsequentBus = "";
	public String result = "";

	/**
	 * Display text from the last matched reply. It is reused when a later reply lacks a value, and
	 * getTimer replays it within the one-minute window.
	 */
	public String lastNextBus = null;
	public String lastSubSequentBus = null;
	private Date lastRequestTime = null;

	/**
	 * Computed once when the class loads and sent as the IP query parameter. It stays null when no
	 * non-loopback address exists.
	 */
	private static String ipAddress = getLocalIpAddress();

	private String string_minutes = "minutes";
	private String string_loading = "Loading...";
	private String string_arriving = "Arriving";

	private getTimerTask task = null;

	/**
	 * Created with the object, so it posts to the looper of the constructing thread, which must
	 * have one.
	 */
	private Handler busServiceHandler = new Handler();
	/**
	 * Built on first use and then reused, so removeCallbacks can drop an earlier pending post of
	 * this same instance.
	 */
	private Runnable fakeRefreshRunnable = null; 

	public void getTimer() { 
		// if the last request is less than a minute old and both cached values exist,
		// replay the cached values after a short delay instead of calling the webservice again.

		Date now = new Date();
		// Example: if the last request was 30 s ago and both caches are set, the values are
		// replayed after 1.5 s. At 90 s, or with either cache null, a network request is made
		// instead.
		if (lastRequestTime != null && 
				(now.getTime() - lastRequestTime.getTime()) < 60000 &&  
				lastNextBus != null && 
				lastSubSequentBus != null) {

			if (busServiceHandler == null) {
				busServiceHandler = new Handler();
			} else {
				// Removing the pending post before posting again keeps rapid repeated calls from
				// queuing several replays.
				if (fakeRefreshRunnable != null) {
					busServiceHandler.removeCallbacks(fakeRefreshRunnable);
				}
			}
			if (fakeRefreshRunnable == null) {
				fakeRefreshRunnable = new Runnable() {

					@Override
					public void run() {

						// re-display the cached values

						if (lastNextBus != null)
							nextBus = lastNextBus;
						else
							nextBus = "NA";

						if (lastSubSequentBus != null)
							subsequentBus = lastSubSequentBus;
						else
							subsequentBus = "NA";

						onFinish(true);
					}
				};
			}
			// The replay runs 1.5 s later on the handler's thread, never inside getTimer itself.
			busServiceHandler.postDelayed(fakeRefreshRunnable, 1500);
		} else {
			// The time is stamped when the request starts as well as on completion, so calls made
			// during the download also fall inside the window once both caches exist.
			lastRequestTime = now;
			this.nextBus = string_loading;
			this.subsequentBus = string_loading;

			// if the task is running.. we need to cancel first
			cancel();

			// and call it again
			task = new getTimerTask();
			// The earlier task was only asked to stop; it exits at its next isCancelled check
			// while this new task runs.
			task.execute();
		}
	}

	/**
	 * Requests cancellation with thread interruption. doInBackground checks isCancelled between
	 * steps and returns false, and AsyncTask then skips onPostExecute, so onFinish is not called.
	 */
	public void cancel() {
		if (task != null)
			task.cancel(true);
	}

	/**
	 * Get IP address from the first non-loopback interface address
	 * @return  address or null
	 */
	private static String getLocalIpAddress()
	{
		try {
			// Walks every interface and address in enumeration order, and the first non-loopback
			// address wins, whether IPv4 or IPv6. Any exception yields null.
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception ex) { } // eat exceptions
		return null;
	}


	private class getTimerTask extends AsyncTask<Void, Void, Boolean> {
		@Override  
		protected Boolean doInBackground(final Void... urls) {
			try 
			{
				String service = serviceNo;

				try
				{
					// Example: "7" becomes "07", "123" is unchanged, and "" becomes "00". A null
					// serviceNo throws in length() and is caught below, setting NA and returning
					// false.
					int len = service.length();
					while (len < 2)
					{
						if (isCancelled())
							return false;

						service = "0" + service;
						len = service.length();
					}
				}
				catch (Exception ex)
				{
					nextBus = "NA";
					subsequentBus = "NA";
					ex.printStackTrace();
					return false;
				}

				try 
				{
					// isCancelled is checked around each blocking step, so a cancelled task
					// returns false before parsing.
					if (isCancelled())
						return false;

					String udid = MainApp.deviceId;
					// ipAddress is URL-encoded; when it is null, String.valueOf sends the text
					// "null".
					String remote_url = "http://www.sbstransit.com.sg/open_api/nextbus.aspx?svc=" + service + "&busstop=" + stopId + 
					"&iriskey=YOUR_IRIS_KEY&UDID=" + udid + "&IP=" + URLEncoder.encode(String.valueOf(ipAddress));

					HttpGet get = new HttpGet(remote_url);

					Log.d("SdMobile", "Bus " + get.getURI().toString());

					// request headers, notice that there are two user agents
					get.setHeader("Host", "www.sbstransit.com.sg");
					get.setHeader("User-Agent","SBSTransitIris/67 CFNetwork/485.2 Darwin/10.3.1");
					get.setHeader("User_agent", "Apple/iPhone ShowNearby/1.14.1 iPhone OS/4.1");
					get.setHeader("Accept","*/*");
					get.setHeader("Accept-Language","en-us");
					get.setHeader("Accept-Encoding","gzip, deflate");
					get.setHeader("Cookie", "rl-sticky-key=c0a8089b");
					get.setHeader("Connection", "keep-alive");

					if (isCancelled())
						return false;

					BasicHttpParams params = new BasicHttpParams();
					DefaultHttpClient client = new DefaultHttpClient(params);
					HttpResponse resp = client.execute(get);

					if (isCancelled())
						return false;

					HttpEntity httpEntity = resp.getEntity();

					if (isCancelled())
						return false;
					InputStream is = httpEntity.getContent();

					if (isCancelled())
						return false;

					InputStream isa = is;
					Header contentEncoding = resp.getFirstHeader("Content-Encoding");
					// Only a Content-Encoding of gzip, in any letter case, is decompressed before
					// parsing.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						isa = new GZIPInputStream(is);
					}

					if (isCancelled())
						return false;

					// we need to parse the XML
					DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
					// Turns off external general and parameter entities. A parser that rejects
					// these features is used with its defaults.
					try {
						domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException ignored) { }
					DocumentBuilder domBuilder = domFactory.newDocumentBuilder(); 
					Document doc = domBuilder.parse(isa);
					isa.close();
					client.getConnectionManager().shutdown();

					// Reset before scanning, so a reply with no matching result shows NA rather
					// than "Loading...".
					nextBus = "NA";
					subsequentBus = "NA";

					int foundNextBus = -1;
					int foundSubSequentBus = -1;

					if (isCancelled())
						return false;

					// loop the result element
					NodeList resultNodeList = doc.getElementsByTagName("result");
					// Each result is read as an svc element first, whose text is the service
					// number. Its nextbus and subsequentbus children each wrap a child element
					// whose text is whole minutes.
					for (int i = 0; i<resultNodeList.getLength(); i++)
					{
						// a malformed result node is skipped
						try
						{
							if (isCancelled())
								return false;

							Node node = resultNodeList.item(i);
							Log.d("SdMobile", "result node name = " + node.getNodeName());

							// get the first node (svc)
							Node firstNode = node.getFirstChild();
							Log.d("SdMobile", "service node name = " + firstNode.getNodeName());

							String firstNodeValue = firstNode.getFirstChild().getNodeValue();
							String sz = service;

							if (sz != null)
							{
								// Leading zeros are stripped from the padded service to match the
								// reply, e.g. "07" back to "7".
								while (sz.startsWith("0"))
								{
									sz = sz.substring(1);
								}
							}

							if (sz != null && firstNodeValue != null && sz.equals(firstNodeValue))
							{
								// Reset for each matching result, so values from an earlier match
								// do not carry over.
								foundNextBus = -1;
								foundSubSequentBus = -1;

								// we found it.. so lets loop and find the other next values
								NodeList foundNodes = node.getChildNodes();
								for(int j = 0; j < foundNodes.getLength();j++)
								{
									Node n = foundNodes.item(j);
									Log.d("SdMobile", "bus node name = " + n.getNodeName());

									if (n.getNodeName().compareToIgnoreCase("nextbus") == 0)
									{
										// we find the next bus node
										Log.d("SdMobile", "bus next value = " + n.getFirstChild().getFirstChild().getNodeValue());
										// Non-numeric text throws here, and the catch below drops
										// the whole result, leaving nextBus and subsequentBus at
										// their earlier values.
										foundNextBus = Integer.parseInt(n.getFirstChild().getFirstChild().getNodeValue());
									} 
									else if (n.getNodeName().compareToIgnoreCase("subsequentbus") == 0)
									{
										// we find the subsequent bus node
										Log.d("SdMobile", "bus subseq value = " + n.getFirstChild().getFirstChild().getNodeValue());
										foundSubSequentBus = Integer.parseInt(n.getFirstChild().getFirstChild().getNodeValue());
									}
								}

								// Example: 0 gives "Arriving" and 5 gives "5 minutes". A missing
								// element leaves -1, which keeps the cached text or falls back to
								// NA.
								if (foundNextBus < 0)
								{
									// we don't have any more information

									if (lastNextBus != null)
										nextBus = lastNextBus;
									else
										nextBus = "NA";
								}
								else
								{
									if (foundNextBus == 0)
										nextBus = string_arriving;
									else
										nextBus = foundNextBus + " " + string_minutes;
								}
								// The cache is rewritten even when it was reused, so after a match
								// it holds the text just shown.
								lastNextBus = nextBus;

								if (foundSubSequentBus < 0)
								{
									// we don't have any more information

									if (lastSubSequentBus != null)
										subsequentBus = lastSubSequentBus;
									else
										subsequentBus = "NA";
								}
								else
								{
									if (foundSubSequentBus == 0)
										subsequentBus = string_arriving;
									else
										subsequentBus = foundSubSequentBus + " " + string_minutes;
								}
								lastSubSequentBus = subsequentBus;
							}
						}
						catch (Exception ex) { }
					}

				} 
				catch (Exception ex)
				{
					// Network and parse failures end here with NA text. Execution then reaches
					// return true, so onFinish receives true.
					nextBus = "NA";
					subsequentBus = "NA";

					Log.e("SdMobile", ex.getMessage());
				}			
			}
			catch (Exception ex)
			{
				nextBus = "NA";
				subsequentBus = "NA";
				ex.printStackTrace();
				return false;
			}

			return true;
		}

		@Override  
		protected void onPostExecute(Boolean result)  
		{  
			// Runs on the UI thread only for a task that was not cancelled. The completion time
			// restarts the one-minute replay window.
			lastRequestTime = new Date();
			onFinish(result);
		}  
	}

	/**
	 * Does nothing here. An override receives true after a finished task or a replay, receives
	 * false when the task returned early, and reads nextBus and subsequentBus.
	 */
	public void onFinish(Boolean result)
	{

	}
}
