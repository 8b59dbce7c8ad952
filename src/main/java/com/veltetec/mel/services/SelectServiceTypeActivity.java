/*
 * Loads the service categories for an estate, lets the user expand and collapse nested categories
 * in place, and sends a category without children to the next screen based on its service and
 * organisation counts. onCreate reads the extras and binds ServiceTypeAdapter to itemList. It then
 * calls populateData, which starts GetServiceCategoryService. The progress callback collects
 * items, and the completion callback prunes the tree, auto-opens a category named "Clinics" and
 * refreshes the list. itemList is the single flat list shared by the adapter, the click handler
 * and the expand logic: expanding inserts descendants right after their parent, and collapsing
 * removes them. Coordinates and estate id are forwarded unchanged to whichever screen is opened.
 */
package com.veltetec.mel.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltetec.mel.MainApp;
import com.veltetec.mel.MenuListActivity;
import com.veltetec.mel.R;
import com.veltetec.mel.services.GetServiceCategoryService.ServiceCategoryItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Iterator;

import evvero.mobile.core.Action1;
import evvero.mobile.core.NetworkConnectionChecker;
import evvero.mobile.webservices.SdWebServiceBasic;

public class SelectServiceTypeActivity extends MenuListActivity {

    /**
     * These keys are read in onCreate and written by the callActivity overloads, so both sides
     * must use the same strings.
     */
    private static final String EXTRAS_LONGITUDE = "longitude";
    private static final String EXTRAS_LATITUDE = "latitude";
    private static final String EXTRAS_ESTATE_ID = "estate_id";

    /**
     * These stay 0 when the intent carries no coordinates, for example when started through
     * callActivity(context, estateId), and are forwarded as they are.
     */
    private double longitude = 0;
    private double latitude = 0;
    /**
     * Null unless the starting intent supplies it; it is sent as the request input and forwarded
     * to the next screens.
     */
    private String estateId;

    Tracker tracker;

    private ServiceTypeAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Kept so cancelPopulateData can cancel the running request and detach its callbacks.
     */
    private GetServiceCategoryService service = null;
    private ListView listView;

