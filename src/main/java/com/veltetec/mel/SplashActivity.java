/*
 * Runs the app's start screen, which returns a result to the activity that launched it. onCreate
 * starts three independent jobs: a two-step remote check that can block the app after an expiry
 * date, a load of quotes of which one is shown at random, and a one-shot location fix whose zone
 * name is sent as an analytics event. The check fetches expiry data first. A passed date shows the
 * blocking layout; otherwise a second request fetches an optional alert, and the screen closes
 * through the alert's OK button or through endSplash. endSplash measures its wait from
 * currentTimestamp, which each request resets.
 */
package com.veltetec.mel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import evvero.mobile.core.Action1;
import evvero.mobile.core.PointF64;
import evvero.mobile.core.SdLog;
import evvero.mobile.gis.GeoPoint;
import evvero.mobile.gis.GeographicCoordinateSystem;
import evvero.mobile.gis.gps.LocationService;
import evvero.mobile.gis.projectionformulas.TranverseMercatorFormula;
import evvero.mobile.webservices.SdWebServiceBasic;

public class SplashActivity extends Activity {

	/**
	 * Filled one item at a time by the quote service's progress callback. getQuote reads it after
	 * the completion callback has posted to the main thread.
	 */
	private ArrayList<QuotesService.QuoteItem> quoteList = new ArrayList<QuotesService.QuoteItem>();
	private TextView textViewQuotes;
	private TextView textViewSource;
	/**
	 * Set only when generateQuote shows a loaded quote, so the 1 s fallback in onCreate does not
	 * overwrite it.
	 */
	private boolean quoteShown = false;
	
	// fields for decommission application
	private View layout_blocking;
	private TextView decom_static;
	private Button decom_exit;
	private Timer timer;
	/**
	 * Whole seconds since the epoch, reset by every startDecomTask call. When step 2 follows step
	 * 1, endSplash therefore counts from the start of the step 2 request.
	 */
	private long currentTimestamp;

	/**
	 * At most one request is kept here; startDecomTask cancels the previous one before replacing
	 * it.
	 */
	private getUrlContentTask task;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        // Set before onStart runs, which sends the launch event through it; requestZoneName uses
        // it later.
        tracker = ((MainApp) getApplication()).getTracker(MainApp.TrackerName.APP_TRACKER);
        GoogleAnalytics.getInstance(this).enableAutoActivityReports(this.getApplication());
        
        textViewQuotes = (TextView)findViewById(R.id.textViewQuotes);
        textViewSource = (TextView)findViewById(R.id.textViewSource);
        
        layout_blocking = findViewById(R.id.layout_blocking); 
        // Stays hidden unless readDecomDate finds, in mode 1, that the expiry date has passed.
        layout_blocking.setVisibility(View.GONE);
        decom_static = (TextView) findViewById(R.id.decom_static); 
        decom_exit = (Button) findViewById(R.id.decom_exit); 

