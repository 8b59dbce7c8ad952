/*
 * Shows one location on a map, with a pin labelled by the venue name; tapping the label closes the
 * screen. callActivity packs coordinates, venue and address into intent extras, and onCreate
 * unpacks them, centres the map once the presets have loaded, and places the pin layer at the same
 * coordinates.
 */
package com.veltetec.mel.provider;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veltetec.mel.MenuActivity;
import com.veltetec.mel.R;

import evvero.mobile.core.Action;
import evvero.mobile.core.Action1;
import evvero.mobile.gis.maps.MapView;
import evvero.mobile.gis.maps.configs.MapPresetCollection;

public class MapActivity extends MenuActivity {
	
	/**
	 * Keys shared by callActivity and onCreate, so both sides must use these same constants.
	 */
	private final static String EXTRAS_LONGITUDE = "longitude";
	private final static String EXTRAS_LATITUDE = "latitude";
	private final static String EXTRAS_VENUE = "venue";
	private final static String EXTRAS_ADDRESS = "address";
	
	private MapView mapView;
	private MapLayer mapLayer;
	private double longitude;
	private double latitude;
	private String venue;
	private String address;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_layout);
		super.initMenu();
		
		Bundle extras = getIntent().getExtras();
		// Without extras the fields keep their defaults, so the map centres on 0,0 and the label
		// gets null.
		if(extras!=null) {
			longitude = extras.getDouble(EXTRAS_LONGITUDE, 0);
			latitude = extras.getDouble(EXTRAS_LATITUDE, 0);
			venue = extras.getString(EXTRAS_VENUE);
			address = extras.getString(EXTRAS_ADDRESS);
		}
		
		mapView = (MapView)findViewById(R.id.mapView);
		
		// The preset callback reads longitude and latitude, which are already set above; only the
		// first preset is used, and a null collection leaves the map unpositioned.
		MapView.loadOfflinePreset(new Action1<MapPresetCollection>() {
			
			@Override
			public void doProcess(MapPresetCollection presets) {
				if(presets==null) return;
				
				mapView.setPreset(presets.get(0));
				mapView.goTo(longitude, latitude, mapView.getBestScale(), false);
				mapView.postDelayed(new Runnable() {
					@Override
					public void run() {
						mapView.redraw();
					}
				}, 200);
			}
		});

		mapLayer = new MapLayer(this);
		mapLayer.setOnClickedCallback(new Action() {
			
			@Override
			public void doProcess() {
				// Tapping the label ends this screen and returns to the one that started it.
				finish();
			}
		});
		mapView.addLayer(mapLayer);
		// The pin gets the same coordinates the map centres on, so it appears at the view's centre
		// after goTo.
		mapLayer.longitude = longitude;
		mapLayer.latitude = latitude;
		mapLayer.setText(venue);

	}
	
	public static void callActivity(Context context, double longitude, double latitude, String venue, String address) {
		Intent intent = new Intent(context, MapActivity.class);
		intent.putExtra(EXTRAS_LONGITUDE, longitude);
		intent.putExtra(EXTRAS_LATITUDE, latitude);
		intent.putExtra(EXTRAS_VENUE, venue);
		intent.putExtra(EXTRAS_ADDRESS, address);
		context.startActivity(intent);
	}

	
	
}
