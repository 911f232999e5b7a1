/*
 * An exception that carries a Bundle beside its message. The Bundle is stored as passed and never
 * checked.
 */
package com.telvetor.twitter;

import android.os.Bundle;

/**
 * What a dialog hands its listener when Twitter refused part of the work; the values say which.
 */
public class TwitterError extends Exception {

	private final Bundle values;

	public TwitterError(String message, Bundle values) {
		super(message);
		this.values = values;
	}

	public Bundle getValues() {
		return values;
	}
}
