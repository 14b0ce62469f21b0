/*
 * Holds the server endpoints, HTTP header names and values, and JSON keys that RulesProcessor uses
 * when it fetches rules and posts readings.
 */
package com.dormelor.iot.ruleengineapp.initialisevalues;

public class Constants {
	/**
	 * The server system property sets the host for both URLs; callers append the device id, so the
	 * rules request goes to the host plus /api/iotone/ruleengine/devicerules/ plus the id.
	 */
	public static String getRulesByDeviceId = System.getProperty("server", "http://203.0.113.10") + "/api/iotone/ruleengine/devicerules/";
	public static String dataSendingUrl = System.getProperty("server", "http://203.0.113.10") + "/api/iotone/data/send/";
	public static String requestMethodGet = "GET";
	public static String requestMethodPost = "POST";
	public static String requestMethodPut = "PUT";
	public static String contentTypeKey = "Content-type";
	public static String contentType = "application/json";
	public static String authorizationKey = "Authorization";
	public static String accessToken = "access_token";
	/**
	 * Ends with a space so that appending the token gives a well-formed Bearer header value.
	 */
	public static String bearer = "Bearer ";
	public static boolean booleanTrue = true;
	public static String data = "data";
	public static String name = "name";
	public static String deviceType = "device_type";
	public static String devices = "devices";
	public static String evaluatedSuccessfully=" EVALUATED SUCCESSFULLY";
	public static String actionCalled = "ACTION CALLED ";
	public static String evaluationFailed = "EVALUATION FAILED";
	public static String processing = "PROCESSING";
	
}
