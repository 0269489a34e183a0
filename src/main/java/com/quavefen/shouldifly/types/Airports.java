/*
 * Holds one airport's weather report, position and related links as mostly raw strings and boxed
 * numbers, and turns them into display text when asked. The text methods parse or unbox those
 * fields at call time, so a null or non-numeric value surfaces as an exception from that display
 * call rather than when it was set. getCrosswindText builds on getMinCrosswind and
 * getTotalWindsText, getBackgroundColor on getTotalWarningCount, and getDistanceText on the static
 * getCardinalDirection.
 */
package com.quavefen.shouldifly.types;

import android.annotation.SuppressLint;

import com.quavefen.shouldifly.R;

import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Silences the lint check on SimpleDateFormat built without an explicit Locale, which getDate does
 * for every pattern.
 */
@SuppressLint("SimpleDateFormat")
public class Airports implements Serializable
{
	private String preferred;
	private String visibility;
	private String name;
	private String raw;
	private String time_ago;
	private String identifier;
	/**
	 * Celsius, as getTemperatureString prints it with °C or converts it to °F; temperature and
	 * dew_point must both be non-null there, since both are unboxed for the humidity sum.
	 */
	private Integer temperature;
	private Integer dew_point;
	private Float altimeter;
	private String ceiling;
	private String min_crosswind;

	private Winds winds;
	private List<String> no_fly_reasons;
	private List<String> warning_reasons;
	private String min_crosswind_gusting;
	private List<Clouds> clouds;
	private List<Runways> runways;
	private String preferred_crosswind_direction;

	/**
	 * Bearing in degrees passed to getCardinalDirection by getDistanceText; it is unboxed there,
	 * so it must be set whenever distance is.
	 */
	private Integer heading;
	private Float distance;
	
	private Float lat;
	private Float lng;
	
	private Integer elevation;
	private Integer density_altitude;
	
	private String radar_url;
	
	private String nearby_taf;
	private Float nearby_taf_distance;
	private Integer nearby_taf_heading;
	private String nearby_taf_identifier;

	private String nearest_winds;

	private String report_time;
	private String stage_of_day;
	private String weather_icon;

	private TafData taf_data;

	private String flight_rules;
	private String afd_link;
	private List<String> frequencies;

	private List<String> weather_graphics;
	private List<String> weather_graphics_names;

	private String sunrise;
	private String sunset;
	private String timezone;

	private Integer tpa;

	public String getPreferred() {
		return preferred;
	}

	public String getWeatherIcon()
	{
		return weather_icon;
	}

	public String getStageOfDay()
	{
		return stage_of_day;
	}

	public void setPreferred(String preferred) {
		this.preferred = preferred;
	}

	public String getVisibility() {
		return visibility;
	}

	void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	/**
	 * Decodes %xx escapes and "+" as a space with the platform default charset, then drops every
	 * newline, e.g. "BKN%0A010" becomes "BKN010"; raw must be non-null.
	 */
	public String getRaw() {
		return URLDecoder.decode(raw).replace("\n", "");
	}

	void setRaw(String raw) {
		this.raw = raw;
	}

	public String getTimeAgo() {
		return time_ago;
	}

	void setTimeAgo(String timeAgo) {
		this.time_ago = timeAgo;
	}

	public String getIdentifier() {
		return identifier;
	}

	void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public Integer getTemperature() {
		return temperature;
	}
	
	public String getTemperatureString(boolean isFahrenheit, boolean widget) {
		// Magnus-style vapour pressure at the air temperature, then at the dew point; their ratio
		// is relative humidity, so 6.11 cancels. Example: 20°C and 10°C give about 23.34 and
		// 12.27, so 52.6% rounds to 53.
		float satVap = (float)(6.11 * Math.pow(10, (7.5 * temperature) / (237.7 + temperature)));
		float vap = (float)(6.11 * Math.pow(10, (7.5 * dew_point) / (237.7 + dew_point)));
		float relHum = (vap / satVap) * 100;
		int relHumInt = Math.round(relHum);
		if (isFahrenheit) {
			int tempInF = 0;
			int dewPointInF = 0;
			// The integer product is divided as a float before rounding, e.g. 21°C gives 189 / 5 =
			// 37.8, rounded to 38, plus 32 = 70°F.
			tempInF = Math.round((temperature * 9) / 5f) + 32;
			dewPointInF = Math.round((dew_point * 9) / 5f) + 32;
			if (widget) {
				return tempInF + "°F (" + relHumInt + "%)";
			} else {
				return tempInF + "°F / " + dewPointInF + "°F " + "(" + relHumInt + "%)";
			}
		} else {
			if (widget) {
				return temperature + "°C (" + relHumInt + "%)";
			} else {
				return temperature + "°C / " + dew_point + "°C " + "(" + relHumInt + "%)";
			}
		}
	}

