/*
 * Lets the user pick a region by tapping a map image, then fetches that region's status and jumps
 * to the deepest search screen its counts allow. A touch is mapped back into the coordinates of a
 * colour-coded bitmap, and the pixel colour picks a region id. requestRegionStatus then runs a
 * RegionStatusService whose progress callback passes the parsed item to processSelectedRegion on
 * the UI thread. One progress dialog and the current service are kept in fields and are reused or
 * replaced on each new tap.
 */
package com.veltetec.mel.region;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;

import com.veltetec.mel.MainApp;
import com.veltetec.mel.MenuActivity;
import com.veltetec.mel.R;
import com.veltetec.mel.provider.ServiceProviderInformationActivity;
import com.veltetec.mel.region.RegionStatusService.RegionStatusItem;
import com.veltetec.mel.services.SelectOrganisationTypeActivity;
import com.veltetec.mel.services.SelectServiceProviderActivity;
import com.veltetec.mel.services.SelectServiceTypeActivity;
import com.veltetec.mel.services.SelectServicesActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import evvero.mobile.core.Action1;
import evvero.mobile.core.NetworkConnectionChecker;
import evvero.mobile.webservices.SdWebServiceBasic;

public class SelectRegionActivity extends MenuActivity {
	
	private RegionStatusService service;
	private ImageView imageViewMap;
	private ProgressDialog progressDialog;
	/**
	 * Exact ARGB values compared against pixels of the colour-coded map; a pixel that matches none
	 * of them selects nothing.
	 */
	private static final int COLOR_WEST = 0xFF0000FF;
	private static final int COLOR_EAST = 0xFF00FF00;
	private static final int COLOR_CENTRAL = 0xFFFF0000;
	private static final int COLOR_NORTH = 0xFF999999;
	private static final int COLOR_NORTH_EAST = 0xFFFFFF00;
	/**
	 * Colour-coded copy of the map, read only for hit testing and not displayed by this class.
	 */
	private Bitmap imageMapCode = null;
	
