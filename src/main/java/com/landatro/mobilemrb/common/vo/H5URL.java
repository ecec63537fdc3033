/*
 * Carries one instruction string for a named page through a plain getter and setter.
 */
package com.landatro.mobilemrb.common.vo;

/**
 * Pages that get_url names.
 */
public class H5URL {

	private String instruction;

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}
}
