package com.dormelor.iot.ruleengineapp.actions;

public interface ActionsExecutable {
	/** actions of the rule */
	String deviceSignal();
}
