/*
 * Item-click listener whose handler does nothing; FromPort starts empty and is not read here.
 */
package com.example.sevenoceanssdistances;

import android.view.View;
import android.widget.AdapterView;

public class SpinnerClick implements AdapterView.OnItemClickListener {

	String FromPort = "";

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	}

}
