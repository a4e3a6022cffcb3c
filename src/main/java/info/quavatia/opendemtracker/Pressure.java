/*
 * Runs as a bound Android service that records barometer readings alongside GPS fixes. Sensor
 * events fill pressureList: the first 20 samples set a start value without outliers, later samples
 * must stay near the last accepted one, and onGet averages the newest twelve while trimming the
 * list. Location fixes arrive on their own handler thread. They first settle a height from an
 * elevation lookup or GPS, then fetch a reference pressure from a weather-station service, which
 * is re-fetched every 600 seconds. Once that reference exists, every fix appends a CSV line to
 * dataList, and status changes go out as local broadcasts with action "status".
 */
package info.quavatia.opendemtracker;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Pressure extends Service implements LocationListener, SensorEventListener{

	
	private LocationManager locationManager;
	private SensorManager sensorManager = null;
	/**
	 * Starting height: the -9999 marker from onStart, later replaced in onLocationChanged by the
	 * looked-up height or the GPS altitude.
	 */
	private Float initialHeight = null;
	/**
	 * Reference pressure text from the weather service. It stays null until the first reply and
	 * becomes the literal "null" after a failed request; any non-null value switches
	 * onLocationChanged from setup to logging.
	 */
	String initialPressureAPI = null;
	/**
	 * Ensures the repeating weather timer is started only once.
	 */
	Boolean weatherAPiStart = false;
	/**
	 * Set when no height was passed in; the first location fix clears it whether or not the lookup
	 * succeeds.
	 */
	private boolean useHeightService = false;

	private Sensor pressure = null;
	private boolean weatherAPi = false;
	/**
	 * Records where initialHeight came from: "manual", "service" or "gps".
	 */
	String heightInputType = "manual";
	String wApiStatus="";
	private boolean timer = false;
	/**
	 * Cleared when the weather request returns "error".
	 */
	public boolean internet=true; 
	Double wApiLon = null;
	Double wApiLat = null;
	Float wApiHeight = null;
	/**
	 * When set, readWeatherApi asks for this station by id; otherwise it asks for the station
	 * nearest wApiLat/wApiLon. After the first nearest-station reply it holds that reply's name
	 * field.
	 */
	String wApiId = null;
	String wApiName = null;
	Double wApiDistance = null;

	
	/**
	 * Last accepted reading and the reference for the jump filter; it stays null until the 21st
	 * sensor event.
	 */
	private Float lastVal =null;
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * presVal first holds a sum and then the average that onGet returns.
	 */
	public Double presVal = 0.0;
	public Double presValNew = 0.0;
	String sensorName = "";
	public Double initialPressure=null;
	/**
	 * Counts sensor events up to 21, then stops changing; presValNew/presValNewCount accumulate
	 * the start-phase mean of the samples that are not outliers.
	 */
	public Integer pressureCounter = 0;
	public Integer presValNewCount = 0; 
	public Double presValTest = 0.0;
	public Float pesValRaw = 0f;
	Date date;
	/**
	 * Every raw reading as "H:mm:ss:SSS,value"; this list is never filtered or trimmed.
	 */
	List<String> pressureListAll;
	
	/**
	 * Shared by onSensorChanged and onGet, which are both synchronized on the service instance.
	 */
	public List<Double> pressureList;
	List<String> dataList;
	
	ScheduledExecutorService serviceTimer;  
	HandlerThread locationThread;
	private String intentText="";
	
	/**
	 * Lets bound clients in the same process reach the service object directly.
	 */
	public class LocalBinder extends Binder {
		Pressure getService() {
            return Pressure.this;
        }
    }


	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	
			// Height comes from the float extra "data"; a null intent yields the -9999 marker.
			float height = intent == null ? -9999 : intent.getExtras().getFloat("data");
			
			// If the "stationId" extra is missing, the code throws inside the try and the
			// exception is ignored; an empty id is skipped too, so wApiId keeps its value.
			try {
				if (intent.getExtras().getString("stationId").length() != 0){
					wApiId = intent.getExtras().getString("stationId");
				}
			}
			catch(Exception e){
				
			}
			initialHeight  = height;
			// -9999 means no height was given, so it is looked up from the location
			if (initialHeight == -9999){
				useHeightService = true;
			}
			else{
				// A manually entered height is also used as the height reported with the weather
				// data.
				wApiHeight=initialHeight;
			}
			
	}
	

	

	
	@Override
	public void onCreate(){ 
	    super.onCreate(); 
	    Toast.makeText(getApplicationContext(), "Service wurde gestartet onCreate", Toast.LENGTH_LONG).show();
    	date = new Date ();
    	dataList = new ArrayList<String> ();
    	locationManager = (LocationManager) getSystemService(LOCATION_SERVICE); 
		// A disabled GPS only triggers the "noGps" broadcast; location updates are still requested
		// below.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { 
			intentText = "noGps";
			Intent intent = new Intent("status");
			sendLocationBroadcast(intent);}
			locationThread = new HandlerThread("location");
			locationThread.start();
			// Updates run on locationThread's looper, so onLocationChanged and the network calls
			// it makes run on that thread.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, locationThread.getLooper());
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			List<Sensor> sensoren = sensorManager.getSensorList(Sensor.TYPE_ALL);
			pressureList = new ArrayList<Double>();
			pressureListAll = new ArrayList<String> ();

			
			
			// Each pressure sensor in the list is registered, but only the last one stays in the
			// pressure field and passes the check in onSensorChanged.
			for (Sensor sensor : sensoren) {
				switch (sensor.getType()) {

				case Sensor.TYPE_PRESSURE:
					sensorName = sensor.getName();
					pressure = sensor;
					sensorManager.registerListener(this,pressure,SensorManager.SENSOR_DELAY_FASTEST);
					break;
				}
			}
			// An empty sensorName means no pressure sensor was found.
			if (sensorName.length() == 0){
				intentText = "noSensor";
				Intent intent = new Intent("status");
				sendLocationBroadcast(intent);
			}
	} 
	

	
	@Override
	public void onDestroy() { 
		super.onDestroy();
		if(sensorManager != null) {
			sensorManager.unregisterListener(this,pressure);
			sensorManager = null;
		}
		
		if(locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager = null;
		}	
		locationThread.quit();
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public synchronized void onSensorChanged(SensorEvent event) {
		if(event.sensor == pressure) {
			// The values are copied because the framework may reuse the event's array.
			float[] pValues = event.values.clone();
			pesValRaw = pValues[0];
			Calendar c = Calendar.getInstance(); 
			String minutes;
			String seconds;
			String millisec="";
			if (c.get(Calendar.MINUTE) < 10){minutes="0"+c.get(Calendar.MINUTE);}
			else{minutes = String.valueOf(c.get(Calendar.MINUTE));}
			if (c.get(Calendar.SECOND) < 10){seconds="0"+c.get(Calendar.SECOND);}
			else{seconds = String.valueOf(c.get(Calendar.SECOND));}
			// Pads milliseconds to three digits, for example 7 becomes "007" and 45 becomes "045";
			// the hour is not padded.
			if (c.get(Calendar.MILLISECOND) < 100){millisec=(c.get(Calendar.MILLISECOND) < 10 ? "00" : "0")+c.get(Calendar.MILLISECOND);}
			else{millisec = String.valueOf(c.get(Calendar.MILLISECOND));}
			pressureListAll.add((String.valueOf(c.get(Calendar.HOUR_OF_DAY))+":"+minutes+":"+seconds+":"+millisec+","+pValues[0]));
			
			// the first 20 values are averaged without outliers to get a start value,
			// later values are only kept if they are close to the last one
			if (pressureCounter < 20){
				pressureCounter=pressureCounter+1;
				pressureList.add((double) pValues[0]);
			}
			else{
				// Runs once, on the 21st event, whose own reading is not stored. For example, with
				// 19 readings of 1013.00 and one of 1014.00 the mean is 1013.05. The outlier
				// differs by 0.95 and is dropped, so lastVal becomes 1013.00. If no sample lies
				// within 0.1 of the mean, the plain mean is used. The 20 start samples stay in
				// pressureList.
				if (pressureCounter == 20){
					Integer listSize = pressureList.size();
					presVal = 0.0;
					for (int i = 0; i < listSize; i++){
						presVal = presVal + pressureList.get(i);
					}
					double presValM = presVal/listSize;
					for (int i = 0; i < listSize; i++){
						presValTest = pressureList.get(i);
						Double presAbs = Math.abs(presValTest - presValM);
						if (presAbs<0.1){
							presValNew = presValNew + presValTest;
							presValNewCount=presValNewCount + 1;
						}
					}
					lastVal = (float) (presValNewCount == 0 ? presValM : presValNew/presValNewCount);
					pressureCounter = pressureCounter + 1;
				}
				else{
					// A reading is accepted only if it is within 0.2 of the last accepted value,
					// so slow drift is followed. After a rejected jump, lastVal does not move, and
					// later readings are compared with the same value.
					Float absDiff = Math.abs(lastVal - pValues[0]);
					if (absDiff < 0.2){
						lastVal = pValues[0];
						pressureList.add((double) pValues[0]);


					}
				}
			}
		}
	}
   
	/**
	 * The first request is made directly by onLocationChanged; this single-thread executor repeats
	 * it every 600 seconds after an initial 600-second delay.
	 */
	private void startTimerApi(){
		serviceTimer = Executors.newSingleThreadScheduledExecutor();
		serviceTimer.scheduleWithFixedDelay(new Runnable()
	    {
	    	@Override
	        public void run()
	        {
				getWeatherApi();
	        }
	    }, 600, 600, TimeUnit.SECONDS);	
	}
	
	/**
	 * Returns null until twelve samples exist, otherwise the mean of the newest twelve. When the
	 * list holds more than 30 entries, the twelve oldest are dropped, so 31 entries become 19.
	 * Every call therefore both reads and shrinks the shared list.
	 */
	public synchronized Double onGet() {
		if (pressureList.size() < 12){
			return null;
		}
		presVal=pressureList.get(pressureList.size()-1)+pressureList.get(pressureList.size()-2)+pressureList.get(pressureList.size()-3)+pressureList.get(pressureList.size()-4)+pressureList.get(pressureList.size()-5)+pressureList.get(pressureList.size()-6)+pressureList.get(pressureList.size()-7)+pressureList.get(pressureList.size()-8)+pressureList.get(pressureList.size()-9)+pressureList.get(pressureList.size()-10)+pressureList.get(pressureList.size()-11)+pressureList.get(pressureList.size()-12);
		presVal = presVal / 12;
		if(pressureList.size() > 30){
			pressureList.remove(0);
			pressureList.remove(0);
			pressureList.remove(0);
			pressureList.remove(0);
			pressureList.remove(0);
			pressureList.remove(0);
			pressureList.remove(0);
			pressureList.remove(0);
			pressureList.remove(0);
			pressureList.remove(0);
			pressureList.remove(0);
			pressureList.remove(0);
		}
		return presVal;

	}
	
	/**
	 * Releases the listeners and shuts down the timer. Any exception is swallowed, for example
	 * when the timer was never started or the managers are already null.
	 */
	public void onStop() {
		try{
            sensorManager.unregisterListener(this,pressure);
            sensorManager = null;

            locationManager.removeUpdates(this);
            locationManager = null;
            serviceTimer.shutdown();
            
		} catch (Exception e) {
        }
	}


	@Override
	public void onLocationChanged(Location loc) {
    
		// Resolves the height on the first fix only. The coordinates are stored first because
		// readHeightService builds its request from them.
		if (useHeightService){
			wApiLon = loc.getLongitude();
			wApiLat = loc.getLatitude();
        	wApiHeight = (float) loc.getAltitude();
			String input = readHeightService();
			try {
			    JSONObject myjson = new JSONObject(input);
			    // Takes the first element of the "height" array. An empty or unparsable reply, as
			    // returned after a failed request, falls back to the GPS altitude.
			    int height = myjson.getJSONArray("height").getInt(0);
			    useHeightService = false;
			    initialHeight  = (float) height;
        		heightInputType = "service";
			}
			catch (JSONException e) {
				initialHeight = wApiHeight;
				heightInputType = "gps";
				useHeightService = false;
				e.printStackTrace();

			}
				
		}
		
	
		// Until a reference pressure exists, each fix rebroadcasts "logging"; the weather lookup
		// is started only on the first such fix.
		if (initialPressureAPI == null){
			intentText = "logging";
			Intent intent = new Intent("status");
			sendLocationBroadcast(intent);
			if (weatherAPiStart == false){
				weatherAPiStart = true;
				startTimerApi();
				wApiLon = loc.getLongitude();
				wApiLat = loc.getLatitude();
				getWeatherApi();
			}	
		}
		
		// The line holds time, longitude, latitude, accuracy, altitude, the reference text, the
		// onGet average (possibly null), lastVal and the raw reading. Calling onGet here also
		// trims pressureList.
		if(initialPressureAPI != null){ 
			Calendar c = Calendar.getInstance(); 
			String minutes;
			String seconds;

			if (c.get(Calendar.MINUTE) < 10){minutes="0"+c.get(Calendar.MINUTE);}
			else{minutes = String.valueOf(c.get(Calendar.MINUTE));}
			if (c.get(Calendar.SECOND) < 10){seconds="0"+c.get(Calendar.SECOND);}
			else{seconds = String.valueOf(c.get(Calendar.SECOND));}
			dataList.add((String.valueOf(c.get(Calendar.HOUR_OF_DAY))+":"+minutes+":"+seconds+","+loc.getLongitude()+","+loc.getLatitude()+","+loc.getAccuracy()+","+loc.getAltitude()+","+initialPressureAPI+","+onGet()+","+lastVal+","+pesValRaw));

		}

	}


	@Override
	public void onProviderDisabled(String provider) {
		
	}


	@Override
	public void onProviderEnabled(String provider) {
		
	}


	@Override
	public void onStatusChanged(String provider,
			int status, Bundle extras) {
		
	}
	
	private void warningAndFinish(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String text = this.getResources().getString(R.string.noGPS);
        builder.setMessage(text);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               dialog.dismiss();
            }
        });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();

	}

	/**
	 * After a failed request, the current device average becomes initialPressure and the reference
	 * text becomes "null", which still starts logging. A nearest-station reply stores distance and
	 * name and makes the name the station id for later requests; the start values are taken only
	 * the first time. With an id already set, each reply only refreshes initialPressureAPI. Parse
	 * errors are printed, and the fields keep their values.
	 */
	public void getWeatherApi(){

	String input = readWeatherApi();
		if (input.equals("error")){
			initialPressure = onGet();
			initialPressureAPI = "null" ;
			internet = false;
		}	
		else{
			
			try {
			    JSONObject obj = new JSONObject(input);
			    if (wApiId == null){
				    wApiDistance = obj.getDouble("distance");
				    wApiName = obj.getString("name");
				    wApiId = obj.getString("name");
				    String pressure  = obj.getString("pressure");
				    if (initialPressureAPI == null){
					    initialPressureAPI = pressure;
						initialPressure = onGet();
				    }
			    }
			    else{
			    	initialPressureAPI = obj.getString("pressure");
			    }
			}
			catch (Exception e) {
				e.printStackTrace();

			}
		}
				
		
	}
