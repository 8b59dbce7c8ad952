package com.veltetec.mel.provider;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veltetec.mel.MenuActivity;
import com.veltetec.mel.R;

/**
 * The information page of one provider's service. serviceId may be a comma list of service ids.
 */
public class ServiceProviderInformationActivity extends MenuActivity {
	private static final String EXTRAS_PROVIDER_ID = "provider_id";
	private static final String EXTRAS_SERVICE_ID = "service_id";
	private static final String EXTRAS_FROM_BOOKMARK = "from_bookmark";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_provider_information_layout);
		super.initMenu();
	}

	public static void callActivity(Context context, String providerId, String serviceId) {
		callActivity(context, providerId, serviceId, false);
	}

	public static void callActivity(Context context, String providerId, String serviceId, boolean fromBookmark) {
		Intent intent = new Intent(context, ServiceProviderInformationActivity.class);
		intent.putExtra(EXTRAS_PROVIDER_ID, providerId);
		intent.putExtra(EXTRAS_SERVICE_ID, serviceId);
		intent.putExtra(EXTRAS_FROM_BOOKMARK, fromBookmark);
		context.startActivity(intent);
	}
}
