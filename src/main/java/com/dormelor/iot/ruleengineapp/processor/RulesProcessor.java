/*
 * Fetches a device's rules over HTTP, then on each pass makes two random readings a1 and a2, posts
 * them to the server, evaluates each rule's condition with mXparser and turns the action names of
 * matching rules into signal strings through ActionsDefinition. The device id, access token and
 * device type come from a JSON config file. rulesAndMqtt must run first: it stores the rules in
 * Rules and opens the MQTT connection, and ruleEngineProcessor then evaluates whatever Rules
 * holds. jsonParsing fills argarr, which exprEvaluation reads.
 */
package com.dormelor.iot.ruleengineapp.processor;

import com.dormelor.iot.ruleengineapp.actions.ActionsDefinition;
import com.dormelor.iot.ruleengineapp.initialisevalues.Constants;
import com.dormelor.iot.ruleengineapp.initialisevalues.InitializingValues;
import com.dormelor.iot.ruleengineapp.initialisevalues.Rules;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.mariuszgromada.math.mxparser.Argument;
import org.mariuszgromada.math.mxparser.Expression;

public class RulesProcessor {

	List<Argument> argarr;
	Double value;
	/**
	 * Read when the object is built; getRules takes the access token from it, so a missing or
	 * unreadable config file leaves it null.
	 */
	JSONObject jObj = readConfigValues();
	/**
	 * Never assigned; only static members of Constants are read through it, and Java resolves
	 * those by type, so the null reference is never dereferenced.
	 */
	Constants ruleConstants;
	Process p;

	/**
	 * method for switching on the LED
	 */
	public String switchOnLed() {
		return "ONLED";
	}

	/**
	 * method for switching off LED
	 */
	public String switchOffLed() {
		return "LEDOFF";

	}

