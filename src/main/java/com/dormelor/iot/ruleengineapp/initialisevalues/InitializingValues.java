/*
 * Keeps the MQTT topic, broker address (from the broker system property) and client id in static
 * fields, together with a per-instance parameter list.
 */
package com.dormelor.iot.ruleengineapp.initialisevalues;

import com.dormelor.iot.ruleengineapp.protocols.MqttBrokerConnection;

import java.util.List;

public class InitializingValues {
	protected List<String> params;
	public static String topic;
	public static String broker = System.getProperty("broker", "tcp://203.0.113.10:1883");
	public static String clientId;
	
	public List<String> getParams() {
		return params;
	}

	public void setParams(List<String> params) {
		this.params = params;
	}

	public void addParamsList(String paramName) {
		// params must first be set through setParams or initializeRuleEngine, and the list must
		// accept additions.
		this.params.add(paramName);
	}

	public void initializeRuleEngine(List<String> params) {
		this.params = params;
	}


	/**
	 * Stores the topic in the shared static field, then creates MqttBrokerConnection and runs it
	 * on the calling thread.
	 */
	public void initializeMqttBrokerConnection(String topic) {
		InitializingValues.topic = topic;
		MqttBrokerConnection mq = new MqttBrokerConnection();
		mq.run();
	}

	

}
