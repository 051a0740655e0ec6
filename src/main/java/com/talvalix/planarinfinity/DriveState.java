/*
 * Forwards only signals carrying a "count" field to the app's distance display.
 */
package com.talvalix.planarinfinity;

import org.json.JSONObject;

class DriveState extends SurveyState {

	void displaySignal(JSONObject json) {
		if (json.has("count")) {
			app.displayDistance(json);
		}
	}
}
