/*
 * Checks in one pass that Start stores the nation package and the auto-delete flag in the SP
 * preferences, copies the position and check boxes into EntireVariable, makes both folders and
 * asks for AlwaysOnTopService. The service is only requested, never created.
 */
package com.ixviria.padsave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Spinner;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void clean() throws Exception {
		// Removes the folders Start makes on the host file system, so a later test starts without
		// them.
		Runtime.getRuntime().exec(new String[] { "rm", "-rf", "/data/data/com.ixviria.padsave", "/sdcard/PADsave" }).waitFor();
	}

	@Test
	public void startStoresTheChoicesMakesTheFoldersAndStartsTheService() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((Spinner) main.findViewById(R.id.nation)).setSelection(2);
		((Spinner) main.findViewById(R.id.position)).setSelection(5);
		// Clicks flip the check boxes from their defaults: button2 goes off and autoDelete goes
		// on, which the asserts below expect.
		main.findViewById(R.id.button2).performClick();
		main.findViewById(R.id.autoDelete).performClick();
		main.findViewById(R.id.start).performClick();

		SharedPreferences sp = main.getSharedPreferences("SP", Context.MODE_PRIVATE);
		// Index 2 of nation_values gives this package name.
		assertEquals("jp.gungho.padKO", sp.getString("nation", null));
		assertTrue(sp.getBoolean("autoDelete", false));
		EntireVariable var = (EntireVariable) main.getApplication();
		// Position and button flags live in the Application, not in the preferences, so they are
		// read back from EntireVariable.
		assertEquals(5, var.getPosition());
		assertTrue(var.getButton1());
		assertFalse(var.getButton2());
		assertTrue(var.getButton3());
		assertTrue(new File("/data/data/com.ixviria.padsave/files/jp.gungho.padKO").isDirectory());
		assertTrue(new File("/sdcard/PADsave").isDirectory());
		// Start only queues the intent, so the shadow reports it without the service ever running.
		assertEquals(AlwaysOnTopService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
	}

}
