/*
 * Static holder for the rule list; rulesAndMqtt sets it, and each scheduled pass reads it.
 */
package com.dormelor.iot.ruleengineapp.initialisevalues;

import org.json.simple.JSONArray;

public class Rules {
	
	public static JSONArray rules;

	public static JSONArray getRules() {
		return rules;
	}

	public static void setRules(JSONArray rules) {
		Rules.rules = rules;
	}

	

}
