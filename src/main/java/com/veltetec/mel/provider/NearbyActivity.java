/*
 * Lists places near a coordinate, fetched one page at a time from NearbyListService, and opens
 * MapActivity for a tapped place. callActivity packs category, type, title and coordinates into
 * the intent, and onCreate reads them back before calling requestNearby(0). Results stream in
 * through the progress callback, which adds each place on the UI thread. The completion callback
 * removes the loading row and, when the server total exceeds the rows held, appends a "more" row.
 * When the adapter renders that row, it asks for the next page, so scrolling to the end drives
 * paging.
 */
package com.veltetec.mel.provider;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltetec.mel.MenuListActivity;
import com.veltetec.mel.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import evvero.mobile.core.Action1;
import evvero.mobile.core.MathTools;
import evvero.mobile.core.StringTools;
import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceLibrary;
import evvero.mobile.webservices.nearby.NearbyListService;

public class NearbyActivity extends MenuListActivity
{
	/**
	 * These keys are shared by callActivity and onCreate, so each pair must stay identical.
	 */
	private static final String EXTRAS_CATEGORY_NAME = "category_name";
	private static final String EXTRAS_CATEGORY = "category";
	private static final String EXTRAS_LONGITUDE = "longitude";
	private static final String EXTRAS_LATITUDE = "latitude";
	private static final String EXTRAS_TYPE = "type";

	private String categoryName;
	private int category;
	/**
	 * A value of 2 sends the "business" act and any other value sends "location".
	 */
	private int type;
	private double longitude;
	private double latitude;

	private ProgressDialog progressDialog;
	private NearbyListService service;

	private NearbyAdapter adapter;
	private ArrayList<NearbyItem> itemList = new ArrayList<NearbyItem>();
	/**
	 * A single shared instance, so contains and remove find it by identity, since NearbyItem does
	 * not override equals.
	 */
	private NearbyItem loadingItem;

	private FrameLayout layoutEmpty;
	private TextView textViewEmpty;

	private ListView listView;

	/**
	 * Thumbnail size in pixels for 80x60 dp, used for both the resized photo URL and the map image
	 * URL.
	 */
	private int imageWidth = MathTools.dpToPixel(80f, this);
	private int imageHeight = MathTools.dpToPixel(60f, this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nearby_layout);
		super.initMenu();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras the fields keep Java defaults: category 0, type 0 (which requests
		// "location") and coordinates 0.0.
		if (bundle != null) {
			categoryName = bundle.getString(EXTRAS_CATEGORY_NAME);
			category = bundle.getInt(EXTRAS_CATEGORY, 0);

			longitude = bundle.getDouble(EXTRAS_LONGITUDE, 0.0);
			latitude = bundle.getDouble(EXTRAS_LATITUDE, 0.0);
			type = bundle.getInt(EXTRAS_TYPE, 1);
		}

		// set the title
		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		if (categoryName != null) {
			textViewTitle.setText(categoryName);
		}

		adapter = new NearbyAdapter(this, R.layout.nearby_item, itemList);
		this.setListAdapter(adapter);

		listView = this.getListView();

		loadingItem = new NearbyItem();
		loadingItem.type = NearbyItem.TYPE_LOADING;

		layoutEmpty = (FrameLayout) findViewById(R.id.layoutEmpty);
		textViewEmpty = (TextView) findViewById(R.id.textViewEmpty);

		// Start 0 marks a fresh load, so a blocking progress dialog is shown instead of a loading
		// row.
		requestNearby(0);
	}

