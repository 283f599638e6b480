package com.example.sevenoceanssdistances;

// A port suggestion: the text that the field shows and filters on, and the port's id.
public class StringWithTag {

	private final String string;
	public Object tag;

	public StringWithTag(String string, Object tag) {
		this.string = string;
		this.tag = tag;
	}

	@Override
	public String toString() {
		return string;
	}
}
