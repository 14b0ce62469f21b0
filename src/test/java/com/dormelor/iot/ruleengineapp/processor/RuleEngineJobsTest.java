/*
 * Tests the rule engine's jobs end to end against the MQTT broker and the local HTTP server from
 * stubs. start() runs that server on the port of the "server" property, reads the device settings,
 * fetches the rules and subscribes through RulesProcessor, then connects a second client that
 * publishes to the device. The tests share static state: the device, the rules held by Rules, and
 * the readings PlatformStub records. Several tests therefore reset Rules first. Messages are
 * handled on the MQTT client's thread, so checks poll through awaitRules, and a marker rule
 * published after a message shows that the earlier message was handled.
 */
package com.dormelor.iot.ruleengineapp.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormelor.iot.ruleengineapp.initialisevalues.InitializingValues;
import com.dormelor.iot.ruleengineapp.initialisevalues.Rules;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.PlatformStub;

/**
 * The jobs of the rule engine, as RuleEngineApp joins them, against the platform's stand-in
 * in stubs/ and the MQTT broker named by the settings in the pom.
 */
class RuleEngineJobsTest {

	static HttpServer platform;
	static MqttClient publisher;
	static JSONObject device;
	/**
	 * Snapshot of the rules held just after start, taken before any test publishes or resets them.
	 */
	static JSONArray started;

	@BeforeAll
	static void start() throws Exception {
		platform = PlatformStub.start(URI.create(System.getProperty("server")).getPort());
		RulesProcessor rp = new RulesProcessor();
		device = rp.readConfigValues();
		rp.rulesAndMqtt();
		started = new JSONArray();
		started.addAll(Rules.getRules());
		// The random suffix keeps this client id distinct, since under MQTT a broker drops an
		// older connection that uses the same id.
		publisher = new MqttClient(InitializingValues.broker, "RuleEngineJobsTest" + Math.random(), new MemoryPersistence());
		publisher.connect();
	}

	@AfterAll
	static void stop() throws Exception {
		publisher.disconnect();
		platform.stop(0);
	}

	static void publish(String topic, String message) throws Exception {
		// QoS 1 and not retained, so only subscribers connected now get the message and it is not
		// replayed to later runs.
		publisher.publish(topic, message.getBytes(), 1, false);
	}

	/**
	 * The device listens on a topic named after its device_type setting.
	 */
	static String deviceTopic() {
		return device.get("device_type").toString();
	}

	/** waits until the held rules match, or fails after 10 s */
	static void awaitRules(Predicate<JSONArray> match) throws InterruptedException {
		// Up to 100 checks spaced 100 ms apart give the 10 s limit.
		for (int i = 0; i < 100 && !match.test(Rules.getRules()); i++) {
			Thread.sleep(100);
		}
		assertTrue(match.test(Rules.getRules()), "rules held: " + Rules.getRules());
	}

	static Predicate<JSONArray> holds(String rulename) {
		// a copy, as the broker's thread changes the rules meanwhile
		return rules -> Arrays.stream(rules.toArray()).anyMatch(rule -> rule instanceof JSONObject && rulename.equals(((JSONObject) rule).get("rulename")));
	}

	static JSONObject rule(String rulename, String condition, Object actions) {
		JSONObject rule = new JSONObject();
		rule.put("rulename", rulename);
		rule.put("condition", condition);
		rule.put("actions", actions);
		return rule;
	}

	static JSONArray array(Object... items) {
		JSONArray array = new JSONArray();
		for (Object item : items) {
			array.add(item);
		}
		return array;
	}

	@Test
	void startFetchesTheDeviceRulesAndTakesRulesFromItsTopic() throws Exception {
		// The stored file may carry keys beyond rulename, condition and actions; they are dropped
		// so the comparison covers only what start() is expected to hold.
		JSONArray stored = (JSONArray) new JSONParser().parse(Files.readString(Path.of("stubs", "rules", device.get("deviceid") + ".json")));
		for (Object rule : stored) {
			((JSONObject) rule).keySet().retainAll(List.of("rulename", "condition", "actions"));
		}
		assertEquals(stored, started);
		JSONObject unknown = new JSONObject(device);
		unknown.put("deviceid", "no-such-device");
		// The server answers 404 for a device with no rules file, and jsonRules gives null for it.
		assertNull(new RulesProcessor().jsonRules(unknown));

		publish(deviceTopic(), "{\"message\":\"create\",\"rulename\":\"from-topic\",\"condition\":\"a1 < 0\",\"actions\":\"Trigger Alarm\"}");
		awaitRules(holds("from-topic"));
	}

