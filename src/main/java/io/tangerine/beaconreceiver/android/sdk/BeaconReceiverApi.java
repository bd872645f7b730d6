/*
 * Base HTTP layer that holds the server host and two timeouts and sends GET or POST requests to
 * the host plus a path. Each request creates a new DefaultHttpClient and applies the current
 * timeouts to that request's own params, so a setter change takes effect on the next call. The
 * String variants read the whole body as UTF-8 without checking the status code. Subclasses get a
 * Gson with a fixed date format from getGson.
 */
package io.tangerine.beaconreceiver.android.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class BeaconReceiverApi {
	
	/** サーバーホスト名 */
	private String host = null;
	
	/** 接続タイムアウト時間(ミリ秒) */
	private int connectionTimeout = 10000;
	
	/** ソケットタイムアウト時間(ミリ秒) */
	private int soTimeout = 10000;

	/**
	 * サーバーホスト名を取得する。
	 * @return サーバーホスト名
	 */
	public String getHost() {
		return host;
	}

	/**
	 * サーバーホスト名を設定する。
	 * @param host サーバーホスト名
	 */
	public void setHost(String host) {
		this.host = host;
	}
	
	/**
	 * 接続タイムアウト時間(ミリ秒)を取得する。
	 * @return 接続タイムアウト時間(ミリ秒)を取得する。
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * 接続タイムアウト時間(ミリ秒)を設定する。
	 * @param connectionTimeout 接続タイムアウト時間(ミリ秒)
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * ソケットタイムアウト時間(ミリ秒)を取得する。
	 * @return ソケットタイムアウト時間(ミリ秒)
	 */
	public int getSoTimeout() {
		return soTimeout;
	}

	/**
	 * ソケットタイムアウト時間(ミリ秒)を設定する。
	 * @param soTimeout ソケットタイムアウト時間(ミリ秒)
	 */
	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}
	
	/**
	 * GETで結果を取得する
	 * @param uri
	 * @return
	 * @throws IOException 
	 */
	public HttpResponse requestGet( String uri ) throws IOException {
		HttpClient httpClient = new DefaultHttpClient();

		HttpGet httpGet = new HttpGet( host + uri );
		HttpParams params = httpGet.getParams();
		HttpConnectionParams.setConnectionTimeout( params, connectionTimeout );
		HttpConnectionParams.setSoTimeout( params, soTimeout );
		httpGet.setParams( params );
		// The response is returned with its entity unread; the caller decides whether to read it
		// as text or as bytes.
		HttpResponse httpResponse = httpClient.execute(httpGet);
		
		return httpResponse;
	}
	
	/**
	 * GETで結果のStringを取得する
	 * @param uri
	 * @return
	 * @throws IOException 
	 */
	public String requestGetString( String uri ) throws IOException {
		HttpResponse httpResponse = this.requestGet(uri);
		String content = EntityUtils.toString(httpResponse.getEntity(), "UTF8");
		return content;
	}
	
	/**
	 * POSTで結果を取得する
	 * @param uri
	 * @param postData
	 * @return
	 * @throws IOException 
	 */
	public HttpResponse requestPost( String uri, String postData ) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost( host + uri );
		HttpParams params = httpPost.getParams();
		HttpConnectionParams.setConnectionTimeout( params, connectionTimeout );
		HttpConnectionParams.setSoTimeout( params, soTimeout );
		httpPost.setParams( params );
        httpPost.setEntity( new StringEntity( postData, "UTF8" ) );
        // Declares the body as JSON; the body itself was encoded as UTF-8 by the StringEntity
        // above.
        httpPost.setHeader("Content-Type", "application/json");
        HttpResponse httpResponse = httpClient.execute(httpPost);
		return httpResponse;
	}
	/**
	 * POSTで結果のStringを取得する
	 * @param uri
	 * @param postData
	 * @return
	 * @throws IOException 
	 */
	public String requestPostString( String uri, String postData ) throws IOException {
		HttpResponse httpResponse = this.requestPost(uri, postData);
		String content = EntityUtils.toString(httpResponse.getEntity(), "UTF8");
		return content;
	}
	
	/**
	 * GSONを取得する
	 * 
	 * @return
	 */
	protected Gson getGson() {
        // A new Gson is built on each call; the pattern controls how Date fields are written and
        // read.
        return new GsonBuilder().setDateFormat( "yyyy-MM-dd HH:mm:ss" ).create();
	}
	
}
