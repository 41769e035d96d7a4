/*
 * Connects to a live data stream over a web socket, turns each JSON message into typed sensor
 * readings and passes them to registered callbacks. get_web_socket_list fetches candidate socket
 * urls through the MivetecApi instance, and connect opens one of them, installs handleJSON as the
 * message callback and sends an access token with a device list. handleJSON answers "1" heartbeats
 * and skips the first message, then walks device keys and numeric field ids, handing each field to
 * decode_payload. decode_payload builds one data object per id and gives it to that id's handler,
 * or else to the default handler. The socket, the address and the heartbeat time are static and so
 * shared by all instances, while the handlers and the first-message flag belong to each instance.
 */
package com.mivetec.websocket;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetec.api.model.AccelerationData;
import com.mivetec.api.model.AntCbstData;
import com.mivetec.api.model.AntHrmData;
import com.mivetec.api.model.AwaData;
import com.mivetec.api.model.AwsData;
import com.mivetec.api.model.BatteryLevelData;
import com.mivetec.api.model.CogData;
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

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

public class WebSocketClient {

	/**
	 * Built once, when the class loads, from the server address; the setter below replaces it for
	 * every instance because the field is static.
	 */
	private static String web_socket_address = MivetecApi.server_address() + "/server_listers/web_sockets";
	/**
	 * Static, so a connect or disconnect on any instance replaces or clears the one socket that
	 * every instance's handleJSON replies on.
	 */
	private static WebSocket wss = null;

	/**
	 * Milliseconds since the epoch of the last heartbeat or successful connect; 0 means none,
	 * which makes connected() return false.
	 */
	private static long lastHeartBeat = 0;
	/**
	 * Per instance and never reset, so only the first message this object ever receives is
	 * skipped, even across reconnects.
	 */
	private boolean hadTS = false;

	//Handlers
	private GpsPointHandler gpsPointHandler;
	/**
	 * Each typed handler field is null until its setter is called; a null field makes
	 * decode_payload fall back to defaultHandler, and if that is null too the reading is dropped.
	 */
	private GpsQualityIndicatorHandler gpsQualityIndicatorHandler;
	private GpsQualitySatCountHandler gpsQualitySatCountHandler;
	private GpsQualityHdopHandler gpsQualityHDOPHandler;
	private GpsAltitudeHandler gpsAltitudeHandler;
	private CogHandler cogHandler;
	private HdgmHandler hdgmHandler;
	private HdgHandler hdgHandler;
	private SogHandler sogHandler;
	private StwHandler stwHandler;
	private AwaHandler awaHandler;
	private AwsHandler awsHandler;
	private AntHrmHandler antHRMHandler;
	private AntCbstHandler antCBSTHandler;
	private BatteryLevelHandler batteryLevelHandler;
	private FileStartEndHandler fileStartEndHandler;
	private QuaternionHandler quaternionHandler;
	private AccelerationHandler accelerationHandler;
	private GyroHandler gyroHandler;
	private ForceHandler forceHandler;
	private TorqueHandler torqueHandler;
	private RawJsonHandler rawJSONHandler;
	private DefaultHandler defaultHandler;

	/**
	 * Supplies the HTTP fetch used for the url list and the access token sent during connect.
	 */
	final MivetecApi  api;

	/**
	 * Package-private, so instances are only created from within this package, with the api that
	 * serves their requests.
	 */
	WebSocketClient(MivetecApi api){
		this.api = api;
	}

	public String get_web_socket_address(){
		return web_socket_address;
	}

	public void set_web_socket_address(String web_socket_address){
		WebSocketClient.web_socket_address = web_socket_address;
	}

	/**
	 * Returns the raw response body from the current address as text; get_web_socket_list parses
	 * it.
	 */
	public String web_sockets(){
		return api.getDataFromURL(web_socket_address,false,false);
	}

