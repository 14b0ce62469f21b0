/*
 * Fetches the rules and opens the MQTT connection once, then every ten seconds, starting at once,
 * evaluates the rules stored in Rules.
 */
package com.dormelor.iot.ruleengineapp;

import com.dormelor.iot.ruleengineapp.initialisevalues.Rules;
import com.dormelor.iot.ruleengineapp.processor.RulesProcessor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RuleEngineApp {

	static ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	public static void main(String[] args) {

		RulesProcessor rp = new RulesProcessor();
		rp.rulesAndMqtt();

		// The lambda calls Rules.getRules on each tick, so it sees the current list, and an
		// exception thrown by any pass cancels all later runs.
		timer.scheduleAtFixedRate(() -> rp.ruleEngineProcessor(Rules.getRules()), 0, 10, TimeUnit.SECONDS);

	}
}
