/*
 * Maps the Directions JSON onto nested private classes and reads the first route only.
 * getPolylinePoints decodes the encoded polyline: each point is two signed numbers, each number a
 * run of 5-bit chunks, and the numbers are deltas added to running totals in units of 1e-5 degree.
 */
package jp.minodex.core.json.google.response;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.json.google.component.Location;

/**
 * The answer of the Google Directions API. Only the first route is read: its summary, the start
 * of its first leg and the end of its last leg, and its overview polyline.
 */
public class DirectionsResponse {

	/**
	 * This is null when the JSON has no routes key; every getter goes through firstRoute and copes
	 * with that.
	 */
	private List<Route> routes;

	/**
	 * The summary of the first route, or null when there is no route.
	 */
	public String getSummary() {
		Route route = firstRoute();
		return route == null ? null : route.summary;
	}

	/**
	 * first is the end of the route (the destination), second its start (the origin). Null when
	 * there is no route or it has no leg.
	 */
	public Pair<LatLng, LatLng> getTerminalPoints() {
		Route route = firstRoute();
		if (route == null || route.legs == null || route.legs.isEmpty()) {
			return null;
		}
		Location start = route.legs.get(0).start_location;
		// With a single leg, the start and the end both come from that leg.
		Location end = route.legs.get(route.legs.size() - 1).end_location;
		return new Pair<>(new LatLng(end.getLat(), end.getLng()), new LatLng(start.getLat(), start.getLng()));
	}

	/**
	 * The points of the first route's overview polyline, decoded from Google's encoded polyline
	 * format. Empty when there is no route.
	 */
	public List<LatLng> getPolylinePoints() {
		List<LatLng> points = new ArrayList<LatLng>();
		Route route = firstRoute();
		if (route == null || route.overview_polyline == null || route.overview_polyline.points == null) {
			return points;
		}

		String encoded = route.overview_polyline.points;
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length()) {
			int[] value = new int[2];
			for (int i = 0; i < 2; i++) {
				int result = 0;
				int shift = 0;
				int b;
				do {
					// Characters carry chunk values offset by 63, and a chunk of 0x20 or more
					// means more chunks follow.
					b = encoded.charAt(index++) - 63;
					// Chunks come low bits first, so chunks 0x21 then 0x01 give 1 | (1 << 5) = 33.
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// A set low bit means negative: 33 becomes ~16 = -17, while 34 would become 17.
				value[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			// Each value is an offset from the previous point, so the totals carry across points,
			// and -17 as the first latitude gives -0.00017 degrees.
			lat += value[0];
			lng += value[1];
			points.add(new LatLng(lat / 1e5, lng / 1e5));
		}

		return points;
	}

	private Route firstRoute() {
		if (routes == null || routes.isEmpty()) {
			return null;
		}
		return routes.get(0);
	}

	/**
	 * One route: {"summary", "legs": [...], "overview_polyline": {"points"}}.
	 */
	private static class Route {
		private String summary;
		private List<Leg> legs;
		private Polyline overview_polyline;
	}

	/**
	 * One leg of a route, between two waypoints.
	 */
	private static class Leg {
		private Location start_location;
		private Location end_location;
	}

	/**
	 * A polyline in Google's encoded polyline format.
	 */
	private static class Polyline {
		private String points;
	}

}