	@Override
	protected void onDestroy() {
		// Cancelling and detaching the callbacks first stops late results from posting rows into a
		// destroyed activity.
		cancelRequestNearby();
		hideProgress();

		// Bitmaps held on service items are recycled and cleared so their memory is released with
		// the screen.
		for (NearbyItem item : itemList) {
			if (item.item != null) {
				NearbyListService.NearbyListItem webServiceItem = item.item;
				if (webServiceItem.image != null) {
					webServiceItem.image.recycle();
					webServiceItem.image = null;
				}
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Loading and "more" rows carry no service item, so the null check below skips them and
		// only place rows open the map.
		if (itemList.size() > position) {
			NearbyListService.NearbyListItem selectedItem = itemList.get(position).item;
			if (selectedItem != null) {
				MapActivity.callActivity(this, selectedItem.longitude, selectedItem.latitude, selectedItem.venue, selectedItem.address);
			}
		}
	}

	/**
	 * One dialog is reused across calls, and its message is reset on each show.
	 */
	private ProgressDialog showProgress()
	{
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}

		progressDialog.setMessage("Loading...");
		progressDialog.show();

		return progressDialog;
	}

	private void hideProgress()
	{
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Detaching both callbacks after cancel keeps a superseded request from adding rows or closing
	 * the progress state of a newer one.
	 */
	private void cancelRequestNearby()
	{
		if (service != null) {
			service.cancel();

			service.setProgressChangedCallback(null);
			service.setOnCompletedCallback(null);
		}
	}

	/**
	 * start is the record offset of the page: 0 for the first load, or otherwise the number of
	 * place rows already shown.
	 */
	private void requestNearby(int start)
	{
		cancelRequestNearby();

		if (start == 0) {
			ProgressDialog progressDialog = showProgress();
			// Cancelling the dialog during the first load closes the whole screen.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelRequestNearby();
					finish();
				}
			});
		}
		else {
			itemList.add(loadingItem);
			adapter.notifyDataSetChanged();
		}

		// The empty view is removed while loading so the "no results" layout does not show before
		// data arrives, and it is restored on completion.
		listView.setEmptyView(null);

		service = new NearbyListService();
		NearbyListService.Input input = service.createInput();

		if (type == 2) {
			input.act = "business";
		}
		else {
			input.act = "location";
		}
		input.countryCode = "sg";
		input.longitude = longitude;
		input.latitude = latitude;

		input.start = start;
		// Pages hold 20 records, so the offsets run 0, 20, 40, and so on.
		input.limit = 20;

		// The category id is sent as the group, in string form.
		input.group = String.valueOf(category);
		input.distance = 5.0;

		service.setInput(input);

		service.setProgressChangedCallback(new Action1<SdWebServiceBasic<NearbyListService.Input>.Progress>() {
			@Override
			public void doProcess(SdWebServiceBasic<NearbyListService.Input>.Progress progress) {
				if (progress != null) {
					if (progress.item instanceof NearbyListService.NearbyListItem) {
						final NearbyListService.NearbyListItem item = (NearbyListService.NearbyListItem) progress.item;
						// listView.post runs addNearby on the UI thread, so itemList and the
						// adapter are only changed there.
						listView.post(new Runnable() {
							@Override
							public void run() {
								addNearby(item);
							}
						});
					}
				}
			}
		});

		service.setOnCompletedCallback(new Action1<SdWebServiceBasic<NearbyListService.Input>.Result>() {
			@Override
			public void doProcess(final SdWebServiceBasic<NearbyListService.Input>.Result completed) {
				listView.post(new Runnable() {
					@Override
					public void run() {
						if (itemList.contains(loadingItem)) {
							itemList.remove(loadingItem);
						}

						if (completed != null) {
							// By now the loading row is removed, so the size counts only place
							// rows. For example, with a total of 45, 20 rows or 40 rows get a
							// "more" row, and 45 rows do not.
							if (completed.total > itemList.size()) {
								NearbyItem item = new NearbyItem();
								item.type = NearbyItem.TYPE_MORE;
								itemList.add(item);
							}
						}

						adapter.notifyDataSetChanged();

						listView.setEmptyView(layoutEmpty);
						hideProgress();
					}
				});
			}
		});

