/*
 * Checks that stopCollection returns one collection window of sensor readings and EditText key
 * data as JSON, together with the model and touch values passed in, and that starting again begins
 * with empty arrays. The sensor singleton is cleared first so it registers against this test's
 * SensorManager.
 */
package com.priderex.caesar.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;

import com.priderex.caesar.sdk.impl.PriderexSdkInterImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {

	@Test
	public void stopReturnsThisCollection() throws Exception {
		// Clearing the instance makes the collector bind to the shadow SensorManager that holds
		// only the added accelerometer.
		TestSupport.setStatic(com.priderex.caesar.sdk.machine.Sensor.class, "instance", null);
		Application app = RuntimeEnvironment.getApplication();
		ShadowSensorManager sm = shadowOf(app.getSystemService(SensorManager.class));
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sm.addSensor(acc);
		PriderexSdkInterImpl sdk = new PriderexSdkInterImpl();
		EditText et = new EditText(app);
		sdk.registerEditText(et, app);
		sdk.startCollection(app);
		// One accelerometer event and two text changes happen between start and stop.
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {1, 2, 3}).build());
		et.setText("ab");
		et.setText("abc");
		JSONObject out = new JSONObject(sdk.stopCollection(app, "t1", "m1"));
		assertEquals("m1t1", out.getString("model") + out.getString("touch"));
		assertEquals("[1,2,3]", out.getJSONArray("sensor").getJSONObject(0).getString("values"));
		// keys[1] is the second change, text "abc", so its length is 3.
		assertEquals(3, out.getJSONArray("keys").getJSONObject(1).getInt("length"));
		sdk.startCollection(app);
		out = new JSONObject(sdk.stopCollection(app, "t1", "m1"));
		// The second window sees no events, so both arrays come back empty.
		assertEquals("[][]", out.getString("sensor") + out.getString("keys"));
	}
}
