// Stand-in for the location service SDK (not rebuilt here): TazuApplication only constructs it.
package com.baidu.location;

import android.content.Context;

public class GeofenceClient {

	public GeofenceClient(Context context) {
	}
}
