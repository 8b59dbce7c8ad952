package evvero.mobile.gis.maps.configs;

/**
 * One map setting: a name, the centre shown first, and the scales in metres per pixel (see
 * MapView.mapScale). The defaults stand in until a preset is loaded.
 */
public class MapPreset {
    public String name;
    public double longitude;
    public double latitude;
    /** The scale a map opens at. */
    public double scale = 20;
    /** The closer scale used when jumping to one item. */
    public double goToScale = 5;
    public double minScale = 0.5;
    public double maxScale = 500;
}
