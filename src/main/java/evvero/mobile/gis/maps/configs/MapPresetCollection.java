package evvero.mobile.gis.maps.configs;

import android.content.Context;
import android.util.Xml;

import com.veltetec.mel.MainApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import evvero.mobile.core.SdLog;

/**
 * The map presets read from a preset XML file:
 * <pre>
 * &lt;presets&gt;
 *     &lt;preset name="sg" lon="103.8198" lat="1.3521" scale="20" gotoscale="5" minscale="0.5" maxscale="500"/&gt;
 * &lt;/presets&gt;
 * </pre>
 * lon and lat are required; a missing scale attribute keeps the MapPreset default. The offline
 * presets are the last one downloaded by createOnline, cached under MainApp.systemCachePath, or
 * else the asset map/preset.xml.
 */
public class MapPresetCollection extends java.util.ArrayList<MapPreset> {
    private static final String ASSET = "map/preset.xml";
    private static final String CACHE_FILE = "map/preset.xml";

    /**
     * Downloads and parses the presets and, when there is at least one, caches the file for
     * loadOffline. Blocks, so it must not run on the main thread.
     */
    public static MapPresetCollection createOnline(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " from " + url);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] bytes = new byte[4096];
            int count;
            while ((count = in.read(bytes)) > 0)
                buffer.write(bytes, 0, count);
            in.close();
            byte[] data = buffer.toByteArray();

            MapPresetCollection presets = parse(new ByteArrayInputStream(data));
            if (presets.isEmpty())
                throw new IOException("No preset in " + url);

            // Written beside the cache file and renamed, so a reader never sees half a file.
            File file = cacheFile();
            file.getParentFile().mkdirs();
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            out.write(data);
            out.close();
            if (!temp.renameTo(file))
                throw new IOException("Cannot write " + file);
            return presets;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The cached presets, else the ones in the assets of context; null when neither can be read
     * or holds a preset. Reads files, so it is meant for small preset files.
     */
    public static MapPresetCollection loadOffline(Context context) {
        File file = cacheFile();
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    MapPresetCollection presets = parse(in);
                    if (!presets.isEmpty())
                        return presets;
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                SdLog.e(SdLog.getStackTrace(e));
            }
        }

        if (context == null)
            return null;
        try {
            InputStream in = context.getAssets().open(ASSET);
            try {
                MapPresetCollection presets = parse(in);
                return presets.isEmpty() ? null : presets;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            SdLog.e(SdLog.getStackTrace(e));
            return null;
        }
    }

    private static File cacheFile() {
        return new File(MainApp.systemCachePath, CACHE_FILE);
    }

    private static MapPresetCollection parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);

        MapPresetCollection presets = new MapPresetCollection();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG || !"preset".equals(parser.getName()))
                continue;

            MapPreset preset = new MapPreset();
            preset.name = parser.getAttributeValue(null, "name");
            preset.longitude = Double.parseDouble(parser.getAttributeValue(null, "lon"));
            preset.latitude = Double.parseDouble(parser.getAttributeValue(null, "lat"));
            preset.scale = attribute(parser, "scale", preset.scale);
            preset.goToScale = attribute(parser, "gotoscale", preset.goToScale);
            preset.minScale = attribute(parser, "minscale", preset.minScale);
            preset.maxScale = attribute(parser, "maxscale", preset.maxScale);
            presets.add(preset);
        }
        return presets;
    }

    private static double attribute(XmlPullParser parser, String name, double defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? defaultValue : Double.parseDouble(value);
    }
}