        // This is the only close path that reports RESULT_CANCELED; the alert's OK button and
        // endSplash both report RESULT_OK.
        decom_exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    			setResult(RESULT_CANCELED);
    				finish();				
			}

        });

        // check if date is exceeding
        startDecomTask(1);
        
        // asynchronously load quotes
        requestQuotes();

		// for the purpose of request useful information, zone name/DGP tracking
		getLocation();
        
        // Fallback text if no loaded quote has been shown within 1000 ms. A later generateQuote
        // still replaces it, because generateQuote does not check quoteShown.
        textViewQuotes.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (quoteShown == false) {
					textViewQuotes.setText("\"Love cures people, both the ones who give it and the ones who receive it.\"");
					textViewSource.setText("H.L. Mencken");
				}
			}
		}, 1000L);
    }
	
	/**
	 * Step 1 requests the expiry date and message, and any other step requests the alert. Either
	 * way the reply goes to processDecomTask with the same step number.
	 */
	private void startDecomTask(final int step) {
		currentTimestamp = System.currentTimeMillis() / 1000L;
		if (task != null)
			task.cancel(true);
		task = new getUrlContentTask(new getUrlContentTask.completeListener() {
			
			@Override
			public void onCompete(final String result) {
				
        		// The listener is called from onPostExecute, which AsyncTask runs on the main
        		// thread, so runOnUiThread runs the processing at once instead of queueing it.
        		SplashActivity.this.runOnUiThread(new Runnable() {
        			
        			@Override
        			public void run() {
        				processDecomTask(step, result);
        			}
        		});
			}
		});
		
		String url = "";

		if (step == 1)
			url = "http://www.app-server.example/mobile/decom/get_static";
		else
			url = "http://www.app-server.example/mobile/decom/get_alert";

		task.execute(url);
	}
	/**
	 * For step 1, an empty body falls back to a built-in date with no message. A body whose date
	 * and message are both non-empty goes to readDecomDate. An empty field, a missing key
	 * (getString throws) or bad JSON skips to step 2. For example, a date with message "" goes
	 * straight to the alert request.
	 */
	private void processDecomTask(int step, String jsonStr) {
		String title = "", msg = "";
		if (step == 1) {
			try {
				String date_exp = "";
				// getUrlContentTask returns an empty string when the request throws, so a failed
				// fetch takes this branch rather than skipping to step 2.
				if (jsonStr.length() <= 0) {
					date_exp = "2021-02-01";
					msg = "";
					readDecomDate(1, date_exp, msg);
				} else {
					JSONObject jObj = new JSONObject(jsonStr);
					date_exp = jObj.getString("date");
					msg = jObj.getString("message");
					if (date_exp.length() > 0 && msg.length() > 0) {
						readDecomDate(1, date_exp, msg);
					} else {
						startDecomTask(2);
					}
				}
			} catch (Exception e) {
				startDecomTask(2);
			}
		} else {
			// Any parse failure leaves title and msg empty, which sends control to the no-alert
			// branch below.
			try {
				if (jsonStr.length() > 0) {
					JSONObject jObj = new JSONObject(jsonStr);
					title = jObj.getString("title");
					msg = jObj.getString("message");
				}
			} catch (Exception e) { }
			if (title.length() > 0 && msg.length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Not cancelable, so only OK closes it. OK finishes at once, without endSplash's
				// minimum wait.
				builder.setCancelable(false);
				builder.setTitle(title);
				builder.setMessage(msg);
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
		    			setResult(RESULT_OK);
	    				finish();
					}
				});
				AlertDialog al = builder.create();
				al.show();
			} else { // no alert to show, continue closing the splash
				// In mode 2, readDecomDate only parses the date and then calls endSplash, so the
				// date given here does not change the outcome.
				readDecomDate(2, "2021-02-01", msg);
			}
		}
	}

	// static or dyanmic mode, and date string
	private void readDecomDate(int mode, String date_exp, String msg) {
		// condition so that we will not show default message defined from android application
		try {
			Date expiryDate = new SimpleDateFormat("yyyy-MM-dd").parse(date_exp);
			Date currentDate = new Date();
			if (currentDate.after(expiryDate) && mode == 1) {
				// show message on blocking layout
				if (msg.length() > 0)
					decom_static.setText(msg);
				layout_blocking.setVisibility(View.VISIBLE);
			} else {
				if (mode == 1)
					startDecomTask(2);
				else
					endSplash();
			}
		} catch (Exception e) {
			// If parsing fails, it retries with the built-in date, keeping the same mode and
			// message.
			readDecomDate(mode, "2021-02-01", msg);
		}
	}
    
    /**
     * Keeps the splash up at least 6 s after the last request started. For example, a start at 100
     * s and now at 102 s gives (6 - 2) * 1000 = 4000 ms. The count uses whole seconds, so it can
     * be off by up to a second. The timer calls finish from its own thread, which then ends.
     */
    private void endSplash() {
 		// if age of sub activity is less than 6 seconds, start time schedule; otherwise close splash immediatly
 		long wait_time = (6 - Math.round(Math.abs(System.currentTimeMillis()/1000L - currentTimestamp))) * 1000;
 		// Zero or less once six or more whole seconds have passed, for example 7 s elapsed gives
 		// -1000, so the splash closes at once.
 		if (wait_time > 0) {
    		timer = new Timer();
    		timer.schedule(new TimerTask() {
    			
    			@Override
    			public void run() {
    				setResult(RESULT_OK);
    				finish();
    				timer.cancel();
    			}
    		}, wait_time);
 		} else {
			setResult(RESULT_OK);
			finish();
		}
    }
    
    /**
     * Has an empty body, so the back key does nothing; the splash closes only through the exit
     * button, the alert's OK button or endSplash.
     */
    @Override
    public void onBackPressed() {
    	
    }
    
    /**
     * The caller receives RESULT_OK or RESULT_CANCELED in onActivityResult under the given request
     * code.
     */
    public static void callActivityForResult(Activity parent, int request) {
    	Intent intent = new Intent(parent, SplashActivity.class);
    	parent.startActivityForResult(intent, request);
    }
    
    private double longitude = 0;
    private double latitude = 0;
    /**
     * Projected x/y of the first fix. It is set just before requestZoneName, which reads it.
     */
    private PointF64 pt;
    private TranverseMercatorFormula utm = new TranverseMercatorFormula();
    private LocationService location;
    /**
     * One-shot fix. The first position is projected to transverse Mercator x/y, the zone is
     * requested, and then the service is disabled; a splash that ends before a fix disables it in
     * onDestroy. If enabling fails, the error is only logged and no zone event is sent.
     */
    private void getLocation() {
        location = new LocationService() {

			@Override
			public void onPositionChanged(LocationService service,
					GeoPoint position) {
				longitude = position.longitude;
				latitude = position.latitude;
				pt = utm.project(longitude, latitude, GeographicCoordinateSystem.getWgs1984Gcs());
				requestZoneName();
				service.disable();
			}
        	
        };
        // The service is initialized with this activity before enable is tried.
        location.initialize(this);
        try {
        	location.enable();
        } catch (Exception er) {
        	SdLog.e(er.getMessage());
    	}
    }

    GetZoneService zoneService;
    private void requestZoneName() {
    	// The zone request uses the projected x/y, not the raw longitude and latitude.
    	zoneService = new GetZoneService(pt.x, pt.y);
    	zoneService.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetZoneService>.Progress>() {
			
			@Override
			public void doProcess(
					SdWebServiceBasic<GetZoneService>.Progress object) {
				if (object != null) {
					if (object.item instanceof GetZoneService.ZoneItem) {
						GetZoneService.ZoneItem zi = (GetZoneService.ZoneItem) object.item;
						// The "Zone Not Found" reply sends no event. Any other zone name becomes
						// the event label and the suffix of its action.
						if (!zi.zone.equals("Zone Not Found")) {
							tracker.send(new HitBuilders.EventBuilder()
								.setCategory("DGP Zone Tracked")
								.setAction("location : "+zi.zone)
								.setLabel(zi.zone)
								.build());
						}
					}
				}
			}
		});
    	zoneService.openAsync();
    }
    
    /**
     * Writes one line with the last coordinates and the given zone to a text file in the root of
     * external storage. The stream is opened without append, so each call replaces the file's
     * content.
     */
    private void writeToLog(String zone) {
		File file = new File(Environment.getExternalStorageDirectory().toString()+"/AIC_Log"+ ".txt");
		try {
		    // createNewFile returns false and leaves the file alone if it already exists.
		    file.createNewFile();
		} catch (IOException e1) {
		    e1.printStackTrace();
		}
		FileOutputStream fOut;
		try {
		    fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		    fOut = null;
		}
		OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
		// For example, longitude 10.5, latitude 2.25 and zone "Z" give "Longitude : 10.5, Latitude
		// : 2.25, Zone : Z".
		String m = "Longitude : " + this.longitude + ", Latitude : " + this.latitude + ", " + "Zone : " + zone;
		try {
		    myOutWriter.write(m);
		    myOutWriter.flush();
		    myOutWriter.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
    }
    
    @Override
    protected void onStart() {
    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
    	
    	// onStart runs every time the activity becomes visible, so returning from the background
    	// sends another launch event.
    	tracker.send(new HitBuilders.EventBuilder()
		.setCategory("Launch Application")
		.setAction("Launch App")
		.build());
    	
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	GoogleAnalytics.getInstance(this).reportActivityStop(this);
    	
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	// Disabling here covers a splash that closes before any fix arrives; cancelRequestQuote
    	// stops a quote load still in progress.
    	location.disable();
    	cancelRequestQuote();
    	super.onDestroy();
    }
    

	Tracker tracker;
    
	/**
	 * Does nothing before the first load. Otherwise it cancels the load and clears both callbacks.
	 */
	private void cancelRequestQuote() {
		if (quoteService != null) {
			quoteService.cancel();
			quoteService.setProgressChangedCallback(null);
			quoteService.setOnCompletedCallback(null);
		}
	}
	
	private QuotesService quoteService;
	/**
	 * Any earlier load is cancelled first. Items arrive through the progress callback, and the
	 * completion callback uses View.post to queue generateQuote on the main thread, where the
	 * views can be changed.
	 */
	private void requestQuotes() {
		cancelRequestQuote();
		quoteService = new QuotesService();
		quoteService.setProgressChangedCallback(new Action1<SdWebServiceBasic<Void>.Progress>() {
			
			@Override
			public void doProcess(SdWebServiceBasic<Void>.Progress object) {
				if (object != null) {
					if (object.item instanceof QuotesService.QuoteItem) {
						quoteList.add((QuotesService.QuoteItem)object.item);
					}
				}
			}
		});
		quoteService.setOnCompletedCallback(new Action1<SdWebServiceBasic<Void>.Result>() {
			
			@Override
			public void doProcess(SdWebServiceBasic<Void>.Result object) {
				textViewQuotes.post(new Runnable() {
					
					@Override
					public void run() {
						generateQuote();
						
					}
				});
			}

		});
		quoteService.loadFromFileAsync();		
	}
	
	/**
	 * With a loaded quote, the source view keeps its current text when the item has no source. An
	 * empty list shows the fixed fallback and leaves quoteShown false.
	 */
	private void generateQuote() {
		QuotesService.QuoteItem qi = getQuote();
		if (qi != null) {
			quoteShown = true;
			textViewQuotes.setText(qi.quote);
			if (qi.source != null)
				textViewSource.setText(qi.source);
		} else {
			textViewQuotes.setText("\"Love cures people, both the ones who give it and the ones who receive it.\"");
			textViewSource.setText("H.L. Mencken");
		}
	}
	
	/**
	 * Returns null for an empty list. Otherwise nextInt(count) picks a uniformly random index; for
	 * example, 5 items give an index from 0 to 4.
	 */
	private QuotesService.QuoteItem getQuote() {
		int count = quoteList.size();
		if (count < 1)
			return null;
		Random rand = new Random();
		int pos = rand.nextInt(count);
		if (count > pos)
			return quoteList.get(pos);
		else
			return quoteList.get(count - 1);
	}
}
