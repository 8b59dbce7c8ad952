/*
 * Shows a fixed grid of amenity categories and opens NearbyActivity for the tapped one. The
 * coordinates passed to callActivity come in through the intent. onCreate fills itemList via
 * generateAmenities and binds it to a GridView through AmenityAdapter, which shows each entry's
 * name and icon. A tap forwards that entry's category, type and name together with the stored
 * coordinates.
 */
package com.veltetec.mel.provider;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltetec.mel.MenuActivity;
import com.veltetec.mel.R;

import java.util.ArrayList;
import java.util.List;

public class NearbyAmenityActivity extends MenuActivity
{
	private static final String EXTRAS_LONGITUDE = "longitude";
	private static final String EXTRAS_LATITUDE = "latitude";

	private double longitude;
	private double latitude;

	private GridView gridView;
	private AmenityAdapter adapter;
	private ArrayList<AmenityItem> itemList = new ArrayList<AmenityItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nearby_amenity_layout);
		super.initMenu();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// If the extras are missing, both coordinates stay 0.0 and are forwarded as such.
		if (bundle != null) {
			longitude = bundle.getDouble(EXTRAS_LONGITUDE, 0.0);
			latitude = bundle.getDouble(EXTRAS_LATITUDE, 0.0);
		}

		generateAmenities();

		adapter = new AmenityAdapter(this, R.layout.nearby_amenity_item, itemList);

		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Guards against a position outside the list before reading the entry.
				if (itemList.size() > position) {
					AmenityItem item = itemList.get(position);
					// The entry's type picks the request mode in NearbyActivity, where 2 means
					// "business" and anything else means "location".
					NearbyActivity.callActivity(NearbyAmenityActivity.this, item.category, item.type, item.name, longitude, latitude);
				}
			}
		});
	}

	/**
	 * Adds twelve entries, and list order is grid order. Each category id is sent to the nearby
	 * request as its group, and each type is 1 or 2.
	 */
	private void generateAmenities()
	{
		itemList.add(new AmenityItem(11, "MRT Station", R.drawable.nc_l_12, 1));
		itemList.add(new AmenityItem(8, "Taxi Stand", R.drawable.nc_l_8, 1));
		itemList.add(new AmenityItem(1, "Parking Space", R.drawable.nc_l_1, 1));
		itemList.add(new AmenityItem(2, "Petrol", R.drawable.nc_l_2, 1));
		itemList.add(new AmenityItem(15, "All F&B", R.drawable.nc_b_21, 2));
		itemList.add(new AmenityItem(21, "Community Centre", R.drawable.nc_b_237, 2));
		itemList.add(new AmenityItem(35, "Shopping Mall", R.drawable.nc_b_253, 2));
		itemList.add(new AmenityItem(37, "Supermarket", R.drawable.nc_b_255, 2));
		itemList.add(new AmenityItem(16, "Hospital", R.drawable.nc_b_230, 2));
		itemList.add(new AmenityItem(6, "Post Office", R.drawable.nc_b_251, 1));
		itemList.add(new AmenityItem(18, "Child Care Centre", R.drawable.nc_b_234, 2));
		itemList.add(new AmenityItem(5, "Police", R.drawable.nc_l_5, 1));
	}

	static public void callActivity(Context context, double longitude, double latitude)
	{
		Intent intent = new Intent(context, NearbyAmenityActivity.class);
		intent.putExtra(EXTRAS_LONGITUDE, longitude);
		intent.putExtra(EXTRAS_LATITUDE, latitude);

		context.startActivity(intent);
	}

	/**
	 * One grid cell: the category id and type sent to NearbyActivity, the label, and the drawable
	 * shown as its icon.
	 */
	public class AmenityItem
	{
		public int category;
		public String name;
		public int resourceId;
		public int type;

		public AmenityItem(int category, String name, int resourceId, int type) {
			this.category = category;
			this.name = name;
			this.resourceId = resourceId;
			this.type = type;
		}
	}

	public class AmenityAdapter extends ArrayAdapter<AmenityItem>
	{
		private LayoutInflater inflater;

		public AmenityAdapter(Context context, int textViewResourceId, List<AmenityItem> objects) {
			super(context, textViewResourceId, objects);

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// A recycled cell view is reused; otherwise nearby_amenity_item is inflated.
			if (view == null) {
				view = inflater.inflate(R.layout.nearby_amenity_item, null);
			}

			AmenityItem item = getItem(position);

			TextView textViewName = (TextView)view.findViewById(R.id.textViewName);
			textViewName.setText(item.name);

			ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
			imageView.setImageResource(item.resourceId);

			return view;
		}
	}
}
