/*
 * Shows a fixed list of cab services, each with a name, phone number and logo, and opens the phone
 * dialer with that row's number when a row is tapped. onCreate fills itemList through
 * generateCabItems before building CabAdapter, so the adapter and the click handler read the same
 * list. CabAdapter binds each CabItem into a row layout, and callActivity is how other screens
 * open this one.
 */
package com.veltetec.mel.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.MenuListActivity;
import com.veltetec.mel.R;

import java.util.ArrayList;
import java.util.List;

public class CallACabActivity extends MenuListActivity {
	
	private CabAdapter adapter;
	/**
	 * Backs both the adapter and onListItemClick, so a row position indexes straight into it.
	 */
	private ArrayList<CabItem> itemList = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.call_a_cab_layout);
		super.initMenu();

		// Must run before the adapter is built, since the adapter is handed this same list and the
		// first layout should already show every entry.
		generateCabItems();
	    adapter = new CabAdapter(this,
	               R.layout.call_a_cab_item, itemList);
	    setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView listView, View itemView, int position, long itemId) {
		super.onListItemClick(listView, itemView, position, itemId);
		
		// A position past the end of the list makes the tap do nothing.
		if(itemList.size()>position) {
			CabItem item = itemList.get(position);
			dialNumber(item.phone);
		}
	}
	
	private void dialNumber(String number) {
		// ACTION_DIAL only opens the dialer with the number filled in, and the user still has to
		// press call; spaces in the stored numbers go into the tel: URI unchanged.
		Intent callerPhoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		startActivity(callerPhoneIntent);
	}
	
	public class CabAdapter extends ArrayAdapter<CabItem> {

		private LayoutInflater inflater;

		public CabAdapter(Context context,int textViewResourceId,
				List<CabItem> objects) {
			super(context,textViewResourceId,objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View ret = convertView;
			
			// A recycled row is reused when the list offers one, and only otherwise is a new one
			// inflated; every field is then rebound, because a recycled row still shows its
			// previous item.
			if(ret==null)
				ret = inflater.inflate(R.layout.call_a_cab_item, null);
			
			CabItem item = this.getItem(position);
			TextView txtName = (TextView)ret.findViewById(R.id.textViewText1);
			txtName.setText(item.name);
			TextView txtPhone = (TextView)ret.findViewById(R.id.textViewText2);
			txtPhone.setText(item.phone);
			ImageView imgThumbnail = (ImageView)ret.findViewById(R.id.imageViewAvatar);
			imgThumbnail.setImageResource(item.resourceId);

			return ret;
		}

	}

	private void generateCabItems() {
		itemList.add(new CabItem("Comfort/City Cab", "6552 1111", R.drawable.taxi_comfort));
		itemList.add(new CabItem("Premier Taxis", "6363 6888", R.drawable.taxi_premier));
		itemList.add(new CabItem("Prime Taxi", "6778 0808", R.drawable.taxi_prime));
		itemList.add(new CabItem("Trans-Cab", "6555 3333", R.drawable.taxi_trans));
		itemList.add(new CabItem("SMRT Taxis", "6555 8888", R.drawable.taxi_smrt));
		itemList.add(new CabItem("Smart Cab", "6485 7777", R.drawable.taxi_smart));
		itemList.add(new CabItem("Yellow-Top Taxi", "6293 5545", R.drawable.taxi_yellowcab));
	}

	/**
	 * Holder for one row: display name, dial string and drawable resource id.
	 */
	public class CabItem {
		public String name;
		public String phone;
		public int resourceId;
		
		public CabItem(String name, String phone, int resourceId) {
			this.name = name;
			this.phone = phone;
			this.resourceId = resourceId;
		}
	}
	
	public static void callActivity(Context context) {
		Intent intent = new Intent(context,CallACabActivity.class);
		context.startActivity(intent);
	}

}
