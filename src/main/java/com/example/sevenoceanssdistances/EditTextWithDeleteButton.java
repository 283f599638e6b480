/*
 * Declares TextChangedListener, a TextWatcher with no methods of its own.
 */
package com.example.sevenoceanssdistances;

import android.text.TextWatcher;

public class EditTextWithDeleteButton {

	public interface TextChangedListener extends TextWatcher {
	}
}
