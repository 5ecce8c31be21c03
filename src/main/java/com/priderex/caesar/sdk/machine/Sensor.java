package com.priderex.caesar.sdk.machine;

import android.content.Context;
import android.widget.EditText;

public class Sensor {
	private static Sensor instance;

	public static synchronized Sensor getInstance(Context context) {
		if (instance == null) {
			instance = new Sensor();
		}
		return instance;
	}

	public void registerEditText(EditText editText) {
	}

	public void startCollection() {
	}

	public String stopCollection(Context context, String touchInfo, String modelName) {
		return null;
	}
}
