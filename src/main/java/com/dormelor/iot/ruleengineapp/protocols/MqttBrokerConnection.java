/*
 * Connects to an MQTT broker and acts on JSON control messages that arrive on subscribed topics.
 * run opens the client, installs the callback and subscribes to the configured topic. After that,
 * each message reaches messageArrived, which branches on its "message" field. "create" and
 * "delete" edit the shared rule array, reading it from Rules and writing it back there.
 * "created"/"added" and "deleted"/"removed" subscribe or unsubscribe this client from a group
 * topic when the message lists this device. The callback relies on mqttClient, which run assigns,
 * so messages are handled only after run has connected.
 */
package com.dormelor.iot.ruleengineapp.protocols;

import com.dormelor.iot.ruleengineapp.initialisevalues.InitializingValues;
import com.dormelor.iot.ruleengineapp.initialisevalues.Rules;
import com.dormelor.iot.ruleengineapp.processor.RulesProcessor;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MqttBrokerConnection implements Runnable {

    RulesProcessor rulesProc = new RulesProcessor();
    MqttClient mqttClient = null;
    /**
     * Read once when the object is built; its "deviceid" is used for group matching and its "name"
     * for log lines.
     */
    JSONObject jObj = rulesProc.readConfigValues();

    /**
     * Inner class, so it reaches the outer mqttClient and jObj directly.
     */
    class SimpleCallback implements MqttCallback {

        public void connectionLost(Throwable throwable) {
            System.out.println("Disconnected"
                    + " with reason" + throwable);
        }

        public void messageArrived(String s, MqttMessage mqttMessage) throws Exception {
            System.out.println("| Message: " + new String(mqttMessage.getPayload()));
            JSONParser parser = new JSONParser();
            // The payload is parsed from mqttMessage.toString(), trimmed; text that is not a JSON
            // object makes parse or the cast throw out of messageArrived.
            JSONObject mqttNewRule = (JSONObject) parser.parse(mqttMessage.toString().trim());
            System.out.println("mqtt new rules :" + mqttNewRule);
            JSONArray arrayOfRules = Rules.getRules();
            // The branches are tested in order, ignoring case; a message matching none of them is
            // dropped silently.
            if (mqttNewRule.get("message").toString().equalsIgnoreCase("create")) {
                // With no stored rules, the new rule is stored as received, skipping the
                // condition/actions check and the whitespace removal done below.
                if (arrayOfRules == null || arrayOfRules.size() <= 0) {
                    arrayOfRules = new JSONArray();
                    System.err.println("RULE ADDED SUCCESSFULLY");
                    arrayOfRules.add(mqttNewRule);
                    Rules.setRules(arrayOfRules);
                } else {
                    if (mqttNewRule.get("condition") == null || mqttNewRule.get("actions") == null) {
                        return;
                    } else {
                        // Strips every whitespace character, so a condition of "temp > 30" is
                        // stored as "temp>30".
                        String trimmedCondition = mqttNewRule.get("condition").toString().replaceAll("\\s", "");
                        mqttNewRule.put("condition", trimmedCondition);
                        if (arrayOfRules.size() > 0) {
                            arrayOfRules.add(mqttNewRule);
                            Rules.setRules(arrayOfRules);
                            System.err.println("RULE ADDED SUCCESSFULLY");
                        }
                    }
                }
            } else if (mqttNewRule.get("message").toString().equalsIgnoreCase("delete")) {
                // Every stored rule whose rulename equals the requested one is removed, so
                // duplicates all go in one message.
                if (arrayOfRules != null && arrayOfRules.size() > 0 && mqttNewRule.get("rulename") != null) {
                    for (int i = 0; i < arrayOfRules.size(); i++) {
                        JSONObject objectInArray = (JSONObject) arrayOfRules.get(i);
                        if (objectInArray.get("rulename").equals(mqttNewRule.get("rulename"))) {
                            arrayOfRules.remove(i);
                            // stay on this index, the next rule has shifted into it
                            i--;
                        }
                    }
                    // Written back and logged as deleted even when no rule matched.
                    Rules.setRules(arrayOfRules);
                    System.err.println("RULE DELETED SUCCESSFULLY");
                }
            } else if (mqttNewRule.get("message").toString().equalsIgnoreCase("created") || mqttNewRule.get("message").toString().equalsIgnoreCase("added")) {
                // The match is a substring test on the text of devices, so a deviceid of "12" also
                // matches a list containing "123".
                if (mqttNewRule.get("devices") != null && mqttNewRule.get("devices").toString().contains(jObj.get("deviceid").toString())) {
                    // Subscribes at QoS 1 to the topic named by group_name.
                    mqttClient.subscribe(mqttNewRule.get("group_name").toString(), 1);
                    System.out.println(jObj.get("name") + "subscribing to new  group :" + mqttNewRule.get("group_name").toString());
                }
            } else if (mqttNewRule.get("message").toString().equalsIgnoreCase("deleted") || mqttNewRule.get("message").toString().equalsIgnoreCase("removed")) {
                if (mqttNewRule.get("devices") != null && mqttNewRule.get("devices").toString().contains(jObj.get("deviceid").toString())) {
                    mqttClient.unsubscribe(mqttNewRule.get("group_name").toString());
                    System.out.println(jObj.get("name") + "unsubscribing from the group :" + mqttNewRule.get("group_name").toString());
                }
            }


        }

        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        }
    }

    public void run() {
        MemoryPersistence persistence = new MemoryPersistence();

        try {
            // A random suffix gives each run its own client id.
            mqttClient = new MqttClient(InitializingValues.broker, "JavaSample" + Math.random(), persistence);
            MqttConnectOptions connOpts = new MqttConnectOptions();
            // With a non-clean session the broker keeps subscriptions and queued QoS 1 messages
            // for this client id between connections.
            connOpts.setCleanSession(false);
            mqttClient.connect(connOpts);
            System.out.println("Client connected" + InitializingValues.topic);
            // The callback is installed before subscribing, so messages from the topic have a
            // handler as soon as they can arrive.
            mqttClient.setCallback(new SimpleCallback());
            mqttClient.subscribe(InitializingValues.topic, 1);
        } catch(MqttException me) {
            System.out.println("reason "+me.getReasonCode());
            System.out.println("msg "+me.getMessage());
            System.out.println("loc "+me.getLocalizedMessage());
            System.out.println("cause "+me.getCause());
            System.out.println("except "+me);
            me.printStackTrace();
        }
    }
}
