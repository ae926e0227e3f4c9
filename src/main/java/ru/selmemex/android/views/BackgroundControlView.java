/*
 * A plain View that holds a private Button created from the same context at construction.
 */
package ru.selmemex.android.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;

public class BackgroundControlView extends View {
	private Button button;
	
	public BackgroundControlView(Context context) {
		super(context);
		this.button = new Button(context);
	}
}
