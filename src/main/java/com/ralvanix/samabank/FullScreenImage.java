/*
 * Fills an activity with a single ImageView built in code and decodes the file named by the
 * imagePath extra into it.
 */
package com.ralvanix.samabank;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows a ticket's downloaded image on its own screen. The path is null until the row's download
 * has finished, and then nothing is shown.
 */
public class FullScreenImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This ImageView is the content's only child. An unreadable file decodes to null and
		// leaves it blank.
		ImageView image = new ImageView(this);
		setContentView(image);

		String imagePath = getIntent().getStringExtra("imagePath");
		if (imagePath != null)
			image.setImageBitmap(BitmapFactory.decodeFile(imagePath));
	}
}
