/*
 * Holds two collections of Commons records, a general one and a JMX one, and builds ordered
 * category lists and per-category record lists from them. getSortedCategories decides the section
 * order. getCommonsList(String) maps a category name by reflection to one of the public
 * per-category getters, and each getter filters the collection chosen by its IndexType through the
 * private getCommonsList overload. getSortedTranslateSources chains these steps: it walks the
 * ordered categories, fetches each category's records, and flattens their push titles and bodies
 * into one list. getSectionTitle turns a category name into a localized string resource.
 */
package jp.minodex.core.json.commons;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.talsaren.pref.bousai.R;

public class IndexResponse {

	/**
	 * Both collections are cast to List when read, so whatever sets them must supply List
	 * instances.
	 */
	private Collection<Commons> commons;
	private Collection<Commons> jmx;

	public Collection<Commons> getCommons() {
		return commons;
	}

	public void setCommons(Collection<Commons> commons) {
		this.commons = commons;
	}

	public Collection<Commons> getJmx() {
		return jmx;
	}

	public void setJmx(Collection<Commons> jmx) {
		this.jmx = jmx;
	}

	public List<String> getSortedCommonsCategories() {
		return getSortedCategories(IndexType.COMMONS);
	}

	public List<String> getSortedJmxCategories() {
		return getSortedCategories(IndexType.JMX);
	}

	/**
	 * Builds the order in three steps: a pinned first category, then categories from the records
	 * in first-seen order with duplicates and nulls dropped, then each entry of the fixed list not
	 * yet present. Example for COMMONS with record categories Shelter, PSN, Shelter, null: the
	 * result is EvacuationOrder, Shelter, PSN, CivilProtection, GeneralInformation, VolcanicCms,
	 * Event, FamiliariseRiver. Every fixed entry appears even when it has no records, and
	 * categories found in the data come before the fixed order.
	 */
	private List<String> getSortedCategories(IndexType type) {
		List<Commons> allItems = (List<Commons>) commons;

		if (type == IndexType.JMX) {
			allItems = (List<Commons>) jmx;
		}

		List<String> categories = new ArrayList<String>();

		if (type == IndexType.COMMONS) {
			// 避難勧告・指示は、意図的に最上部にもっていく
			categories.add("EvacuationOrder"); // 避難勧告・指示
		} else {
			categories.add("WeatherEmergencyWarningsAndWarningsAndAdvisories"); // 気象緊急警報・警報・注意報
		}

		for (Commons c : allItems) {
			// すでに配列に存在しない要素だけ追加する
			boolean insertable = true;
			for (String category : categories) {
				if (c.getCommons_category() != null && c.getCommons_category().equals(category)) {
					insertable = false;
				}
			}

			if (c.getCommons_category() != null && insertable) {
				categories.add(c.getCommons_category());
			}
		}

		String[] sorted_categories = { "CivilProtection",
				"PSN",
				"GeneralInformation", // 一般
				"VolcanicCms",
				"Event", // イベント
				"EvacuationOrder", // 避難勧告・指示
				"FamiliariseRiver", // 川の水位
				"Shelter", // 避難所
		};

		if (type == IndexType.JMX) {
			sorted_categories = new String[] {
					"WeatherEmergencyWarningsAndWarningsAndAdvisories", // 気象緊急警報・警報
					"SedimentDisastersWarningFromJMA", // 土砂災害警戒情報
					"TornadoWarning", // 竜巻注意情報
					"FloodForecastingFromJMA",
					"SeismicIntensityInformation", // 震度速報
					"EarthquakeAndSeismicIntensityInformation", // 震源・震度情報
					"TsunamiForecast", // 津波注意報・警報
					"VolcanicForecastsAndWarnings", // 噴火予報・噴火警報
			};
		}

		// These entries are appended after the data-derived categories, so this array sets the
		// order only among categories that are absent from the records.
		for (String category : sorted_categories) {
			boolean insertable = true;
			for (String c : categories) {
				if (c.equals(category)) {
					insertable = false;
				}
			}

			if (insertable) {
				categories.add(category);
			}
		}

		return categories;
	}

