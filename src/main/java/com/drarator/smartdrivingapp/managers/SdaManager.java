package com.drarator.smartdrivingapp.managers;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.network.SdaHttp;
import com.drarator.smartdrivingapp.trips.LocationRecord;
import com.drarator.smartdrivingapp.trips.ParamsRecord;
import com.drarator.smartdrivingapp.trips.TripLog;
import com.drarator.smartdrivingapp.trips.TripRecord;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance that syncs locally stored trips with the server: the trip first, then its
 * params, then its coordinates.
 */
public class SdaManager {

	private static SdaManager sdaManager;

	private String mUserID;	
	
	private ArrayList<TripRecord> mDBTripList;	
	
	private JSONArray serverTrips;	
	
	// singleton
	public static SdaManager getInstance() {
		if (sdaManager == null) {
			sdaManager = new SdaManager();
		}
		return sdaManager;
	}

	private SdaManager() {
	
	}
	
	//запрашивает список трипов пользователя и сверяет его со списком из бд
	public void getTripsList(String userID) {
		// Keep the user ID for sendTripsToServer, which sends nothing while it is empty.
		mUserID = userID;
		String urlGetTrips = "users/" + userID + "/trips";
		@SuppressWarnings("deprecation")
		AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {			

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {				
				String response = new String(responseBody);

				try {
					JSONArray trips = new JSONArray(response);
					// The comparison runs only if setDBTripList was called before the response
					// arrives; otherwise the server list is dropped.
					if (mDBTripList != null){
						checkNewTrips(mDBTripList, trips);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Failures are ignored; no retry is made.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				String errorResponse = null;
				if (responseBody != null) {
					errorResponse = new String(responseBody);
				}
			}
		};

		SdaHttp.get(urlGetTrips, asyncHttpResponseHandler);
	}	
	
	//храниться список трипов в бд
	public void setDBTripList(ArrayList<TripRecord> dBTripList) {
		mDBTripList = dBTripList;		
	}
	
	//проверяет и добавляет трипы
	private void checkNewTrips(final ArrayList<TripRecord> dbList,final JSONArray serverList) {

		// getNewTrips returns null only for an empty server list, and this branch excludes that
		// case, so size() is never called on null.
		if ((serverList.length() != 0)){
			//если в списке трипов на серваке что-то есть, проверить списки на совпадение
			ArrayList<TripRecord> newTripList = getNewTrips(dbList, serverList);//если в бд нет на сервере, вернется то, что надо отправить на сервак
			if(newTripList.size() != 0){
				sendTripsToServer(newTripList);
			}
		}
		else {
			//если в списке трипов на серваке нет ничего, отправить все из бд на сервак
			sendTripsToServer(dbList);
		}
	}

	
	//удаляет трипы из бд @param newTrips
	private void deleteSendTripFromDB(ArrayList<TripRecord> newTrips){
		// Deletes by local ID, both the trip row and all its params rows.
		int tripID;
		for (int i = 0; i < newTrips.size(); i++) {
			tripID = newTrips.get(i).getID();
			TripLog.getInstance().deleteTrip(tripID);
			TripLog.getInstance().deleteAllParams(tripID);
		}
	}
	
	//проверяет, что трипы в бд еще не заноситились на сервак
	private ArrayList<TripRecord> getNewTrips(ArrayList<TripRecord> tripsFromDB,
			JSONArray tripFromServer) {

		long start_date_DB;
		long start_date_server;
		long end_date_DB;
		long end_date_server;
		ArrayList<TripRecord> newTripList = new ArrayList<TripRecord>();
		
		if ((tripFromServer.length() == 0)) {
			// если в списке трипов на сервере ничего не нашли, у нас нет совпадений и возвращаем null
			newTripList = null;
		}

		else {
			// проверяем каждый триплог из бд на совпадение со списком из
			// сервера
			for (int i = 0; i < tripsFromDB.size(); i++) {
				TripRecord oneTripFromDB = tripsFromDB.get(i);
				start_date_DB = oneTripFromDB.getStartDate();
				end_date_DB = oneTripFromDB.getEndDate();
				boolean offerToServer = true;

				for (int j = 0; j < tripFromServer.length(); j++) {
					JSONObject oneTripFromServer;
					try {
						oneTripFromServer = tripFromServer.getJSONObject(j);
						start_date_server = oneTripFromServer
								.optLong("startDate");
						end_date_server = oneTripFromServer
								.optLong("endDate");
						
						if (start_date_DB == start_date_server
								&& end_date_DB == end_date_server) {
							// если у нас это уже есть, на сервак не отправляем
							offerToServer = false;
						}
					} catch (JSONException e) {
						// An unreadable server element is skipped and cannot match.
						e.printStackTrace();
					}
				}
				if (offerToServer) {
					newTripList.add(oneTripFromDB);
				}
			}
		}
		return newTripList;
	}
	
	//отправляет трипы на сервак
	private void sendTripsToServer(final ArrayList<TripRecord> dbList) {
		// Sends one POST to "trip" per trip; if any request body cannot be built, the remaining
		// trips are skipped.
		if (dbList.size() != 0 && !mUserID.isEmpty()) {
			for (int i = 0; i < dbList.size(); i++) {
				JSONObject oneTrip = dbList.get(i).makeOneTrip();
				String urlSendTrips = "trip";
				StringEntity entity = null;
				try {
					entity = new StringEntity(oneTrip
							.toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (entity == null){
					return;
				}
				entity.setContentType(new BasicHeader("Content-Type",
						"application/json; charset=UTF-8"));
				@SuppressWarnings("deprecation")
				AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if (responseBody != null) {
							String ansver = new String(responseBody);
							if (ansver.isEmpty() == true) {
								//значит что-то где-то наебнулось
								return;
							} else {
								JSONObject data;
								try {
									data = new JSONObject(ansver);
									// Status 1 means the trip was stored; its "data" object
									// carries the server id and startDate used to find the local
									// trip.
									if (data.optInt("status") == 1) {
										JSONObject tripFromServer = data.getJSONObject("data");										
										//теперь надо отправить на сервер параметры									
										sendParamsForTrips(dbList,tripFromServer);										
									} else {
										// оно не записало трип, не выдалило ошибку, но и почему-то не работает
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
	
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (responseBody != null) {
							String ansver = new String(responseBody);
							if (ansver.isEmpty() == true) {
								//значит ответ от сервера не получен
								return;
							} else {
								//сервер выдал ошибку, надо что-то придумать
								return;
							}
						}
					}
				};
	
				SdaHttp.post(SmartDrivingApp.getContext(), urlSendTrips, entity,
						"application/json", asyncHttpResponseHandler);
			}
		}
	}
	
	//отправляет параметры @param dbList,@param tripFromServer
	private void sendParamsForTrips(final ArrayList<TripRecord> dbList,final JSONObject tripFromServer) {	
		// Gathers params from every local trip whose startDate equals the server's. Each record is
		// tagged with the server id and that trip's vin. The array is posted even when nothing
		// matched.
		String id = null;
		long serverStartDate = 0;
		id = tripFromServer.optString("id");
		serverStartDate = tripFromServer.optLong("startDate");			
		//для начала надо найти нужный триплог из бд
		ArrayList<ParamsRecord> allparams = null;
		String vin;
		JSONArray paramsFromOneTrip = new JSONArray();
		for (int i = 0; i < dbList.size(); i++) {
			if (dbList.get(i).getStartDate() == serverStartDate){// сравниваем стартдат трипа из бд с стартдат с сервера, и если совпало - достаем нужные параметры
				vin=dbList.get(i).getVin();
				allparams = (ArrayList<ParamsRecord>) TripLog.getInstance().readAllParamsRecords(dbList.get(i).getID());
				
				if (allparams.size() != 0
						&& id != null) {
					for (int j = 0; j < allparams.size(); j++) {									
						paramsFromOneTrip.put(allparams.get(j).makeOneParamsRecord(id,vin));
					}
				}
			}
		}
		// теперь отправляем параметры на сервер	
		String urlSendParams = "trips/" + id + "/data";
		StringEntity entityParams = null;
		try {
			entityParams = new StringEntity(paramsFromOneTrip.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (entityParams != null) {
			entityParams.setContentType(new BasicHeader("Content-Type",
					"application/json; charset=UTF-8"));

			@SuppressWarnings("deprecation")
			AsyncHttpResponseHandler asyncParamsHandler = new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (responseBody != null) {
						String ansver = new String(responseBody);
						if (ansver.isEmpty() == true) {
							//значит ответ от сервера не получен
							return;
						} else {							
							// Coordinates go out only after the params upload answers with a
							// non-empty body, which keeps params before coordinates.
							sendCoordsForTrips(dbList, tripFromServer);	
						}
					}					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					if (responseBody != null) {
						String ansver = new String(responseBody);
						if (ansver.isEmpty() == true) {
							//значит ответ от сервера не получен
						} else {
							//сервер выдал ошибку, надо что-то придумать
						}
					}
				}
			};
			SdaHttp.post(SmartDrivingApp.getContext(), urlSendParams, entityParams,
					"application/json", asyncParamsHandler);
		}
	}
	
	/**
	 * Same startDate matching as sendParamsForTrips, posting to trips/{id}/coords; the response
	 * does not change local data.
	 */
	private void sendCoordsForTrips(final ArrayList<TripRecord> dbList,final JSONObject tripFromServer) {	
		String id = null;
		long serverStartDate = 0;
		id = tripFromServer.optString("id");
		serverStartDate = tripFromServer.optLong("startDate");
		
		ArrayList<LocationRecord> allCoords = null;
		JSONArray coordsFromOneTrip = new JSONArray();
		for (int i = 0; i < dbList.size(); i++) {
			if (dbList.get(i).getStartDate() == serverStartDate){
				allCoords = (ArrayList<LocationRecord>) TripLog.getInstance().readAllLocationRecords(dbList.get(i).getID());
				
				if (allCoords.size() != 0
						&& id != null) {
					for (int j = 0; j < allCoords.size(); j++) {									
						coordsFromOneTrip.put(allCoords.get(j).makeOneLocationRecord(id));
					}
				}
			}
		}
		String urlSendCoords = "trips/" + id + "/coords";
		StringEntity entityCoords = null;
		try {
			entityCoords = new StringEntity(coordsFromOneTrip.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (entityCoords != null) {
			entityCoords.setContentType(new BasicHeader("Content-Type",
					"application/json; charset=UTF-8"));

			@SuppressWarnings("deprecation")
			AsyncHttpResponseHandler asyncCoordsHandler = new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (responseBody != null) {
						String ansver = new String(responseBody);
						if (ansver.isEmpty() == true) {
							//значит ответ от сервера не получен
							return;
						} else {		
							//DO NOTHING
						}
					}					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					if (responseBody != null) {
						String ansver = new String(responseBody);
						if (ansver.isEmpty() == true) {
							//значит ответ от сервера не получен
						} else {
							//сервер выдал ошибку, надо что-то придумать
						}
					}
				}
			};
			SdaHttp.post(SmartDrivingApp.getContext(), urlSendCoords, entityCoords,
					"application/json", asyncCoordsHandler);
		}
	}
	
	//отправка параметров @param servertrip(аймди из сервера),@param vin,@param paramsrecord в сервак
	public void sendParamForOneTrip(final Integer tripToServerById,final String vin,final ParamsRecord paramsRecord) {
		// надо отправить один записавшийся параметр
		String id = tripToServerById.toString();					
		JSONArray oneParamsOneTrip = new JSONArray();
		oneParamsOneTrip.put(paramsRecord.makeOneParamsRecord(id,vin));
		String urlSendParams = "trips/" + id + "/data";
		StringEntity entityParams = null;
		try {
			entityParams = new StringEntity(oneParamsOneTrip.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (entityParams != null) {
			entityParams.setContentType(new BasicHeader("Content-Type",
					"application/json; charset=UTF-8"));

			@SuppressWarnings("deprecation")
			AsyncHttpResponseHandler asyncParamsHandler = new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (responseBody != null) {
						String ansver = new String(responseBody);
						if (ansver.isEmpty() == true) {
							//значит ответ от сервера не получен
							return;
						} else {								
							// параметры отправились, можно проставить флаг на
							// них в бд
							paramsRecord.setServer(1);
							TripLog.getInstance().updateParams(
									paramsRecord);
						}
					}					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					if (responseBody != null) {
						String ansver = new String(responseBody);
						if (ansver.isEmpty() == true) {
							//OK
						} else {
							// параметры не ушли, записывается 0
							paramsRecord.setServer(0);
							TripLog.getInstance().updateParams(
									paramsRecord);
						}
					}
				}
			};
			SdaHttp.post(SmartDrivingApp.getContext(), urlSendParams, entityParams,
					"application/json", asyncParamsHandler);
		}
	}
	
	//отправка одной геоточки
	public void sendCoordsForOneTrip(final Integer serverTripID,final LocationRecord oneCoords) {
		// надо отправить одну геоточку
		String id = serverTripID.toString();					
		JSONArray oneCoordsOneTrip = new JSONArray();
		oneCoordsOneTrip.put(oneCoords.makeOneLocationRecord(id));
		String urlSendCoords = "trips/" + id + "/coords";
		StringEntity entityCoords = null;
		try {
			entityCoords = new StringEntity(oneCoordsOneTrip.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (entityCoords != null) {
			entityCoords.setContentType(new BasicHeader("Content-Type",
					"application/json; charset=UTF-8"));

			@SuppressWarnings("deprecation")
			AsyncHttpResponseHandler asyncCoordsHandler = new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (responseBody != null) {
						String ansver = new String(responseBody);
						if (ansver.isEmpty() == true) {
							//значит ответ от сервера не получен
						} else {								
							//DO NOTHING
						}
					}					
							// геоточка отправлена, проставляем флаг в бд
							oneCoords.setServer(1);
							TripLog.getInstance().updateLocation(oneCoords);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					if (responseBody != null) {
						String ansver = new String(responseBody);
						if (ansver.isEmpty() == true) {
							//OK
						} else {
							// параметры не ушли, записывается 0
						}
					}
							oneCoords.setServer(0);
							TripLog.getInstance().updateLocation(oneCoords);
				}
			};
			SdaHttp.post(SmartDrivingApp.getContext(), urlSendCoords, entityCoords,
					"application/json", asyncCoordsHandler);
		}
	}
}
