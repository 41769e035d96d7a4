package com.mivetec.websocket;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetec.api.model.AccelerationData;
import com.mivetec.api.model.AccountDetails;
import com.mivetec.api.model.AntCbstData;
import com.mivetec.api.model.AntHrmData;
import com.mivetec.api.model.ApiDevice;
import com.mivetec.api.model.AwaData;
import com.mivetec.api.model.AwsData;
import com.mivetec.api.model.BatteryLevelData;
import com.mivetec.api.model.CogData;
import com.mivetec.api.model.DataType;
import com.mivetec.api.model.FileStartEndData;
import com.mivetec.api.model.ForceData;
import com.mivetec.api.model.GpsAltitudeData;
import com.mivetec.api.model.GpsPointData;
import com.mivetec.api.model.GpsQualityHdopData;
import com.mivetec.api.model.GpsQualityIndicatorData;
import com.mivetec.api.model.GpsQualitySatCountData;
import com.mivetec.api.model.GyroData;
import com.mivetec.api.model.HdgData;
import com.mivetec.api.model.HdgmData;
import com.mivetec.api.model.QuaternionData;
import com.mivetec.api.model.SogData;
import com.mivetec.api.model.StwData;
import com.mivetec.api.model.TorqueData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Client of the sensor server for one access token: plain HTTP GETs returning JSON, and the
 * websocket client that streams live data.
 *
 * REST calls (all GET, with the header "Authorization: Bearer <token>"), relative to
 * server_address():
 * - /api/account                  {"id":1,"first_name":"..","surname":"..","email":".."}
 * - /api/devices                  [{"name":"..","serial_number":".."}, ...]  (the account's devices)
 * - /api/devices/available        same shape (devices the account can add)
 * - /api/data?start=<ms>&end=<ms>&serials=S1,S2&types=COG,SOG
 *                                 {"S1":{"COG":[{"t":<ms>,"1":<value>}, ...], ...}, ...}
 *   Each item holds "t" (epoch ms, UTC) and its values under the same numeric keys as the websocket
 *   frames ("1" longitude and "2" latitude for GPS_LAT_LONG, "1" for single values, and so on).
 */
public class MivetecApi {

	/**
	 * The server every address starts with, unless the system property "mivetec.server" names
	 * another one (for example http://127.0.0.1:8080).
	 */
	static final String DEFAULT_SERVER_ADDRESS = "https://www.sensor-server.example";
	/**
	 * Used by login_address only while the "mivetec.server" property is unset.
	 */
	static final String DEFAULT_LOGIN_ADDRESS = "https://login.example";

	/**
	 * Fixed for the life of this object. Another token needs a new MivetecApi, and with it a new
	 * websocket client.
	 */
	private final String access_token;
	private final WebSocketClient webSocketClient;
	private final ObjectMapper mapper;

	public MivetecApi(String access_token){
		this.access_token = access_token;
		// The client receives this before mapper is assigned, so its constructor must not call
		// back into this object.
		this.webSocketClient = new WebSocketClient(this);
		mapper = new ObjectMapper();
		// Extra JSON fields from the server are ignored instead of failing the read.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Jackson binds JSON straight into fields, private ones included, so the model classes
		// need no setters. JSON names must match the field names, as in first_name.
		mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
	}

	/**
	 * The one setting for the server address used by the REST calls and the websocket server list.
	 */
	public static String server_address(){
		// Read on every call, so changing the property at runtime affects the next request.
		return System.getProperty("mivetec.server", DEFAULT_SERVER_ADDRESS);
	}

	/**
	 * The sign-in page's server: the one the code names, or, when "mivetec.server" is set, that
	 * server too.
	 */
	public static String login_address(){
		return System.getProperty("mivetec.server", DEFAULT_LOGIN_ADDRESS);
	}

	public String get_access_token(){
		return access_token;
	}

	/**
	 * The same client is returned on every call.
	 */
	public WebSocketClient web_socket(){
		return webSocketClient;
	}

	/**
	 * A new wrapper on each call. It keeps no state of its own.
	 */
	public Account account(){
		return new Account();
	}

	public Devices devices(){
		return new Devices();
	}

	public Data data(){
		return new Data();
	}

	/**
	 * GETs the URL and returns the body, or null when the request fails or the status is not 200.
	 * With use_token the access token is sent as a bearer token; with log_response the body is
	 * printed.
	 */
	public String getDataFromURL(String url, boolean use_token, boolean log_response){
		HttpURLConnection connection = null;
		try{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			// Waits up to 10 s to connect and 30 s between reads. A timeout lands in the catch
			// below and returns null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", "application/json");
			if(use_token)
				connection.setRequestProperty("Authorization", "Bearer " + access_token);
			// getResponseCode sends the request. Any status other than 200, other 2xx codes
			// included, returns null.
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK){
				System.out.println("GET " + url + " returned " + code);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads to the end of the stream in 8 KB chunks and holds the whole body in memory.
			byte[] buffer = new byte[8192];
			int n;
			while((n = in.read(buffer)) != -1){
				out.write(buffer, 0, n);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the response declares.
			String body = out.toString("UTF-8");
			if(log_response)
				System.out.println("GET " + url + ": " + body);
			return body;
		}catch(Exception ex){
			System.out.println("GET " + url + " failed: " + ex.getMessage());
			return null;
		}finally{
			// Runs on every path. disconnect may close the underlying socket instead of leaving it
			// for reuse.
			if(connection != null)
				connection.disconnect();
		}
	}

	private String api_url(String path){
		// With path "/devices", this gives "<server>/api/devices".
		return server_address() + "/api" + path;
	}

	private static String encode(String value) throws Exception{
		// UTF-8 is always supported, so the declared exception does not occur in practice. Commas
		// are encoded, so "S1,S2" is sent as "S1%2CS2".
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * These are inner classes: each instance uses the token and mapper of the MivetecApi that made
	 * it.
	 */
	public class Account{
		/**
		 * Returns null when the details cannot be fetched or read.
		 */
		public AccountDetails getDetails(){
			try{
				String json = getDataFromURL(api_url("/account"), true, false);
				if(json == null)
					return null;
				return mapper.readValue(json, AccountDetails.class);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return null;
		}
	}

	public class Devices{
		public ArrayList<ApiDevice> getDevices(){
			return getList(api_url("/devices"));
		}

		public ArrayList<ApiDevice> getAvailableDevices(){
			return getList(api_url("/devices/available"));
		}

		/**
		 * An empty list when the request fails.
		 */
		private ArrayList<ApiDevice> getList(String url){
			// Never null. It stays empty on any failure.
			ArrayList<ApiDevice> result = new ArrayList<ApiDevice>();
			try{
				String json = getDataFromURL(url, true, false);
				if(json != null)
					result.addAll(Arrays.asList(mapper.readValue(json, ApiDevice[].class)));
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return result;
		}
	}

	public class Data{
		/**
		 * Returns, per serial, the items of each type the server sent, oldest first as served. Types
		 * the server leaves out are absent from the inner map. Empty when the request fails.
		 */
		public TreeMap<String, TreeMap<DataType, ArrayList<Object>>> getData(long start, long end, String[] serials, DataType[] types){
			// A TreeMap, so serials come out in string order and types in DataType declaration
			// order, not in the server's order.
			TreeMap<String, TreeMap<DataType, ArrayList<Object>>> result = new TreeMap<String, TreeMap<DataType, ArrayList<Object>>>();
			try{
				StringBuilder serialList = new StringBuilder();
				// Null serials are skipped. A null array, or a null entry in types, throws inside
				// the try and gives an empty result.
				for(String s : serials){
					if(s == null)
						continue;
					if(serialList.length() > 0)
						serialList.append(',');
					serialList.append(s);
				}
				StringBuilder typeList = new StringBuilder();
				for(DataType t : types){
					if(typeList.length() > 0)
						typeList.append(',');
					// The enum constant names are sent as they are, so they must match the
					// server's type names.
					typeList.append(t.name());
				}
				// start and end go out as raw epoch ms, with no check that start <= end. If every
				// serial is null, "serials=" is sent empty.
				String url = api_url("/data") + "?start=" + start + "&end=" + end
						+ "&serials=" + encode(serialList.toString()) + "&types=" + encode(typeList.toString());
				String json = getDataFromURL(url, true, false);
				if(json == null)
					return result;
				JsonNode root = mapper.readTree(json);
				Iterator<Map.Entry<String, JsonNode>> devices = root.fields();
				while(devices.hasNext()){
					Map.Entry<String, JsonNode> device = devices.next();
					String serial = device.getKey();
					TreeMap<DataType, ArrayList<Object>> byType = new TreeMap<DataType, ArrayList<Object>>();
					Iterator<Map.Entry<String, JsonNode>> lists = device.getValue().fields();
					while(lists.hasNext()){
						Map.Entry<String, JsonNode> list = lists.next();
						DataType type;
						try{
							// Keys that do not exactly match a DataType name, case included, are
							// skipped. A type the client does not know therefore does not fail the
							// read.
							type = DataType.valueOf(list.getKey());
						}catch(IllegalArgumentException unknown){
							continue;
						}
						ArrayList<Object> items = new ArrayList<Object>();
						// Meant for an array. An object node yields its field values here, and a
						// scalar yields nothing.
						for(JsonNode item : list.getValue()){
							items.add(toItem(serial, type, item));
						}
						byType.put(type, items);
					}
					result.put(serial, byType);
				}
			}catch(Exception ex){
				// A failure partway keeps the serials already added, so the result can be partial
				// instead of empty.
				ex.printStackTrace();
			}
			return result;
		}

		private Object toItem(String serial, DataType type, JsonNode n){
			// A missing or non-numeric "t" becomes 0. Other missing keys read as 0 through path().
			Long ts = n.path("t").asLong(0);
			switch(type){
				case GPS_LAT_LONG:
					// "2" is passed first as latitude and "1" as longitude.
					// {"t":5,"1":4.5,"2":52.1} gives latitude 52.1 and longitude 4.5.
					return new GpsPointData(serial, ts, n.path("2").asDouble(), n.path("1").asDouble());
				case GPS_QUALITY_INDICATOR:
					return new GpsQualityIndicatorData(serial, ts, n.path("1").asInt());
				case GPS_QUALITY_SAT_COUNT:
					return new GpsQualitySatCountData(serial, ts, n.path("1").asInt());
				case GPS_QUALITY_HDOP:
					return new GpsQualityHdopData(serial, ts, n.path("1").asDouble());
				case GPS_ALTITUDE:
					return new GpsAltitudeData(serial, ts, n.path("1").asDouble());
				case COG:
					return new CogData(serial, ts, n.path("1").asDouble());
				case HDGM:
					return new HdgmData(serial, ts, n.path("1").asDouble());
				case HDG:
					return new HdgData(serial, ts, n.path("1").asDouble());
				case SOG:
					return new SogData(serial, ts, n.path("1").asDouble());
				case STW:
					return new StwData(serial, ts, n.path("1").asDouble());
				case AWA:
					return new AwaData(serial, ts, n.path("1").asDouble());
				case AWS:
					return new AwsData(serial, ts, n.path("1").asDouble());
				case ANT_HRM:
					return new AntHrmData(serial, ts, n.path("1").asInt(), n.path("2").asInt(), n.path("3").asInt());
				case ANT_CBST:
					return new AntCbstData(serial, ts, n.path("1").asDouble());
				case BATTERY_LEVEL:
					return new BatteryLevelData(serial, ts, n.path("1").asDouble());
				case FILE_START_END:
					// Carries no timestamp: "t" is read above but not passed.
					return new FileStartEndData(serial, n.path("1").asText(), n.path("2").asText(), n.path("3").asText(), n.path("4").asInt());
				case QUATERNION:
					return new QuaternionData(serial, ts, n.path("1").asDouble(), n.path("2").asDouble(), n.path("3").asDouble(), n.path("4").asDouble());
				case ACCELERATION:
					return new AccelerationData(serial, ts, n.path("1").asDouble(), n.path("2").asDouble(), n.path("3").asDouble());
				case GYRO:
					return new GyroData(serial, ts, n.path("1").asDouble(), n.path("2").asDouble(), n.path("3").asDouble());
				case FORCE:
					return new ForceData(serial, ts, n.path("1").asDouble(), n.path("2").asDouble(), n.path("3").asDouble());
				// Every type without its own case, not only TORQUE, becomes TorqueData built from
				// key "1".
				default:
					return new TorqueData(serial, ts, n.path("1").asDouble());
			}
		}
	}
}