	/**
	 * Any name not listed here, including categories that appear only in the data, yields an empty
	 * string.
	 */
	public String getSectionTitle(Context context, String type) {
		String title = "";

		if (type.equals("VolcanicCms")) {
			title = context.getString(R.string.title_commons_section_volcanic_cms);
		} else if (type.equals("CivilProtection")) {
			title = context.getString(R.string.title_commons_section_civil_protection);
		} else if (type.equals("EvacuationOrder")) {
			title = context.getString(R.string.title_commons_section_evacuation_order);
		} else if (type.equals("Shelter")) {
			title = context.getString(R.string.title_commons_section_shelter);
		} else if (type.equals("GeneralInformation")) {
			title = context.getString(R.string.title_commons_section_general_information);
		} else if (type.equals("Event")) {
			title = context.getString(R.string.title_commons_section_event_);
		} else if (type.equals("FamiliariseRiver")) {
			title = context.getString(R.string.title_commons_section_familiarise_river);
		}
		else if (type.equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) {
			title = context.getString(R.string.title_commons_section_weather_emergency_warnings_and_warnings_and_advisories);
		} else if (type.equals("SedimentDisastersWarningFromJMA")) {
			title = context.getString(R.string.title_commons_section_sediment_disasters_warning_from_jma);
		} else if (type.equals("TornadoWarning")) {
			title = context.getString(R.string.title_commons_section_tornado_warning);
		} else if (type.equals("FloodForecastingFromJMA")) {
			title = context.getString(R.string.title_commons_section_flood_forecasting_from_jma);
		} else if (type.equals("SeismicIntensityInformation")) {
			title = context.getString(R.string.title_commons_section_seismic_intensity_information);
		} else if (type.equals("EarthquakeAndSeismicIntensityInformation")) {
			title = context.getString(R.string.title_commons_section_earthquake_and_seismic_intensity_information);
		} else if (type.equals("TsunamiForecast")) {
			title = context.getString(R.string.title_commons_section_tsunami_forecast);
		} else if (type.equals("VolcanicForecastsAndWarnings")) {
			title = context.getString(R.string.title_commons_section_volcanic_forecasts_and_warnings);
		}
		else if (type.equals("PSN")) {
			title = context.getString(R.string.title_commons_section_psn);
		}

		return title;

	}

