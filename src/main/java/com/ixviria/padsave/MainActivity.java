/*
 * Shows the Start screen and, when Start is tapped, stores the chosen nation package and the
 * auto-delete flag in the SP preferences. It then copies the position and the three check boxes
 * into the shared EntireVariable, makes the save and capture folders, and starts
 * AlwaysOnTopService.
 */
package com.ixviria.padsave;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EntireVariable var = (EntireVariable) getApplication();
				// The nation spinner's index picks the entry at the same place in nation_values,
				// so the two arrays must stay in the same order.
				String nation = getResources().getStringArray(R.array.nation_values)[((Spinner) findViewById(R.id.nation)).getSelectedItemPosition()];

				// commit writes synchronously, so the values are stored before the service is
				// started below.
				getSharedPreferences("SP", MODE_PRIVATE).edit().putString("nation", nation)
						.putBoolean("autoDelete", ((CheckBox) findViewById(R.id.autoDelete)).isChecked()).commit();

				var.setPosition(((Spinner) findViewById(R.id.position)).getSelectedItemPosition());
				var.setButton1(((CheckBox) findViewById(R.id.button1)).isChecked());
				var.setButton2(((CheckBox) findViewById(R.id.button2)).isChecked());
				var.setButton3(((CheckBox) findViewById(R.id.button3)).isChecked());

				// The folders are made before the service starts, and mkdirs leaves existing
				// folders as they are.
				new File("/data/data/com.ixviria.padsave/files/" + nation).mkdirs();
				new File("/sdcard/PADsave").mkdirs();

				startService(new Intent(getApplicationContext(), AlwaysOnTopService.class));
			}
		});
	}

}