	void setTemperature(Integer temperature) {
		this.temperature = temperature;
	}

	public Integer getDewPoint() {
		return dew_point;
	}

	void setDewPoint(Integer dewPoint) {
		this.dew_point = dewPoint;
	}

	public Float getAltimeter() {
		return altimeter;
	}

	public String getAltimeterString(boolean metric) {
		// The metric flag picks the pressure unit: hPa when metric, inches (") otherwise. The
		// number itself is not converted.
		return altimeter + (metric ? "hPa" : "\"");
	}
	void setAltimeter(Float altimeter) {
		this.altimeter = altimeter;
	}

	public String getCeiling() {
		return ceiling;
	}

	void setCeiling(String ceiling) {
		this.ceiling = ceiling;
	}

	/**
	 * Integer.valueOf throws NumberFormatException for text that is not a whole number, such as
	 * "5.5".
	 */
	public Integer getMinCrosswind() {
		if (min_crosswind != null) {
			return Integer.valueOf(min_crosswind);
		} else {
			return 0;
		}
	}

	void setMinCrosswind(String minCrosswind) {
		this.min_crosswind = minCrosswind;
	}

	public Winds getWinds() {
		return winds;
	}

	void setWinds(Winds winds) {
		this.winds = winds;
	}

	public List<String> getNoFlyReasons() {
		return no_fly_reasons;
	}

	void setNoFlyReasons(List<String> noFlyReasons) {
		this.no_fly_reasons = noFlyReasons;
	}

	public List<String>getWarningReasons() {
		return warning_reasons;
	}

	void setWarningReasons(List<String> warningReasons) {
		this.warning_reasons = warningReasons;
	}

	public String getMinCrosswindGusts() {
		return min_crosswind_gusting;
	}

	void setMinCrosswindGusts(String minCrosswindGusts) {
		this.min_crosswind_gusting = minCrosswindGusts;
	}

	public List<Clouds> getClouds() {
		return clouds;
	}

	void setClouds(List<Clouds> clouds) {
		this.clouds = clouds;
	}

	public List<Runways> getRunways() {
		return runways;
	}

	void setRunways(List<Runways> runways) {
		this.runways = runways;
	}

	public String getTimeAgoText() {
		return getTimeAgo() + " ago";
	}

	public String getReportTime() {
		return report_time;
	}

	/**
	 * Passes already_converted as false, so report_time is read as UTC.
	 */
	public String getWidgetReportTime(boolean clock_24, boolean show_utc, boolean widget) {
		return getDate(report_time, clock_24, show_utc, widget, false);
	}

