/*
 * Client for the AppSDK endpoints of the beacon server, built on the GET and POST helpers of
 * BeaconReceiverApi. The read calls put their arguments into a query string, fetch the body as a
 * UTF-8 string and map it onto a response class with Gson. The two log calls instead serialize a
 * request object to JSON and POST it. GetAppImage is the only call that looks at the status code,
 * because a success returns raw image bytes while a failure returns JSON. Every parse goes through
 * parseJson, which turns malformed JSON into an IOException naming the path and the body.
 */
package io.tangerine.beaconreceiver.android.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.tangerine.beaconreceiver.android.sdk.request.SetLogAppRequest;
import io.tangerine.beaconreceiver.android.sdk.request.SetLogBeaconRequest;
import io.tangerine.beaconreceiver.android.sdk.response.AuthAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetActionDetailsAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetActionListAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetActionListRefreshIntervalAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetAppImageResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetUuidListAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.SetLogAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.SetLogBeaconResponse;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class AppSDKApi extends BeaconReceiverApi {

	/**
	 * AuthAppの呼び出し
	 * @param developerId
	 * @param appId
	 * @return
	 * @throws IOException
	 */
	public AuthAppResponse authApp( int developerId, int appId ) throws IOException {
		String path = "/1/AppSDK/AuthApp";
		// The body is read whatever the HTTP status is, so an error body is parsed into the same
		// response class as a success.
		String content = this.requestGetString( 
			path + 
			"?developerID=" + developerId + 
			"&appID=" + appId 
		);
		// With developerId 5 and appId 7 the requested path is
		// /1/AppSDK/AuthApp?developerID=5&appID=7, and that bare path is what parseJson reports if
		// the reply is not valid JSON.
		AuthAppResponse response = this.parseJson(path, content, AuthAppResponse.class);
		return response;
	}

	/**
	 * GetActionListAppの呼び出し
	 * @param accessToken
	 * @param appId
	 * @return
	 * @throws IOException
	 */
	public GetActionListAppResponse getActionListApp( String accessToken, int appId ) throws IOException {
		String path = "/1/AppSDK/GetActionListApp";
		String content = this.requestGetString( 
			path + 
			"?accessToken=" + accessToken + 
			"&appID=" + appId 
		);
		GetActionListAppResponse response = this.parseJson(path, content, GetActionListAppResponse.class);
		return response;
	}

	/**
	 * GetActionDetailsAppの呼び出し
	 * @param accessToken
	 * @param language
	 * @param actionId
	 * @return
	 * @throws IOException
	 */
	public GetActionDetailsAppResponse getActionDetailsApp( String accessToken, String language, int actionId ) throws IOException {
		String path = "/1/AppSDK/GetActionDetailsApp";
		String content = this.requestGetString( 
			path + 
			"?accessToken=" + accessToken +
			"&language=" + language + 
			"&actionID=" + actionId 
		);
		GetActionDetailsAppResponse response = this.parseJson(path, content, GetActionDetailsAppResponse.class);
		return response;
	}

	/**
	 * GetAppImageの呼び出し
	 * @param accessToken
	 * @param appId
	 * @param imageId
	 * @return
	 * @throws IOException
	 */
	public GetAppImageResponse getAppImage( String accessToken, int appId, int imageId ) throws IOException {
		String path = "/1/AppSDK/GetAppImage";
		HttpResponse httpResponse = this.requestGet( 
			path +
			"?appID=" + appId +
			"&accessToken=" + accessToken + 
			"&imageID=" + imageId 
		);
		
		GetAppImageResponse response;
		// Only status 200 counts as success; any other code, including other 2xx codes, is treated
		// as a JSON error body.
		if( httpResponse.getStatusLine().getStatusCode() == 200 ){
			// 成功したら、バイナリでレスポンスが帰ってくる。
			response = new GetAppImageResponse();
			// Status and message are filled in by hand because the binary body carries no JSON
			// fields to set them from.
			response.setStatus("200");
			response.setStatusMessage("OK");
			// toByteArray consumes the entity, so the image bytes can be read from the response
			// only once.
			response.setImageData(EntityUtils.toByteArray(httpResponse.getEntity()));
			// The Content-Type header is kept with the bytes so callers can tell what kind of
			// image data they received.
			response.setContentType( httpResponse.getFirstHeader("Content-Type").getValue() );
		} else {
			// 失敗時は、JSONでレスポンスが帰ってくる。
			String content;
			// The error body is decoded with the same UTF8 charset name that requestGetString
			// uses.
			content = EntityUtils.toString(httpResponse.getEntity(), "UTF8");
			response = this.parseJson(path, content, GetAppImageResponse.class);
		}
		return response;
	}

	/**
	 * SetLogAppの呼び出し
	 * @param accessToken
	 * @param developerID
	 * @param applicationID
	 * @param handsetID
	 * @param eventID
	 * @param tsDevice
	 * @param latDevice
	 * @param longDevice
	 * @return
	 * @throws IOException
	 */
	public SetLogAppResponse setLogApp( 
			String accessToken, int developerID, int applicationID, String handsetID, String eventID, String tsDevice, String latDevice, String longDevice 
	) throws IOException {
		// logType is fixed to APPLICATION here; the chained setters return the request, so the
		// whole object is built in one expression.
		SetLogAppRequest request = new SetLogAppRequest()
			.setAccessToken( accessToken ) 
			.setLogType( "APPLICATION" ) 
			.setDeveloperID( developerID ) 
			.setApplicationID( applicationID ) 
			.setHandsetID( handsetID )
			.setEventID( eventID )
			.setTsDevice( tsDevice )
			.setLatDevice( latDevice )
			.setLongDevice( longDevice );
		// One Gson instance both serializes the request and parses the reply, so both directions
		// use the yyyy-MM-dd HH:mm:ss date format set in getGson.
		Gson gson = getGson();
		String path = "/1/AppSDK/SetLogApp";
		String content = requestPostString( path, gson.toJson( request ) );
		SetLogAppResponse response = this.parseJson(gson, path, content, SetLogAppResponse.class);
		return response;
	}

	/**
	 * SetLogBeaconの呼び出し
	 * @param accessToken
	 * @param developerID
	 * @param appID
	 * @param handsetID
	 * @param triggerDistance
	 * @param uuid
	 * @param major
	 * @param minor
	 * @param beaconID
	 * @param actionID
	 * @param rssi
	 * @param tsDevice
	 * @param latDevice
	 * @param longDevice
	 * @return
	 * @throws IOException
	 */
	public SetLogBeaconResponse setLogBeacon( 
			String accessToken, int developerID, int appID, String handsetID, String triggerDistance, String uuid, String major, String minor, 
			long beaconID, int actionID, String rssi, String tsDevice, String latDevice, String longDevice 
	) throws IOException {
		// Same flow as setLogApp, but logType is fixed to BEACON and the beacon identifiers, rssi
		// and trigger distance are added to the request.
		SetLogBeaconRequest request = new SetLogBeaconRequest()

		.setAccessToken( accessToken )
		.setLogType( "BEACON" )
		.setDeveloperID( developerID )
		.setAppID( appID )
		.setHandsetID( handsetID )
		.setTriggerDistance( triggerDistance )
		.setUuid( uuid )
		.setMajor( major )
		.setMinor( minor )
		.setBeaconID( beaconID )
		.setRssi( rssi )
		.setTsDevice( tsDevice )
		.setLatDevice( latDevice )
		.setLongDevice( longDevice )
		.setActionID( actionID );
		Gson gson = getGson();
		String path = "/1/AppSDK/SetLogBeacon";
		// requestPost sends this JSON with Content-Type application/json and returns the reply
		// body as a UTF-8 string.
		String content = requestPostString( path, gson.toJson( request ) );
		SetLogBeaconResponse response = this.parseJson(gson, path, content, SetLogBeaconResponse.class);
		return response;
	}

	/**
	 * GetActionListRefreshIntervalAppの呼び出し
	 * @param accessToken
	 * @return
	 * @throws IOException
	 */
	public GetActionListRefreshIntervalAppResponse getActionListRefreshIntervalApp( String accessToken ) throws IOException {
		String path = "/1/AppSDK/GetActionListRefreshIntervalApp";
		String content = this.requestGetString( 
			path + 
			"?accessToken=" + accessToken 
		);
		GetActionListRefreshIntervalAppResponse response = this.parseJson(path, content, GetActionListRefreshIntervalAppResponse.class);
		return response;
	}
	

	/**
	 * GetUuidListAppの呼び出し
	 * @param accessToken
	 * @return 
	 * @throws IOException
	 */
	public GetUuidListAppResponse getUuidListApp( String accessToken ) throws IOException {
		String path = "/1/AppSDK/GetUuidListApp";
		String content = this.requestGetString( 
			path + 
			"?accessToken=" + accessToken 
		);
		GetUuidListAppResponse response = this.parseJson(path, content, GetUuidListAppResponse.class);
		return response;
	}

	/**
	 * JsonからResponseBeanを作成
	 * @param path
	 * @param content
	 * @param responseClass
	 * @return
	 * @throws IOException
	 */
	private <TResponse> TResponse parseJson(String path, String content, Class<TResponse> responseClass) throws IOException {
		// Overload for the GET calls; it builds a fresh Gson through getGson for each parse.
		return this.parseJson(this.getGson(), path, content, responseClass);
	}

    /**
     * JsonからResponseBeanを作成
     * @param gson
     * @param path
     * @param content
     * @param responseClass
     * @return
     * @throws IOException
     */
    private <TResponse> TResponse parseJson(Gson gson, String path, String content, Class<TResponse> responseClass) throws IOException {
        try {
            // Gson returns null rather than throwing when content is empty, so a caller can
            // receive a null response object.
            TResponse response = gson.fromJson(
                    content,
                    responseClass
            );
            return response;
        } catch (JsonSyntaxException ex) {
            // Only JsonSyntaxException is wrapped; the IOException keeps it as the cause, and its
            // message carries the endpoint path and the full body text.
            throw new IOException(
                    "The response from '" + path + "' failed to be parsed as JSON.\n" +
                            "content = " + content,
                    ex
            );
        }
    }



}
