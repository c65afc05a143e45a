package com.renneren.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renneren.taxi.entity.Driver;
import com.renneren.taxi.entity.Taxi;
import com.renneren.util.JSONSerializer;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A client_service?all=true reply read as ServiceApiManager reads it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJsonTest {

	private static final String REPLY = ("{'status':1,"
			+ "'service':{'@Class':'com.renneren.entity.Service','id':41,'creationTime':1700000000000,'type':'BASIC','requestType':'APP',"
			+ "'status':'STARTED','subStatus':'FINISHING_BY_DRIVER','clientId':12,'clientName':'Ana','clientRating':4.5,'taxiId':7,"
			+ "'originAddress':'Cra 7 # 45-10','originLatitude':4.6321,'originLongitude':-74.0652,"
			+ "'destinationAddress':'Calle 100','destinationLatitude':4.6865,'destinationLongitude':-74.0451,"
			+ "'cost':12500,'partialCost':9000,'tip':1000,'distance':5.3,'duration':17,'arrivalTime':4,'hours':1,'verificationCode':4821,"
			+ "'vehicleModel':2015,'car':true,'van':true,'vehicleRating':4.0,'driverRating':3.5,"
			+ "'doorToDoor':true,'normal':true,'premium':true,'plus':true,'route':1,'paymentId':3,'scheduled':true,'scheduleTime':1700000600000},"
			+ "'routes':[{'@Class':'com.renneren.entity.Route','id':1,'originAddress':'Cra 7 # 45-10','originLatitude':4.6321,'originLongitude':-74.0652,"
			+ "'destinationAddress':'Calle 72','destinationLatitude':4.6583,'destinationLongitude':-74.0566,'distance':3.1,'duration':10,'cost':7000,'holidayCharge':true},"
			+ "{'@Class':'com.renneren.entity.Route','id':2,'originAddress':'Calle 72','destinationAddress':'Calle 100','distance':2.2,'duration':7,'cost':5500}],"
			+ "'rate':{'@Class':'com.renneren.entity.Rate','cost':12500,'distance':5.3,'duration':17,'flag':4100,'doorToDoor':700,'nocturnal':2000,'airport':4100,'qualityFactor':true},"
			+ "'taxi':{'@Class':'com.renneren.taxi.entity.Taxi','id':7,'plate':'ABC123','brand':'Kia','model':2015,'rating':4.0,'premium':true,"
			+ "'status':'ON_SERVICE','vehicleType':'VAN','serviceType':'DELUXE','gamma':'MID'},"
			+ "'driver':{'@Class':'com.renneren.taxi.entity.Driver','id':5,'name':'Luis','document':'7912','documentType':'CC','phone':'3001234567',"
			+ "'photoUrl':'http://localhost:8080/img/d5.jpg','rating':3.5,'eps':'SURA','arl':'POSITIVA','bloodType':'O_P','status':'TAXI_ASSIGNMENT'}}")
			.replace('\'', '"');

	@Test
	@SuppressWarnings("unchecked")
	public void clientServiceReplyIsReadKeyByKey() throws Exception {
		JSONObject json = (JSONObject) new JSONParser().parse(REPLY);

		// The calls of ServiceApiManager.service(clientId, ClientServiceAllCompletion, …)
		int status = (int) ((long) json.get("status"));
		Service service = JSONSerializer.toObject((JSONObject) json.get("service"), Service.class);
		List<Route> routes = JSONSerializer.toObject(((JSONArray) json.get("routes")).toJSONString(), ArrayList.class);
		Rate rate = JSONSerializer.toObject((JSONObject) json.get("rate"), Rate.class);
		Taxi taxi = JSONSerializer.toObject((JSONObject) json.get("taxi"), Taxi.class);
		Driver driver = JSONSerializer.toObject((JSONObject) json.get("driver"), Driver.class);

		assertEquals(1, status);
		assertEquals(Service.Status.STARTED, service.getStatus());
		assertEquals(Service.SubStatus.FINISHING_BY_DRIVER, service.getSubStatus());
		assertEquals(7, service.getTaxiId());
		assertEquals(17, service.getDuration());
		assertEquals(5.3, service.getDistance(), 1e-9);
		assertEquals(2, routes.size());
		assertEquals(5500, routes.get(1).getCost());
		assertEquals(3.1f, routes.get(0).getDistance(), 1e-6);
		assertEquals(12500, rate.getCost());
		assertEquals("ABC123", taxi.getPlate());
		assertEquals("Luis", driver.getName());

		// Every key the server sent lands in the field of that name, with its value.
		Object[][] parsed = { { "service", service }, { "routes", routes.get(0) }, { "routes", routes.get(1) },
				{ "rate", rate }, { "taxi", taxi }, { "driver", driver } };
		for (int i = 0; i < parsed.length; i++) {
			Object sent = json.get(parsed[i][0]);
			JSONObject in = sent instanceof JSONArray ? (JSONObject) ((JSONArray) sent).get(i - 1) : (JSONObject) sent;
			JSONObject back = JSONSerializer.toJSONObject(parsed[i][1]);
			for (Object key : in.keySet()) {
				assertEquals(parsed[i][0] + "." + key, String.valueOf(in.get(key)), String.valueOf(back.get(key)));
			}
		}

		// Entity.toString() is the JSON that MessagingService and ChangeDestinationView parse back.
		assertEquals(service.getVerificationCode(), JSONSerializer.toObject(service.toString(), Service.class).getVerificationCode());
		routes.get(0).setSteps(new JSONArray());
		assertFalse(JSONSerializer.toJSONObject(routes.get(0)).containsKey("steps"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void everyServiceConstantTheServerSendsIsKnown() {
		String[][] sent = {
				{ "status", "REQUESTED", "RESERVED", "STARTED", "COMPLETED", "CANCELED_BY_CLIENT", "CANCELED_BY_DRIVER", "CANCELED_BY_SERVER" },
				{ "subStatus", "FINISHING_BY_DRIVER", "FINISHING_BY_CLIENT" },
				{ "type", "BASIC", "DELUXE" },
				{ "requestType", "APP" },
				{ "cancellationReason", "DONT_NEED_ONE", "TAKES_TOO_LONG", "TAKES_TOO_LONG_TO_ARRIVE", "FOUND_ONE", "WRONG_DIRECTION_DRIVING",
						"DRIVER_ASKED_CANCEL", "OTHER", "MECHANICAL_FAILURES", "CLIENT_DOES_NOT_RESPOND", "WRONG_ADDRESS", "HARD_TRAFFIC" } };
		for (String[] names : sent) {
			for (int i = 1; i < names.length; i++) {
				JSONObject json = new JSONObject();
				json.put(names[0], names[i]);
				Service service = JSONSerializer.toObject(json, Service.class);
				assertEquals(names[i], JSONSerializer.toJSONObject(service).get(names[0]));
			}
		}
	}
}
