/*
 * Shows the glossary as a list. onCreate binds an adapter to the still empty itemList, then starts
 * the file load in GlossaryService. The progress callback gathers each parsed item, and the
 * completion callback adds the whole batch to itemList and refreshes the list. GlossaryAdapter
 * fills one row per item from its title, abbreviation and definition.
 */
package com.veltetec.mel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import evvero.mobile.core.Action1;
import evvero.mobile.webservices.SdWebServiceBasic;

/**
 * Lists the glossary terms, each with its abbreviation and definition.
 */
public class GlossaryActivity extends MenuListActivity {

	/**
	 * Backing list held by the adapter; it grows only once, when loading completes.
	 */
	private ArrayList<GlossaryService.GlossaryItem> itemList = new ArrayList<GlossaryService.GlossaryItem>();
	private GlossaryAdapter adapter;
	private GlossaryService glossaryService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.glossary_layout);
		super.initMenu();
		adapter = new GlossaryAdapter(this, R.layout.glossary_item_layout, itemList);
		setListAdapter(adapter);

		// Items arrive on the loading thread, so they are collected apart and shown on completion.
		final ArrayList<GlossaryService.GlossaryItem> loaded = new ArrayList<GlossaryService.GlossaryItem>();
		glossaryService = new GlossaryService();
		glossaryService.setProgressChangedCallback(new Action1<SdWebServiceBasic<Void>.Progress>() {

			@Override
			public void doProcess(SdWebServiceBasic<Void>.Progress progress) {
				if (progress != null && progress.item instanceof GlossaryService.GlossaryItem) {
					loaded.add((GlossaryService.GlossaryItem) progress.item);
				}
			}
		});
		glossaryService.setOnCompletedCallback(new Action1<SdWebServiceBasic<Void>.Result>() {

			@Override
			public void doProcess(SdWebServiceBasic<Void>.Result result) {
				itemList.addAll(loaded);
				// The completion callback comes from the task's onPostExecute, which runs on the
				// main thread, so the adapter can be notified directly here.
				adapter.notifyDataSetChanged();
			}
		});
		glossaryService.loadFromFileAsync();
	}

	public static void callActivity(Context context) {
		Intent i = new Intent(context, GlossaryActivity.class);
		// With SINGLE_TOP, a glossary already on top of the stack is reused instead of a second
		// copy being stacked over it.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(i);
	}

	public class GlossaryAdapter extends ArrayAdapter<GlossaryService.GlossaryItem> {

		private LayoutInflater inflater;

		public GlossaryAdapter(Context context, int textViewResourceId, List<GlossaryService.GlossaryItem> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row already holds the three views, so only new rows are inflated.
			if (v == null) {
				v = inflater.inflate(R.layout.glossary_item_layout, null);
			}
			GlossaryService.GlossaryItem item = getItem(position);
			((TextView) v.findViewById(R.id.textViewTitle)).setText(item.title);
			TextView textViewAbbreviation = (TextView) v.findViewById(R.id.textViewAbbreviation);
			textViewAbbreviation.setText(item.abbreviation);
			// Only a null abbreviation hides the view; an empty string leaves it visible but
			// blank.
			textViewAbbreviation.setVisibility(item.abbreviation == null ? View.GONE : View.VISIBLE);
			((TextView) v.findViewById(R.id.textViewDefinition)).setText(item.definition);
			return v;
		}
	}
}