/**
 * permitAll lets this network call run on whichever thread calls it. The body lines are joined
 * without separators, and the text "error" is returned on a non-200 status or an exception.
 */
public String readWeatherApi() {
   StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
   StrictMode.setThreadPolicy(policy);
   StringBuilder builder = new StringBuilder();
   HttpClient client = new DefaultHttpClient();
   String url = null;
   if (wApiId == null){
	   url = "http://www.weather-stations.example:8080/wetterStationen/GetNextStation?lat="+wApiLat+"&lon="+wApiLon;
   }
   else{
	   try {
		// The id is URL-encoded because it may be a station name.
		url = "http://www.weather-stations.example:8080/wetterStationen/GetStation?id="+URLEncoder.encode(wApiId, "UTF-8");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}

   }
   HttpGet httpGet = new HttpGet(url);
   try {
     HttpResponse response = client.execute(httpGet);
     StatusLine statusLine = response.getStatusLine();
     int statusCode = statusLine.getStatusCode();
     if (statusCode == 200) {
       HttpEntity entity = response.getEntity();
       InputStream content = entity.getContent();
       BufferedReader reader = new BufferedReader(new InputStreamReader(content));
       String line;
       while ((line = reader.readLine()) != null) {
         builder.append(line);
       }
       reader.close();
     } else {
       builder.append("error");
     }
   } catch (ClientProtocolException e) {
     e.printStackTrace();
     builder.append("error");
   } catch (IOException e) {
     e.printStackTrace();
     builder.append("error");
   }
   client.getConnectionManager().shutdown();
   return builder.toString();
}