	private Tracker tracker;
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.select_region_layout);
        super.initMenu();
        
        // Get tracker.
        tracker = ((MainApp) getApplication()).getTracker(
            MainApp.TrackerName.APP_TRACKER);

        imageViewMap = (ImageView)findViewById(R.id.imageViewMap);
        imageMapCode = ((BitmapDrawable)getResources().getDrawable(R.drawable.map_contrast)).getBitmap();
        
        // Every event returns true, except at ACTION_UP when the bitmap is gone, so the view keeps
        // receiving the gesture through to ACTION_UP. Hit testing happens only on release.
        imageViewMap.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event != null) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP: {
							if (imageMapCode == null || imageMapCode.isRecycled()) return false;
							
							// Inverting the image matrix undoes the view's scaling and offset. If
							// the image is drawn at twice its size, a touch at (100, 60) maps to
							// bitmap pixel (50, 30).
							Matrix inverse = new Matrix();
							imageViewMap.getImageMatrix().invert(inverse);
							
							float[] touchPoint = new float[] {event.getX(), event.getY()};
							inverse.mapPoints(touchPoint);
							
							int realX 	= (int)touchPoint[0];
							int realY 	= (int)touchPoint[1];
	
							// Touches that map outside the bitmap are dropped before getPixel,
							// which throws for coordinates out of range.
							if (realX >= 0 && realY >= 0 && realX < imageMapCode.getWidth() && realY < imageMapCode.getHeight()) {
								int pixel = imageMapCode.getPixel(realX, realY);
							
								// Each known colour logs an analytics event with the region name
								// and requests the status for its region id.
								switch (pixel) {
									case COLOR_WEST:
										// GA
										triggerGARegionSelected("West");
										requestRegionStatus("5");
										break;
									case COLOR_EAST:
										// GA
										triggerGARegionSelected("East");
										requestRegionStatus("2");
										break;
									case COLOR_CENTRAL:
										// GA
										triggerGARegionSelected("Central");
										requestRegionStatus("1");
										break;
									case COLOR_NORTH:
										// GA
										triggerGARegionSelected("North");
										requestRegionStatus("4");
										break;
									case COLOR_NORTH_EAST:
										// GA
										triggerGARegionSelected("North East");
										requestRegionStatus("3");
										break;
								}
							}
						}
					}
				}
				return true;
			}
		});
    }
	
	/**
	 * Sends one analytics event whose category is prefixed with MainApp.gaCategoryType and whose
	 * label is the region name.
	 */
	private void triggerGARegionSelected(String region) {
		// GA
		tracker.send(new HitBuilders.EventBuilder().setCategory(MainApp.gaCategoryType + " - Select Region")
        .setAction("Region Clicked")
        .setLabel(region)
        .build());
	}
	
	/**
	 * Stops the current request, clears its callbacks so the old service no longer holds this
	 * activity's handlers, and hides the dialog.
	 */
	private void cancelRequestRegionStatus() {
		if (service != null) {
			service.cancel();
			service.setProgressChangedCallback(null);
			service.setOnCompletedCallback(null);
		}
		
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	private void requestRegionStatus(String regionId) {
		// Nothing happens when the connectivity check fails.
		if (NetworkConnectionChecker.checkConnection(this, false)) {
			imageViewMap.playSoundEffect(SoundEffectConstants.CLICK);
			
			// Cancels any earlier request, so a quick second tap replaces the first instead of
			// running alongside it.
			cancelRequestRegionStatus();
			// The dialog and its cancel listener are created once and reused. Cancelling stops the
			// request but, unlike the estate screen, keeps this activity open.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage("Loading...");
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelRequestRegionStatus();
					}
				});
			}
			progressDialog.show();
			
			service = new RegionStatusService();
			service.getInput().regionId = regionId;
			service.setProgressChangedCallback(new Action1<SdWebServiceBasic<RegionStatusService.Input>.Progress>() {
				@Override
				public void doProcess(evvero.mobile.webservices.SdWebServiceBasic.Progress progress) {
					
					// Posting to imageViewMap moves the navigation onto the UI thread.
					if (progress != null && progress.item instanceof RegionStatusItem) {
						final RegionStatusItem regionItem = (RegionStatusItem)progress.item;
						imageViewMap.post(new Runnable() {
							@Override
							public void run() {
								processSelectedRegion(regionItem);
							}
						});
					}
				}
			});
			
			service.setOnCompletedCallback(new Action1<SdWebServiceBasic<RegionStatusService.Input>.Result>() {
				@Override
				public void doProcess(evvero.mobile.webservices.SdWebServiceBasic.Result result) {
					imageViewMap.post(new Runnable() {
						@Override
						public void run() {
							if (progressDialog != null)
								progressDialog.dismiss();
						}
					});
				}
			});
			
			service.openAsync();
		}
	}
	
	/**
	 * Picks the next screen. More than one estate opens the estate picker for the region. With a
	 * single estate it descends through service category, service, organisation type and provider,
	 * opening the first level with several choices, or the provider details when every level has
	 * one. A count of 0 at any level stops without navigating.
	 */
	private void processSelectedRegion(RegionStatusItem item) {
		if (item.estatesCount > 1) {
			openSelectEstateActivity(item.id);
		} else if (item.estatesCount == 1) {
			if (item.serviceCategoriesCount > 1) {
				SelectServiceTypeActivity.callActivity(this, item.estatesId);
			} else if (item.serviceCategoriesCount == 1) {	
				if (item.servicesCount > 1) {
					SelectServicesActivity.callActivity(this, item.serviceCategoriesId, 0, 0, item.estatesId);
				} else if (item.servicesCount == 1) {
					if (item.organisationTypesCount > 1) {
						SelectOrganisationTypeActivity.callActivity(this, item.servicesId, 0, 0, item.estatesId);
					} else if (item.organisationTypesCount == 1) {
						if (item.providerCount > 1) {
							SelectServiceProviderActivity.callActivity(this, item.servicesId, item.organisationTypesId, 0, 0, item.estatesId);
						} else if (item.providerCount == 1) {
							ServiceProviderInformationActivity.callActivity(this, item.providerId, item.servicesId);
						}
					}
				}
			}
		}
	}
	
	private void openSelectEstateActivity(String regionId) {
		SelectEstateActivity.callActivity(this, regionId);
	}
	
	public static void callActivity(Context context)
    {
		Intent intent = new Intent(context, SelectRegionActivity.class);
    	context.startActivity(intent);
    }
}
