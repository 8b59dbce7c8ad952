package com.veltetec.mel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UsefulContactsActivity extends MenuListActivity {

	/**
	 * The type picks both the row's look and the tap action. content holds a link without a
	 * scheme, a phone number, or null for titles; resourceId 0 means no logo.
	 */
	public class ContactItem {
		public static final int TYPE_TITLE = 0;
		public static final int TYPE_LINK = 1;
		public static final int TYPE_PHONE = 2;
		
		public String name;
		public String content;
		public int resourceId;
		public int type;
		
		public ContactItem(int type, String name, String content, int resourceId) {
			this.name = name;
			this.content = content;
			this.resourceId = resourceId;
			this.type = type;
		}
	}
	
	/**
	 * Backing list for the adapter and lookup table for clicks, so both must keep the same order.
	 */
	private ArrayList<ContactItem> itemList = new ArrayList<UsefulContactsActivity.ContactItem>();
	private ContactAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.useful_contacts);
        super.initMenu();
        generateContacts();
        // The adapter is created after generateContacts and wraps the same list object, so every
        // entry is present when the list first draws.
        adapter = new ContactAdapter(this, R.layout.useful_contact_item, itemList);
        setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Ignores any position outside the list.
		if (itemList.size() > position) {
			ContactItem ci = itemList.get(position);
			if (ci.type == ContactItem.TYPE_LINK) {
				openLink(ci.content);
			} else if (ci.type == ContactItem.TYPE_PHONE) {
				dialNumber(ci.content);
			}
		}
	}
	
	private void openLink(String content) {
		if (!content.startsWith("http://")) {
			content = "http://" + content;
		}
		Uri uri = Uri.parse(content);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	private void dialNumber(String content) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + content));
		startActivity(intent);
	}
	
	/**
	 * Insertion order is display order: each title item comes just before the entries of its
	 * group.
	 */
	private void generateContacts() {
		itemList.add(new ContactItem(ContactItem.TYPE_TITLE, "Useful Links", null, 0));
		itemList.add(new ContactItem(ContactItem.TYPE_LINK, "Agency for Integrated Care (AIC)", "www.aic.sg", R.drawable.logo_aic));
		itemList.add(new ContactItem(ContactItem.TYPE_LINK, "Community Health Assist Scheme (CHAS)", "www.chas.sg", R.drawable.logo_chas));
		itemList.add(new ContactItem(ContactItem.TYPE_LINK, "Health Promotion Board (HPB)", "www.hpb.gov.sg", R.drawable.logo_hpb));
		itemList.add(new ContactItem(ContactItem.TYPE_LINK, "Ministry of Health (MOH)", "www.moh.gov.sg", R.drawable.logo_moh));
		itemList.add(new ContactItem(ContactItem.TYPE_LINK, "Ministry of Social and Family Development (MSF)", "www.msf.gov.sg", R.drawable.logo_msf));
		
		itemList.add(new ContactItem(ContactItem.TYPE_TITLE, "Useful Numbers", null, 0));
		itemList.add(new ContactItem(ContactItem.TYPE_PHONE, "AIC Hotline", "1800 650 6060", R.drawable.logo_aic));
		itemList.add(new ContactItem(ContactItem.TYPE_PHONE, "Ambulance (Non Emergency)", "1777", R.drawable.logo_civildefence));
		itemList.add(new ContactItem(ContactItem.TYPE_PHONE, "Civil Defence (Fire/Emergency Ambulance)", "995", R.drawable.logo_civildefence));
		itemList.add(new ContactItem(ContactItem.TYPE_PHONE, "Police", "999", R.drawable.logo_police));
		itemList.add(new ContactItem(ContactItem.TYPE_PHONE, "ComCare Call", "1800 222 0000", R.drawable.logo_comcare));
		itemList.add(new ContactItem(ContactItem.TYPE_PHONE, "Samaritans of Singapore (SOS)", "1800 221 4444", R.drawable.logo_sos));
		itemList.add(new ContactItem(ContactItem.TYPE_PHONE, "CHAS Hotline", "1800 275 2427", R.drawable.logo_chas));
	}

    public static void callActivity(Context context) {
        Intent i = new Intent(context, UsefulContactsActivity.class);
        context.startActivity(i);
    }
    
    public class ContactAdapter extends ArrayAdapter<ContactItem> {

    	private LayoutInflater inflater;
    	
		public ContactAdapter(Context context, int textViewResourceId,
				List<ContactItem> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
        /**
         * Rows are reused through convertView. Each branch therefore sets the visibility of both
         * parts and, for contacts, both images, so that nothing from a previous item stays
         * visible.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = convertView;
        	if(v == null) {
                v = inflater.inflate(R.layout.useful_contact_item, null);
            }
        	ContactItem ci = getItem(position);
        	LinearLayout layoutTitle = (LinearLayout) v.findViewById(R.id.layoutTitle);
        	RelativeLayout layoutContact = (RelativeLayout) v.findViewById(R.id.layoutContact);
        	if (ci.type == ContactItem.TYPE_TITLE) {
        		layoutTitle.setVisibility(View.VISIBLE);
        		layoutContact.setVisibility(View.GONE);
        		
        		TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
        		textViewTitle.setText(ci.name);
        	} else {
        		layoutTitle.setVisibility(View.GONE);
        		layoutContact.setVisibility(View.VISIBLE);
        		
        		TextView textNo1 = (TextView) v.findViewById(R.id.textViewText1);
        		textNo1.setText(ci.name);

        		TextView textNo2 = (TextView) v.findViewById(R.id.textViewText2);
        		textNo2.setText(ci.content);
        		
        		ImageView imageAvatar = (ImageView) v.findViewById(R.id.imageViewAvatar);
        		if (ci.resourceId != 0) {
        			imageAvatar.setImageResource(ci.resourceId);
        		} else {
        			// Clears a logo left over from a reused row when this item has none.
        			imageAvatar.setImageBitmap(null);
        		}
        		
        		ImageView imageView = (ImageView) v.findViewById(R.id.imageViewArrow);
        		// Title items never reach this branch, so the choice is only between a link arrow
        		// and a call icon.
        		if (ci.type == ContactItem.TYPE_LINK) {
        			imageView.setImageResource(R.drawable.arrow_right);
        		} else {
        			imageView.setImageResource(R.drawable.icon_call);
        		}
        	}
    		return v;
        }
    }
    
    
}
