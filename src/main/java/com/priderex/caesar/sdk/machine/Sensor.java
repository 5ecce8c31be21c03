/*
 * Singleton that records accelerometer and gyroscope readings and text length changes between
 * startCollection and stopCollection, then returns them with touch data and a model name as one
 * JSON string. startCollection clears both arrays and registers for each sensor present; a device
 * without one simply yields no samples of that type. Text watchers stay attached after stop, so
 * keys keep filling until the next start clears them.
 */
package com.priderex.caesar.sdk.machine;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Collects motion sensor samples and text field changes between start and stop. */
public class Sensor implements SensorEventListener {
	private static Sensor instance;
	private final SensorManager manager;
	private JSONArray samples = new JSONArray();
	private JSONArray keys = new JSONArray();

	private Sensor(Context context) {
		// Only the application context's sensor manager is kept, so no Activity is held.
		manager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
	}

	public static synchronized Sensor getInstance(Context context) {
		if (instance == null) {
			instance = new Sensor(context);
		}
		return instance;
	}

	/**
	 * Takes alternating key and value arguments, such as json("time", t, "length", 3); keys must
	 * be strings and the count even.
	 */
	private static JSONObject json(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return new JSONObject(map);
	}

	public void registerEditText(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Records only the time and new length, never the text itself.
				keys.put(json("time", System.currentTimeMillis(), "length", s.length()));
			}
		});
	}

	public synchronized void startCollection() {
		samples = new JSONArray();
		keys = new JSONArray();
		for (int type : new int[] {android.hardware.Sensor.TYPE_ACCELEROMETER, android.hardware.Sensor.TYPE_GYROSCOPE}) {
			android.hardware.Sensor sensor = manager.getDefaultSensor(type);
			if (sensor != null) {
				manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	@Override
	public synchronized void onSensorChanged(SensorEvent event) {
		// synchronized keeps sample writes from interleaving with start and stop.
		samples.put(json("time", System.currentTimeMillis(), "sensor", event.sensor.getType(), "values", event.values));
	}

	@Override
	public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
	}

	public synchronized String stopCollection(Context context, String touchInfo, String modelName) {
		manager.unregisterListener(this);
		// The arrays are not cleared here, so calling stop twice returns the same data.
		return json("model", modelName, "touch", touchInfo, "sensor", samples, "keys", keys).toString();
	}
}