		service.openAsync();
	}

	private void addNearby(NearbyListService.NearbyListItem item)
	{
		NearbyItem nearbyItem = new NearbyItem();
		nearbyItem.item = item;

		if (itemList.contains(loadingItem)) {
			// Inserting before the loading row keeps it last. With 20 places plus the loading row
			// (size 21), the new place goes in at index 20.
			itemList.add(itemList.size() - 1, nearbyItem);
		}
		else {
			itemList.add(nearbyItem);
		}

		adapter.notifyDataSetChanged();
	}

	private String getImageUrl(NearbyListService.NearbyListItem item)
	{
		String url = null;

		// A resized, cropped copy of the place's own image is preferred, and a map image of its
		// coordinates is the fallback.
		if (item.imageUrl != null) {
			url = SdWebServiceLibrary.getImageResizeUrl(item.imageUrl, imageWidth, imageHeight, SdWebServiceLibrary.SCALE_TYPE_CROP);
		}
		else {
			url = SdWebServiceLibrary.getMapImageUrl(11, imageWidth, imageHeight, item.longitude, item.latitude, true);
		}

		return url;
	}

	public static void callActivity(Context context, int category, int type, String categoryName, double longitude, double latitude)
	{
		Intent intent = new Intent(context, NearbyActivity.class);
		intent.putExtra(EXTRAS_CATEGORY, category);
		intent.putExtra(EXTRAS_CATEGORY_NAME, categoryName);
		intent.putExtra(EXTRAS_LONGITUDE, longitude);
		intent.putExtra(EXTRAS_LATITUDE, latitude);
		intent.putExtra(EXTRAS_TYPE, type);

		context.startActivity(intent);
	}

	/**
	 * One list row: a place, the loading indicator, or the "more" marker that triggers the next
	 * page.
	 */
	public class NearbyItem
	{
		static public final int TYPE_NEARBY = 0;
		static public final int TYPE_LOADING = 1;
		static public final int TYPE_MORE = 2;

		public int type = TYPE_NEARBY;
		public NearbyListService.NearbyListItem item;
	}

	public class NearbyAdapter extends ArrayAdapter<NearbyItem>
	{
		private LayoutInflater inflater;

		public NearbyAdapter(Context context, int textViewResourceId, List<NearbyItem> objects) {
			super(context, textViewResourceId, objects);

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// A recycled row view is reused; otherwise nearby_item is inflated.
			if (view == null) {
				view = inflater.inflate(R.layout.nearby_item, null);
			}

			NearbyItem item = getItem(position);
			LinearLayout layoutNearby = (LinearLayout) view.findViewById(R.id.layoutNearby);
			LinearLayout layoutLoading = (LinearLayout) view.findViewById(R.id.layoutLoading);
			// A place row shows its name, address, formatted distance and a Glide-loaded
			// thumbnail, cached on disk.
			if (item.type == NearbyItem.TYPE_NEARBY && item.item != null) {
				layoutNearby.setVisibility(View.VISIBLE);
				layoutLoading.setVisibility(View.GONE);

				NearbyListService.NearbyListItem nearbyItem = item.item;

				TextView textViewName = (TextView)view.findViewById(R.id.textViewName);
				textViewName.setText(nearbyItem.venue);

				TextView textViewAddress = (TextView)view.findViewById(R.id.textViewAddress);
				textViewAddress.setText(nearbyItem.address);

				TextView textViewDistance = (TextView)view.findViewById(R.id.textViewDistance);
				textViewDistance.setText(StringTools.getStringOfDistance((float) nearbyItem.distance));

				ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
				ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

				String photoUrl = getImageUrl(nearbyItem);
				Glide.with(getContext())
						.load(photoUrl)
						.thumbnail(0.5f)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.into(imageView);
			}
			else if (item.type == NearbyItem.TYPE_LOADING) {
				layoutNearby.setVisibility(View.GONE);
				layoutLoading.setVisibility(View.VISIBLE);
			}
			else if (item.type == NearbyItem.TYPE_MORE) {
				// The "more" row sits right after the last place, so its position equals the next
				// start offset. For example, at position 20 it is removed and records from 20 are
				// requested.
				itemList.remove(position);

				//request data
				requestNearby(position);
			}
			return view;
		}
	}
}