	public void sendData(String POST_PARAM) throws IOException, ParseException, FileNotFoundException, MalformedURLException, ProtocolException {

		// Rereads the config file on each call instead of using the jObj field, so changes to the
		// file take effect on the next post.
		JSONObject jObj = readConfigValues();
		URL dataUrl = new URL(Constants.dataSendingUrl + jObj.get("deviceid").toString());
		HttpURLConnection postConnection = (HttpURLConnection) dataUrl.openConnection();

		// setting parameters to post connection
		postConnection.setRequestMethod(ruleConstants.requestMethodPost);
		postConnection.setRequestProperty(ruleConstants.contentTypeKey, ruleConstants.contentType);
		postConnection.setRequestProperty(ruleConstants.authorizationKey,
				ruleConstants.bearer + jObj.get(ruleConstants.accessToken));
		postConnection.setDoOutput(ruleConstants.booleanTrue);

		OutputStream os = postConnection.getOutputStream();
		os.write(POST_PARAM.getBytes());
		os.flush();
		os.close();

		// getResponseCode sends the request; any code other than 200 is logged and the connection
		// closed without reading the body.
		int postResponseCode = postConnection.getResponseCode();
		System.out.println("Response code" + postResponseCode);
		if (postResponseCode == HttpURLConnection.HTTP_OK) {
			BufferedReader in = new BufferedReader(new InputStreamReader(postConnection.getInputStream()));
			String inputLine;
			StringBuffer responsePost = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				responsePost.append(inputLine);
			}
			in.close();

			getJsonObject(responsePost);

		} else {
			System.out.println("POST REQUEST FAILED");
			postConnection.disconnect();
		}

	}

	/**
	 * this method will read values from the configuration file
	 */

	public JSONObject readConfigValues() {
		// The devicedetail system property selects the file, which must hold the deviceid,
		// access_token and device_type keys that this class reads.
		try (FileReader f = new FileReader(System.getProperty("devicedetail", "/home/admin/cognisense/RuleEngineSetup/RulesEngine/devicedetail.json"))) {
			JSONParser jsonParser = new JSONParser();
			JSONObject obj = (JSONObject) jsonParser.parse(f);
			return obj;
		} catch (IOException | ParseException e) {
			e.printStackTrace();
		}
		// Returns null when the file is missing or not valid JSON; callers then throw
		// NullPointerException on their first get.
		return null;
	}

	/**
	 * takes argument of url for the data extraction and the device id and
	 * returns the json object
	 */
	public JSONObject getRules(String url, String topic) throws IOException, ParseException {
		// Encodes only whitespace: a device id of "Room 12" becomes "Room%2012", and other
		// reserved characters pass through unchanged.
		topic = topic.replaceAll("\\s", "%20");
		String readLine = null;
		URL urlForGetRequest = new URL(url + topic);
		HttpURLConnection connection = (HttpURLConnection) urlForGetRequest.openConnection();
		connection.setRequestMethod(ruleConstants.requestMethodGet);
		connection.setRequestProperty(ruleConstants.contentTypeKey, ruleConstants.contentType);
		connection.setRequestProperty(ruleConstants.authorizationKey,
				ruleConstants.bearer + jObj.get(ruleConstants.accessToken));
		int responseCode = connection.getResponseCode();
		System.out.println("Response Code :" + responseCode);
		if (responseCode == HttpURLConnection.HTTP_OK) {
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuffer response = new StringBuffer();

			while ((readLine = in.readLine()) != null) {
				response.append(readLine);
			}
			in.close();

			System.out.println("response :" + response);

			return getJsonObject(response);

		}
		// A non-200 response yields null, which jsonRules passes on; Rules then holds null, and
		// each later pass only posts readings.
		connection.disconnect();
		return null;

	}

	/** returns the data object of the parsed json response */
	public JSONObject getJsonObject(StringBuffer response) throws ParseException {
		JSONParser parser = new JSONParser();
		JSONObject r = (JSONObject) parser.parse(response.toString());
		// Callers get only the value under data, or null if there is no data key; a top level that
		// is not a JSON object throws ClassCastException.
		return (JSONObject) r.get(ruleConstants.data);

	}

	/**
	 * returns true if the expression evaluates to true and so the action should be
	 * implemented in the device
	 */
	public boolean exprEvaluation(String exp) {
		// Builds a new expression for each rule and binds a1 and a2 from argarr, so jsonParsing
		// must have filled argarr first.
		Expression e = new Expression();
		e.setExpressionString(exp);
		System.out.println("expression in evaluation: " + e.getExpressionString());

		for (int i = 0; i < argarr.size(); i++) {

			e.addArguments(argarr.get(i));

		}

		if (e.checkSyntax()) {
			// mXparser gives 1 for a true comparison and 0 for a false one, so only an exact 1.0
			// fires: with a1 = 72.5, a1 > 50 gives 1.0 and passes, while a1 + 1, giving 73.5, does
			// not.
			if (e.calculate() == 1.0) {

				return true;

			}
		} else {
			System.out.println("syntax check : " + e.checkSyntax());
			System.out.println("calculated values : " + e.calculate());
			System.out.println("Exception in expression :" + e.getErrorMessage());
		}
		return false;
	}

	/**
	 * sends random values for a1 and a2, evaluates each rule's condition with them
	 * and collects the signals of the actions of the matching rules
	 */
	public List<String> jsonParsing(JSONArray rules) {
		List<String> li = new ArrayList<String>();

		argarr = new ArrayList<Argument>(); // new argument list

		// Math.random returns values in [0, 1), so both readings fall in [0, 100).
		Double a1Value = Math.random() * 100;
		Double a2Value = Math.random() * 100;

		// Produces, for example, {"a1":42.7,"a2":3.1}, using the same values the rules are
		// evaluated against.
		String parameterValue = "{\"a1\":" + a1Value + ",\"a2\":" + a2Value + "}";

		System.out.println("payload :" + parameterValue);
		// A failed post is only logged, so evaluation still runs on readings that were never sent.
		try {
			sendData(parameterValue);
		} catch (IOException | ParseException e) {
			e.printStackTrace();

		}

		argarr.add(new Argument("a1", a1Value.doubleValue()));

		argarr.add(new Argument("a2", a2Value.doubleValue()));

		String con = null;

		// A null or empty rule list returns the empty list, after the readings have already been
		// posted.
		if (rules != null) {

			if (rules.size() != 0) {

				if (rules.size() > 0) { // if there is any rule present

					for (int i = 0; i < rules.size(); i++) {
						System.out.println(".................");
						JSONObject elementInRulesArray = (JSONObject) rules.get(i);

						con = (String) elementInRulesArray.get("condition");

						// evaluation
						if (exprEvaluation(con)) {
							System.err.println(con + ruleConstants.evaluatedSuccessfully);
							System.out.println("Critical Event Occured");

							Object obj = elementInRulesArray.get("actions");

							// actions may be a JSON array of names or a single name string; any
							// other type adds nothing for that rule.
							if (obj instanceof JSONArray) { // if multiple actions

								JSONArray act = (JSONArray) elementInRulesArray.get("actions");
								ActionsDefinition actionsDefinition = new ActionsDefinition();

								for (int j = 0; j < act.size(); j++) {

									// An unknown name adds null, which keeps one entry per listed
									// action; ruleEngineProcessor skips nulls when printing.
									li.add(actionsDefinition.methodMap.containsKey(act.get(j)) ? actionsDefinition.methodMap.get(act.get(j)).deviceSignal() : null);
									System.out.println("........");
								}

							} else if (obj instanceof String) { // single action

								String act = (String) elementInRulesArray.get("actions");

								ActionsDefinition actionsDefinition = new ActionsDefinition();
								li.add(actionsDefinition.methodMap.containsKey(act) ? actionsDefinition.methodMap.get(act).deviceSignal() : null);
								System.out.println("........");
							}
						}

					}
					System.out.println("...............................................");
					return li;

				} else {
					System.out.println("...............................................");
					return li;
				}

			} else {
				System.out.println("...............................................");
				return li;
			}
		} else
			System.out.println("...............................................");
		return li;
	}

	/**
	 * gets the rules of the configured device from the server
	 */
	public JSONArray jsonRules(JSONObject jObj) {
		try {

			JSONObject ruleDetails = getRules(Constants.getRulesByDeviceId, jObj.get("deviceid").toString());
			// A null result from getRules passes through; otherwise the rules are cut down to
			// name, condition and actions.
			return ruleDetails == null ? null : arrayOfRules(ruleDetails);

		} catch (IOException | ParseException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	private JSONArray arrayOfRules(JSONObject ruleDetails) {
		// Assumes the data object holds a rules array; a key missing from a rule is stored as null
		// in its copy.
		JSONArray rules = (JSONArray) ruleDetails.get("rules");
		JSONObject jsonRule;
		JSONObject keptRule;
		JSONArray keptRules = new JSONArray();

		for (int l = 0; l < rules.size(); l++) {
			jsonRule = (JSONObject) rules.get(l);
			keptRule = new JSONObject();
			keptRule.put("rulename", jsonRule.get("rulename"));
			keptRule.put("condition", jsonRule.get("condition"));
			keptRule.put("actions", jsonRule.get("actions"));
			keptRules.add(keptRule);
		}
		return keptRules;
	}

	/** this method processes the rule engine */
	public void ruleEngineProcessor(JSONArray rules) {
		System.out.println("entered ");
		// One pass: post new readings, evaluate the rules, then print the non-null signals in rule
		// and action order.
		List<String> signals = jsonParsing(rules);

		for (int i = 0; i < signals.size(); i++) {

			if (signals.get(i) != null) {

				System.out.println(signals.get(i));
			}

		}
	}

	/** get rules and make mqtt connection for data reception */
	public void rulesAndMqtt() {
		InitializingValues initializingValues = new InitializingValues();

		JSONObject jObj = readConfigValues();

		JSONArray rulesArray = jsonRules(jObj); // rule from the server

		// Stores null when the fetch failed, and jsonParsing treats that as having no rules.
		Rules.setRules(rulesArray);

		// The device_type value becomes the MQTT topic; main calls this before scheduling, so the
		// first pass already sees the stored rules.
		initializingValues.initializeMqttBrokerConnection(jObj.get(ruleConstants.deviceType).toString());

	}

}