	/**
	 * Parses a zone-less "yyyy-MM-dd'T'HH:mm:ss" string, then formats it with one of eight
	 * patterns picked by the flags: 24-hour or h:mma, with or without a "UTC" label, and with
	 * month and day only when widget is false. Any parse exception is printed and gives "No Date".
	 */
	public static String getDate(String date, boolean clock_24, boolean show_utc, boolean widget, boolean already_converted) {
		SimpleDateFormat sfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		// Without this the parser reads the text in the device's zone, which already_converted
		// keeps for text that is already local.
		if (!already_converted) {
			sfm.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		// Convert to date object
		Date d = null;
		try {
			d = sfm.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
			return "No Date";
		}

		SimpleDateFormat formatter;

		if (clock_24) {
			if (show_utc) {
				if (widget) {
					formatter = new SimpleDateFormat("HH:mm 'UTC'");
				} else {
					formatter = new SimpleDateFormat("HH:mm 'UTC' MMMM d");
				}
			} else {
				if (widget) {
					formatter = new SimpleDateFormat("HH:mm");
				} else {
					formatter = new SimpleDateFormat("HH:mm MMMM d");
				}
			}
		} else {
			if (show_utc) {
				if (widget) {
					formatter = new SimpleDateFormat("h:mma 'UTC'");
				} else {
					formatter = new SimpleDateFormat("h:mma 'UTC' MMMM d");
				}
			} else {
				if (widget) {
					formatter = new SimpleDateFormat("h:mma");
				} else {
					formatter = new SimpleDateFormat("h:mma MMMM d");
				}
			}
		}

		// The 'UTC' patterns print in the zone the date was read in, the others in the device's.
		formatter.setTimeZone(show_utc ? sfm.getTimeZone() : TimeZone.getDefault());
		return formatter.format(d);
	}

	public void setReportTime(String reportTime) {
		this.report_time = reportTime;
	}

	/**
	 * Plurals are replaced before singulars; the other order would turn "5 minutes" into "5ms".
	 * Example: "1 hour" gives "1h ago".
	 */
	public String getShortTimeAgoText() {
		String shortTimeAgo = getTimeAgo().replaceAll(" minutes", "m").replaceAll(" minute", "m").replaceAll(" hours", "h").replaceAll(" hour", "h");
		return shortTimeAgo + " ago";
	}

	/**
	 * "99999" marks no ceiling; other values are grouped with the default locale's separator, e.g.
	 * "4500" becomes "4,500ft". ceiling must be non-null and a whole number.
	 */
	public String getCeilingText() {
		String retCeiling = "";

		if (getCeiling().equals("99999")) {
			retCeiling = "No Ceiling";
		} else {
			String formattedNumber = NumberFormat.getIntegerInstance().format(Integer.valueOf(getCeiling()));
			retCeiling = String.format("%sft", formattedNumber);
		}

		return retCeiling;
	}

	public String getShortCeilingText() {
		return getCeilingText().replaceAll("No Ceiling","n/a");
	}

	/**
	 * "0" stands for unlimited and prints as "10+km" or "6+sm". Otherwise the flag only picks the
	 * unit, except that metric values under 1 are shown in metres, e.g. "0.5" becomes "500m".
	 */
	public String getVisibilityText(boolean metric) {
		if (getVisibility().equals("0")) {
			return metric ? "10+km" : "6+sm";
		} else {
			// check to see if less than a km
			if (metric && Float.parseFloat(getVisibility()) < 1) {
				return String.format("%.0f", Float.parseFloat(getVisibility()) * 1000) + "m";
			} else {
				return getVisibility() + (metric ? "km" : "sm");
			}
		}
	}

	/**
	 * Example: distance 12.5 and heading 45 with metric false give "12.5nm NE"; a null distance
	 * gives an empty string.
	 */
	public String getDistanceText(boolean metric) {
		return getDistance() != null ? getDistance() + (metric ? "km " : "nm ") + getCardinalDirection(this.heading) : "";
	}

	/**
	 * Splits the compass into 16 sectors of 22.5°, each reaching 11.25° either side of its point,
	 * e.g. 200 falls in 191.25–213.75 and gives "SSW". Negative values and values of 349 and above
	 * give "N".
	 */
	public static String getCardinalDirection(int heading) {
		if ((heading >= 348.75) || (heading <= 11.25)) {
			return "N";
		} else if ((heading >= 11.25) && (heading <= 33.75)) {
			return "NNE";
		} else if ((heading >= 33.75) && (heading <= 56.25)) {
			return "NE";
		} else if ((heading >= 56.25) && (heading <= 78.75)) {
			return "ENE";
		} else if ((heading >= 78.75) && (heading <= 101.25)) {
			return "E";
		} else if ((heading >= 101.25) && (heading <= 123.75)) {
			return "ESE";
		} else if ((heading >= 123.75) && (heading <= 146.25)) {
			return "SE";
		} else if ((heading >= 146.25) && (heading <= 168.75)) {
			return "SSE";
		} else if ((heading >= 168.75) && (heading <= 191.25)) {
			return "S";
		} else if ((heading >= 191.25) && (heading <= 213.75)) {
			return "SSW";
		} else if ((heading >= 213.75) && (heading <= 236.25)) {
			return "SW";
		} else if ((heading >= 236.25) && (heading <= 258.75)) {
			return "WSW";
		} else if ((heading >= 258.75) && (heading <= 281.25)) {
			return "W";
		} else if ((heading >= 281.25) && (heading <= 303.75)) {
			return "WNW";
		} else if ((heading >= 303.75) && (heading <= 326.25)) {
			return "NW";
		} else if ((heading >= 326.25) && (heading <= 348.75)) {
			return "NNW";
		} else {
			return "?";
		}
	}

	/**
	 * Velocity, gusting and direction are parsed from the Winds strings, so each must be a whole
	 * number. A gust above 0 turns the speed into a range, and a direction below 0 prints as
	 * "Var.". Example: "270", "10", "18" with showDirection true give "270° @\n10-18kts"; without
	 * a gust, "270°\n@ 10kts".
	 */
	public String getTotalWindsText(boolean showDirection) {
		String retWind = getWinds().getVelocity();
		if (Integer.parseInt(getWinds().getGusting()) > 0) {
			retWind = retWind + "-" + getWinds().getGusting();
		}

		// Calm needs both speeds at 0, whatever the direction says.
		if (Integer.parseInt(getWinds().getGusting()) == 0 && Integer.parseInt(getWinds().getVelocity()) == 0) {
			return "Calm";
		} else if (Integer.parseInt(getWinds().getDirection()) > -1) {
			return showDirection ? getWinds().getDirection() + "°" + (Integer.parseInt(getWinds().getGusting()) > 0 ? " @\n" : "\n@ ") + retWind + (retWind.equals("1") ? "kt" : "kts") : retWind + (retWind.equals("1") ? "kt" : "kts");
		} else {
			return showDirection ? "Var." + (Integer.parseInt(getWinds().getGusting()) > 0 ? " @\n" : "\n@ ") + retWind + (retWind.equals("1") ? "kt" : "kts") : retWind + (retWind.equals("1") ? "kt" : "kts");
		}
	}
	
	/**
	 * Example: min_crosswind "5", gusting "9" and preferred "28L" give "5-9kts\non 28L" when
	 * showPreferred is true. A null gust counts as no gust.
	 */
	public String getCrosswindText(boolean showPreferred) {
		String retWind = String.valueOf(getMinCrosswind());

		if (getMinCrosswindGusts() != null) {
			if (Integer.parseInt(getMinCrosswindGusts()) > 0) {
				retWind = retWind + "-" + getMinCrosswindGusts();
			}
		}

		// Either a nonzero gust or a nonzero steady crosswind counts as wind; otherwise the calm
		// branches below decide.
		if ((getMinCrosswindGusts() != null && !getMinCrosswindGusts().equals("0")) || getMinCrosswind() != 0) {
			return retWind + (retWind.equals("1") ? "kt" : "kts") + (showPreferred ? "\non " + getPreferred() : "");
		} else {
			// Plain "Calm" only when the total wind is calm too; when wind blows but the crosswind
			// is 0, the runway is still named. winds must be non-null here.
			if (getTotalWindsText(true).equals("Calm")) {
				return "Calm";
			} else {
				return "Calm" + (showPreferred ? "\non " + getPreferred() : "");
			}
		}
	}

	public int getTotalWarningCount() {
		int totalWarnings = 0;
		if (getWarningReasons() != null) {
			totalWarnings += getWarningReasons().size();
		}

		if (getNoFlyReasons() != null) {
			totalWarnings += getNoFlyReasons().size();
		}

		return totalWarnings;
	}
	
	/**
	 * Returns a drawable resource id: green with no reasons, red whenever the no-fly list is
	 * non-null, even if empty while only warnings exist, and yellow for warnings alone.
	 */
	public int getBackgroundColor() {
		if (getTotalWarningCount() == 0) {
			return R.drawable.list_item_green_box;
		} else if (getNoFlyReasons() != null) {
			return R.drawable.list_item_red_box;
		} else {
			return R.drawable.list_item_yellow_box;
		}
	}
	
	/**
	 * Equality rests on identifier alone, so List.contains, indexOf and remove treat two records
	 * for the same airport as equal even when their weather differs.
	 */
	@Override
	public boolean equals(Object obj) { 
		Airports b = (Airports) obj; 
		return (b.identifier.equals(this.identifier));
	}

	public Integer getHeading() {
		return heading;
	}

	public void setHeading(Integer heading) {
		this.heading = heading;
	}

	public Float getDistance() {
		return distance;
	}

	public void setDistance(Float distance) {
		this.distance = distance;
	}

	public Float getLat() {
		return lat;
	}

	public void setLat(Float lat) {
		this.lat = lat;
	}

	public Float getLng() {
		return lng;
	}

	public void setLng(Float lng) {
		this.lng = lng;
	}

	public String getElevation(boolean meters) {
		return elevation + "" + (meters ? "m" : "ft");
	}

	public void setElevation(Integer elevation) {
		this.elevation = elevation;
	}

	/**
	 * Groups thousands through insertCommas, e.g. 12345 gives "12,345ft"; density_altitude must be
	 * non-null, since "null" cannot be parsed into a BigDecimal.
	 */
	public String getDensityAltitude(boolean meters) {
		return insertCommas(String.valueOf(density_altitude)) + "" + (meters ? "m" : "ft");
	}

	private static String insertCommas(BigDecimal number) {
		DecimalFormat df = new DecimalFormat("#,###");
		return df.format(number);
	}

	private static String insertCommas(String number) {
		return insertCommas(new BigDecimal(number));
	}

	public void setDensityAltitude(Integer density_altitude) {
		this.density_altitude = density_altitude;
	}
	
	public String getRadarUrl() {
		return radar_url;
	}

	private void setRadarUrl(String radar_url) {
		this.radar_url = radar_url;
	}

	public String getNearbyTaf() {
		return nearby_taf;
	}

	public void setNearbyTaf(String nearby_taf) {
		this.nearby_taf = nearby_taf;
	}

	public Float getNearbyTafDistance() {
		return nearby_taf_distance;
	}

	public void setNearbyTafDistance(Float nearby_taf_distance) {
		this.nearby_taf_distance = nearby_taf_distance;
	}

	public Integer getNearbyTafHeading() {
		return nearby_taf_heading;
	}

	public void setNearbyTafHeading(Integer nearby_taf_heading) {
		this.nearby_taf_heading = nearby_taf_heading;
	}

	public String getNearbyTafIdentifier() {
		return nearby_taf_identifier;
	}

	public void setNearbyTafIdentifier(String nearby_taf_identifier)
	{
		this.nearby_taf_identifier = nearby_taf_identifier;
	}

	public TafData getTafData()
	{
		return taf_data;
	}

	public void setTafData(TafData taf_data)
	{
		this.taf_data = taf_data;
	}

	public List<String> getWeatherGraphics() {
		return weather_graphics;
	}

	public void setWeatherGraphics(List<String> weather_graphics) {
		this.weather_graphics = weather_graphics;
	}

	public List<String> getWeatherGraphicsNames() {
		return weather_graphics_names;
	}

	public void setWeatherGraphicsNames(List<String> weather_graphics_names) {
		this.weather_graphics_names = weather_graphics_names;
	}

	public String getSunset()
	{
		return sunset;
	}

	private void setSunset(String sunset)
	{
		this.sunset = sunset;
	}

	public String getSunrise()
	{
		return sunrise;
	}

	private void setSunrise(String sunrise)
	{
		this.sunrise = sunrise;
	}

	public String getTimezone()
	{
		return timezone;
	}

	private void setTimezone(String timezone_name)
	{
		this.timezone = timezone_name;
	}

	public String getFlightRules()
	{
		return flight_rules;
	}

	public void setFlightRules(String flight_rules)
	{
		this.flight_rules = flight_rules;
	}

	public String getNearestWinds()
	{
		return nearest_winds;
	}

	public void setNearestWinds(String nearest_winds)
	{
		this.nearest_winds = nearest_winds;
	}

	public String getAfdLink()
	{
		return afd_link;
	}

	public void setAfdLink(String afd_link)
	{
		this.afd_link = afd_link;
	}

	public List<String> getFrequencies() {
		return frequencies;
	}

	public void setFrequencies(List<String> frequencies) {
		this.frequencies = frequencies;
	}

	public String getPreferredCrosswindDirection()
	{
		return preferred_crosswind_direction;
	}

	public void setPreferredCrosswindDirection(String preferred_crosswind_direction)
	{
		this.preferred_crosswind_direction = preferred_crosswind_direction;
	}

	public Integer getTpa() {
		return tpa;
	}

	/**
	 * Groups digits with the locale's separator and lets the flag choose only the label, e.g. 1000
	 * gives "1,000ft"; tpa must be non-null.
	 */
	public String getTpaString(boolean metric) {
		return metric ? NumberFormat.getIntegerInstance().format(Integer.valueOf(getTpa())) + "m" : NumberFormat.getIntegerInstance().format(Integer.valueOf(getTpa())) + "ft";
	}

	public void setTpa(Integer tpa) {
		this.tpa = tpa;
	}
}