/**
 * Sends a single-point JSON shape as an encoded query parameter. On failure it sets the GPS
 * fallback itself and returns an empty string, which then also fails to parse in
 * onLocationChanged.
 */
public String readHeightService() {
	   StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	   StrictMode.setThreadPolicy(policy);
	   StringBuilder builder = new StringBuilder();
	   HttpClient client = new DefaultHttpClient();
	   String url = null;
	   String text = "{\"shape\":[{\"lat\":"+wApiLat+",\"lon\":"+wApiLon+"}]}";

		   try {
			url = "http://elevation.mapzen.com/height?json="+URLEncoder.encode(text, "UTF-8")+"&api_key=YOUR_API_KEY";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			initialHeight = wApiHeight;
			heightInputType = "gps";
		}

	   HttpGet httpGet = new HttpGet(url);
	   try {
	     HttpResponse response = client.execute(httpGet);
	     StatusLine statusLine = response.getStatusLine();
	     int statusCode = statusLine.getStatusCode();
	     if (statusCode == 200) {
	       HttpEntity entity = response.getEntity();
	       InputStream content = entity.getContent();
	       BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	       String line;
	       while ((line = reader.readLine()) != null) {
	         builder.append(line);
	       }
	       reader.close();
	     } else {
	 		initialHeight = wApiHeight;
	 		heightInputType = "gps";
	 		useHeightService = false;
	     }
	   } catch (ClientProtocolException e) {
			initialHeight = wApiHeight;
			heightInputType = "gps";
			useHeightService = false;
			e.printStackTrace();
	   } catch (IOException e) {
			initialHeight = wApiHeight;
			heightInputType = "gps";
			useHeightService = false;
			e.printStackTrace();
	   }
	   client.getConnectionManager().shutdown();
	   return builder.toString();
	}

/**
 * The extra is read from the intentText field, so callers set that field before sending.
 */
private void sendLocationBroadcast(Intent intent) {
	intent.putExtra("status", intentText);
	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	
}
	

}
