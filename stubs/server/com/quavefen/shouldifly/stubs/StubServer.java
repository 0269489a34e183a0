/*
 * Stand-in for the three servers the app calls, for tests and local runs only:
 *   http://weather-service.example/   weather.json (weather reports), validate_multiple.json
 *   https://weather-backend.example/  full_notams.json, historical/<ID>
 *   http://graphics-feed.example/     graphics.json and the images it lists (placeholder PNGs)
 * One HTTP (80) and one HTTPS (443) listener on the address "weather-service.example" resolves to
 * (a hosts file given with -Djdk.net.hosts.file points the three names there); paths do not clash,
 * so every path is answered on both. TLS uses the key pair in -Djavax.net.ssl.trustStore.
 * Every answer is computed from the request and the data files in stubs/data (system property
 * stubs.data): airports.json (per airport: position, runways, current METAR values, optional TAF
 * with periods in hours from now, NOTAMs, historical METARs) and graphics.json.
 * In raw texts {obs} is the observation time, {issued} the TAF issue time (ddHHmmZ) and {N} the
 * day and hour (ddHH, UTC) N hours from the current hour, so the data stays current.
 */
package com.quavefen.shouldifly.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

	static class Cloud { String type; int altitude; }
	static class Runway { String name, surface; int heading, length, width; }
	static class Metar {
		String raw, weather; List<Cloud> clouds;
		int minutes_ago, wind_direction, wind_speed, wind_gust, temperature, dew_point;
		double visibility, altimeter;
	}
	static class Period { int from, to, wind_direction, wind_speed, wind_gust; double visibility; List<Cloud> clouds; String weather; }
	static class Taf { String raw; int issued_hours_ago; List<Period> periods; }
	static class Notam { String raw, friendly; int risk; }
	static class Airport {
		String identifier, name, timezone; double lat, lng; int elevation, tpa;
		List<Runway> runways; List<String> frequencies; Metar metar; Taf taf; List<Notam> notams; List<String> historical;
	}
	static class Graphic { String category; List<String> names, images; }

	private static final String HTTP_KEY = "stubs.server.http", HTTPS_KEY = "stubs.server.https";
	private static final String FEED = "http://graphics-feed.example/";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final Pattern TOKEN = Pattern.compile("\\{(obs|issued|[-+]?\\d+)\\}");

	private final List<Airport> airports;
	private final Map<String, Airport> byId = new HashMap<String, Airport>();
	private final Map<String, List<Graphic>> graphics;

	StubServer(File dir) throws IOException {
		try (Reader r = Files.newBufferedReader(new File(dir, "airports.json").toPath(), StandardCharsets.UTF_8)) {
			airports = GSON.fromJson(r, new TypeToken<List<Airport>>() {}.getType());
		}
		try (Reader r = Files.newBufferedReader(new File(dir, "graphics.json").toPath(), StandardCharsets.UTF_8)) {
			graphics = GSON.fromJson(r, new TypeToken<LinkedHashMap<String, List<Graphic>>>() {}.getType());
		}
		for (Airport a : airports)
			byId.put(a.identifier, a);
	}

	/** Starts both listeners once per JVM; the running servers live in the system properties. */
	public static void ensureStarted() {
		Properties p = System.getProperties();
		synchronized (p) {
			if (p.get(HTTP_KEY) != null)
				return;
			try {
				StubServer handler = new StubServer(new File(System.getProperty("stubs.data", "stubs/data")));
				InetAddress address = InetAddress.getByName("weather-service.example");
				HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
				HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(tls()));
				for (HttpServer s : new HttpServer[] { http, https }) {
					s.createContext("/", handler);
					s.setExecutor(Executors.newCachedThreadPool(r -> {
						Thread t = new Thread(r, "stub-server");
						t.setDaemon(true);
						return t;
					}));
					s.start();
				}
				p.put(HTTP_KEY, http);
				p.put(HTTPS_KEY, https);
			} catch (Exception e) {
				throw new IllegalStateException("Stub server could not start", e);
			}
		}
	}

	public static void stop() {
		Properties p = System.getProperties();
		synchronized (p) {
			for (String key : new String[] { HTTP_KEY, HTTPS_KEY }) {
				Object server = p.remove(key);
				if (server != null)
					((HttpServer) server).stop(0);
			}
		}
	}

	public static void main(String[] args) throws InterruptedException {
		ensureStarted();
		System.out.println("Stub server running on " + ((HttpServer) System.getProperties().get(HTTP_KEY)).getAddress());
		Thread.currentThread().join();
	}

	private static SSLContext tls() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		// The first provider's TLS: under Robolectric that is Conscrypt, which also breaks the JDK's
		// own TLS set up after it. An engine made now settles the JDK's TLS classes before that.
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		ctx.createSSLEngine();
		return ctx;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			Object body;
			if (path.equals("/weather.json"))
				body = weather(q);
			else if (path.equals("/validate_multiple.json"))
				body = validate(q.get("airports"));
			else if (path.equals("/full_notams.json"))
				body = notams(q.get("airports"));
			else if (path.startsWith("/historical/"))
				body = historical(path.substring("/historical/".length()));
			else if (path.equals("/graphics.json"))
				body = graphics();
			else if (path.endsWith(".png") && imageNames().contains(path.substring(1, path.length() - 4))) {
				send(ex, 200, "image/png", png(path));
				return;
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private List<String> ids(String list) {
		List<String> ids = new ArrayList<String>();
		for (String s : list.split(","))
			if (s.trim().length() > 0)
				ids.add(s.trim().toUpperCase(Locale.US));
		return ids;
	}

	// ---- weather reports

	private Object weather(Map<String, String> q) {
		double radius = q.containsKey("distance") ? Double.parseDouble(q.get("distance")) : 0;
		List<Airport> found = new ArrayList<Airport>();
		double[] from = null;
		if (q.containsKey("airports")) {
			for (String id : ids(q.get("airports")))
				if (byId.containsKey(id))
					found.add(byId.get(id));
		} else if (q.containsKey("route")) {
			List<Airport> waypoints = new ArrayList<Airport>();
			for (String id : ids(q.get("route")))
				if (byId.containsKey(id))
					waypoints.add(byId.get(id));
			if (waypoints.size() < 2)
				return Collections.singletonMap("found", false);
			from = new double[] { waypoints.get(0).lat, waypoints.get(0).lng };
			final Map<Airport, Double> along = new HashMap<Airport, Double>();
			for (Airport a : airports)
				for (int i = 0; i + 1 < waypoints.size() && !along.containsKey(a); i++) {
					double[] leg = offLeg(a, waypoints.get(i), waypoints.get(i + 1));
					if (leg[0] <= radius)
						along.put(a, i + leg[1]);
				}
			found.addAll(along.keySet());
			found.sort(Comparator.comparing(along::get));
		} else {
			if (q.containsKey("near")) {
				Airport center = byId.get(q.get("near").trim().toUpperCase(Locale.US));
				if (center == null)
					return Collections.singletonMap("found", false);
				from = new double[] { center.lat, center.lng };
			} else
				from = new double[] { Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")) };
			final double[] point = from;
			for (Airport a : airports)
				if (nm(point, a) <= radius)
					found.add(a);
			found.sort(Comparator.comparingDouble(a -> nm(point, a)));
		}
		List<Object> reports = new ArrayList<Object>();
		for (Airport a : found)
			reports.add(report(a, from, q));
		return Collections.singletonMap("airports", reports);
	}

	private Map<String, Object> report(Airport a, double[] from, Map<String, String> q) {
		boolean metric = "1".equals(q.get("metric"));
		Metar m = a.metar;
		Instant now = Instant.now();
		Instant hour = now.truncatedTo(ChronoUnit.HOURS);
		Instant observed = now.truncatedTo(ChronoUnit.MINUTES).minus(m.minutes_ago, ChronoUnit.MINUTES);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("identifier", a.identifier);
		r.put("name", a.name);
		r.put("raw", URLEncoder.encode(times(m.raw, observed, null, hour), StandardCharsets.UTF_8));
		r.put("time_ago", ago(m.minutes_ago));
		r.put("report_time", ISO.format(observed.atOffset(ZoneOffset.UTC)));
		r.put("lat", a.lat);
		r.put("lng", a.lng);
		if (from != null) {
			r.put("distance", distance(nm(from, a), metric));
			r.put("heading", bearing(from, a));
		}

		Map<String, String> winds = new LinkedHashMap<String, String>();
		winds.put("direction", String.valueOf(m.wind_direction));
		winds.put("velocity", String.valueOf(m.wind_speed));
		winds.put("gusting", String.valueOf(m.wind_gust));
		r.put("winds", winds);

		int ceiling = ceiling(m.clouds);
		r.put("ceiling", String.valueOf(ceiling));
		List<Map<String, String>> clouds = new ArrayList<Map<String, String>>();
		for (Cloud c : m.clouds) {
			Map<String, String> layer = new LinkedHashMap<String, String>();
			layer.put("altitude", String.valueOf(c.altitude));
			layer.put("type", c.type);
			clouds.add(layer);
		}
		r.put("clouds", clouds.isEmpty() ? Collections.singletonList(Collections.singletonMap("type", "Clear")) : clouds);
		double visibility = metric ? m.visibility * 1.609344 : m.visibility;
		r.put("visibility", number(visibility, metric ? 1 : 2));
		r.put("weather_icon", icon(m.weather));
		r.put("temperature", m.temperature);
		r.put("dew_point", m.dew_point);
		r.put("altimeter", metric ? round(m.altimeter * 33.8639, 1) : m.altimeter);
		int densityAltitude = densityAltitude(a.elevation, m.temperature, m.altimeter);
		r.put("elevation", length(a.elevation, metric));
		r.put("density_altitude", length(densityAltitude, metric));
		r.put("tpa", length(a.tpa, metric));
		r.put("flight_rules", flightRules(ceiling, m.visibility));
		r.put("frequencies", a.frequencies);

		List<Object> runways = new ArrayList<Object>();
		for (Runway rw : a.runways) {
			int[] c = components(m.wind_direction, m.wind_speed, rw.heading);
			int[] g = components(m.wind_direction, m.wind_gust, rw.heading);
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			o.put("name", rw.name);
			o.put("crosswind", String.valueOf(Math.abs(c[0])));
			o.put("cross", c[0]);
			o.put("head", c[1]);
			if (m.wind_gust > 0) {
				o.put("gusting", String.valueOf(Math.abs(g[0])));
				o.put("gust_cross", g[0]);
				o.put("gust_head", g[1]);
			}
			o.put("length", length(rw.length, metric));
			o.put("width", length(rw.width, metric));
			o.put("surface", rw.surface);
			runways.add(o);
		}
		r.put("runways", runways);
		Object[] best = preferred(a, m.wind_direction, m.wind_speed, m.wind_gust);
		r.put("preferred", best[0]);
		r.put("min_crosswind", String.valueOf(Math.abs((Integer) best[1])));
		r.put("min_crosswind_gusting", String.valueOf(Math.abs((Integer) best[2])));
		r.put("preferred_crosswind_direction", side((Integer) best[1]));

		List<String> noFly = new ArrayList<String>(), warnings = new ArrayList<String>();
		int minCeiling = Integer.parseInt(q.get("ceiling"));
		double minVisibility = Double.parseDouble(q.get("visibility"));
		int maxWind = Integer.parseInt(q.get("wind")), maxCrosswind = Integer.parseInt(q.get("crosswind"));
		String vu = metric ? "km" : "sm";
		if (ceiling < minCeiling)
			noFly.add("Ceiling " + grouped(ceiling) + "ft is below your " + grouped(minCeiling) + "ft minimum");
		else if (ceiling < minCeiling * 1.25)
			warnings.add("Ceiling " + grouped(ceiling) + "ft is close to your " + grouped(minCeiling) + "ft minimum");
		String vis = number(visibility, metric ? 1 : 2) + vu, minVis = number(minVisibility, 2) + vu;
		if (visibility < minVisibility)
			noFly.add("Visibility " + vis + " is below your " + minVis + " minimum");
		else if (visibility < minVisibility * 1.25)
			warnings.add("Visibility " + vis + " is close to your " + minVis + " minimum");
		if (m.wind_speed > maxWind)
			noFly.add("Wind " + m.wind_speed + "kts is above your " + maxWind + "kts maximum");
		else if (m.wind_speed > maxWind * 0.75)
			warnings.add("Wind " + m.wind_speed + "kts is close to your " + maxWind + "kts maximum");
		int crosswind = Math.abs((Integer) best[1]);
		if (crosswind > maxCrosswind)
			noFly.add("Crosswind " + crosswind + "kts on " + best[0] + " is above your " + maxCrosswind + "kts maximum");
		else if (crosswind > maxCrosswind * 0.75)
			warnings.add("Crosswind " + crosswind + "kts on " + best[0] + " is close to your " + maxCrosswind + "kts maximum");
		if (m.temperature - m.dew_point <= 3)
			warnings.add("Temperature/dew point spread is " + (m.temperature - m.dew_point) + "°C: fog or low clouds possible");
		if (densityAltitude - a.elevation >= 2000)
			warnings.add("Density altitude is " + grouped(length(densityAltitude, metric)) + (metric ? "m" : "ft"));
		r.put("no_fly_reasons", noFly.isEmpty() ? null : noFly);
		r.put("warning_reasons", warnings.isEmpty() ? null : warnings);

		ZoneId zone = ZoneId.of(a.timezone);
		Instant[] sun = sun(a, LocalDate.now(zone));
		boolean local = "1".equals(q.get("local"));
		DateTimeFormatter clock = DateTimeFormatter.ofPattern(local ? "h:mma" : "HH:mm", Locale.US).withZone(local ? zone : ZoneOffset.UTC);
		r.put("sunrise", clock.format(sun[0]));
		r.put("sunset", clock.format(sun[1]));
		r.put("timezone", local ? DateTimeFormatter.ofPattern("zzz", Locale.US).withZone(zone).format(now) : "UTC");

		Airport tafAirport = null;
		for (Airport t : airports)
			if (t.taf != null && (tafAirport == null || nm(a, t) < nm(a, tafAirport)))
				tafAirport = t;
		if (tafAirport != null) {
			Taf taf = tafAirport.taf;
			Instant issued = hour.minus(taf.issued_hours_ago, ChronoUnit.HOURS);
			String raw = times(taf.raw, null, issued, hour);
			r.put("nearby_taf", raw);
			r.put("nearby_taf_identifier", tafAirport.identifier);
			r.put("nearby_taf_distance", distance(nm(a, tafAirport), metric));
			r.put("nearby_taf_heading", bearing(new double[] { a.lat, a.lng }, tafAirport));
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("raw_text", raw);
			data.put("issue_time", ISO.format(issued.atOffset(ZoneOffset.UTC)));
			data.put("issue_time_local", ISO.format(issued.atZone(zone)));
			data.put("issue_time_ago", ago((int) ChronoUnit.MINUTES.between(issued, now)));
			List<Object> forecasts = new ArrayList<Object>();
			for (Period p : taf.periods)
				forecasts.add(forecast(a, p, hour, zone, metric));
			data.put("forecasts", forecasts);
			r.put("taf_data", data);
		}
		return r;
	}

	private Map<String, Object> forecast(Airport a, Period p, Instant hour, ZoneId zone, boolean metric) {
		Instant from = hour.plus(p.from, ChronoUnit.HOURS), to = hour.plus(p.to, ChronoUnit.HOURS);
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("from_time", ISO.format(from.atOffset(ZoneOffset.UTC)));
		f.put("from_time_local", ISO.format(from.atZone(zone)));
		f.put("to_time", ISO.format(to.atOffset(ZoneOffset.UTC)));
		f.put("to_time_local", ISO.format(to.atZone(zone)));
		f.put("wind_direction", p.wind_direction);
		f.put("wind_velocity", p.wind_speed);
		f.put("wind_gusts", p.wind_gust);
		// more than 6sm (P6SM) is sent as the values the app shows as "6+sm" / "10+km"
		f.put("visibility", p.visibility > 6 ? (metric ? 9.99f : 6.21f) : (float) round(metric ? p.visibility * 1.609344 : p.visibility, 1));
		f.put("ceiling", ceiling(p.clouds));
		f.put("weather_present", p.weather);
		f.put("weather_icon", icon(p.weather));
		Object[] best = preferred(a, p.wind_direction, p.wind_speed, p.wind_gust);
		f.put("preferred", best[0]);
		f.put("highest_crosswind", Math.abs((Integer) best[1]));
		f.put("highest_crosswind_gusts", Math.abs((Integer) best[2]));
		f.put("preferred_crosswind_direction", side((Integer) best[1]));
		return f;
	}

	/** Runway end with the smallest crosswind (then the most headwind): {name, cross, gust cross}. */
	private static Object[] preferred(Airport a, int direction, int speed, int gust) {
		Object[] best = null;
		int bestHead = 0;
		for (Runway rw : a.runways) {
			int[] c = components(direction, speed, rw.heading), g = components(direction, gust, rw.heading);
			for (int end = 0; end < 2; end++) {
				int sign = end == 0 ? 1 : -1;
				if (best == null || Math.abs(c[0]) < Math.abs((Integer) best[1])
						|| Math.abs(c[0]) == Math.abs((Integer) best[1]) && sign * c[1] > bestHead) {
					best = new Object[] { rw.name.split(" / ")[end].trim(), sign * c[0], sign * g[0] };
					bestHead = sign * c[1];
				}
			}
		}
		return best;
	}

	/**
	 * {cross, head} for a runway end; cross is positive from the left, negative from the right. A
	 * variable wind (direction -1) counts as all crosswind.
	 */
	private static int[] components(int direction, int speed, int heading) {
		if (direction < 0)
			return new int[] { speed, 0 };
		double angle = Math.toRadians(heading - direction);
		return new int[] { (int) Math.round(speed * Math.sin(angle)), (int) Math.round(speed * Math.cos(angle)) };
	}

	private static String side(int cross) {
		return cross < 0 ? "right" : "left";
	}

	private static int ceiling(List<Cloud> clouds) {
		int ceiling = 99999;
		for (Cloud c : clouds)
			if ((c.type.equals("Broken") || c.type.equals("Overcast")) && c.altitude < ceiling)
				ceiling = c.altitude;
		return ceiling;
	}

	private static String flightRules(int ceiling, double visibility) {
		if (ceiling < 500 || visibility < 1)
			return "LIFR";
		if (ceiling < 1000 || visibility < 3)
			return "IFR";
		if (ceiling <= 3000 || visibility <= 5)
			return "MVFR";
		return "VFR";
	}

	private static int densityAltitude(int elevation, int temperature, double altimeter) {
		double pressureAltitude = elevation + (29.92 - altimeter) * 1000;
		double isa = 15 - 1.98 * pressureAltitude / 1000;
		return (int) Math.round(pressureAltitude + 118.8 * (temperature - isa));
	}

	private static String icon(String weather) {
		if (weather.contains("TS"))
			return "thunderstorm";
		if (weather.contains("GR") || weather.contains("GS"))
			return "hail";
		if (weather.contains("SN"))
			return weather.startsWith("+") ? "heavy_snow" : "light_snow";
		if (weather.contains("RA") || weather.contains("DZ"))
			return weather.startsWith("+") ? "heavy_rain" : "light_rain";
		if (weather.contains("FG") || weather.contains("BR") || weather.contains("HZ"))
			return "fog";
		return null;
	}

	/** Sunrise and sunset of the day (NOAA approximation, good to a few minutes). */
	private static Instant[] sun(Airport a, LocalDate day) {
		int n = day.getDayOfYear();
		double declination = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + n) / 365.0));
		double lat = Math.toRadians(a.lat);
		double hourAngle = Math.toDegrees(Math.acos((Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(declination))
				/ (Math.cos(lat) * Math.cos(declination))));
		double b = 2 * Math.PI * (n - 81) / 364.0;
		double noon = 720 - 4 * a.lng - (9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b));
		Instant midnight = day.atStartOfDay(ZoneOffset.UTC).toInstant();
		return new Instant[] { midnight.plusSeconds((long) ((noon - 4 * hourAngle) * 60)), midnight.plusSeconds((long) ((noon + 4 * hourAngle) * 60)) };
	}

	private static String times(String raw, Instant observed, Instant issued, Instant hour) {
		Matcher t = TOKEN.matcher(raw);
		StringBuffer out = new StringBuffer();
		while (t.find()) {
			String token = t.group(1);
			String value = token.equals("obs") ? ddhhmm(observed) : token.equals("issued") ? ddhhmm(issued)
					: DateTimeFormatter.ofPattern("ddHH").format(hour.plus(Integer.parseInt(token), ChronoUnit.HOURS).atOffset(ZoneOffset.UTC));
			t.appendReplacement(out, value);
		}
		t.appendTail(out);
		return out.toString();
	}

	private static String ddhhmm(Instant i) {
		return DateTimeFormatter.ofPattern("ddHHmm'Z'").format(i.atOffset(ZoneOffset.UTC));
	}

	private static String ago(int minutes) {
		if (minutes < 60)
			return minutes + (minutes == 1 ? " minute" : " minutes");
		return minutes / 60 + (minutes / 60 == 1 ? " hour" : " hours");
	}

	// ---- geometry (nautical miles, true degrees)

	private static double nm(double[] p, Airport a) {
		double la1 = Math.toRadians(p[0]), la2 = Math.toRadians(a.lat), dLa = la2 - la1, dLo = Math.toRadians(a.lng - p[1]);
		double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return 2 * 3440.065 * Math.asin(Math.sqrt(h));
	}

	private static double nm(Airport a, Airport b) {
		return nm(new double[] { a.lat, a.lng }, b);
	}

	private static int bearing(double[] p, Airport a) {
		double la1 = Math.toRadians(p[0]), la2 = Math.toRadians(a.lat), dLo = Math.toRadians(a.lng - p[1]);
		double deg = Math.toDegrees(Math.atan2(Math.sin(dLo) * Math.cos(la2), Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dLo)));
		return (int) Math.round(deg + 360) % 360;
	}

	/** {distance off the leg from s to e, position along it 0..1}, on a flat local projection. */
	private static double[] offLeg(Airport p, Airport s, Airport e) {
		double k = 60 * Math.cos(Math.toRadians(s.lat));
		double bx = (e.lng - s.lng) * k, by = (e.lat - s.lat) * 60, px = (p.lng - s.lng) * k, py = (p.lat - s.lat) * 60;
		double t = Math.max(0, Math.min(1, (px * bx + py * by) / (bx * bx + by * by)));
		return new double[] { Math.hypot(px - t * bx, py - t * by), t };
	}

	// ---- units and number texts

	private static float distance(double nm, boolean metric) {
		return (float) round(metric ? nm * 1.852 : nm, 1);
	}

	private static int length(int feet, boolean metric) {
		return metric ? (int) Math.round(feet * 0.3048) : feet;
	}

	private static double round(double v, int places) {
		double scale = Math.pow(10, places);
		return Math.round(v * scale) / scale;
	}

	private static String number(double v, int places) {
		return BigDecimal.valueOf(round(v, places)).stripTrailingZeros().toPlainString();
	}

	private static String grouped(int v) {
		return String.format(Locale.US, "%,d", v);
	}

	// ---- other endpoints

	private Object validate(String list) {
		List<String> valid = new ArrayList<String>(), corrected = new ArrayList<String>(), invalid = new ArrayList<String>();
		for (String id : ids(list)) {
			if (byId.containsKey(id))
				valid.add(id);
			else if (id.length() == 3 && byId.containsKey("K" + id))
				corrected.add("K" + id);
			else
				invalid.add(id);
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("valid", valid);
		out.put("corrected", corrected);
		out.put("invalid", invalid);
		return out;
	}

	private Object notams(String list) {
		List<String> order = new ArrayList<String>();
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("airport_order", order);
		for (String id : ids(list)) {
			Airport a = byId.get(id);
			if (a != null && a.notams != null) {
				order.add(id);
				out.put(id, a.notams);
			}
		}
		return out;
	}

	private Object historical(String id) {
		Airport a = byId.get(id.toUpperCase(Locale.US));
		List<String> reports = new ArrayList<String>();
		Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
		if (a != null && a.historical != null)
			for (String raw : a.historical)
				reports.add(times(raw, null, null, hour));
		return Collections.singletonMap("historical", reports);
	}

	private Object graphics() {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, List<Graphic>> top : graphics.entrySet()) {
			List<Object> subs = new ArrayList<Object>();
			for (Graphic g : top.getValue()) {
				List<String> urls = new ArrayList<String>();
				for (String image : g.images)
					urls.add(FEED + image + ".png");
				Map<String, Object> sub = new LinkedHashMap<String, Object>();
				sub.put("category", g.category);
				sub.put("names", g.names);
				sub.put("urls", urls);
				subs.add(sub);
			}
			out.put(top.getKey(), subs);
		}
		return out;
	}

	private List<String> imageNames() {
		List<String> names = new ArrayList<String>();
		for (List<Graphic> subs : graphics.values())
			for (Graphic g : subs)
				names.addAll(g.images);
		return names;
	}

	/** A 64x48 PNG in one colour picked from the path. */
	private static byte[] png(String path) throws IOException {
		int[] palette = { 0x1565c0, 0x2e7d32, 0xf9a825, 0xc62828, 0xad1457, 0x424242 };
		int rgb = palette[Math.floorMod(path.hashCode(), palette.length)], w = 64, h = 48;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < h; y++) {
				z.write(0);
				for (int x = 0; x < w; x++)
					z.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
