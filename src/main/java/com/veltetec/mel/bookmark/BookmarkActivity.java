/*
 * Shows the saved bookmarks in a list and lets the user open or delete them. onCreate fills
 * itemList from BookmarkManager's static list, either at once or after a background load calls
 * updateList back. Tapping a row opens ServiceProviderInformationActivity with the bookmark's
 * provider and service ids, and asks the user first when there is no network. Each row's delete
 * button asks for confirmation, then removes the bookmark from itemList and from the manager and
 * starts a save.
 */
package com.veltetec.mel.bookmark;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veltetec.mel.MenuListActivity;
import com.veltetec.mel.R;
import com.veltetec.mel.provider.ServiceProviderInformationActivity;

import java.util.ArrayList;
import java.util.List;

import evvero.mobile.core.Action;
import evvero.mobile.core.NetworkConnectionChecker;

public class BookmarkActivity extends MenuListActivity {

    /**
     * The adapter's backing list. It is a separate ArrayList that holds the same BookmarkItem
     * objects as the manager's static list, and updateList refills it.
     */
    private ArrayList<BookmarkItem> itemList = new ArrayList<>();
    private BookmarkManager manager;

    private ListView listView;
    private BookmarkAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bookmark_layout);

        super.initMenu();

        // The adapter is built before loading starts, so updateList always has an adapter to
        // notify, even when it runs from the load callback.
        adapter = new BookmarkAdapter(this, R.layout.bookmark_item_layout, itemList);
        setListAdapter(adapter);
        listView = getListView();

        // The manager's list is static, so after an earlier load in the process it is copied
        // straight away. Otherwise the copy waits for the background load, whose callback is
        // posted back to this thread.
        manager = new BookmarkManager();
        if (!manager.isLoaded()) {
            manager.load(new Action() {
                @Override
                public void doProcess() {
                    updateList();
                }
            });
        } else {
            updateList();
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Skips positions past the end of the copied list, for example a forwarded click from a
        // row after the list shrank.
        if (itemList.size() > position) {
            final BookmarkItem item = itemList.get(position);

            // When offline the user is asked first. The positive button still opens the provider
            // screen, and the negative button only closes the dialog.
            if (!NetworkConnectionChecker.isConnectionAvailable(this)) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.bookmark_select_list_no_network_dialog_message)
                        .setTitle(R.string.bookmark_select_list_no_network_dialog_title)
                        .setPositiveButton(R.string.bookmark_select_list_no_network_dialog_positive_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ServiceProviderInformationActivity.callActivity(BookmarkActivity.this, item.providerId, item.serviceId, true);
                            }
                        })
                        .setNegativeButton(R.string.bookmark_select_list_no_network_dialog_negative_button, null)
                        .show();
            } else{
                ServiceProviderInformationActivity.callActivity(this, item.providerId, item.serviceId, true);
            }
        }
    }

    private void updateList() {
        // Clearing and refilling keeps itemList the same object the adapter holds, so
        // notifyDataSetChanged shows the new contents.
        itemList.clear();

        ArrayList<BookmarkItem> items = manager.getBookmarks();
        itemList.addAll(items);

        adapter.notifyDataSetChanged();
    }

    public static void callActivity(Context context) {
        Intent intent = new Intent(context, BookmarkActivity.class);
        // SINGLE_TOP reuses an instance that is already on top of the task instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public class BookmarkAdapter extends ArrayAdapter<BookmarkItem> {

        private LayoutInflater inflater;
        private View.OnClickListener onClickDeleteListener;

        public BookmarkAdapter(Context context, int textViewResourceId, List<BookmarkItem> list) {
            super(context, textViewResourceId, list);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Shared by all rows. The button's tag is read only when Yes is tapped. The item
            // leaves itemList by identity, because BookmarkItem has no equals, and leaves the
            // manager's list by matching ids; save then rewrites the file in the background.
            onClickDeleteListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (v != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkActivity.this);
                        builder.setMessage("Are you sure you want to delete this bookmark?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Object object = v.getTag();
                                if (object instanceof BookmarkItem) {
                                    BookmarkItem item = (BookmarkItem) object;
                                    itemList.remove(item);
                                    BookmarkAdapter.this.notifyDataSetChanged();

                                    manager.removeBookmark(item);
                                    manager.save();
                                }
                            }
                        });
                        builder.setNegativeButton("No", null);
                        builder.show();
                    }
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused as it is. Texts, tags and listeners are all reset below, so
            // nothing from its earlier item remains.
            if (view == null) {
                view = inflater.inflate(R.layout.bookmark_item_layout, null);
            }

            BookmarkItem item = getItem(position);
            TextView textViewText = (TextView) view.findViewById(R.id.textViewText1);
            textViewText.setText(item.providerName);

            textViewText = (TextView) view.findViewById(R.id.textViewText2);
            textViewText.setText(item.serviceName);

            Button button = (Button) view.findViewById(R.id.buttonDelete);
            button.setTag(item);
            button.setOnClickListener(onClickDeleteListener);

            // The stored position is read at click time and passed to performItemClick, so taps on
            // the row still reach onListItemClick even though the row has its own listener.
            view.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object object = v.getTag();
                    if (object instanceof Integer) {
                        int position = (Integer)object;
                        listView.performItemClick(v, position, 0);
                    }
                }
            });

            return view;
        }
    }
}
