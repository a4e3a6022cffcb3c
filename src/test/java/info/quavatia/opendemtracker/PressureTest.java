/*
 * Checks the Pressure service with PressureRun's helpers: each test builds the phone, starts one
 * or more services, feeds them readings and fixes, then asserts on the status broadcasts and on
 * the service's fields and logged rows. phone() always comes first, since it sets the sensor and
 * provider state the service finds on start and clears the broadcast manager. Tests that look up
 * stations or heights call StubServer.start() first; later calls in the same run find the ports
 * taken and keep the running server.
 */
package info.quavatia.opendemtracker;

import static info.quavatia.opendemtracker.PressureRun.bind;
import static info.quavatia.opendemtracker.PressureRun.fix;
import static info.quavatia.opendemtracker.PressureRun.phone;
import static info.quavatia.opendemtracker.PressureRun.reading;
import static info.quavatia.opendemtracker.PressureRun.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.StrictMode;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PressureTest {

	static void readings(int count, float hPa) {
		for (int i = 0; i < count; i++) {
			reading(hPa);
		}
	}

	@Test
	public void filterTakesStartValueWithoutOutliersDropsJumpsAndAveragesTheLast12() {
		phone(true, true);
		Pressure service = start(100, null).get();
		reading(1001.0f); // 0.95 from the mean of the first 20: left out of the start value
		readings(19, 1000.0f);
		reading(1005.0f); // the 21st sets the start value 1000.0
		reading(999.83f); // 0.17 from the start value (0.22 from the mean with the outlier): kept
		reading(1000.2f); // a jump of 0.37: dropped
		readings(10, 999.9f);
		// 33 raw readings = 1 + 19 + 1 + 1 + 1 + 10, with two fewer kept; the expected mean is
		// (1000.0 + 999.83 + 9999.0) / 12 = 999.9025, and the kept list is expected to shrink by
		// exactly those 12, from 31 to 19, once onGet has run.
		assertEquals(33, service.pressureListAll.size());
		assertEquals(31, service.pressureList.size());
		assertEquals((1000.0 + 999.83 + 10 * 999.9) / 12, service.onGet(), 1e-4);
		assertEquals(19, service.pressureList.size());
	}

	@Test
	public void missingGpsAndSensorAreReported() {
		List<String> statuses = phone(false, false);
		start(100, null);
		assertEquals(Arrays.asList("noGps", "noSensor"), statuses);
	}

	@Test
	public void bindHandsTheRunningService() {
		phone(true, true);
		ServiceController<Pressure> controller = start(100, null);
		assertSame(controller.get(), bind(controller));
	}

	@Test
	public void stopAndDestroyLeaveNoListener() {
		phone(true, true);
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		Pressure stopped = start(100, null).get();
		readings(21, 1000.0f);
		fix(52.48, 13.26, 90, 5);
		stopped.onStop();
		assertTrue(stopped.serviceTimer.isShutdown());
		ServiceController<Pressure> destroyed = start(100, null);
		assertTrue(shadowOf(sensors).hasListener(destroyed.get()));
		destroyed.destroy();
		// The first service is only stopped, never destroyed, so these empty lists also require
		// that onStop removed its sensor and location listeners; hasListener above shows the list
		// was not empty beforehand.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void startLogsEachFixAgainstTheNearestStation() throws IOException {
		StubServer.start();
		List<String> statuses = phone(true, true);
		// The policy logs network use on the main thread; the later comparison checks that the
		// main thread still has exactly this policy, so it fails if the service replaced it.
		StrictMode.ThreadPolicy detectNetwork = new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(detectNetwork);
		Pressure service = start(40, null).get();
		readings(21, 1008.4f);
		fix(52.4812, 13.2611, 96, 8);
		fix(52.4820, 13.2630, 95, 6);
		assertEquals("no request on the main thread", detectNetwork.toString(), StrictMode.getThreadPolicy().toString());
		assertEquals(Arrays.asList("logging"), statuses);
		assertEquals("Berlin-Dahlem", service.wApiName);
		assertEquals("Berlin-Dahlem", service.wApiId);
		assertEquals(4.11, service.wApiDistance, 0.01);
		assertEquals("1013.1", service.initialPressureAPI);
		assertFalse(service.serviceTimer.isShutdown());
		assertEquals(2, service.dataList.size());
		// Columns are time, lon, lat, accuracy, altitude, reference, onGet, last kept and raw, so
		// the second fix appears as 13.263,52.482,6.0,95.0, and every reading being 1008.4 makes
		// the three pressure columns equal.
		assertTrue(service.dataList.get(1),
				service.dataList.get(1).matches("\\d+:\\d\\d:\\d\\d,13.263,52.482,6.0,95.0,1013.1,1008.40\\d*,1008.4,1008.4"));
		Pressure early = start(40, null).get();
		readings(5, 1008.4f);
		fix(52.4812, 13.2611, 96, 8); // before 12 readings: a row with no mean
		assertTrue(early.dataList.get(0), early.dataList.get(0).endsWith(",1013.1,null,null,1008.4"));
	}

	@Test
	public void heightComesFromTheElevationServiceOrElseFromGps() throws IOException {
		StubServer.start();
		phone(true, true);
		ServiceController<Pressure> inside = start(-9999, null);
		readings(21, 1008.4f);
		fix(52.4812, 13.2611, 96, 8);
		assertEquals("service", inside.get().heightInputType);
		assertEquals(41f, (float) ReflectionHelpers.getField(inside.get(), "initialHeight"), 0);
		inside.destroy();
		Pressure outside = start(-9999, null).get();
		readings(21, 1008.4f);
		// This point is expected to lie outside StubServer's height grid, where the height request
		// gets a 404, so the GPS altitude 17.5 is used instead.
		fix(53.6, 10.0, 17.5, 4);
		assertEquals("gps", outside.heightInputType);
		assertEquals(17.5f, (float) ReflectionHelpers.getField(outside, "initialHeight"), 0);
		Pressure restarted = Robolectric.buildService(Pressure.class).create().get();
		restarted.onStartCommand(null, 0, 1); // the system restarts the sticky service with no intent
		readings(21, 1008.4f);
		fix(52.4812, 13.2611, 96, 8);
		assertEquals("service", restarted.heightInputType);
	}

	@Test
	public void chosenStationGivesItsPressureAndAnUnknownOneNone() throws IOException {
		StubServer.start();
		phone(true, true);
		ServiceController<Pressure> known = start(40, "Frankfurt Oder");
		readings(21, 1008.4f);
		fix(52.48, 13.26, 90, 5);
		// With a station id the reference is that station's pressure, 1013.6, rather than the
		// 1013.1 of the nearest station seen in startLogsEachFixAgainstTheNearestStation.
		assertEquals("1013.6", known.get().initialPressureAPI);
		assertTrue(known.get().internet);
		known.destroy();
		Pressure unknown = start(40, "Nowhere").get();
		readings(21, 1008.4f);
		fix(52.48, 13.26, 90, 5);
		// An unknown id gets a 404 from StubServer.station; internet is then false and the
		// reference is the string null, yet the fix is still logged as a row.
		assertFalse(unknown.internet);
		assertEquals("null", unknown.initialPressureAPI);
		assertEquals(1, unknown.dataList.size());
	}
}
