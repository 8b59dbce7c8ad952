/*
 * Keeps the bookmarks in one static list shared by every BookmarkManager instance and stores them
 * as XML at MainApp.appPath + "/bookmarks". load(Action) parses the file on an AsyncTask and posts
 * the callback through a Handler made on the calling thread. save() rewrites the file on another
 * AsyncTask from a copy of the list. Adding, removing and lookups treat two bookmarks as the same
 * when both providerId and serviceId are non-null and equal. addBookmark and removeBookmark only
 * change memory, so callers follow them with save(); isBookmarked and getIndex expect the list to
 * be loaded.
 */
package com.veltetec.mel.bookmark;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Xml;

import com.veltetec.mel.MainApp;
import com.veltetec.mel.provider.GetProviderAdditionalInfoService;
import com.veltetec.mel.provider.GetProviderAdditionalTownshipInfoService;
import com.veltetec.mel.provider.GetServiceProviderInfoService;
import com.veltetec.mel.services.GetServiceService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import evvero.mobile.core.Action;
import evvero.mobile.core.AsyncTaskNoParams;

public class BookmarkManager {

    /**
     * Null until the first load. After that it is cleared and refilled, never replaced, so a
     * reference from getBookmarks stays current.
     */
    private static ArrayList<BookmarkItem> bookmarks;

    public ArrayList<BookmarkItem> getBookmarks() {
        return bookmarks;
    }

    public boolean isLoaded() {
        return bookmarks != null;
    }