	/**
	 * Calls the public no-argument getter named "get" + category, or getEventInformation for the
	 * Event category. Any failure, including a
	 * category with no matching getter, returns null instead of throwing, so callers must check
	 * for null.
	 */
	public List<Commons> getCommonsList(String category) {
		Class<? extends IndexResponse> c = this.getClass();
		try {
			// No getEvent method exists; the Event category's getter is getEventInformation, which
			// passes the name Event back to the filtering overload.
			String getterSuffix = "Event".equals(category) ? "EventInformation" : category;
			// getMethod finds only public methods, so a new category is reachable here only
			// through a public getter named exactly "get" plus the category name.
			Method m = c.getMethod("get" + getterSuffix, (Class<?>[]) null);
			return (List<Commons>) m.invoke(this, (Object[]) null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each getter below is reached by reflection from getCommonsList(String), so its name must
	 * match the category string. Its IndexType fixes which collection is searched, whichever list
	 * the category name came from.
	 */
	public List<Commons> getVolcanicCms() {
		return getCommonsList("VolcanicCms", IndexType.COMMONS);
	}

	public List<Commons> getCivilProtection() {
		return getCommonsList("CivilProtection", IndexType.COMMONS);
	}

	public List<Commons> getEvacuationOrder() {
		return getCommonsList("EvacuationOrder", IndexType.COMMONS);
	}

	public List<Commons> getPSN() {
		return getCommonsList("PSN", IndexType.COMMONS);
	}

	public List<Commons> getShelter() {
		return getCommonsList("Shelter", IndexType.COMMONS);
	}

	public List<Commons> getGeneralInformation() {
		return getCommonsList("GeneralInformation", IndexType.COMMONS);
	}

	public List<Commons> getEventInformation() {
		return getCommonsList("Event", IndexType.COMMONS);
	}

	public List<Commons> getFamiliariseRiver() {
		return getCommonsList("FamiliariseRiver", IndexType.COMMONS);
	}

	public List<Commons> getWeatherEmergencyWarningsAndWarningsAndAdvisories() {
		return getCommonsList("WeatherEmergencyWarningsAndWarningsAndAdvisories", IndexType.JMX);
	}

	public List<Commons> getSedimentDisastersWarningFromJMA() {
		return getCommonsList("SedimentDisastersWarningFromJMA", IndexType.JMX);
	}

	public List<Commons> getTornadoWarning() {
		return getCommonsList("TornadoWarning", IndexType.JMX);
	}

	public List<Commons> getFloodForecastingFromJMA() {
		return getCommonsList("FloodForecastingFromJMA", IndexType.JMX);
	}

	public List<Commons> getSeismicIntensityInformation() {
		return getCommonsList("SeismicIntensityInformation", IndexType.JMX);
	}

	public List<Commons> getEarthquakeAndSeismicIntensityInformation() {
		return getCommonsList("EarthquakeAndSeismicIntensityInformation", IndexType.JMX);
	}

	public List<Commons> getTsunamiForecast() {
		return getCommonsList("TsunamiForecast", IndexType.JMX);
	}

	public List<Commons> getVolcanicForecastsAndWarnings() {
		return getCommonsList("VolcanicForecastsAndWarnings", IndexType.JMX);
	}

	/**
	 * カテゴリを指定して一致するCommonsのリストを取得する。
	 *
	 * @param type
	 *            COMMONS or JMX
	 */
	private List<Commons> getCommonsList(String category, IndexType type) {

		List<Commons> allItems = (List<Commons>) commons;

		if (type == IndexType.JMX) {
			allItems = (List<Commons>) jmx;
		}

		// Always returns a new list, empty when nothing matches; records with a null category
		// never match.
		List<Commons> categoryItems = new ArrayList<Commons>();

		for (Commons item : allItems) {
			if (item.getCommons_category() != null
					&& item.getCommons_category().equals(category)) {
				categoryItems.add(item);
			}
		}

		return categoryItems;
	}


	public List<String> getSortedTranslateSources(IndexType type) {
		List<String> allItems = new ArrayList<String>();

		List<String> categories = getSortedCategories(type);

		for (String category : categories) {
			Log.e(AppUtil.getTag(), category);
			// Categories that have no matching getter come back as null and are skipped, so
			// categories found only in the data contribute no text.
			List<Commons> items = getCommonsList(category);

			if (items == null) {
				continue;
			}

			// Adds two strings per record, push title then push body. For example, Shelter with
			// two records followed by PSN with one gives six entries in that order.
			for(Commons commons : items) {
				allItems.add(AppUtil.getSanitizedString(commons.getPn_title()));
				allItems.add(AppUtil.getSanitizedString(commons.getPn_body()));
			}
		}

		return allItems;
	}

	public List<String> getSortedLAlertTranslateSources() {
		return getSortedTranslateSources(IndexType.COMMONS);
	}

	public List<String> getSortedJmxTranslateSources() {
		return getSortedTranslateSources(IndexType.JMX);
	}

	/**
	 * Selects which collection, commons or jmx, a lookup reads, and which pinned and fixed
	 * category lists getSortedCategories uses.
	 */
	public enum IndexType {
		COMMONS,
		JMX,
		;
	}

}