	@Test
	void eachCyclePostsItsReadingToThePlatform() throws Exception {
		String deviceId = device.get("deviceid").toString();
		// Readings already recorded for this device are counted, so the new one is found at index
		// before even after earlier posts.
		int before = PlatformStub.readings.getOrDefault(deviceId, List.of()).size();
		RulesProcessor rp = new RulesProcessor();
		// A cycle with no rules still posts one reading, whose a1 and a2 must equal the first two
		// argument values of rp.
		rp.ruleEngineProcessor(new JSONArray());

		List<String> received = PlatformStub.readings.get(deviceId);
		assertEquals(before + 1, received.size());
		JSONObject reading = (JSONObject) new JSONParser().parse(received.get(before));
		assertEquals(rp.argarr.get(0).getArgumentValue(), ((Number) reading.get("a1")).doubleValue());
		assertEquals(rp.argarr.get(1).getArgumentValue(), ((Number) reading.get("a2")).doubleValue());
	}

	@Test
	void aRejectedReadingPrintsTheFailureAndTheCycleGoesOn(@TempDir Path dir) throws Exception {
		// devicedetail is pointed at a copy of the device whose id the server lacks, and printing
		// is captured; both are restored in finally so later tests see the real device and
		// console.
		Path unknown = dir.resolve("devicedetail.json");
		JSONObject other = new JSONObject(device);
		other.put("deviceid", "no-such-device");
		Files.writeString(unknown, other.toJSONString());
		String detail = System.getProperty("devicedetail");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setProperty("devicedetail", unknown.toString());
		System.setOut(new PrintStream(printed, true));
		try {
			// The post is refused with 404, yet the rule still yields its signal and the failure
			// is only printed.
			List<String> signals = new RulesProcessor().jsonParsing(array(rule("always", "a1 >= 0", "Switch Off LED")));
			assertEquals(List.of("LEDOFF"), signals);
		} finally {
			System.setOut(out);
			System.setProperty("devicedetail", detail);
		}
		assertTrue(printed.toString().contains("POST REQUEST FAILED"));
		assertFalse(PlatformStub.readings.containsKey("no-such-device"));
	}

	@Test
	void theSignalsAreThoseOfTheRulesThatHold() {
		// A rule that fails adds nothing, a list of actions adds one signal each in order, and the
		// last three rules account for the two nulls and the shower alert.
		JSONArray rules = array(
				rule("single", "a1 >= 0", "Switch On AC"),
				rule("never", "a1 >= 100", "Trigger Alarm"),
				rule("several", "a2 < 100", array("Switch On LED", "Notify Hospital")),
				rule("broken", "a1 > (5", "Raise Alarm"),
				rule("unknown", "a1 >= 0", "Make Coffee"),
				rule("unknown among several", "a1 >= 0", array("Make Coffee", "Take Shower")));

		List<String> signals = new RulesProcessor().jsonParsing(rules);

		assertEquals(Arrays.asList("AC is switched on", "ONLED", "Notify to the nearest hospital", null, null, "Alert patient to take shower"), signals);
	}

	@Test
	void createdRulesAreHeldWithSingleOrSeveralActions() throws Exception {
		// Emptied first so that the three rules created here sit at indexes 0 to 2.
		Rules.setRules(new JSONArray());
		publish(deviceTopic(), "{\"message\":\"create\",\"rulename\":\"first\",\"condition\":\"a1 > 1\",\"actions\":\"Switch On AC\"}");
		awaitRules(holds("first"));

		publish(deviceTopic(), "{\"message\":\"create\",\"rulename\":\"one\",\"condition\":\"a1 > 2\",\"actions\":\"Drink Water\"}");
		publish(deviceTopic(), "{\"message\":\"create\",\"rulename\":\"two\",\"condition\":\"a2 >= 0\",\"actions\":[\"Take Shower\",\"Notify Hospital\"]}");
		// Two creates are sent back to back, and the wait ends only when both are held.
		awaitRules(rules -> rules.size() == 3);

		assertEquals("a1 > 1", ((JSONObject) Rules.getRules().get(0)).get("condition"));
		JSONObject one = (JSONObject) Rules.getRules().get(1);
		JSONObject two = (JSONObject) Rules.getRules().get(2);
		// The expected conditions of these two rules have their spaces removed, while the first
		// rule keeps "a1 > 1" as sent.
		assertEquals(List.of("one", "a1>2", "Drink Water"), List.of(one.get("rulename"), one.get("condition"), one.get("actions")));
		assertEquals(List.of("two", "a2>=0", List.of("Take Shower", "Notify Hospital")), List.of(two.get("rulename"), two.get("condition"), two.get("actions")));
	}