    //-------------------------------------------------------------------------------------
    //
    //  load and save
    //
    //-------------------------------------------------------------------------------------
    AsyncTask<Void, Void, Void> loadTask = null;
    /**
     * Created inside load, so it is bound to the thread that called load, and the finish callback
     * runs on that thread rather than the worker.
     */
    Handler loadHandler = null;
    public void load(final Action onLoadFinishedCallback) {
        // A previous load is asked to cancel before the new one starts; both would refill the same
        // static list.
        if (loadTask!=null) {
            loadTask.cancel(true);
        }

        loadHandler = new Handler();

        loadTask = new AsyncTaskNoParams<Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String path = MainApp.appPath + "/bookmarks";
                load(path);

                if (loadHandler!=null && onLoadFinishedCallback!=null) {
                    loadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoadFinishedCallback.doProcess();
                        }
                    });
                }

                return null;
            }
        };

        loadTask.execute();
    }

    /**
     * Runs synchronously. A missing file leaves an empty, non-null list, so isLoaded becomes true.
     * A parse error is swallowed, and bookmarks read before it stay in the list, because the
     * handler adds each item when its element opens.
     */
    public void load(String path) {
        if (bookmarks == null) {
            bookmarks = new ArrayList<>();
        }

        // Clearing instead of replacing keeps references returned by getBookmarks valid.
        bookmarks.clear();

        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        FileInputStream input = null;
        try {
            input = new FileInputStream(path);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // external entities are not needed; ignore parsers that do not support switching them off
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
            }
            reader.setContentHandler(new BookmarkXmlHandler());
            reader.parse(new InputSource(input));
        } catch (Exception e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e2) {

                }
            }
        }
    }

    AsyncTask<Void, Void, Void> saveTask;
    public void save() {
        if (saveTask!=null) {
            saveTask.cancel(true);
        }

        // Skipped before the first load, so a manager that never read the file cannot overwrite it
        // with an empty list.
        if (isLoaded()) {
            saveTask = new AsyncTaskNoParams<Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String path = MainApp.appPath + "/bookmarks";
                    save(path);
                    return null;
                }
            };

            saveTask.execute();
        }
    }

    /**
     * Truncates and rewrites the file from a copy of the list, so a bookmark added or removed
     * meanwhile does not abort the write. Errors are swallowed, so callers get no failure signal.
     */
    public void save(String path) {
        FileOutputStream output = null;

        try {
            // Makes the parent directory on the first save, when the app folder may not exist yet.
            createPath(path);

            output = new FileOutputStream(path, false);

            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(output, "UTF-8");
            xml.startDocument("UTF-8", true);
            xml.startTag("", "bookmarks");
            // Each item goes through addBookmark, which catches its own errors, so a failing item
            // does not stop the items after it.
            for (BookmarkItem item : new ArrayList<>(bookmarks)) {
                addBookmark(xml, item);
            }
            xml.endTag("", "bookmarks");

            xml.endDocument();
        } catch (Exception e) {

        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e2) {

                }
            }
        }
    }

    /**
     * Creates any missing parent directories. The result of mkdirs is not checked; a failure shows
     * up when the FileOutputStream is opened.
     */
    private void createPath(String path) {
        File file = new File(path);
        File fileParent = file.getParentFile();
        if (fileParent != null && !fileParent.exists()) {
            fileParent.mkdirs();
        }
    }

    /**
     * Writes one bookmark element: four id and name children, then optional detail, additionals,
     * others and townships sections. A null section is left out entirely, and null entries inside
     * an array are skipped.
     */
    private void addBookmark(XmlSerializer xml, BookmarkItem item) {
        try {
            xml.startTag("", "bookmark");

            addElement(xml, "provider_id", item.providerId);
            addElement(xml, "provider_name", item.providerName);
            addElement(xml, "service_id", item.serviceId);
            addElement(xml, "service_name", item.serviceName);

            GetServiceProviderInfoService.ProviderInfoItem providerInfoItem = item.providerInfoItem;
            if (providerInfoItem!=null) {
                xml.startTag("", "detail");

                addElement(xml, "service_provider", providerInfoItem.serviceProvider);
                addElement(xml, "service_type", providerInfoItem.serviceType);
                addElement(xml, "block", providerInfoItem.block);
                addElement(xml, "street", providerInfoItem.street);
                addElement(xml, "building", providerInfoItem.building);
                addElement(xml, "unit", providerInfoItem.unit);
                addElement(xml, "country", providerInfoItem.country);
                addElement(xml, "postal", providerInfoItem.postal);
                addElement(xml, "phone", providerInfoItem.phone);
                addElement(xml, "fax", providerInfoItem.fax);
                addElement(xml, "email", providerInfoItem.email);
                addElement(xml, "website", providerInfoItem.website);
                addElement(xml, "operating_hours", providerInfoItem.operatingHours);
                // Booleans are written as "yes" or "no"; the reader treats only an exact "yes" as
                // true.
                addElement(xml, "has_additional_info", providerInfoItem.hasAdditionalInfo ? "yes" : "no");
                addElement(xml, "has_other_services", providerInfoItem.hasOtherServices ? "yes" : "no");
                addElement(xml, "has_township_info", providerInfoItem.hasTownshipInfo ? "yes" : "no");
                // Doubles use String.valueOf, so 1.5 is written as "1.5" and Double.parseDouble
                // reads it back.
                addElement(xml, "longitude", String.valueOf(providerInfoItem.longitude));
                addElement(xml, "latitude", String.valueOf(providerInfoItem.latitude));

                xml.endTag("", "detail");
            }

            GetProviderAdditionalInfoService.AdditionalInfoItem[] additionalInfoItems = item.additionalInfoItems;
            if (additionalInfoItems!=null) {
                xml.startTag("", "additionals");

                for(GetProviderAdditionalInfoService.AdditionalInfoItem additionalInfoItem : additionalInfoItems) {
                    if (additionalInfoItem!=null) {
                        xml.startTag("", "additional");

                        addElement(xml, "title", additionalInfoItem.title);
                        addElement(xml, "content", additionalInfoItem.content);

                        xml.endTag("", "additional");
                    }
                }

                xml.endTag("", "additionals");
            }

            GetServiceService.ServiceItem[] otherServiceItems = item.otherServiceItems;
            if (otherServiceItems!=null) {
                xml.startTag("", "others");

                for(GetServiceService.ServiceItem otherServiceItem : otherServiceItems) {
                    if (otherServiceItem!=null) {
                        xml.startTag("", "other");

                        addElement(xml, "id", otherServiceItem.id);
                        addElement(xml, "name", otherServiceItem.name);
                        // Counts are written as decimal text and read back with Integer.parseInt.
                        addElement(xml, "organisations_count", String.valueOf(otherServiceItem.organisationsCount));
                        addElement(xml, "organisations_id", otherServiceItem.organisationsId);
                        addElement(xml, "providers_count", String.valueOf(otherServiceItem.providersCount));
                        addElement(xml, "providers_id", otherServiceItem.providersId);

                        xml.endTag("", "other");
                    }
                }

                xml.endTag("", "others");
            }

            GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem[] townshipItems = item.townshipItems;
            if (townshipItems!=null) {
                xml.startTag("", "townships");

                for(GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem townshipItem : townshipItems) {
                    if (townshipItem!=null) {
                        xml.startTag("", "township");

                        addElement(xml, "township_name", townshipItem.townshipName);

                        xml.endTag("", "township");
                    }
                }

                xml.endTag("", "townships");
            }

            xml.endTag("", "bookmark");
        } catch (Exception e) {
        }
    }

    /**
     * A null value writes no element, so after a reload that field stays at its default. An empty
     * string writes an empty element and reads back as "".
     */
    private void addElement(XmlSerializer xml, String tag, Object value) {
        if (value == null) { return; }

        try {
            xml.startTag("", tag);
            xml.text(String.valueOf(value));
            xml.endTag("", tag);
        } catch (Exception e) {

        }
    }

    /**
     * SAX handler that rebuilds BookmarkItems straight into the static list. It tracks the open
     * element through the nullness of its fields: currentItem, then providerInfoItem,
     * additionals/additional, others/other or townships/township below it.
     */
    public static class BookmarkXmlHandler extends DefaultHandler {
        /**
         * Non-null only between the start and end tags of a bookmark element; the nested sections
         * below are checked only while it is set.
         */
        private BookmarkItem currentItem;
        private GetServiceProviderInfoService.ProviderInfoItem providerInfoItem;
        private GetProviderAdditionalInfoService.AdditionalInfoItem additional;
        private ArrayList<GetProviderAdditionalInfoService.AdditionalInfoItem> additionals;
        private GetServiceService.ServiceItem other;
        private ArrayList<GetServiceService.ServiceItem> others;
        private GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem township;
        private ArrayList<GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem> townships;

        /**
         * Collects the text of the current leaf element. It is emptied at every start tag, so at
         * an end tag it holds only the text after the last opened element.
         */
        private StringBuffer buffer = new StringBuffer();

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            // SAX may split one text node over several characters calls; they are joined here and
            // read at the end tag.
            buffer.setLength(0);

            // The open section lists are checked first, so inside additionals, others or townships
            // only the matching child tag starts a new entry. The root bookmarks element matches
            // nothing and is ignored.
            if (additionals!=null) {
                if (localName.equals("additional")) {
                    additional = new GetProviderAdditionalInfoService.AdditionalInfoItem();
                    additionals.add(additional);
                }
            } else if (others!=null) {
                if (localName.equals("other")) {
                    other = new GetServiceService.ServiceItem();
                    others.add(other);
                }
            } else if (townships!=null) {
                if (localName.equals("township")) {
                    township = new GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem();
                    townships.add(township);
                }
            } else if (currentItem!=null) {
                if (localName.equals("detail")) {
                    providerInfoItem = new GetServiceProviderInfoService.ProviderInfoItem();
                    currentItem.providerInfoItem = providerInfoItem;
                } else if (localName.equals("additionals")) {
                    additionals = new ArrayList<>();
                } else if (localName.equals("others")) {
                    others = new ArrayList<>();
                } else if (localName.equals("townships")) {
                    townships = new ArrayList<>();
                }
            } else {
                if (localName.equals("bookmark")) {
                    currentItem = new BookmarkItem();
                    // Adds to the outer static list as soon as the element opens, and the fields
                    // are filled in by later end tags.
                    bookmarks.add(currentItem);
                }
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // Inner elements are checked before their containers, so closing an entry clears it
            // before its section ends. For example, additionals, additional, then title "A" gives
            // one entry titled "A"; closing additional clears it, and closing additionals stores
            // an array of length 1 and clears the list.
            if (providerInfoItem!=null) {
                    if (localName.equals("detail")) {
                        providerInfoItem = null;
                    } else if (localName.equals("service_provider")) {
                        providerInfoItem.serviceProvider = buffer.toString();
                    } else if (localName.equals("service_type")) {
                        providerInfoItem.serviceType = buffer.toString();
                    } else if (localName.equals("block")) {
                        providerInfoItem.block = buffer.toString();
                    } else if (localName.equals("street")) {
                        providerInfoItem.street = buffer.toString();
                    } else if (localName.equals("building")) {
                        providerInfoItem.building = buffer.toString();
                    } else if (localName.equals("unit")) {
                        providerInfoItem.unit = buffer.toString();
                    } else if (localName.equals("country")) {
                        providerInfoItem.country = buffer.toString();
                    } else if (localName.equals("postal")) {
                        providerInfoItem.postal = buffer.toString();
                    } else if (localName.equals("phone")) {
                        providerInfoItem.phone = buffer.toString();
                    } else if (localName.equals("fax")) {
                        providerInfoItem.fax = buffer.toString();
                    } else if (localName.equals("email")) {
                        providerInfoItem.email = buffer.toString();
                    } else if (localName.equals("website")) {
                        providerInfoItem.website = buffer.toString();
                    } else if (localName.equals("operating_hours")) {
                        providerInfoItem.operatingHours = buffer.toString();
                    } else if (localName.equals("has_additional_info")) {
                        providerInfoItem.hasAdditionalInfo = buffer.toString().equals("yes");
                    } else if (localName.equals("has_other_services")) {
                        providerInfoItem.hasOtherServices = buffer.toString().equals("yes");
                    } else if (localName.equals("has_township_info")) {
                        providerInfoItem.hasTownshipInfo = buffer.toString().equals("yes");
                    } else if (localName.equals("longitude")) {
                        // A value that does not parse leaves the coordinate at its default.
                        try {
                            providerInfoItem.longitude = Double.parseDouble(buffer.toString());
                        } catch (Exception e2) {

                        }
                    } else if (localName.equals("latitude")) {
                        try {
                            providerInfoItem.latitude = Double.parseDouble(buffer.toString());
                        } catch (Exception e2) {

                        }
                    }
            } else if (additional!=null) {
                if (localName.equals("additional")) {
                    additional = null;
                } else if (localName.equals("title")) {
                    additional.title = buffer.toString();
                } else if (localName.equals("content")) {
                    additional.content = buffer.toString();
                }
            } else if (additionals!=null) {
                if (localName.equals("additionals")) {
                    // The list becomes the item's array only when the section closes, so an
                    // unclosed section sets nothing.
                    currentItem.additionalInfoItems = additionals.toArray(new GetProviderAdditionalInfoService.AdditionalInfoItem[0]);
                    additionals = null;
                }
            } else if (other!=null) {
                if (localName.equals("other")) {
                    other = null;
                } else if (localName.equals("id")) {
                    other.id = buffer.toString();
                } else if (localName.equals("name")) {
                    other.name = buffer.toString();
                } else if (localName.equals("organisations_count")) {
                    try {
                        other.organisationsCount = Integer.parseInt(buffer.toString());
                    } catch (Exception e2) {}
                } else if (localName.equals("organisations_id")) {
                    other.organisationsId = buffer.toString();
                } else if (localName.equals("providers_count")) {
                    try {
                        other.providersCount = Integer.parseInt(buffer.toString());
                    } catch (Exception e2) {}
                } else if (localName.equals("providers_id")) {
                    other.providersId = buffer.toString();
                }

            } else if (others!=null) {
                if (localName.equals("others")) {
                    currentItem.otherServiceItems = others.toArray(new GetServiceService.ServiceItem[0]);
                    others = null;
                }
            } else if (township!=null) {
                if (localName.equals("township")) {
                    township = null;
                } else if (localName.equals("township_name")) {
                    township.townshipName = buffer.toString();
                }
            } else if (townships!=null) {
                if (localName.equals("townships")) {
                    currentItem.townshipItems = townships.toArray(new GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem[0]);
                    townships = null;
                }
            } else if (currentItem!=null) {
                if (localName.equals("provider_id")) {
                    currentItem.providerId = buffer.toString();
                } else if (localName.equals("provider_name")) {
                    currentItem.providerName = buffer.toString();
                } else if (localName.equals("service_id")) {
                    currentItem.serviceId = buffer.toString();
                } else if (localName.equals("service_name")) {
                    currentItem.serviceName = buffer.toString();
                } else if (localName.equals("bookmark")) {
                    // Clearing currentItem means tags outside a bookmark are ignored until the
                    // next bookmark opens.
                    currentItem = null;
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            buffer.append(ch, start, length);
        }

    }

    /**
     * Returns false while the list is unloaded or when a bookmark with the same ids already
     * exists. It does not save.
     */
    public boolean addBookmark(BookmarkItem item) {
        if (bookmarks!=null && !isBookmarked(item)) {
            bookmarks.add(item);
            return true;
        }

        return false;
    }

    /**
     * Matches by ids, not by identity, so a different object with the same ids removes the stored
     * one. Only the first match is removed.
     */
    public boolean removeBookmark(BookmarkItem item) {
        if (bookmarks!=null) {
            int index = getIndex(item);
            if (index > -1) {
                bookmarks.remove(index);
                return true;
            }
        }

        return false;
    }

    public boolean isBookmarked(BookmarkItem item) {
        if (item == null) { return false; }

        // An item with a null providerId or serviceId never matches, so such items are never
        // reported as already bookmarked.
        for(BookmarkItem anItem : bookmarks) {
            if (anItem.providerId!=null && item.providerId!=null && anItem.providerId.equals(item.providerId)) {
                if (anItem.serviceId!=null && item.serviceId!=null && anItem.serviceId.equals(item.serviceId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The arrays and detail are stored by reference in the new item, which then goes through the
     * duplicate check in addBookmark(BookmarkItem).
     */
    public boolean addBookmark(String providerId, String providerName, String serviceId, String serviceName, GetServiceProviderInfoService.ProviderInfoItem providerInfoItem, GetProviderAdditionalInfoService.AdditionalInfoItem[] additionalInfoItems, GetServiceService.ServiceItem[] otherServiceItems, GetProviderAdditionalTownshipInfoService.AdditionalTownshipInfoItem[] townshipItems) {
        BookmarkItem item = new BookmarkItem();

        item.providerId = providerId;
        item.providerName = providerName;
        item.serviceId = serviceId;
        item.serviceName = serviceName;

        item.providerInfoItem = providerInfoItem;
        item.additionalInfoItems = additionalInfoItems;
        item.otherServiceItems = otherServiceItems;
        item.townshipItems = townshipItems;

        return addBookmark(item);
    }

    /**
     * Uses the same id match as isBookmarked and returns the first matching index, or -1 when
     * there is none or the item is null.
     */
    public int getIndex(BookmarkItem item) {
        if (item == null) { return -1; }

        int index = 0;
        for(BookmarkItem anItem : bookmarks) {
            if (anItem.providerId!=null && item.providerId!=null && anItem.providerId.equals(item.providerId)) {
                if (anItem.serviceId!=null && item.serviceId!=null && anItem.serviceId.equals(item.serviceId)) {
                    return index;
                }
            }

            index++;
        }

        return -1;
    }

}
