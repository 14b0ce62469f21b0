/*
 * Builds a lookup table from action names, spelled as in the server's rules, to objects whose
 * deviceSignal returns the text or command for that action. Most entries return fixed messages;
 * the two LED entries delegate to a RulesProcessor, which returns short command strings.
 * RulesProcessor creates a new table whenever a matching rule has actions and looks each name up
 * by exact, case-sensitive match.
 */
package com.dormelor.iot.ruleengineapp.actions;

import com.dormelor.iot.ruleengineapp.processor.RulesProcessor;

import java.util.HashMap;
import java.util.Map;

public class ActionsDefinition implements ActionsExecutable {

	/**
	 * Constructing this RulesProcessor runs its field initializer, which reads the device
	 * configuration file, so each new ActionsDefinition reads that file once.
	 */
	RulesProcessor r = new RulesProcessor();
	/**
	 * Keys must match the action strings in the rules exactly, spaces and capitals included; a
	 * name with no entry adds null in RulesProcessor.jsonParsing.
	 */
	public Map<String, ActionsExecutable> methodMap = new HashMap<String, ActionsExecutable>();

	public ActionsDefinition() {

		// Each action is an anonymous ActionsExecutable that differs only in its returned string;
		// RulesProcessor.ruleEngineProcessor prints that string.
		ActionsExecutable callAmbulance = new ActionsExecutable() {

			public String deviceSignal() {
				return "calling Ambulance with location details";
			}
		};

		ActionsExecutable monitoring = new ActionsExecutable() {
			public String deviceSignal() {
				return "Monitoring";
			}
		};

		ActionsExecutable switchOnAC = new ActionsExecutable() {
			public String deviceSignal() {
				return "AC is switched on";
			}
		};

		ActionsExecutable triggerAlarm = new ActionsExecutable() {
			public String deviceSignal() {
				return "Alarm Triggered";
			}
		};

		ActionsExecutable openEmergencyExits = new ActionsExecutable() {
			public String deviceSignal() {
				return "opening emergency exits since there is an emergency";
			}

		};
		ActionsExecutable openExhaustAndCoolers = new ActionsExecutable() {
			public String deviceSignal() {
				return "Coolers and Exhaust are switched on";
			}

		};

		ActionsExecutable reduceTemperature = new ActionsExecutable() {
			public String deviceSignal() {
				return "Temperature is reduced";
			}
		};
		ActionsExecutable sendLocationDetails = new ActionsExecutable() {
			public String deviceSignal() {
				return "Send Location details through GPS";
			}
		};
		ActionsExecutable informFloorManager = new ActionsExecutable() {
			public String deviceSignal() {
				return "Floor Manager is informed";
			}
		};
		ActionsExecutable triggerFireAlarm = new ActionsExecutable() {
			public String deviceSignal() {
				return "Triggers Fire Alarm";
			}
		};

		ActionsExecutable drinkWater = new ActionsExecutable() {
			public String deviceSignal() {
				return "Give a notification to Drink lots and lots of water";
			}
		};
		ActionsExecutable restoreNutrition = new ActionsExecutable() {
			public String deviceSignal() {
				return "Give a notification to restore electrolyte balance in the body";
			}
		};
		ActionsExecutable takeShower = new ActionsExecutable() {
			public String deviceSignal() {
				return "Alert patient to take shower";
			}
		};

		ActionsExecutable notifyHospital = new ActionsExecutable() {
			public String deviceSignal() {
				return "Notify to the nearest hospital";

			}
		};
		ActionsExecutable raiseAlarm = new ActionsExecutable() {
			public String deviceSignal() {
				return "Raise Alarm";
			}
		};
		ActionsExecutable alertDoctor = new ActionsExecutable() {
			public String deviceSignal() {
				return "Inform the patient to perform breathing exercises regularly";
			}
		};
		ActionsExecutable switchOnLed = new ActionsExecutable() {

			// Returns the RulesProcessor command string ONLED rather than a descriptive message.
			public String deviceSignal() {
				return r.switchOnLed();
			}
		};

		// Returns LEDOFF, whose word order differs from ONLED, so anything matching these signals
		// has to use both strings exactly as written.
		ActionsExecutable switchOffLed = new ActionsExecutable() {

			public String deviceSignal() {
				return r.switchOffLed();
			}

		};
		ActionsExecutable informPatient = new ActionsExecutable() {
			public String deviceSignal() {
				return "Alert the patient for future cardio vascular problems";
			}
		};

		// events
		methodMap.put("Call Ambulance", callAmbulance);
		// All nineteen keys are distinct, so no put overwrites another and every action stays
		// reachable.
		methodMap.put("Monitoring", monitoring);
		methodMap.put("Switch On AC", switchOnAC);
		methodMap.put("Trigger Alarm", triggerAlarm);
		methodMap.put("Open Emergency Exits", openEmergencyExits);
		methodMap.put("Open Exhaust And Coolers", openExhaustAndCoolers);
		methodMap.put("Reduce Temperature", reduceTemperature);
		methodMap.put("Send Location Details", sendLocationDetails);
		methodMap.put("Inform Floor Manager", informFloorManager);
		methodMap.put("Trigger Fire Alarm", triggerFireAlarm);
		methodMap.put("Drink Water", drinkWater);
		methodMap.put("Restore Nutrition", restoreNutrition);
		methodMap.put("Take Shower", takeShower);
		methodMap.put("Notify Hospital", notifyHospital);
		methodMap.put("Raise Alarm", raiseAlarm);
		methodMap.put("Alert Doctor", alertDoctor);
		methodMap.put("Switch On LED", switchOnLed);
		methodMap.put("Switch Off LED", switchOffLed);
		methodMap.put("Alert Patient", informPatient);

	}

	/**
	 * Satisfies the interface for the table object itself; RulesProcessor calls deviceSignal only
	 * on map entries, never on an ActionsDefinition.
	 */
	public String deviceSignal() {
		return "outside anonymous";
	}

}
