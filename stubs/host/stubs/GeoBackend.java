// Stands in for www.evvero.com (place search, nearby, reverse geocode, journey planner, map images) and SBS Transit's next-bus feed.
package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoBackend {

	static class Place {
		String id, v, b, s, z, img;
		double x, y, price;
		int t, cat, no;
		String[] cp;

		String address() {
			return b + " " + s + ", Singapore " + z;
		}

		boolean matches(String text) {
			return (v + " " + b + " " + s + " " + z).toLowerCase(Locale.US).contains(text);
		}
	}

	static class Line {
		String no, name, color;
		int hw;
		boolean train;
		List<Place> stops = new ArrayList<Place>();
	}

	/** One step of a plan: its kind (drive, walking, bus, train), path, text and cost. */
	static class Leg {
		String type, title, desc, direction, busNo, service, color;
		List<double[]> pts = new ArrayList<double[]>();
		double m, min;
		boolean expressway;
	}

	/** One way from start to end (a road for driving, an alternative for bus/train). */
	static class Plan {
		String title;
		List<Leg> legs = new ArrayList<Leg>();
		List<Place> erp = new ArrayList<Place>();
		double m, min, fare, walk;
	}

	static final List<Place> places = new ArrayList<Place>(), erps = new ArrayList<Place>();
	static final Map<String, Place> stops = new HashMap<String, Place>();
	static final List<Line> lines = new ArrayList<Line>();
	static final JSONObject speed, fare, near;

	static {
		JSONObject d = Backend.data("geo.json");
		JSONArray a = d.optJSONArray("places");
		Map<String, Place> byId = new HashMap<String, Place>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			Place p = place(o.optString("id"), o.optString("v"), o.optDouble("x"), o.optDouble("y"));
			p.b = o.optString("b");
			p.s = o.optString("s");
			p.z = o.optString("z");
			p.t = o.optInt("t");
			p.cat = o.optInt("cat");
			p.img = o.has("img") ? o.optString("img") : null;
			JSONArray cp = o.optJSONArray("cp");
			if (cp != null) {
				p.cp = new String[cp.length()];
				for (int j = 0; j < cp.length(); j++) p.cp[j] = cp.optString(j);
				p.price = cp.optDouble(0);
			}
			places.add(p);
			byId.put(p.id, p);
		}
		JSONObject st = d.optJSONObject("stops");
		for (Iterator<String> it = st.keys(); it.hasNext();) {
			String code = it.next();
			JSONArray s = st.optJSONArray(code);
			stops.put(code, place(code, s.optString(0), s.optDouble(1), s.optDouble(2)));
		}
		for (String kind : new String[] {"buses", "trains"}) {
			a = d.optJSONArray(kind);
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.optJSONObject(i);
				Line l = new Line();
				l.no = o.optString("no");
				l.name = o.optString("name");
				l.color = o.optString("color", "#2E8B57");
				l.hw = o.optInt("hw", 4);
				l.train = kind.equals("trains");
				JSONArray s = o.optJSONArray("stops");
				for (int j = 0; j < s.length(); j++) l.stops.add(l.train ? byId.get(s.optString(j)) : stops.get(s.optString(j)));
				lines.add(l);
			}
		}
		a = d.optJSONArray("erp");
		for (int i = 0; i < a.length(); i++) {
			JSONArray e = a.optJSONArray(i);
			Place p = place("", e.optString(0), e.optDouble(2), e.optDouble(3));
			p.no = e.optInt(1);
			p.price = e.optDouble(4);
			erps.add(p);
		}
		speed = d.optJSONObject("speed");
		fare = d.optJSONObject("fare");
		near = d.optJSONObject("near");
	}

	static Place place(String id, String v, double x, double y) {
		Place p = new Place();
		p.id = id;
		p.v = v;
		p.x = x;
		p.y = y;
		return p;
	}

	static Backend.Reply handle(String host, String path, Map<String, String> q) {
		if (host.equals("www.sbstransit.com.sg"))
			return path.equals("/open_api/nextbus.aspx") ? nextBus(q) : null;
		if (path.equals("/world.cgi"))
			return Backend.Reply.png(num(q, "sizex", 100), num(q, "sizey", 70), 0xFFB8D8B0);
		if (path.equals("/asia_travel/travel/resize_images.php"))
			return q.getOrDefault("url", "").isEmpty() ? null : Backend.Reply.png(num(q, "w", 80), num(q, "h", 60), 0xFFE0A060);
		if (path.equals("/map/preset.xml")) {
			try {
				Path f = Paths.get(System.getProperty("stubs.dir", "stubs")).toAbsolutePath().getParent().resolve("src/main/assets/map/preset.xml");
				return Backend.Reply.xml(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
			} catch (Exception e) {
				return null;
			}
		}
		if (!path.equals("/api")) return null;
		String mode = q.getOrDefault("mode", "");
		if (mode.equals("search")) return search(q);
		if (mode.equals("location_nearby")) return locationNearby(q);
		if (mode.equals("nearby_2")) return nearby(q);
		if (mode.equals("journey")) return journey(q);
		return null;
	}

	static int num(Map<String, String> q, String key, int def) {
		try {
			return Integer.parseInt(q.get(key));
		} catch (Exception e) {
			return def;
		}
	}

	static double dbl(Map<String, String> q, String key) {
		try {
			return Double.parseDouble(q.get(key));
		} catch (Exception e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- geometry

	/** Great-circle distance in metres. */
	static double hav(double x1, double y1, double x2, double y2) {
		double dy = Math.toRadians(y2 - y1), dx = Math.toRadians(x2 - x1);
		double h = Math.pow(Math.sin(dy / 2), 2) + Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2)) * Math.pow(Math.sin(dx / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static double hav(Place a, double x, double y) {
		return hav(a.x, a.y, x, y);
	}

	/** Metres from point p to segment a-b, on a local flat projection. */
	static double toSegment(double[] p, double[] a, double[] b) {
		double k = 111320 * Math.cos(Math.toRadians(p[1])), ax = (a[0] - p[0]) * k, ay = (a[1] - p[1]) * 110574;
		double bx = (b[0] - p[0]) * k, by = (b[1] - p[1]) * 110574, dx = bx - ax, dy = by - ay;
		double len = dx * dx + dy * dy, t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
		return Math.hypot(ax + t * dx, ay + t * dy);
	}

	static Place nearest(List<Place> list, double x, double y) {
		Place best = null;
		for (Place p : list)
			if (best == null || hav(p, x, y) < hav(best, x, y)) best = p;
		return best;
	}

	static String dist(double m) {
		return m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000);
	}

	static String km(double m) {
		return String.format(Locale.US, "%.1f", m / 1000);
	}

	static String mins(double min) {
		long r = Math.max(1, Math.round(min));
		return r < 60 ? r + (r == 1 ? " min" : " mins") : r / 60 + " hr " + r % 60 + " mins";
	}

	static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	// ---------------------------------------------------------------- search and nearby

	static Map<String, Object> row(Place p) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("id", p.id);
		r.put("v", p.v);
		r.put("a", p.address());
		r.put("t", p.t);
		r.put("cat", p.cat);
		r.put("pid", p.id);
		r.put("aid", "a" + p.id);
		r.put("lid", "l" + p.id);
		r.put("pcn", p.v);
		r.put("x", p.x);
		r.put("y", p.y);
		r.put("cy", "Singapore");
		r.put("zip", p.z);
		r.put("tbiz", 0);
		r.put("stid", "sg");
		r.put("ico", p.cat);
		if (p.img != null) r.put("img", p.img);
		return r;
	}

	static Backend.Reply page(List<Place> found, Map<String, String> q, double x, double y) {
		int start = Math.max(0, num(q, "start", 0)), limit = num(q, "limit", 20);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = start; i < found.size() && i < start + limit; i++) {
			Map<String, Object> r = row(found.get(i));
			if (q.containsKey("dist")) r.put("d", Math.round(hav(found.get(i), x, y)));
			rows.add(r);
		}
		return Backend.Reply.xml(Backend.dataset(found.size(), rows));
	}

	/** mode=search: name, block, street or postal code contains q (any case), sorted by name. */
	static Backend.Reply search(Map<String, String> q) {
		String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.US);
		List<Place> found = new ArrayList<Place>();
		for (Place p : places)
			if (p.matches(text)) found.add(p);
		found.sort(Comparator.comparing((Place p) -> p.v));
		return page(found, q, 0, 0);
	}

	/** mode=location_nearby: the one place nearest to lon/lat. */
	static Backend.Reply locationNearby(Map<String, String> q) {
		double x = dbl(q, "lon"), y = dbl(q, "lat");
		Place p = nearest(places, x, y);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("place_name", p.v);
		r.put("street_name", p.s);
		r.put("block", p.b);
		r.put("postal", p.z);
		r.put("long", p.x);
		r.put("lat", p.y);
		r.put("distsq", (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y));
		r.put("place_id", p.id);
		r.put("vm_place_id", p.id);
		r.put("address_id", "a" + p.id);
		r.put("vm_address_id", "a" + p.id);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(r);
		return Backend.Reply.xml(Backend.dataset(1, rows));
	}

	/**
	 * mode=nearby_2: places of the group (0 = any) and act (business = t 2, location = t 1) within dist of x/y,
	 * nearest first. dist below 50 is in km (NearbyListService sends 5.0), otherwise in metres (SdNearbyPlacesService 200).
	 */
	static Backend.Reply nearby(Map<String, String> q) {
		double x = dbl(q, "x"), y = dbl(q, "y"), dist = dbl(q, "dist");
		double max = dist < 50 ? dist * 1000 : dist;
		int group = num(q, "group", num(q, "cat", 0));
		String act = q.getOrDefault("act", "");
		List<Place> found = new ArrayList<Place>();
		for (Place p : places)
			if ((group == 0 || p.cat == group) && p.t == (act.equals("business") ? 2 : 1) && hav(p, x, y) <= max) found.add(p);
		found.sort(Comparator.comparingDouble((Place p) -> hav(p, x, y)));
		return page(found, q, x, y);
	}

	// ---------------------------------------------------------------- next bus

	/** Arrivals from the service's headway: buses leave the first stop every hw minutes from midnight (Singapore time). */
	static Backend.Reply nextBus(Map<String, String> q) {
		String svc = q.getOrDefault("svc", "").replaceFirst("^0+", ""), stop = q.getOrDefault("busstop", "");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><nextbus_result><result><svc>" + Backend.esc(svc) + "</svc>");
		for (Line l : lines) {
			if (l.train || !l.no.equals(svc)) continue;
			double offset = 0;
			for (int i = 0; i < l.stops.size(); i++) {
				if (i > 0) offset += rideMin(l, hav(l.stops.get(i - 1), l.stops.get(i).x, l.stops.get(i).y));
				if (!l.stops.get(i).id.equals(stop)) continue;
				LocalTime now = LocalTime.now(ZoneId.of("Asia/Singapore"));
				// Arrival times come from a fixed headway cycle, never from live bus positions as
				// a real next-bus feed reports them.
				int next = Math.floorMod(Math.round(offset) - now.toSecondOfDay() / 60, l.hw);
				sb.append("<nextbus><t>").append(next).append("</t></nextbus><subsequentbus><t>").append(next + l.hw).append("</t></subsequentbus>");
				break;
			}
		}
		return Backend.Reply.xml(sb.append("</result></nextbus_result>").toString());
	}

	static double rideMin(Line l, double m) {
		return m / 1000 / speed.optDouble(l.train ? "train" : "bus") * 60;
	}

	// ---------------------------------------------------------------- journey planner

	static String street(double x, double y) {
		return nearest(places, x, y).s;
	}

	static String compass(double dx, double dy) {
		String[] names = {"east", "north-east", "north", "north-west", "west", "south-west", "south", "south-east"};
		return names[(int) Math.floorMod(Math.round(Math.toDegrees(Math.atan2(dy, dx)) / 45), 8)];
	}

	/** A driving plan through the given corner points, one step per straight part. */
	static Plan drive(double[]... way) {
		Plan plan = new Plan();
		List<double[]> pts = new ArrayList<double[]>();
		for (double[] w : way)
			if (pts.isEmpty() || hav(pts.get(pts.size() - 1)[0], pts.get(pts.size() - 1)[1], w[0], w[1]) > 5) pts.add(w);
		if (pts.size() == 1) pts.add(pts.get(0));
		double longest = -1, prev = 0;
		for (int i = 0; i + 1 < pts.size(); i++) {
			double[] a = pts.get(i), b = pts.get(i + 1);
			double dx = (b[0] - a[0]) * Math.cos(Math.toRadians(a[1])), dy = b[1] - a[1], heading = Math.toDegrees(Math.atan2(dy, dx));
			Leg leg = new Leg();
			leg.type = "drive";
			leg.m = hav(a[0], a[1], b[0], b[1]);
			leg.expressway = leg.m > 5000;
			leg.min = leg.m / 1000 / speed.optDouble(leg.expressway ? "expressway" : "drive") * 60;
			String road = street((a[0] + b[0]) / 2, (a[1] + b[1]) / 2);
			double turn = i == 0 ? 0 : ((heading - prev + 540) % 360) - 180;
			leg.direction = Math.abs(turn) < 10 ? "straight" : Math.abs(turn) < 45 ? (turn > 0 ? "slight_left" : "slight_right")
					: Math.abs(turn) < 150 ? (turn > 0 ? "turn_left" : "turn_right") : "u_turn";
			leg.title = i == 0 ? "Head " + compass(dx, dy) + " on " + road
					: (leg.direction.equals("straight") ? "Continue onto " : leg.direction.equals("u_turn") ? "Make a U-turn onto " : (turn > 0 ? "Turn left onto " : "Turn right onto ")) + road;
			leg.desc = "Drive " + dist(leg.m) + " towards " + street(b[0], b[1]);
			leg.pts.add(a);
			leg.pts.add(b);
			leg.color = "#0000FF";
			plan.legs.add(leg);
			plan.m += leg.m;
			plan.min += leg.min;
			if (leg.m > longest) {
				longest = leg.m;
				plan.title = road;
			}
			prev = heading;
		}
		for (Place g : erps)
			for (int i = 0; i + 1 < pts.size(); i++)
				if (toSegment(new double[] {g.x, g.y}, pts.get(i), pts.get(i + 1)) < near.optDouble("erp")) {
					plan.erp.add(g);
					break;
				}
		return plan;
	}

	static List<Plan> driving(double sx, double sy, double ex, double ey) {
		List<Plan> plans = new ArrayList<Plan>();
		// Both driving plans run in straight lines between corner points, not along the road
		// network as a real route planner's routes do.
		plans.add(drive(new double[] {sx, sy}, new double[] {ex, sy}, new double[] {ex, ey}));
		double my = Math.round((sy + ey) * 500000) / 1e6;
		plans.add(drive(new double[] {sx, sy}, new double[] {sx, my}, new double[] {ex, my}, new double[] {ex, ey}));
		return plans;
	}

	static Leg walk(double[] a, double[] b, String to) {
		Leg leg = new Leg();
		leg.type = "walking";
		leg.m = hav(a[0], a[1], b[0], b[1]);
		leg.min = leg.m / 1000 / speed.optDouble("walk") * 60;
		leg.title = "Walk to " + to;
		leg.desc = "Walk " + dist(leg.m);
		leg.pts.add(a);
		leg.pts.add(b);
		leg.color = "#808080";
		return leg;
	}

	/** Bus (and with trains, train) plans: ride one line from the stop nearest the start to the stop nearest the end. */
	static List<Plan> transit(double sx, double sy, double ex, double ey, boolean trains) {
		Map<String, Plan> byStops = new LinkedHashMap<String, Plan>();
		for (Line l : lines) {
			if (l.train && !trains) continue;
			Place on = nearest(l.stops, sx, sy), off = nearest(l.stops, ex, ey);
			int i = l.stops.indexOf(on), j = l.stops.indexOf(off);
			if (i == j) continue;
			Plan known = byStops.get(on.id + ">" + off.id);
			if (known != null) {
				// another service between the same two stops
				known.legs.get(1).busNo += "," + l.no;
				known.title += "/" + l.no;
				continue;
			}
			Leg ride = new Leg();
			ride.type = l.train ? "train" : "bus";
			for (int k = i; k != j + Integer.signum(j - i); k += Integer.signum(j - i)) {
				Place s = l.stops.get(k);
				if (k != i) ride.m += hav(s, ride.pts.get(ride.pts.size() - 1)[0], ride.pts.get(ride.pts.size() - 1)[1]);
				ride.pts.add(new double[] {s.x, s.y});
			}
			ride.min = (l.train ? fare.optDouble("wait") : l.hw / 2.0) + rideMin(l, ride.m);
			ride.color = l.color;
			double[] price = {fare.optJSONArray(ride.type).optDouble(0), fare.optJSONArray(ride.type).optDouble(1)};
			Plan plan = new Plan();
			plan.fare = Math.round((price[0] + price[1] * ride.m / 1000) * 100) / 100.0;
			if (l.train) {
				ride.service = l.no;
				ride.title = "Take the " + l.name + " at " + on.v;
				plan.title = l.name;
			} else {
				ride.busNo = l.no;
				ride.title = "Take bus " + l.no + " at " + on.v + " (B" + on.id + ")";
				plan.title = "Bus " + l.no;
			}
			ride.desc = "Alight at " + off.v + " after " + Math.abs(j - i) + (Math.abs(j - i) == 1 ? " stop" : " stops");
			plan.legs.add(walk(new double[] {sx, sy}, new double[] {on.x, on.y}, on.v));
			plan.legs.add(ride);
			plan.legs.add(walk(new double[] {off.x, off.y}, new double[] {ex, ey}, "destination"));
			byStops.put(on.id + ">" + off.id, plan);
		}
		if (byStops.isEmpty()) {
			Plan plan = new Plan();
			plan.title = "Walk";
			plan.legs.add(walk(new double[] {sx, sy}, new double[] {ex, ey}, "destination"));
			byStops.put("", plan);
		}
		List<Plan> plans = new ArrayList<Plan>(byStops.values());
		for (Plan p : plans)
			for (Leg leg : p.legs) {
				p.m += leg.m;
				p.min += leg.min;
				if (leg.type.equals("walking")) p.walk += leg.m;
			}
		plans.sort(Comparator.comparingDouble((Plan p) -> p.min));
		return plans.size() > 3 ? plans.subList(0, 3) : plans;
	}

	static double erpTotal(Plan p) {
		double sum = 0;
		for (Place g : p.erp) sum += g.price;
		return sum;
	}

	/** Labelled taxi fares: flag-down, distance after the first km, ERP passed, total. */
	static List<Object[]> taxiFares(Plan p) {
		List<Object[]> fares = new ArrayList<Object[]>();
		double flag = fare.optDouble("flag"), distance = Math.max(0, p.m / 1000 - 1) * fare.optDouble("km"), erp = erpTotal(p);
		fares.add(new Object[] {"Flag Down", flag});
		fares.add(new Object[] {"Distance Charge", distance});
		if (erp > 0) fares.add(new Object[] {"ERP Charges", erp});
		fares.add(new Object[] {"Total Fare", flag + distance + erp});
		return fares;
	}

	static void tag(StringBuilder sb, String name, Object value) {
		sb.append('<').append(name).append('>').append(Backend.esc(String.valueOf(value))).append("</").append(name).append('>');
	}

	static void fares(StringBuilder sb, Plan p) {
		for (Object[] f : taxiFares(p)) {
			sb.append("<fare>");
			tag(sb, "label", f[0]);
			tag(sb, "value", money((Double) f[1]));
			tag(sb, "unit", "$");
			sb.append("</fare>");
		}
	}

	static void overview(StringBuilder sb, String name, Plan p, boolean withFare) {
		sb.append('<').append(name).append('>');
		tag(sb, "total_length", km(p.m) + " km");
		tag(sb, "time_cost", Math.max(1, Math.round(p.min)));
		tag(sb, "total_time", mins(p.min));
		if (withFare) tag(sb, "total_fare", money(p.fare));
		if (name.equals("taxi")) fares(sb, p);
		sb.append("</").append(name).append('>');
	}

	static void endPoint(StringBuilder sb, double x, double y, String fallback) {
		Place p = nearest(places, x, y);
		sb.append("<sub>");
		tag(sb, "title", hav(p, x, y) <= near.optDouble("place") ? p.v : fallback);
		tag(sb, "desc", p.address());
		tag(sb, "postal", p.z);
		tag(sb, "x", x);
		tag(sb, "y", y);
		sb.append("</sub>");
	}

	/** mode=journey: methods=All gives the overview; driving, taxi and bustrain (vehicle bus|both) the details. */
	static Backend.Reply journey(Map<String, String> q) {
		double sx = dbl(q, "startlon"), sy = dbl(q, "startlat"), ex = dbl(q, "endlon"), ey = dbl(q, "endlat");
		String method = q.getOrDefault("methods", "All").toLowerCase(Locale.US);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (method.equals("all")) {
			Plan car = driving(sx, sy, ex, ey).get(0);
			sb.append("<journey_overview>");
			overview(sb, "driving", car, false);
			overview(sb, "taxi", car, false);
			overview(sb, "bus", transit(sx, sy, ex, ey, false).get(0), true);
			overview(sb, "bustrain", transit(sx, sy, ex, ey, true).get(0), true);
			return Backend.Reply.xml(sb.append("</journey_overview>").toString());
		}
		List<Plan> plans = method.equals("bustrain") ? transit(sx, sy, ex, ey, "both".equals(q.get("vehicle")))
				: method.equals("taxi") ? driving(sx, sy, ex, ey).subList(0, 1) : driving(sx, sy, ex, ey);
		sb.append("<journey_planner><start_end>");
		endPoint(sb, sx, sy, "Start");
		endPoint(sb, ex, ey, "Destination");
		sb.append("</start_end>");
		// car parks and ERP come before journey and roads: the screens draw those parts when journey and roads end
		if (method.equals("driving")) {
			List<Place> parks = new ArrayList<Place>();
			for (Place p : places)
				if (p.cp != null && hav(p, ex, ey) <= near.optDouble("carpark")) parks.add(p);
			parks.sort(Comparator.comparingDouble((Place p) -> hav(p, ex, ey)));
			for (Place p : parks.subList(0, Math.min(3, parks.size()))) {
				sb.append("<carpark>");
				tag(sb, "distsq_place", Math.round(hav(p, ex, ey)));
				tag(sb, "day_start", p.cp[1]);
				tag(sb, "day_end", p.cp[2]);
				tag(sb, "time_start", p.cp[3]);
				tag(sb, "time_end", p.cp[4]);
				tag(sb, "charges", money(p.price));
				tag(sb, "place_id", p.id);
				tag(sb, "place_name", p.v);
				tag(sb, "streetname", p.s);
				tag(sb, "longitude", p.x);
				tag(sb, "latitude", p.y);
				tag(sb, "distance", dist(hav(p, ex, ey)));
				tag(sb, "dx", Math.round((p.x - ex) * 1e6) / 1e6);
				tag(sb, "dy", Math.round((p.y - ey) * 1e6) / 1e6);
				sb.append("</carpark>");
			}
		}
		if (!method.equals("bustrain")) {
			sb.append("<erp_datas>");
			for (Plan p : plans) {
				sb.append("<erp_data>");
				for (Place g : p.erp) {
					sb.append("<erp>");
					tag(sb, "name", g.v);
					tag(sb, "no", g.no);
					tag(sb, "price", money(g.price));
					tag(sb, "x", g.x);
					tag(sb, "y", g.y);
					sb.append("</erp>");
				}
				sb.append("</erp_data>");
			}
			sb.append("</erp_datas>");
		}
		sb.append("<journey>");
		for (Plan p : plans) {
			sb.append("<datas>");
			int index = 0;
			for (Leg leg : p.legs) {
				sb.append("<data>");
				tag(sb, "index", ++index);
				tag(sb, "title", leg.title);
				tag(sb, "desc", leg.desc);
				tag(sb, "unit", dist(leg.m));
				tag(sb, "time", mins(leg.min));
				tag(sb, "time_cost", Math.max(1, Math.round(leg.min)));
				tag(sb, "mslink", index);
				tag(sb, "inExpressway", leg.expressway ? 1 : 0);
				if (leg.direction != null) tag(sb, "direction_enum", leg.direction);
				tag(sb, "std_time", Math.max(1, Math.round(leg.min)));
				tag(sb, "std_distance", Math.round(leg.m));
				if (!leg.type.equals("drive")) tag(sb, "vehicletype", leg.type);
				if (leg.service != null) tag(sb, "service_name", leg.service);
				if (leg.busNo != null) tag(sb, "bus_no", leg.busNo);
				tag(sb, "x", leg.pts.get(0)[0]);
				tag(sb, "y", leg.pts.get(0)[1]);
				sb.append("</data>");
			}
			sb.append("</datas>");
		}
		sb.append("</journey>");
		if (method.equals("taxi")) {
			Plan p = plans.get(0);
			sb.append("<taxi_time>");
			tag(sb, "total_length", dist(p.m));
			tag(sb, "total_time", mins(p.min));
			tag(sb, "time_cost", Math.max(1, Math.round(p.min)));
			sb.append("</taxi_time><taxi_fare>");
			fares(sb, p);
			sb.append("</taxi_fare>");
		} else {
			sb.append("<roads>");
			for (int i = 0; i < plans.size(); i++) {
				Plan p = plans.get(i);
				sb.append("<road>");
				tag(sb, "index", i);
				tag(sb, "title", p.title);
				tag(sb, "desc", dist(p.m) + ", " + mins(p.min));
				tag(sb, "unit", dist(p.m));
				tag(sb, "time", mins(p.min));
				tag(sb, "time_cost", Math.max(1, Math.round(p.min)));
				tag(sb, "total_length", km(p.m));
				tag(sb, "total_time", mins(p.min));
				tag(sb, "total_fare", money(p.fare));
				tag(sb, "total_walk", Math.round(p.walk));
				tag(sb, "x", sx);
				tag(sb, "y", sy);
				sb.append("</road>");
			}
			sb.append("</roads>");
		}
		sb.append("<routes>");
		for (Plan p : plans) {
			sb.append("<route>");
			for (Leg leg : p.legs) {
				sb.append("<lines>");
				tag(sb, "color", leg.color);
				for (double[] pt : leg.pts) {
					sb.append("<pt>");
					tag(sb, "x", pt[0]);
					tag(sb, "y", pt[1]);
					sb.append("</pt>");
				}
				sb.append("</lines>");
			}
			sb.append("</route>");
		}
		return Backend.Reply.xml(sb.append("</routes></journey_planner>").toString());
	}
}
