package cmcc.ueprob.agent;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, from GPS first and then the network.
 */
class UserLocation {

	private final Context m_Context;

	UserLocation(Context context) {
		m_Context = context;
	}

	/**
	 * Returns null when no provider has a location, or without ACCESS_FINE_LOCATION.
	 */
	public Location GetLocation() {
		if (!Utilities.CheckPermision(m_Context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			return null;
		}
		LocationManager lm = (LocationManager) m_Context.getSystemService(Context.LOCATION_SERVICE);
		Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null) {
			loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return loc;
	}
}
