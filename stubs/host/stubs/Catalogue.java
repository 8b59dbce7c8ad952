// Stands in for the catalogue back ends www.mapsite.example, www.mapservice.example and www.webservice.example.
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class Catalogue {

	private static final int PAGE_SIZE = 10;

	private final JSONObject d;
	private final List<JSONObject> providers;
	private final Map<String, String> serviceCategory = new HashMap<String, String>(); // service id -> sub-category id
	private final Map<String, String> parentCategory = new HashMap<String, String>(); // sub-category id -> top category id

	private Catalogue(JSONObject d) {
		this.d = d;
		providers = list(d.optJSONArray("providers"));
		for (JSONObject s : list(d.optJSONArray("services")))
			serviceCategory.put(s.optString("id"), s.optString("category"));
		for (JSONObject c : list(d.optJSONArray("categories")))
			for (JSONObject sub : list(c.optJSONArray("items")))
				parentCategory.put(sub.optString("id"), c.optString("id"));
	}

	static Backend.Reply handle(String host, String path, Map<String, String> q) {
		Catalogue c = new Catalogue(Backend.data("catalogue.json"));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		int total = -1;
		switch (host + path) {
			case "www.mapsite.example/aic_mobile_2/other/getVersionNumber":
				rows.add(row(c.d.optJSONObject("version")));
				break;
			case "www.mapsite.example/aic_mobile_2/provider/checkActiveProvider": {
				String[] p = q.getOrDefault("providerid", "").split(","), s = q.getOrDefault("serviceid", "").split(",");
				for (int i = 0; i < Math.min(p.length, s.length); i++) {
					JSONObject provider = c.provider(p[i]);
					if (provider != null && ids(provider.optJSONArray("services")).contains(s[i]))
						rows.add(row("pro_id", p[i], "service_id", s[i], "id", p[i] + "_" + s[i]));
				}
				break;
			}
			case "www.mapsite.example/aic_mobile_2/zone/get_zone":
				rows.add(row("zone", c.zone(q.get("x"), q.get("y"))));
				break;
			case "www.mapservice.example/app_mobile_2/region/getregion":
				for (JSONObject region : list(c.d.optJSONArray("regions"))) {
					if (!region.optString("id").equals(q.get("regionid"))) continue;
					Set<String> estates = new LinkedHashSet<String>();
					for (JSONObject e : list(c.d.optJSONArray("estates")))
						if (e.optString("region").equals(region.optString("id"))) estates.add(e.optString("id"));
					Map<String, Object> r = row("id", region.optString("id"), "name", region.optString("name"));
					count(r, "estates", estates);
					c.summary(r, c.providers(estates, null, null), s -> true, "service_categories", "services", "organisations", "providers");
					rows.add(r);
				}
				break;
			case "www.mapservice.example/app_mobile_2/estate/getestate":
				for (JSONObject e : list(c.d.optJSONArray("estates"))) {
					if (q.get("regionid") != null && !e.optString("region").equals(q.get("regionid"))) continue;
					Map<String, Object> r = row("id", e.optString("id"), "name", e.optString("name"));
					c.summary(r, c.providers(Set.of(e.optString("id")), null, null), s -> true, "services", "organisations", "service_categories", "providers");
					rows.add(r);
				}
				break;
			case "www.webservice.example/aic_mobile_2/service/getservicecategory":
				return Backend.Reply.xml(c.categoryTree(c.providers(ids(q.get("estateid")), null, null)));
			case "www.webservice.example/aic_mobile_2/service/getservice": {
				Set<String> cats = ids(q.get("servicecategoryid")), only = ids(q.get("serviceid"));
				List<JSONObject> provs = c.providers(ids(q.get("estateid")), q.get("organisationtypeid"), ids(q.get("providerid")));
				for (JSONObject s : list(c.d.optJSONArray("services"))) {
					String id = s.optString("id");
					if (cats != null && !cats.contains(c.serviceCategory.get(id)) && !cats.contains(c.parentCategory.get(c.serviceCategory.get(id)))) continue;
					if (only != null && !only.contains(id)) continue;
					Map<String, Object> r = row("id", id, "name", s.optString("name"));
					if (c.summary(r, provs, id::equals, "organisations", "providers") > 0) rows.add(r);
				}
				break;
			}
			case "www.webservice.example/aic_mobile_2/organisation/getorganisationtype": {
				Set<String> only = ids(q.get("serviceid"));
				for (JSONObject t : list(c.d.optJSONArray("organisation_types")))
					if (!c.offering(c.providers(ids(q.get("estateid")), t.optString("id"), null), only).isEmpty())
						rows.add(row("id", t.optString("id"), "name", t.optString("name")));
				break;
			}
			case "www.webservice.example/aic_mobile_2/provider/getprovider":
			case "www.webservice.example/aic_mobile_2/provider/getprovidernearby": {
				List<JSONObject> provs = c.offering(c.providers(ids(q.get("estateid")), q.get("organisationtypeid"), null), ids(q.get("serviceid")));
				boolean nearby = path.endsWith("nearby");
				double lon = number(q.get("lon")), lat = number(q.get("lat"));
				Comparator<JSONObject> order = nearby ? Comparator.comparingDouble(p -> km(p, lon, lat)) : Comparator.comparing(p -> p.optString("name"));
				provs.sort("desc".equals(q.get("sortdirection")) ? order.reversed() : order);
				total = provs.size();
				if (nearby) {
					int page = Math.max(1, (int) number(q.getOrDefault("page", "1")));
					provs = provs.subList(Math.min(total, (page - 1) * PAGE_SIZE), Math.min(total, page * PAGE_SIZE));
				}
				for (JSONObject p : provs) {
					Map<String, Object> r = row("id", p.optString("id"), "name", p.optString("name"), "address", address(p));
					if (nearby) r.put("km", String.format(Locale.US, "%.2f", km(p, lon, lat)));
					rows.add(r);
				}
				break;
			}
			case "www.webservice.example/app_mobile_2/provider/getprovideraddress":
				for (JSONObject p : c.providers) {
					Map<String, Object> r = row("id", p.optString("id"), "name", p.optString("name"), "address", address(p));
					count(r, "services", ids(p.optJSONArray("services")));
					rows.add(r);
				}
				break;
			case "www.webservice.example/app_mobile_2/provider/getproviderinfo": {
				JSONObject p = c.provider(q.get("providerid"));
				if (p == null) break;
				Set<String> offered = ids(p.optJSONArray("services")), asked = ids(q.get("serviceid"));
				List<String> names = new ArrayList<String>();
				for (JSONObject s : list(c.d.optJSONArray("services")))
					if (offered.contains(s.optString("id")) && (asked == null || asked.contains(s.optString("id")))) names.add(s.optString("name"));
				if (asked != null) offered.removeAll(asked);
				rows.add(row("serviceprovider", p.optString("name"), "servicetype", String.join(", ", names),
						"block", p.optString("block"), "street", p.optString("street"), "building", p.optString("building"), "unit", p.optString("unit"),
						"country", "Singapore", "postal", p.optString("postal"), "telp", p.optString("telp"), "fax", p.optString("fax"),
						"email", p.optString("email"), "website", p.optString("website"), "operating_hours", p.optString("hours"),
						"lon", p.optDouble("lon"), "lat", p.optDouble("lat"), "additional_info", p.has("info"),
						"other_services", !offered.isEmpty(), "additional_township_info", p.has("township")));
				break;
			}
			case "www.webservice.example/app_mobile_2/provider/getprovideradditionalinfo": {
				JSONObject p = c.provider(q.get("providerid"));
				if (p != null && p.has("info"))
					for (JSONObject info : list(p.optJSONArray("info"))) rows.add(row("title", info.optString("title"), "content", info.optString("content")));
				break;
			}
			case "www.webservice.example/app_mobile_2/provider/getTownshipProviderAdditionalInfo": {
				JSONObject p = c.provider(q.get("providerid"));
				if (p != null && p.has("township"))
					for (String t : ids(p.optJSONArray("township"))) rows.add(row("township_name", t));
				break;
			}
			default:
				return null;
		}
		return Backend.Reply.xml(Backend.dataset(total < 0 ? rows.size() : total, rows));
	}

	private JSONObject provider(String id) {
		for (JSONObject p : providers)
			if (p.optString("id").equals(id)) return p;
		return null;
	}

	/** Providers in the estates (null: any), of the organisation type (null: any), with the ids (null: any). */
	private List<JSONObject> providers(Set<String> estates, String org, Set<String> ids) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject p : providers)
			if ((estates == null || estates.contains(p.optString("estate"))) && (org == null || org.equals(p.optString("org")))
					&& (ids == null || ids.contains(p.optString("id")))) result.add(p);
		return result;
	}

	/** The providers offering any of the services (null: any service). */
	private List<JSONObject> offering(List<JSONObject> provs, Set<String> services) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject p : provs)
			if (services == null || !Collections.disjoint(services, ids(p.optJSONArray("services")))) result.add(p);
		return result;
	}

	/** Puts <key>_count and <key>_id for the offers of provs whose service passes the test; returns the number of providers. */
	private int summary(Map<String, Object> row, List<JSONObject> provs, Predicate<String> service, String... keys) {
		Map<String, Set<String>> found = new HashMap<String, Set<String>>();
		for (String key : Arrays.asList("service_categories", "services", "organisations", "providers"))
			found.put(key, new TreeSet<String>(Comparator.comparingInt(Integer::parseInt)));
		for (JSONObject p : provs)
			for (String s : ids(p.optJSONArray("services")))
				if (service.test(s)) {
					found.get("service_categories").add(serviceCategory.get(s));
					found.get("services").add(s);
					found.get("organisations").add(p.optString("org"));
					found.get("providers").add(p.optString("id"));
				}
		for (String key : keys) count(row, key, found.get(key));
		return found.get("providers").size();
	}

	private String categoryTree(List<JSONObject> provs) {
		JSONArray categories = d.optJSONArray("categories");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><dataset total=\"" + categories.length() + "\">");
		for (JSONObject top : list(categories)) {
			sb.append("<data>");
			node(sb, top, provs, s -> top.optString("id").equals(parentCategory.get(serviceCategory.get(s))));
			sb.append("<items>");
			for (JSONObject sub : list(top.optJSONArray("items"))) {
				sb.append("<item>");
				node(sb, sub, provs, s -> sub.optString("id").equals(serviceCategory.get(s)));
				sb.append("</item>");
			}
			sb.append("</items></data>");
		}
		return sb.append("</dataset>").toString();
	}

	private void node(StringBuilder sb, JSONObject category, List<JSONObject> provs, Predicate<String> service) {
		Map<String, Object> r = row("id", category.optString("id"), "name", category.optString("name"));
		summary(r, provs, service, "services", "organisations");
		for (Map.Entry<String, Object> e : r.entrySet())
			sb.append('<').append(e.getKey()).append('>').append(Backend.esc(String.valueOf(e.getValue()))).append("</").append(e.getKey()).append('>');
	}

	private String zone(String x, String y) {
		double e = number(x), n = number(y);
		for (JSONObject z : list(d.optJSONArray("zones"))) {
			JSONArray b = z.optJSONArray("box");
			if (e >= b.optDouble(0) && n >= b.optDouble(1) && e < b.optDouble(2) && n < b.optDouble(3)) return z.optString("name");
		}
		return "Zone Not Found";
	}

	private static double km(JSONObject p, double lon, double lat) {
		double dLat = Math.toRadians(p.optDouble("lat") - lat), dLon = Math.toRadians(p.optDouble("lon") - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.optDouble("lat"))) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String address(JSONObject p) {
		List<String> parts = new ArrayList<String>();
		for (String part : new String[] {(p.optString("block") + " " + p.optString("street")).trim(), p.optString("building"), p.optString("unit")})
			if (!part.isEmpty()) parts.add(part);
		parts.add("Singapore " + p.optString("postal"));
		return String.join(", ", parts);
	}

	private static void count(Map<String, Object> row, String key, Set<String> ids) {
		row.put(key + "_count", ids.size());
		row.put(key + "_id", String.join(",", ids));
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	/** The comma list as a set, or null when absent or empty (no filter). */
	private static Set<String> ids(String csv) {
		return csv == null || csv.isEmpty() ? null : new LinkedHashSet<String>(Arrays.asList(csv.split(",")));
	}

	private static Set<String> ids(JSONArray array) {
		Set<String> result = new LinkedHashSet<String>();
		for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
		return result;
	}

	private static List<JSONObject> list(JSONArray array) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) result.add(array.optJSONObject(i));
		return result;
	}

	private static Map<String, Object> row(Object... keyValues) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) row.put((String) keyValues[i], keyValues[i + 1]);
		return row;
	}

	private static Map<String, Object> row(JSONObject o) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
			String key = keys.next();
			row.put(key, o.opt(key));
		}
		return row;
	}
}
