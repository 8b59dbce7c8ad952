/*
 * Shows a searchable list of providers grouped under "#" and A–Z header rows. On create it puts
 * the 27 headers into itemList and asks for the API version. When a version item arrives, or that
 * request ends with an error, it downloads the providers, appends them to itemList, sorts the list
 * and hands it to the adapter. Typing waits 500 ms after the last keystroke and then runs the
 * adapter's filter, which rebuilds the shown list from itemList. The side index jumps to the first
 * shown row starting with the chosen key, and tapping a provider opens the next screen based on
 * how many services it has.
 */
package com.veltetec.mel.provider;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.ApiVersionService;
import com.veltetec.mel.MainApp;
import com.veltetec.mel.MenuListActivity;
import com.veltetec.mel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import evvero.mobile.core.Action1;
import evvero.mobile.core.NetworkConnectionChecker;
import evvero.mobile.webservices.SdWebServiceBasic;

public class SearchProviderActivity extends MenuListActivity {
	private ApiVersionService apiVersionService;
	private GetAllProviderService service = null;
	private ProviderAdapter adapter = null;
	/**
	 * Master list of header rows plus every downloaded provider; the filter always reads from it,
	 * and after a load the adapter holds this same list object.
	 */
	private ArrayList<ProviderItem> itemList = new ArrayList<ProviderItem>();
	private ListView listView;
	private EditText editTextSearch;
	private ProgressDialog progressDialog = null;
	/**
	 * Pending debounce timer; it is replaced on every keystroke.
	 */
	private Timer filterTimer;
	/**
	 * Upper-cased search text; while it is non-empty, getView hides all header rows.
	 */
	private String searchFilter = "";
	private IndexView indexView;
	private TextView textViewIndex;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_provider_layout);
        
        super.initMenu();
        NetworkConnectionChecker.checkConnection(this, false);
        
        // Headers go into itemList only; the adapter starts empty and shows nothing until a load
        // or a filter publishes a list.
        generateIndex();
        
        adapter = new ProviderAdapter(this);
        this.setListAdapter(adapter);
        listView = this.getListView();
        
        editTextSearch = (EditText)findViewById(R.id.editTextSearch);
        editTextSearch.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Cancelling the previous timer means only the last change within 500 ms filters,
				// e.g. typing "AB" quickly filters once, for "AB".
				if(filterTimer != null) filterTimer.cancel();
				if(s != null) searchFilter = s.toString().toUpperCase();
				else searchFilter = "";
				
				filterTimer = new Timer();
		        filterTimer.schedule(new TimerTask() {
		        	@Override public void run() {	        	    
		        		filterTimer = null;
		        		Runnable filterRunnable = new Runnable() {
		        			@Override public void run() {
		        				// Filter.filter is started from the UI thread because
		        				// TimerTask.run executes on the Timer's own background thread.
		        				adapter.getFilter().filter(s);
		        			}
		        		};
		        		runOnUiThread(filterRunnable);
		            }
		        }, 500);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
        
        textViewIndex = (TextView)findViewById(R.id.textViewIndex);
        indexView = (IndexView)findViewById(R.id.indexView);
        indexView.setOnIndexHoverCallback(new Action1<String>() {
			@Override public void doProcess(String key) {
				textViewIndex.setText(key);
				// Hovering only shows the letter overlay; the selected callback hides it and
				// scrolls.
				textViewIndex.setVisibility(View.VISIBLE);
			}
		});
        indexView.setOnIndexSelectedCallback(new Action1<String>() {
			@Override public void doProcess(String key) {
				textViewIndex.setVisibility(View.GONE);
				goToIndex(key);
			}
		});
        
        requestApiVersion();
    }
	
	@Override protected void onListItemClick(ListView l, View v, int position, long id) {
  		super.onListItemClick(l, v, position, id);
  	  	
  		// Guards the adapter lookup, since getItem would throw on an index past the current list.
  		if(adapter.getCount() > position) {
  			ProviderItem item = adapter.getItem(position);
			if(!(item instanceof ProviderItemIndex)) {
	  			// Header rows ignore taps; more than one service opens the picker, exactly one
	  			// opens the information screen directly, and zero does nothing.
	  			if(item.servicesCount > 1) SelectServiceActivity.callActivity(this, item.id);
	  			else if(item.servicesCount == 1) ServiceProviderInformationActivity.callActivity(this, item.id, item.servicesId);
  			}
  		}
  	}
	
	private void generateIndex() {
		itemList.add(new ProviderItemIndex("#"));
		// Adds "#" and then 'A'+0 … 'A'+25, i.e. "A" to "Z", giving the 27 headers that the
		// getCount() > 27 check in getView relies on.
		for(int i = 0; i < 26; i++) itemList.add(new ProviderItemIndex(String.valueOf((char)('A' + i))));
	}
	
	/**
	 * Scans the adapter's current (possibly filtered) list; because the header "B" itself starts
	 * with "B", the header row is chosen when it is still in the list, and no match leaves the
	 * scroll position unchanged.
	 */
	private void goToIndex(String index) {
		if(index == null) return;
		
		int i = 0;
		for(ProviderItem item : adapter.getListItems()) {
			if(item.name != null && item.name.toUpperCase().startsWith(index)) {
				listView.setSelection(i);
				return;
			}
			i++;
		}
	}
	
	@Override protected void onDestroy() {
		// Both requests are stopped before the activity goes away so their callbacks no longer
		// touch its views.
		cancelRequestApiVersion();
		cancelPopulateProviders();
		super.onDestroy();
	}
	
	private void cancelRequestApiVersion(){
		if(apiVersionService != null) {
			apiVersionService.cancel();
			// Detaching the callbacks keeps a reply that arrives after cancel from reaching this
			// activity.
			apiVersionService.setProgressChangedCallback(null);
			apiVersionService.setOnCompletedCallback(null);
		}
		if(progressDialog != null) progressDialog.dismiss();
	}
	
	private void requestApiVersion() {
		cancelRequestApiVersion();
		// One dialog is reused across calls and is only dismissed, never recreated.
		if(progressDialog == null) progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		// Backing out of the dialog stops both requests and closes the screen.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancelRequestApiVersion();
				cancelPopulateProviders();
				finish();
			}
		});
		progressDialog.show();
		
		apiVersionService = new ApiVersionService();
		apiVersionService.setProgressChangedCallback(new Action1<SdWebServiceBasic<Void>.Progress>(){
			public void doProcess(SdWebServiceBasic<Void>.Progress progress) {
				if(progress != null){
					// Only a version item starts the provider load, posted to the list view so it
					// runs on the UI thread.
					if(progress.item instanceof ApiVersionService.VersionItem){
						listView.post(new Runnable(){
							public void run() {
								populateProviders(true);
							}
						});
					}
				}
			}
		});
		apiVersionService.setOnCompletedCallback(new Action1<SdWebServiceBasic<Void>.Result>() {
			public void doProcess(SdWebServiceBasic<Void>.Result result) {
				if(result != null){
					// On error the providers are still fully downloaded; on success the load was
					// already started from the progress callback.
					if(result.err != null) {
						populateProviders(true);
					}
				}
			}
		});
		apiVersionService.openAsync();
	}
	
	private void cancelPopulateProviders() {
		if(service != null) {
			service.cancel();
			service.setProgressChangedCallback(null);
			service.setOnCompletedCallback(null);
		}
	}
	
	private void populateProviders(final boolean forceDownload) {
		// Ensures only one provider service at a time appends to itemList.
		cancelPopulateProviders();
		
		service = new GetAllProviderService();
		service.setProgressChangedCallback(new Action1<SdWebServiceBasic<Void>.Progress>(){
			public void doProcess(SdWebServiceBasic<Void>.Progress progress) {
				if(progress != null){
					if(progress.item instanceof ProviderItem){
						ProviderItem item = (ProviderItem) progress.item;
						// Items are appended to the list that already holds the headers, so with N
						// providers it ends with 27 + N entries.
						itemList.add(item);
					}
				}
			}
		});
		service.setOnCompletedCallback(new Action1<SdWebServiceBasic<Void>.Result>() {
			public void doProcess(SdWebServiceBasic<Void>.Result result) {
				listView.post(new Runnable(){
					public void run() {
						// "#" sorts first and the rest use String.compareTo, so each letter header
						// falls just before the names that start with it, e.g. "B" < "Bakery" <
						// "C".
						Collections.sort(itemList, new Comparator<ProviderItem>() {
							public int compare(ProviderItem o1, ProviderItem o2) {
								if(o1.name != null) {
									if(o1.name.equals("#")) return -1;
									if(o2.name != null) {
										if(o2.name.equals("#")) return 1;
										return o1.name.compareTo(o2.name);
									} else return 1;
								} else {
									if(o2.name != null) return -1;
									else return 0;
								}
								
							}
						});
						// Gives the adapter itemList itself, not a copy.
						adapter.setListItems(itemList);
						adapter.notifyDataSetInvalidated();
						if(progressDialog != null) progressDialog.dismiss();
						// The stored API version is only updated after a forced download that
						// completed without error.
						if(forceDownload && result.err == null) MainApp.setApiVersion(MainApp.apiVersion);
					}
				});
			}
		});
		// Both callers in this class pass true, so the download-and-save path is the one taken.
		if(forceDownload) service.downloadSaveAsync();
		else service.openSaveAsyncVersion();
	}
	
	public static void callActivity(Context context) {
		Intent intent = new Intent(context, SearchProviderActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Shows whatever list was last set; each row inflates one layout holding both a header section
	 * and a provider section, and one of them is hidden.
	 */
	public class ProviderAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater inflater;
		private List<ProviderItem> items;
		private Filter filter = null;
		
		public ProviderAdapter(Context context) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = new ArrayList<ProviderItem>();
		}
		
		public void setListItems(List<ProviderItem> list){ items = list; }
		public List<ProviderItem> getListItems(){ return items; }
		
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if(view == null) view = inflater.inflate(R.layout.search_provider_item, null);
			
			ProviderItem item = getItem(position);
			
			LinearLayout layoutIndex = (LinearLayout)view.findViewById(R.id.layoutIndex);
			LinearLayout layoutItem = (LinearLayout)view.findViewById(R.id.layoutItem);
			if(item instanceof ProviderItemIndex) {
				layoutItem.setVisibility(View.GONE);
				// Headers are hidden during a search so results show as a flat list.
				if(searchFilter != null && searchFilter.length() > 0) layoutIndex.setVisibility(View.GONE);
				else {
					layoutIndex.setVisibility(View.VISIBLE);
					// Once providers are loaded, hide index headers that have no entries below them
					if(getCount() > 27) {
						if(getCount() > position + 1) {
							if(getItem(position + 1) instanceof ProviderItemIndex) {
								// isHidden records that this header is empty, e.g. "Q" directly
								// followed by "R"; a header on the last row is treated as empty
								// too.
								item.isHidden = true;
								layoutIndex.setVisibility(View.GONE);
							} else {
								item.isHidden = false;
								layoutIndex.setVisibility(View.VISIBLE);
							}
						} else {
							item.isHidden = true;
							layoutIndex.setVisibility(View.GONE);
						}
					}
					TextView textViewIndex = (TextView)view.findViewById(R.id.textViewIndex);
					textViewIndex.setText(item.name);
				}
			} else {
				layoutIndex.setVisibility(View.GONE);
				layoutItem.setVisibility(View.VISIBLE);
				
				TextView textViewText1 = (TextView)view.findViewById(R.id.textViewText1);
				textViewText1.setText(item.name);
				TextView textViewText2 = (TextView)view.findViewById(R.id.textViewText2);
				textViewText2.setText(item.address);
			}
			
			return view;
		}
		@Override public Filter getFilter() {
			// Created on first use and reused afterwards.
			if(filter == null) filter =  new ProviderFilter();
			return filter;
		}
		@Override public int getCount() { return items.size(); }
		@Override public ProviderItem getItem(int position) { return items.get(position); }
		@Override public long getItemId(int position) { return position; }
	}
	
	/**
	 * Header row whose name is its key, which lets goToIndex, the comparator and getView treat it
	 * like a provider name.
	 */
	public class ProviderItemIndex extends ProviderItem {		
		public ProviderItemIndex(String key) { name = key; }
	}
	
	public class ProviderFilter extends Filter {
		/**
		 * A single FilterResults object is reused on every run.
		 */
		private FilterResults result = new Filter.FilterResults();
		
		@Override protected FilterResults performFiltering(CharSequence constraint) {
			ArrayList<ProviderItem> list = new ArrayList<ProviderItem>();
			// Case-insensitive substring match on the name, so "a" matches the "A" header plus
			// every provider whose name contains "a".
			if(constraint != null && constraint.length() > 0) {
				for(ProviderItem item : itemList) {
					if(item.name != null) if(item.name.toUpperCase().contains(constraint.toString().toUpperCase())) list.add(item);
				}
			} else {
				// An empty search copies the whole master list, restoring the headers and all
				// providers.
				synchronized(itemList) { list.addAll(itemList); }
			}
			
			result.values = list;
			result.count = list.size();
			
			return result;
		}
		@Override protected void publishResults(CharSequence constraint, FilterResults results) {
			// Replaces the adapter's list with the filtered copy; goToIndex and onListItemClick
			// then work on it.
			adapter.setListItems((ArrayList<ProviderItem>)results.values);
			adapter.notifyDataSetInvalidated();
		}
	}
}
