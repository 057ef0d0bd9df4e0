package com.quasadex.app.location;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base for location providers: keeps the most recent fix and fans it out to registered receivers.
 */
public abstract class LocationService {

	/**
	 * Grouping is turned off so coordinate strings carry no thousands separators, and every
	 * fraction digit of the double is kept (340, as many as DecimalFormat writes for one); a fixed
	 * locale keeps the decimal point a point, as a URL query needs, whatever the device's language.
	 */
	private final static NumberFormat NF = NumberFormat.getInstance(Locale.US);

	static {
		NF.setGroupingUsed(false);
		NF.setMaximumFractionDigits(340);
	}

	/**
	 * A set, so adding the same receiver twice registers it once; copy-on-write, so a dispatch
	 * runs over a snapshot that receivers may add to or remove from meanwhile.
	 */
	private Set<LocationReceiver> receivers = new CopyOnWriteArraySet<>();
	private Location lastLocation = null;

	public LocationService(Context context) {
	}

	public void start() {

	}

	public void stop() {

	}

	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public void addLocationChangedListener(LocationReceiver locationReceiver) {
		receivers.add(locationReceiver);
	}

	public void removeLocationChangedListener(
			LocationReceiver locationReceiver) {
		receivers.remove(locationReceiver);
	}

	/**
	 * The last location is stored before receivers are notified, so getLastLocation already
	 * returns it inside a callback.
	 */
	protected void onLocationReceived(Location location) {
		setLastLocation(location);
		// Add and remove do not take this lock; one that runs during a dispatch changes the set, not
		// the snapshot being dispatched to.
		synchronized (receivers) {
			for (final LocationReceiver receiver : receivers) {
				receiver.onReceiveLocation(location);
			}
		}
	}

	protected void shutdown() {

	}

	public static interface LocationReceiver {
		public void onReceiveLocation(Location loc);
	}

	public static class Location {
		public final double latitude;
		public final double longitude;
		private String latitudeStr;
		private String longitudeStr;
		public String city;
		public String address;
		public float radius;
	  

		/**
		 * The string forms are computed once here, since latitude and longitude are final.
		 */
		public Location(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
			latitudeStr = NF.format(latitude);
			longitudeStr = NF.format(longitude);
		}
		
		@Override
		public String toString() {
                    StringBuilder retStr  = new StringBuilder();
                    retStr.append("latitude: ").append(getLatitudeString()).append("\n")
                            .append("longitude: ").append(getLongitudeString()).append("\n")
                            .append("radius: ").append(radius).append("\n")
                            .append("city:" + city).append("\n")
                            .append("address:" + address);
		    return retStr.toString();
		 }

		public String getLatitudeString() {
			return latitudeStr;
		}

		public String getLongitudeString() {
			return longitudeStr;
		}
	}

}