    /**
     * The flattened list of visible rows. The adapter wraps this same instance, so inserts and
     * removals here change what the ListView shows after notifyDataSetChanged.
     */
    private ArrayList<GetServiceCategoryService.ServiceCategoryItem> itemList = new ArrayList<GetServiceCategoryService.ServiceCategoryItem>();

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.select_service_type_layout);

        super.initMenu();

        tracker = ((MainApp) getApplication()).getTracker(MainApp.TrackerName.APP_TRACKER);

        NetworkConnectionChecker.checkConnection(this, true);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            estateId = extras.getString(EXTRAS_ESTATE_ID);
            longitude = extras.getDouble(EXTRAS_LONGITUDE, 0);
            latitude = extras.getDouble(EXTRAS_LATITUDE, 0);
        }

        adapter = new ServiceTypeAdapter(this, itemList);
        this.setListAdapter(adapter);

        listView = this.getListView();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The size check ignores clicks on positions the list no longer holds.
                if (itemList.size() > position) {
                    ServiceCategoryItem item = itemList.get(position);
                    tracker.send(new HitBuilders.EventBuilder().setCategory(MainApp.gaCategoryType + " - Select Service Type").setAction("Service Type Clicked").setLabel(item.name).build());

                    openSelectService(item, position);
                }
            }
        });

        this.populateData();
    }

    @Override
    protected void onDestroy() {
        // Detaches the request's callbacks so they stop writing to this activity's list and
        // adapter once it is destroyed.
        cancelPopulateData();
        super.onDestroy();
    }

    /**
     * One dialog instance is reused, so each populateData call replaces its cancel listener.
     */
    private ProgressDialog showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setMessage("Loading...");
        progressDialog.show();

        return progressDialog;
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * With no request started, this only dismisses any progress dialog.
     */
    private void cancelPopulateData() {
        if (service != null) {
            service.cancel();
            service.setProgressChangedCallback(null);
            service.setOnCompletedCallback(null);
        }

        hideProgress();
    }

    /**
     * Prunes the category tree in place, recursing into each item's children before checking the
     * item itself. An item with no children is removed when either servicesCount or
     * organisationsCount is 0; for example, a leaf with 3 services and 0 organisations is dropped.
     * The iterator's remove is used because removing through the list while iterating would throw
     * ConcurrentModificationException.
     */
    private void cleanServiceList(ArrayList<ServiceCategoryItem> serviceList) {
        // An empty list, which includes every leaf's child list, ends the recursion.
        if (serviceList.size() < 1) {
            return;
        }

        Iterator<ServiceCategoryItem> iterator = serviceList.iterator();
        while (iterator.hasNext()) {
            ServiceCategoryItem item = iterator.next();

            cleanServiceList(item.getChild());

            if (item.getChildCount() < 1 && (item.servicesCount == 0 || item.organisationsCount == 0)) {
                iterator.remove();
            }
        }
    }

    /**
     * Restarts loading: it cancels any earlier request, shows a cancellable dialog, clears the
     * list and starts a new request.
     */
    private void populateData() {
        this.cancelPopulateData();

        this.showProgress().setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog abandons the load and closes the screen, because there is
                // no list to show.
                cancelPopulateData();
                finish();
            }
        });

        service = new GetServiceCategoryService();
        service.getInput().estateId = estateId;

        // The list is cleared before openAsync so progress items build on an empty list.
        itemList.clear();

        service.setProgressChangedCallback(new Action1<SdWebServiceBasic<GetServiceCategoryService.Input>.Progress>() {

            @Override
            public void doProcess(SdWebServiceBasic<GetServiceCategoryService.Input>.Progress progress) {
                // Items are only appended here; the adapter is told about them in the completion
                // callback.
                if (progress != null && progress.item instanceof GetServiceCategoryService.ServiceCategoryItem) {
                    final GetServiceCategoryService.ServiceCategoryItem item = (GetServiceCategoryService.ServiceCategoryItem) progress.item;
                    itemList.add(item);
                }

            }
        });
        service.setOnCompletedCallback(new Action1<SdWebServiceBasic<GetServiceCategoryService.Input>.Result>() {

            @Override
            public void doProcess(SdWebServiceBasic<GetServiceCategoryService.Input>.Result result) {

                // Pruning runs before the "Clinics" search, so a Clinics category removed by
                // pruning is not auto-opened.
                cleanServiceList(itemList);

                // i follows the iterator, so it is the item's row index. openSelectService needs
                // that index to insert children right after the item. Only the first name that
                // matches, ignoring case, is opened.
                int i = 0;
                for (Iterator<ServiceCategoryItem> iterator = itemList.iterator(); iterator.hasNext(); i++) {
                    ServiceCategoryItem item = iterator.next();

                    if (item.name.equalsIgnoreCase("Clinics")) {
                        openSelectService(item, i);
                        break;
                    }
                }

                adapter.notifyDataSetChanged();

                hideProgress();
            }
        });

        service.openAsync();
    }

    /**
     * Adds (hidden true, an expand) or removes (hidden false, a collapse) the visible descendants
     * of itemOpen in itemList, and returns the index of the last row it handled. An expand inserts
     * each child at lastPosition+1, then recurses into children whose own hideChildren is false,
     * which keeps depth-first order. Example: parent at 2 with children A and B, where A is open
     * with child A1, gives A at 3, A1 at 4, B at 5, and returns 5. A collapse removes rows by
     * object, so there lastPosition only counts rows.
     */
    private int deepSetListVisibility(boolean hidden, ServiceCategoryItem itemOpen, int lastPosition) {
        if (hidden) {
            for (ServiceCategoryItem child : itemOpen.getChild()) {
                lastPosition++;
                itemList.add(lastPosition, child);

                if (child.getChildCount() > 0 && !child.hideChildren) {
                    lastPosition = deepSetListVisibility(true, child, lastPosition);
                }
            }
        } else {
            for (ServiceCategoryItem child : itemOpen.getChild()) {
                lastPosition++;
                itemList.remove(child);

                if (child.getChildCount() > 0 && !child.hideChildren) {
                    lastPosition = deepSetListVisibility(false, child, lastPosition);
                }
            }
        }

        return lastPosition;
    }

    /**
     * A category without children is routed by its counts. More than one service opens
     * SelectServicesActivity with the category id. Exactly one service opens the organisation type
     * screen when organisationsCount is above 1, or the provider screen when it is 1. Any other
     * counts do nothing. A category with children toggles its expansion instead.
     */
    private void openSelectService(final ServiceCategoryItem item, int position) {
        if (item == null) {
            return;
        }

        if (item.getChildCount() < 1) {
            if (item.servicesCount > 1) {
                SelectServicesActivity.callActivity(SelectServiceTypeActivity.this,
                        "" + item.id,
                        longitude,
                        latitude,
                        estateId);

            } else if (item.servicesCount == 1) {
                if (item.organisationsCount > 1) {
                    SelectOrganisationTypeActivity.callActivity(SelectServiceTypeActivity.this,
                            item.servicesId,
                            longitude,
                            latitude,
                            estateId);

                } else if (item.organisationsCount == 1) {
                    SelectServiceProviderActivity.callActivity(SelectServiceTypeActivity.this,
                            item.servicesId,
                            item.organisationsId,
                            longitude,
                            latitude,
                            estateId);
                }
            }

        } else {
            // Captured before hideChildren flips at the end, so the deferred scroll knows whether
            // this click expanded the item.
            final boolean wasHidden = item.hideChildren;

            int lastposition = deepSetListVisibility(wasHidden, item, position);
            // The adapter is notified before the scroll is posted, so the posted runnable runs
            // after the list has been told about the new rows.
            adapter.notifyDataSetChanged();

            listView.post(new Runnable() {

                @Override
                public void run() {
                    // scroll to the last shown child only when expanding
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                            && wasHidden) {

                        listView.smoothScrollToPosition(lastposition);
                    }
                }
            });

            // The flag is flipped after the rows change, so the next click reverses this one.
            item.hideChildren = !item.hideChildren;
        }
    }

    /**
     * Starts the screen with no extras, so estateId is null and both coordinates stay 0.
     */
    public static void callActivity(Context context) {
        Intent intent = new Intent(context, SelectServiceTypeActivity.class);
        context.startActivity(intent);
    }

    public static void callActivity(Context context, String estateId) {
        Intent intent = new Intent(context, SelectServiceTypeActivity.class);

        intent.putExtra(EXTRAS_ESTATE_ID, estateId);

        context.startActivity(intent);
    }

    /**
     * Starts the screen with coordinates only, so estateId stays null.
     */
    public static void callActivity(Context context, double longitude, double latitude) {
        Intent intent = new Intent(context, SelectServiceTypeActivity.class);

        intent.putExtra(EXTRAS_LONGITUDE, longitude);
        intent.putExtra(EXTRAS_LATITUDE, latitude);

        context.startActivity(intent);
    }

    /**
     * Renders each category row with indentation by level and an expand or navigate arrow; its
     * rows are the activity's itemList.
     */
    public static class ServiceTypeAdapter extends ArrayAdapter<ServiceCategoryItem> {

        public ServiceTypeAdapter(Context context, ArrayList<ServiceCategoryItem> values) {
            super(context, R.layout.service_type_item, R.id.textViewName, values);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the category id, not the position.
            ServiceCategoryItem item = super.getItem(position);
            return item.id;
        }

        public static class ViewHolder {
            public TextView nameLabel;
            public ImageView indicatorIcon;
            public View spacer;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates service_type_item and fills textViewName from the item's
            // toString; the text is overwritten below.
            View rowView = super.getView(position, convertView, parent);

            Object tag = rowView.getTag();

            ViewHolder viewHolder = null;
            // Any tag that is not a ViewHolder is discarded, so a new holder is built.
            if (tag != null && tag instanceof ViewHolder == false) {
                tag = null;
            }

            if (tag == null) {
                viewHolder = new ViewHolder();
                viewHolder.nameLabel = (TextView) rowView.findViewById(R.id.textViewName);
                viewHolder.indicatorIcon = (ImageView) rowView.findViewById(R.id.indicatorIcon);
                viewHolder.spacer = rowView.findViewById(R.id.right_spacer);
            } else {
                viewHolder = (ViewHolder) tag;
            }

            // fill data
            ServiceCategoryItem item = getItem(position);
            // Rows above level 0 get a "- " prefix and 10dp of left padding per level; for
            // example, level 2 gives 20dp, converted to pixels for the screen density. The right
            // spacer gets a 30dp right margin on any nested row and none at the top level.
            viewHolder.nameLabel.setText((item.level > 0 ? "- " : "") + item.name);
            viewHolder.nameLabel.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10 * item.level, getContext().getResources().getDisplayMetrics()), viewHolder.nameLabel.getPaddingTop(),
                    viewHolder.nameLabel.getPaddingRight(), viewHolder.nameLabel.getPaddingBottom());

            ((RelativeLayout.LayoutParams) viewHolder.spacer.getLayoutParams()).setMargins(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30 * (item.level > 0 ? 1 : 0), getContext().getResources().getDisplayMetrics()), 0);

            // Rows without children show a right arrow. A parent shows the bottom arrow while
            // collapsed and the top arrow while expanded.
            if (item.getChildCount() < 1) {
                viewHolder.indicatorIcon.setImageResource(R.drawable.arrow_right);
            } else {
                viewHolder.indicatorIcon.setImageResource(item.hideChildren ? R.drawable.arrow_bottom : R.drawable.arrow_top);
            }

            return rowView;
        }
    }
}