	/**
	 * Parses the response and keeps only the first top-level element, and only if it is an array,
	 * converting each entry with asText. For example [["u1","u2"],{...}] gives {"u1","u2"}. A
	 * first element that is not an array yields an empty array, while any failure to fetch or
	 * parse yields null.
	 */
	public String[] get_web_socket_list(){
		try{
			String json = web_sockets();
			ArrayList <String> resultList = new ArrayList<String>();
			ObjectMapper map = new ObjectMapper();
			map.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			JsonNode allElements = map.readTree(json);
			//Only the first element of the response holds the list of urls
			Iterator<JsonNode> it = allElements.elements();
			if(it.hasNext()){
				JsonNode nextNode = it.next();
				if(nextNode.isArray()){
					for(JsonNode sub:nextNode){
						resultList.add(sub.asText());
					}
				}
			}
			return resultList.toArray(new String[resultList.size()]);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true only after a socket is open and the auth message is sent. A null return from
	 * webSocket.connect moves on to the next url, but a thrown exception ends the whole attempt at
	 * once with false and leaves wss null. The message handler is attached before the auth is
	 * sent, so replies to the auth reach handleJSON.
	 */
	public boolean connect(WebSocket webSocket,String[] devices){
		boolean   ret = false;
		try{
			String[] web_socket_list= this.get_web_socket_list();
			if(web_socket_list!=null){
				//We try connecting to all the our api web sockets
				for(String url:web_socket_list){
					try{
						wss = webSocket.connect(new URI(url));
					}catch(Exception e){
						System.out.println(e.getMessage());
						e.printStackTrace();
						wss = null;
						return ret;
					}
					if(wss!=null)
					{
						System.out.println("Connected to: "+url);
						break;
					}
				}
				if(wss!=null){
					//Set up in our web socket how to handle incoming messages
					wss.addMessageHandler(new WebSocket.MessageHandler() {
						@Override
						public void handleMessage(String message) {
							handleJSON(message);
						}
					});

					//We wait a second before we send our authentication to the websocket server
					try{
						Thread.sleep(1000);
					}catch(Exception e){}

					// Requires get_access_token to hold a valid token at this point; the devices
					// array is sent as given.
					wss.sendMessage(new AuthRequest(api.get_access_token(),devices).getJSON());

					//We consider our connection alive for now
					lastHeartBeat = System.currentTimeMillis();
					ret = true;
				}
			}else{
				System.out.println("Failed to get list of web socket urls");
			}
		}catch(Exception ex){
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Serialized by Gson, which writes the two fields under their Java names, so the server
	 * receives the keys access_token and devices; with Gson's default settings a null field is
	 * left out of the output.
	 */
	class AuthRequest{
		String access_token;
		String[] devices;

		public AuthRequest(String access_token,String[] devices){
			this.access_token = access_token;
			this.devices = devices;
		}
		public String getJSON(){
			return new com.google.gson.Gson().toJson(this);
		}

	}

	/**
	 * Without a prior successful connect, or when called twice, there is no socket to close.
	 */
	public void disconnect(){
		// Resetting lastHeartBeat to 0 makes connected() report false right away instead of
		// waiting out the 60-second window.
		if(wss!=null)
			wss.disconnect();
		wss = null;
		lastHeartBeat = 0;
	}

	/**
	 * True while less than 60000 ms have passed since the last heartbeat: a heartbeat at time T
	 * reads as connected at T+59999 and as disconnected at T+60000. Nothing here checks the socket
	 * itself.
	 */
	public boolean connected(){
		return System.currentTimeMillis() - lastHeartBeat < 60000;
	}

	/**
	 * Runs for every text message the socket delivers. A heartbeat does not return early: if no
	 * message has come yet it is the one skipped as the first message, and otherwise it reaches
	 * the raw handler as "1". Parsed as JSON it is a number node with no elements, so nothing is
	 * decoded. Other messages are expected as a container of nodes, each keyed by a device, whose
	 * values hold objects keyed by numeric field id.
	 */
	public void handleJSON(String msg){
		try{
			//we check if we got a heartbeat
			if(Integer.parseInt(msg)==1){
				//we update our last heartbeat info and send a heartbeat of "1" back
				lastHeartBeat = System.currentTimeMillis();
				// Needs wss to be set; if it is null, the exception lands in the catch below and
				// the heartbeat time has already been updated.
				wss.sendMessage("1");
			}
		}catch(Exception ex){
			//well, it wasn't a heartbeat then.
		}
		//the first data the websocket receives is a timestamp, we don't care about this
		if(!hadTS){
			try{
				hadTS = true;
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			try{
				//We tell our raw JSON handler we have data
				if(rawJSONHandler!=null)
					rawJSONHandler.handleData(msg);

				//Lets parse the JSON
				ObjectMapper map = new ObjectMapper();
				map.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				// Example: [{"dev1":{"6":{"t":[1000],"1":[182.5]}}}] yields node {"dev1":...},
				// data point {"6":...}, field id 6 and a CogData for dev1 at 1000 with value
				// 182.5.
				Iterator <JsonNode> allNodes = map.readTree(msg).elements();
				while(allNodes.hasNext()){
					JsonNode node = allNodes.next();

					Iterator<JsonNode> dataPoints =  node.elements();
					Iterator<String> name =  node.fieldNames();
					if(!name.hasNext())
						continue;
					// Only the node's first field name is read, so every data point in this node
					// is tagged with that one device key.
					String dev_key = name.next();
					while(dataPoints.hasNext()){
						JsonNode datapoint = dataPoints.next();

						Iterator<String> fieldNames = datapoint.fieldNames();
						Iterator<JsonNode> fieldData = datapoint.elements();

						// Names and values come back in the same document order, so they pair up
						// by position; both are taken before the field is decoded.
						while(fieldData.hasNext() && fieldNames.hasNext()){
							JsonNode fieldValue = fieldData.next();
							try{
								// A field name that is not an integer throws here, and so does a
								// field whose expected keys are missing in decode_payload; either
								// way that one field is skipped and the loop continues with the
								// next.
								int field_id = Integer.parseInt(fieldNames.next());
								decode_payload(field_id,dev_key,fieldValue);
							}catch(Exception e){}
						}
					}
				}

			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Every value is read from the first element of an array under a numeric string key, and the
	 * timestamp from the first element of "t". The asLong and asDouble defaults act as "could not
	 * read" markers: a reading equal to its marker is not dispatched. A missing key makes get
	 * return null and throws, which the caller swallows.
	 */
	void decode_payload(int field_id,String dev_key,JsonNode nextNode){
		// path never returns null, so a missing "t" or an empty array gives the default 0 instead
		// of throwing.
		Long ts = nextNode.path("t").path(0).asLong(0);

		//Don't send out a message if we don't have a timestamp
		if(ts!=0 || field_id==16){

			// Ids outside 1 to 21 match no case and are ignored without notice.
			switch(field_id){
				case 1://GPS POINT
					double lon = nextNode.get("1").get(0).asDouble(-999.9);
					double lat = nextNode.get("2").get(0).asDouble(-999.9);
					if(lon!=-999.9 && lat!=-999.9){
						if(gpsPointHandler != null)
							gpsPointHandler.handleData(new GpsPointData(dev_key,ts, lat,lon));
						else if(defaultHandler != null)
							defaultHandler.handleData(new GpsPointData(dev_key,ts, lat,lon));
					}
					break;
				case 2://GPS Quality Indicator
					int qi = nextNode.get("1").get(0).asInt(-999);
					if(qi!=-999){
						if(gpsQualityIndicatorHandler != null)
							gpsQualityIndicatorHandler.handleData(new GpsQualityIndicatorData(dev_key,ts, qi));
						else if(defaultHandler != null)
							defaultHandler.handleData(new GpsQualityIndicatorData(dev_key,ts, qi));
					}
					break;
				case 3://GPS Quality SatCount
					int satCount = nextNode.get("1").get(0).asInt(-999);
					if(satCount!=-999){
						if(gpsQualitySatCountHandler != null)
							gpsQualitySatCountHandler.handleData(new GpsQualitySatCountData(dev_key,ts, satCount));
						else if(defaultHandler != null)
							defaultHandler.handleData(new GpsQualitySatCountData(dev_key,ts, satCount));
					}
					break;
				case 4://GPS Quality HDOP
					double hdop = nextNode.get("1").get(0).asDouble(-999.9);
					if(hdop!=-999.9){
						if(gpsQualityHDOPHandler != null)
							gpsQualityHDOPHandler.handleData(new GpsQualityHdopData(dev_key,ts, hdop));
						else if(defaultHandler != null)
							defaultHandler.handleData(new GpsQualityHdopData(dev_key,ts, hdop));
					}
					break;
				case 5://GPS Altitude
					double alt = nextNode.get("1").get(0).asDouble(-999.9);
					if(alt!=-999.9){
						if(gpsAltitudeHandler != null)
							gpsAltitudeHandler.handleData(new GpsAltitudeData(dev_key,ts, alt));
						else if(defaultHandler != null)
							defaultHandler.handleData(new GpsAltitudeData(dev_key,ts, alt));
					}
					break;
				case 6://COG
					double cog = nextNode.get("1").get(0).asDouble(-999.9);
					if(cog!=-999.9){
						if(cogHandler != null)
							cogHandler.handleData(new CogData(dev_key,ts, cog));
						else if(defaultHandler != null)
							defaultHandler.handleData(new CogData(dev_key,ts, cog));
					}
					break;
				case 7://HDGM
					double hdgm = nextNode.get("1").get(0).asDouble(-999.9);
					if(hdgm!=-999.9){
						if(hdgmHandler != null)
							hdgmHandler.handleData(new HdgmData(dev_key,ts, hdgm));
						else if(defaultHandler != null)
							defaultHandler.handleData(new HdgmData(dev_key,ts, hdgm));
					}
					break;
				case 8://HDG
					double hdg = nextNode.get("1").get(0).asDouble(-999.9);
					if(hdg!=-999.9){
						if(hdgHandler != null)
							hdgHandler.handleData(new HdgData(dev_key,ts, hdg));
						else if(defaultHandler != null)
							defaultHandler.handleData(new HdgData(dev_key,ts, hdg));
					}
					break;
				case 9://SOG
					double sog = nextNode.get("1").get(0).asDouble(-999.9);
					if(sog!=-999.9){
						if(sogHandler != null)
							sogHandler.handleData(new SogData(dev_key,ts, sog));
						else if(defaultHandler != null)
							defaultHandler.handleData(new SogData(dev_key,ts, sog));
					}
					break;
				case 10://STW
					double stw = nextNode.get("1").get(0).asDouble(-999.9);
					if(stw!=-999.9){
						if(stwHandler != null)
							stwHandler.handleData(new StwData(dev_key,ts, stw));
						else if(defaultHandler != null)
							defaultHandler.handleData(new StwData(dev_key,ts, stw));
					}
					break;
				case 11://AWA
					double awa = nextNode.get("1").get(0).asDouble(-999.9);
					if(awa!=-999.9){
						if(awaHandler != null)
							awaHandler.handleData(new AwaData(dev_key,ts, awa));
						else if(defaultHandler != null)
							defaultHandler.handleData(new AwaData(dev_key,ts, awa));
					}
					break;
				case 12://AWS
					double aws = nextNode.get("1").get(0).asDouble(-999.9);
					if(aws!=-999.9){
						if(awsHandler != null)
							awsHandler.handleData(new AwsData(dev_key,ts, aws));
						else if(defaultHandler != null)
							defaultHandler.handleData(new AwsData(dev_key,ts, aws));
					}
					break;
				case 13://ANT HRM
					int sensor_id = nextNode.get("1").get(0).asInt(-999);
					int rr = nextNode.get("2").get(0).asInt(-999);
					int bpm = nextNode.get("3").get(0).asInt(-999);
					if(bpm!=-999 && rr!=-999 && sensor_id!=-999){
						if(antHRMHandler != null)
							antHRMHandler.handleData(new AntHrmData(dev_key,ts, sensor_id,rr,bpm));
						else if(defaultHandler != null)
							defaultHandler.handleData(new AntHrmData(dev_key,ts, sensor_id,rr,bpm));
					}
					break;
				case 14://ANT CBST
					double cbst = nextNode.get("1").get(0).asDouble(-999.9);
					if(cbst!=-999.9){
						if(antCBSTHandler != null)
							antCBSTHandler.handleData(new AntCbstData(dev_key,ts, cbst));
						else if(defaultHandler != null)
							defaultHandler.handleData(new AntCbstData(dev_key,ts, cbst));
					}
					break;
				case 15://BATTERY PERCENT
					double battery = nextNode.get("1").get(0).asDouble(-999.9);
					if(battery!=-999.9){
						if(batteryLevelHandler != null)
							batteryLevelHandler.handleData(new BatteryLevelData(dev_key,ts, battery));
						else if(defaultHandler != null)
							defaultHandler.handleData(new BatteryLevelData(dev_key,ts, battery));
					}
					break;
				case 16://FILE START END
					// asText gives a string for any node, so these three are never null; only a
					// fileSize of -999 stops the dispatch.
					String fid = nextNode.get("1").get(0).asText();// File id
					String did = nextNode.get("2").get(0).asText();// Device id
					String fileName = nextNode.get("3").get(0).asText(); //Filename
					int fileSize = nextNode.get("4").get(0).asInt(-999);//Filesize
					if(fid!=null && did!=null && fileName!=null && fileSize!=-999){
						if(fileStartEndHandler != null)
							fileStartEndHandler.handleData(new FileStartEndData(dev_key,fid,did,fileName,fileSize));
						else if(defaultHandler != null)
							defaultHandler.handleData(new FileStartEndData(dev_key,fid,did,fileName,fileSize));
					}
					break;
				case 17: //Quaternion
					// The JSON keys "1" to "4" are read in w, x, y, z order, and all four must be
					// readable before the reading is sent.
					double w = nextNode.get("1").get(0).asDouble(-999.9);//WXYZ
					double x = nextNode.get("2").get(0).asDouble(-999.9);
					double y = nextNode.get("3").get(0).asDouble(-999.9);
					double z = nextNode.get("4").get(0).asDouble(-999.9);
					if(w!=-999.9 && x!=-999.9 && y!=-999.9 && z != -999.9){
						if(quaternionHandler != null)
							quaternionHandler.handleData(new QuaternionData(dev_key, ts,w,x,y,z));
						else if(defaultHandler != null)
							defaultHandler.handleData(new QuaternionData(dev_key, ts,w,x,y,z));
					}
					break;
				case 18: //Acceleration
					// These locals are reused from the quaternion case, which is legal because
					// Java switch cases share one scope.
					x = nextNode.get("1").get(0).asDouble(-999.9);//XYZ
					y = nextNode.get("2").get(0).asDouble(-999.9);
					z = nextNode.get("3").get(0).asDouble(-999.9);
					// Acceleration is sent unless all three axes are unreadable, so one or two
					// axes may reach the handler as -999.9; gyro and force below instead require
					// every axis.
					if(!(x==-999.9 && y == -999.9 && z==-999.9)){
						if(accelerationHandler != null)
							accelerationHandler.handleData(new AccelerationData(dev_key, ts,x,y,z));
						else if(defaultHandler != null)
							defaultHandler.handleData(new AccelerationData(dev_key, ts,x,y,z));
					}
					break;
				case 19: //Gyro
					x = nextNode.get("1").get(0).asDouble(-999.9);//XYZ
					y = nextNode.get("2").get(0).asDouble(-999.9);
					z = nextNode.get("3").get(0).asDouble(-999.9);
					if(x!=-999.9 && y != -999.9 && z!=-999.9){
						if(gyroHandler != null)
							gyroHandler.handleData(new GyroData(dev_key, ts,x,y,z));
						else if(defaultHandler != null)
							defaultHandler.handleData(new GyroData(dev_key, ts,x,y,z));
					}
					break;
				case 20: //Force
					x = nextNode.get("1").get(0).asDouble(-999.9);//XYZ
					y = nextNode.get("2").get(0).asDouble(-999.9);
					z = nextNode.get("3").get(0).asDouble(-999.9);
					if(x!=-999.9 && y != -999.9 && z!=-999.9){
						if(forceHandler != null)
							forceHandler.handleData(new ForceData(dev_key, ts,x,y,z));
						else if(defaultHandler != null)
							defaultHandler.handleData(new ForceData(dev_key, ts,x,y,z));
					}
					break;
				case 21: //Torque
					double torque = nextNode.get("1").get(0).asDouble(-999.9);
					if(torque!=-999.9){
						if(torqueHandler != null)
							torqueHandler.handleData(new TorqueData(dev_key, ts,torque));
						else if(defaultHandler != null)
							defaultHandler.handleData(new TorqueData(dev_key, ts,torque));
					}
					break;
			}
		}
	}

	/**
	 * Stops raw message delivery; parsing and typed dispatch in handleJSON go on unchanged.
	 */
	public void removeRawJSONHandler(){
		rawJSONHandler = null;
	}

	/**
	 * Afterwards, readings whose type has no dedicated handler are dropped.
	 */
	public void removeDefaultHandler(){
		defaultHandler = null;
	}

	/**
	 * Each remove method below nulls one field, sending later readings of that type to the default
	 * handler if one is set.
	 */
	public void removeGPSPointHandler(){
		gpsPointHandler = null;
	}
	public void removeGPSQualityIndicatorHandler(){
		gpsQualityIndicatorHandler = null;
	}
	public void removeGPSQualitySatCountHandler(){
		gpsQualitySatCountHandler = null;
	}
	public void removeGPSQualityHDOPHandler(){
		gpsQualityHDOPHandler = null;
	}
	public void removeGPSAltitudeHandler(){
		gpsAltitudeHandler = null;
	}
	public void removeCOGHandler(){
		cogHandler = null;
	}
	public void removeHDGMHandler(){
		hdgmHandler = null;
	}
	public void removeHDGHandler(){
		hdgHandler = null;
	}
	public void removeSOGHandler(){
		sogHandler = null;
	}
	public void removeSTWHandler(){
		stwHandler = null;
	}
	public void removeAWAHandler(){
		awaHandler = null;
	}
	public void removeAWSHandler(){
		awsHandler = null;
	}
	public void removeANTHRMHandler(){
		antHRMHandler = null;
	}
	public void removeANTCBSTHandler(){
		antCBSTHandler = null;
	}
	public void removeBatteryLevelHandler(){
		batteryLevelHandler = null;
	}
	public void removeFileStartEndHandler(){
		fileStartEndHandler = null;
	}
	public void removeQuaternionHandler(){
		quaternionHandler = null;
	}
	public void removeAccelerationHandler(){
		accelerationHandler = null;
	}
	public void removeGyroHandler(){
		gyroHandler = null;
	}
	public void removeForceHandler(){
		forceHandler = null;
	}
	public void removeTorqueHandler(){
		torqueHandler = null;
	}
	/**
	 * Receives every message after the first, before any parsing, including heartbeat strings and
	 * messages that fail to parse.
	 */
	public void setRawJSONHandler(RawJsonHandler jsonHandler){
		this.rawJSONHandler = jsonHandler;
	}
	/**
	 * The default handler gets the same typed object a dedicated handler would get, passed as
	 * Object, so callers must check its class.
	 */
	public void setDefaultHandler(DefaultHandler h){
		new Throwable("Setting default handler").printStackTrace();
		this.defaultHandler = h;
	}
	/**
	 * Each setter below replaces any earlier handler of its type; only one handler per type is
	 * kept, and it is read anew for each decoded field.
	 */
	public void setGPSPointHandler(GpsPointHandler h){
		this.gpsPointHandler = h;
	}
	public void setGPSQualityIndicatorHandler(GpsQualityIndicatorHandler h){
		this.gpsQualityIndicatorHandler = h;
	}
	public void setGPSQualitySatCountHandler(GpsQualitySatCountHandler h){
		this.gpsQualitySatCountHandler = h;
	}
	public void setGPSQualityHDOPHandler(GpsQualityHdopHandler h){
		this.gpsQualityHDOPHandler = h;
	}
	public void setGPSAltitudeHandler(GpsAltitudeHandler h){
		this.gpsAltitudeHandler = h;
	}
	public void setCOGHandler(CogHandler h){
		this.cogHandler = h;
	}
	public void setHDGMHandler(HdgmHandler h){
		this.hdgmHandler = h;
	}
	public void setHDGHandler(HdgHandler h){
		this.hdgHandler = h;
	}
	public void setSOGHandler(SogHandler h){
		this.sogHandler = h;
	}
	public void setSTWHandler(StwHandler h){
		this.stwHandler = h;
	}
	public void setAWAHandler(AwaHandler h){
		this.awaHandler = h;
	}
	public void setAWSHandler(AwsHandler h){
		this.awsHandler = h;
	}
	public void setANTHRMHandler(AntHrmHandler h){
		this.antHRMHandler = h;
	}
	public void setANTCBSTHandler(AntCbstHandler h){
		this.antCBSTHandler = h;
	}
	public void setBatteryLevelHandler(BatteryLevelHandler h){
		this.batteryLevelHandler = h;
	}
	public void setFileStartEndHandler(FileStartEndHandler h){
		this.fileStartEndHandler = h;
	}
	public void setQuaternionHandler(QuaternionHandler h){
		this.quaternionHandler = h;
	}
	public void setAccelerationHandler(AccelerationHandler h){
		this.accelerationHandler = h;
	}
	public void setGyroHandler(GyroHandler h){
		this.gyroHandler = h;
	}
	public void setForceHandler(ForceHandler h){
		this.forceHandler = h;
	}
	public void setTorqueHandler(TorqueHandler h){
		this.torqueHandler = h;
	}

	//Handlers
	public static interface RawJsonHandler {
		/**
		 * Called with the message text exactly as received.
		 */
		public abstract void handleData(String raw_json);
	}
	/**
	 * Called only for readings whose own handler field is null.
	 */
	public static interface DefaultHandler {
		public abstract void handleData(Object data);
	}
	public static interface GpsPointHandler {
		/**
		 * Latitude comes before longitude in the data constructor, the reverse of the JSON order,
		 * where "1" holds longitude and "2" latitude.
		 */
		public abstract void handleData(GpsPointData data);
	}
	public static interface GpsQualityIndicatorHandler {
		public abstract void handleData(GpsQualityIndicatorData data);
	}
	public static interface GpsQualitySatCountHandler {
		public abstract void handleData(GpsQualitySatCountData data);
	}
	public static interface GpsQualityHdopHandler {
		public abstract void handleData(GpsQualityHdopData data);
	}
	public static interface GpsAltitudeHandler {
		public abstract void handleData(GpsAltitudeData data);
	}
	public static interface CogHandler {
		public abstract void handleData(CogData data);
	}
	public static interface HdgmHandler {
		public abstract void handleData(HdgmData data);
	}
	public static interface HdgHandler {
		public abstract void handleData(HdgData data);
	}
	public static interface SogHandler {
		public abstract void handleData(SogData data);
	}
	public static interface StwHandler {
		public abstract void handleData(StwData data);
	}
	public static interface AwaHandler {
		public abstract void handleData(AwaData data);
	}
	public static interface AwsHandler {
		public abstract void handleData(AwsData data);
	}
	public static interface AntHrmHandler {
		/**
		 * The JSON keys "1", "2" and "3" map in order to sensor id, rr and bpm, and all three must
		 * be readable.
		 */
		public abstract void handleData(AntHrmData data);
	}
	public static interface AntCbstHandler {
		public abstract void handleData(AntCbstData data);
	}
	public static interface BatteryLevelHandler {
		public abstract void handleData(BatteryLevelData data);
	}
	public static interface FileStartEndHandler {
		/**
		 * The only handler whose data carries no timestamp; its JSON keys "1" to "4" map to file
		 * id, device id, file name and size.
		 */
		public abstract void handleData(FileStartEndData data);
	}
	public static interface QuaternionHandler {
		public abstract void handleData(QuaternionData data);
	}
	public static interface AccelerationHandler {
		public abstract void handleData(AccelerationData data);
	}
	public static interface GyroHandler {
		public abstract void handleData(GyroData data);
	}
	public static interface ForceHandler {
		public abstract void handleData(ForceData data);
	}
	public static interface TorqueHandler {
		public abstract void handleData(TorqueData data);
	}

}