	@Test
	void deleteRemovesEveryRuleOfThatName() throws Exception {
		Rules.setRules(array(rule("twice", "a1>1", "Drink Water"), rule("twice", "a1>2", "Take Shower"), rule("kept", "a1>3", "Raise Alarm")));

		// Deleting an unknown name changes nothing visible, so a marker follows; once it is held,
		// the delete was handled and the count is 3 + 1 = 4.
		publish(deviceTopic(), "{\"message\":\"delete\",\"rulename\":\"unknown\"}");
		publish(deviceTopic(), "{\"message\":\"create\",\"rulename\":\"marker\",\"condition\":\"a1>4\",\"actions\":\"Raise Alarm\"}");
		awaitRules(holds("marker"));
		assertEquals(4, Rules.getRules().size());

		publish(deviceTopic(), "{\"message\":\"delete\",\"rulename\":\"twice\"}");
		// Both rules named twice must go, leaving kept and marker, so 2.
		awaitRules(holds("twice").negate());
		assertEquals(2, Rules.getRules().size());
	}

	@Test
	void groupsNamingThisDeviceAreJoinedAndLeft() throws Exception {
		Rules.setRules(array(rule("held", "a1>1", "Drink Water")));
		String deviceId = device.get("deviceid").toString();

		// The device is expected to join ward-a, whose list holds its id, and not ward-b; the
		// marker confirms both messages were handled before the group topics are used.
		publish(deviceTopic(), "{\"message\":\"added\",\"group_name\":\"ward-a\",\"devices\":[\"" + deviceId + "\"]}");
		publish(deviceTopic(), "{\"message\":\"added\",\"group_name\":\"ward-b\",\"devices\":[\"other-device\"]}");
		publish(deviceTopic(), "{\"message\":\"create\",\"rulename\":\"marker\",\"condition\":\"a1>4\",\"actions\":\"Raise Alarm\"}");
		awaitRules(holds("marker"));
		publish("ward-b", "{\"message\":\"create\",\"rulename\":\"from-b\",\"condition\":\"a1>2\",\"actions\":\"Take Shower\"}");
		publish("ward-a", "{\"message\":\"create\",\"rulename\":\"from-a\",\"condition\":\"a1>2\",\"actions\":\"Take Shower\"}");
		awaitRules(holds("from-a"));
		// from-b was published before from-a, yet must not be held once from-a is.
		assertFalse(holds("from-b").test(Rules.getRules()));

		// After leaving ward-a, the marker again confirms handling; from-a-again is then published
		// ahead of last and must not be held once last is.
		publish(deviceTopic(), "{\"message\":\"removed\",\"group_name\":\"ward-a\",\"devices\":[\"" + deviceId + "\"]}");
		publish(deviceTopic(), "{\"message\":\"create\",\"rulename\":\"after-leaving\",\"condition\":\"a1>4\",\"actions\":\"Raise Alarm\"}");
		awaitRules(holds("after-leaving"));
		publish("ward-a", "{\"message\":\"create\",\"rulename\":\"from-a-again\",\"condition\":\"a1>2\",\"actions\":\"Take Shower\"}");
		publish(deviceTopic(), "{\"message\":\"create\",\"rulename\":\"last\",\"condition\":\"a1>4\",\"actions\":\"Raise Alarm\"}");
		awaitRules(holds("last"));
		assertFalse(holds("from-a-again").test(Rules.getRules()));
	}

	@Test
	void messagesWithAFieldLeftOutAreSkippedAndTheDeviceKeepsListening() throws Exception {
		Rules.setRules(array(rule("held", "a1>1", "Drink Water")));

		// Each of these four messages lacks a field its kind needs: a condition, a rulename, or a
		// devices list.
		publish(deviceTopic(), "{\"message\":\"create\",\"rulename\":\"nocond\",\"actions\":\"Raise Alarm\"}");
		publish(deviceTopic(), "{\"message\":\"delete\"}");
		publish(deviceTopic(), "{\"message\":\"added\",\"group_name\":\"ward-a\"}");
		publish(deviceTopic(), "{\"message\":\"removed\",\"group_name\":\"ward-a\"}");
		publish(deviceTopic(), "{\"message\":\"create\",\"rulename\":\"good\",\"condition\":\"a1 < 1000\",\"actions\":\"Drink Water\"}");
		awaitRules(holds("good"));

		// None of the incomplete messages may change the rules or stop later handling, so exactly
		// held then good remain.
		assertEquals(List.of("held", "good"), Arrays.stream(Rules.getRules().toArray()).map(rule -> ((JSONObject) rule).get("rulename")).toList());
	}
}
