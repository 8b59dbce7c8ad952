/*
 * Keeps up to ten recently chosen addresses, newest first, in a static list shared by all
 * instances and saved as an XML file named history under the app path. load reads the file on a
 * background task and calls back on the calling thread, and save writes the whole list on another
 * background task. addHistory and removeHistory change only memory, so a caller saves afterwards.
 * addHistory does nothing until a load has created the list. Entries count as equal when their
 * longitude and latitude match exactly.
 */
package com.veltetec.mel.address;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Xml;

import com.veltetec.mel.MainApp;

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

public class SearchHistoryManager {

    private final static String historyPath = "history";
    /**
     * Static, so every manager and every caller of getHistory see the same list object; load
     * clears and refills it rather than replacing it.
     */
    private static ArrayList<ResultItem> history;

    public ArrayList<ResultItem> getHistory() {
        return history;
    }

    /**
     * The most recently started save and load tasks; starting another one cancels the earlier one.
     */
    AsyncTask<Void, Void, Void> saveTask;
    AsyncTask<Void, Void, Void> loadTask = null;
    Handler loadHandler = null;

    /**
     * The Handler is created on the calling thread, which therefore needs a Looper, and the
     * callback is posted back through it after the file is read.
     */
    public void load(final Action onLoadFinishedCallback) {
        if (loadTask != null)
            loadTask.cancel(true);

        loadHandler = new Handler();
        loadTask = new AsyncTaskNoParams<Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String historyFileName = MainApp.appPath + "/" + historyPath;
                load(historyFileName);

                if (loadHandler != null && onLoadFinishedCallback != null) {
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
     * Runs on the calling thread. The list is created if needed and cleared even when the file is
     * missing, so a missing file gives an empty history. Parse errors are swallowed, and entries
     * read before the error stay in the list.
     */
    public void load(String historyFileName) {
        if (history == null)
            history = new ArrayList<ResultItem>();

        history.clear();

        if (!(new File(historyFileName).exists()))
            return;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(historyFileName);
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            SAXParser parser = parserFactory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            HistoryXmlHandler handler = new HistoryXmlHandler();
            reader.setContentHandler(handler);
            InputSource input = new InputSource(fis);
            reader.parse(input);
        } catch (Exception ex) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public void save() {
        if (saveTask != null)
            saveTask.cancel(true);

        saveTask = new AsyncTaskNoParams<Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String historyFileName = MainApp.appPath + "/" + historyPath;
                save(historyFileName);
                return null;
            }
        };

        saveTask.execute();
    }

    /**
     * The file is overwritten, not appended, from a copy of the list, so an entry added or removed
     * meanwhile does not abort the write. A failure part way leaves a truncated document that load
     * reads only up to the error.
     */
    public void save(String historyFileName) {
        FileOutputStream output = null;

        try {
            createPath(historyFileName);
            output = new FileOutputStream(historyFileName, false);
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(output, "UTF-8");
            xml.startDocument("UTF-8", true);
            xml.startTag("", "dataset");

            // Entries are written in list order, newest first, and load appends them in document
            // order, so the order survives a round trip.
            for(ResultItem item : new ArrayList<ResultItem>(history)) {
                addHistoryItem(xml, item);
            }

            xml.endTag("", "dataset");
            xml.endDocument();

        } catch (Exception ex) {
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Creates any missing parent directories of the file.
     */
    private void createPath(String historyFileName) {
        File file = new File(historyFileName);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Each entry becomes a data element. The coordinates are always written, while a null name,
     * address or postal leaves out that element, and load then leaves the field null.
     */
    private void addHistoryItem(XmlSerializer xml, ResultItem item) {
        try {
            xml.startTag("", "data");

            addElement(xml, "name", item.name);
            addElement(xml, "address", item.address);
            addElement(xml, "lon", item.longitude);
            addElement(xml, "lat", item.latitude);
            addElement(xml, "postal", item.postal);

            xml.endTag("", "data");
        } catch (Exception ex) {
        }
    }

    /**
     * Doubles arrive boxed and are written with String.valueOf; for example, 103.85 becomes the
     * text 103.85, which Double.parseDouble reads back.
     */
    private void addElement(XmlSerializer xml, String name, Object content) {
        try {
            if (content == null)
                return;

            xml.startTag("", name);
            xml.text(String.valueOf(content));
            xml.endTag("", name);
        } catch (Exception ex) {
        }
    }

    /**
     * Example: with ten entries, a new one goes to index 0 and makes eleven, and the loop removes
     * index 10, the oldest. A duplicate by coordinates returns false and leaves the order
     * unchanged.
     */
    public boolean addHistory(ResultItem item) {
        if (history == null || isInHistory(item))
            return false;

        history.add(0, item);

        while (history.size() > 10)
            history.remove(10);

        return true;
    }

    /**
     * Removes only the first entry with matching coordinates.
     */
    public boolean removeHistory(ResultItem item) {
        if (history == null)
            return false;

        int index = getIndex(item);
        if (index > -1) {
            history.remove(index);
            return true;
        }

        return false;
    }

    /**
     * Uses exact double comparison, so coordinates that differ in the last digit count as
     * different places. Expects the history list to exist.
     */
    public boolean isInHistory(ResultItem item) {
        if (item == null)
            return false;

        for(ResultItem historyItem : history) {
            if (historyItem.longitude == item.longitude && historyItem.latitude == item.latitude)
                return true;
        }

        return false;
    }

    public int getIndex(ResultItem item) {
        if (item == null)
            return -1;

        int index = 0;
        for(ResultItem historyItem : history) {
            if (historyItem.longitude == item.longitude && historyItem.latitude == item.latitude)
                return index;
            index ++;
        }

        return -1;
    }

    public class HistoryXmlHandler extends DefaultHandler {

        /**
         * Text of the current element. It is cleared at each start tag, so only a leaf element's
         * text is complete at its end tag.
         */
        protected StringBuffer buffer = new StringBuffer();
        protected ResultItem currentItem = null;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            buffer.append(ch, start, length);
        }

        /**
         * Copies the buffered text into the field named by the closing tag. Other tags, such as
         * data and dataset, are ignored, and an unparsable lon or lat leaves 0.
         */
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if (localName.equals("name"))
                currentItem.name = buffer.toString();
            else if (localName.equals("address"))
                currentItem.address = buffer.toString();
            else if (localName.equals("postal"))
                currentItem.postal = buffer.toString();
            else if (localName.equals("lon")) {
                try {
                    currentItem.longitude = Double.parseDouble(buffer.toString());
                } catch (Exception ex) {
                }
            }
            else if (localName.equals("lat")) {
                try {
                    currentItem.latitude = Double.parseDouble(buffer.toString());
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            buffer.setLength(0);

            // Each data element adds a new entry to the list at once, so the fields read later
            // fill an object that is already in history.
            if (localName.equals("data")) {
                currentItem = new ResultItem();
                history.add(currentItem);
            }
        }
    }
}
