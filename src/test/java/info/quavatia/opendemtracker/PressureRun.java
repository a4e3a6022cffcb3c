/*
 * Runs the Pressure service under Robolectric and replays a recorded track against it. phone()
 * sets up the emulated pressure sensor, the GPS provider and a receiver for status broadcasts.
 * start() creates and starts the service with the height and station extras. Each track line then
 * becomes a barometer event through reading() or a GPS fix through fix(). The static barometer
 * that phone() creates is the sensor reading() addresses, so phone() must run first; PressureTest
 * reuses these helpers.
 */
package info.quavatia.opendemtracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/**
 * The start: plays the phone's part for the Pressure service.
 * mvn -q test -Dtest=PressureRun -Dtrack=FILE [-Dheight=M] [-DstationId=NAME]
 * FILE has a line a step: pressure,HPA (a barometer reading) or gps,LAT,LON,ALTITUDE,ACCURACY (a fix).
 */
@RunWith(RobolectricTestRunner.class)
public class PressureRun {

	static Sensor barometer;

	/** Gives the phone a named pressure sensor if it has one, and GPS switched on or off; collects the status broadcasts. */
	static List<String> phone(boolean hasSensor, boolean gpsOn) {
		Application app = RuntimeEnvironment.getApplication();
		// Without this the SensorManager has no TYPE_PRESSURE sensor, and
		// missingGpsAndSensorAreReported expects the service to broadcast noSensor.
		if (hasSensor) {
			barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
			shadowOf(barometer).setName("BMP280 Barometer");
			shadowOf(app.getSystemService(SensorManager.class)).addSensor(barometer);
		}
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
		List<String> statuses = new ArrayList<String>();
		// This must come before registerReceiver: getInstance then builds a fresh instance for
		// this application, which the service's own getInstance calls also get, so the receiver
		// below hears only this phone's service.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // no receiver of an earlier phone
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("status: " + intent.getStringExtra("status"));
				statuses.add(intent.getStringExtra("status"));
			}
		}, new IntentFilter("status"));
		return statuses;
	}

	/** Starts the service as the system does, with the extras a caller gives. */
	static ServiceController<Pressure> start(float height, String stationId) {
		// The height travels as a float extra named data; -9999, which run() uses when no height
		// is given, makes heightComesFromTheElevationServiceOrElseFromGps expect the height from
		// the elevation service or GPS.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Pressure.class).putExtra("data", height);
		if (stationId != null) {
			intent.putExtra("stationId", stationId);
		}
		// create() then startCommand(0, 1) follows the order the system uses; idling afterwards
		// delivers whatever the service posted while starting, such as the status broadcasts that
		// tests check right after start().
		ServiceController<Pressure> service = Robolectric.buildService(Pressure.class, intent).create().startCommand(0, 1);
		idle();
		return service;
	}

	static Pressure bind(ServiceController<Pressure> service) {
		return ((Pressure.LocalBinder) service.get().onBind(service.getIntent())).getService();
	}

	static void reading(float hPa) {
		SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// Events go straight to the listeners registered with the SensorManager, so unlike fix()
		// this needs no idle().
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(barometer).setValues(new float[] {hPa}).setTimestamp(System.nanoTime()).build());
	}

	static void fix(double lat, double lon, double altitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(altitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
		idle();
	}

	/** Lets the main thread and the service's location thread handle all that is sent to them. */
	static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		// The main looper is idled once more because handlers on the other loopers may have posted
		// back to it while they ran.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		StubServer.start();
		List<String> track = Files.readAllLines(Paths.get(System.getProperty("track")));
		boolean hasSensor = track.stream().anyMatch(line -> line.startsWith("pressure,"));
		// The phone gets a barometer only if the track has a pressure line, and GPS switched on
		// only if it has a gps line.
		phone(hasSensor, track.stream().anyMatch(line -> line.startsWith("gps,")));
		ServiceController<Pressure> controller = start(Float.parseFloat(System.getProperty("height", "-9999")),
				System.getProperty("stationId"));
		Pressure service = bind(controller);
		for (String line : track) {
			// For example pressure,1008.4 becomes reading(1008.4f) and gps,52.48,13.26,90,5
			// becomes fix(52.48, 13.26, 90.0, 5f); lines with another first field are skipped, and
			// a gps line with fewer than five fields throws.
			String[] step = line.trim().split(",");
			if (step[0].equals("pressure")) {
				reading(Float.parseFloat(step[1]));
			} else if (step[0].equals("gps")) {
				fix(Double.parseDouble(step[1]), Double.parseDouble(step[2]), Double.parseDouble(step[3]),
						Float.parseFloat(step[4]));
			}
		}
		System.out.println("height: " + ReflectionHelpers.getField(service, "initialHeight")
				+ " (" + service.heightInputType + ")");
		System.out.println("station: " + service.wApiName + ", distance " + service.wApiDistance
				+ " km, reference pressure " + service.initialPressureAPI);
		System.out.println("initialPressure: " + service.initialPressure + ", internet: " + service.internet);
		System.out.println("raw readings: " + service.pressureListAll.size());
		System.out.println("onGet: " + service.onGet());
		System.out.println("dataList (time,lon,lat,accuracy,altitude,reference,onGet,last kept,raw):");
		for (String row : service.dataList) {
			System.out.println(row);
		}
		service.onStop();
		controller.destroy();
		System.out.println("stopped");
	}
}
