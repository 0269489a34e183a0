/*
 * A single Robolectric test used as a launcher. It starts the stub server and plants a GPS fix
 * read from the lat and lng system properties. It then builds the launcher activity and dismisses
 * the first-run welcome through its positive button. Finally it prints the title, each list row's
 * visible texts and any dialog still showing, and stops the server.
 */
package com.quavefen.shouldifly;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quavefen.shouldifly.activities.MainAirportList;

/**
 * The start: does the Android host's part (the replacement servers, the device's GPS position),
 * opens the launcher activity, answers the first-run welcome as a user would, and prints what the
 * app shows. Run by the README's start command, not by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppTestHelper.startServer();
		// Without -Dlat and -Dlng the fix defaults to 37.62, -122.38, the same point that
		// MainAirportListTest uses for Nearby.
		AppTestHelper.setLocation(RuntimeEnvironment.getApplication(),
				Double.parseDouble(System.getProperty("lat", "37.62")), Double.parseDouble(System.getProperty("lng", "-122.38")));
		MainAirportList activity = Robolectric.buildActivity(MainAirportList.class).setup().get();
		AppTestHelper.settle();
		AlertDialog welcome = printDialog();
		// When the tutorial is already marked viewed there may be no dialog, or only a dismissed
		// one, so the dialog is pressed only while it is showing.
		if (welcome != null && welcome.isShowing()) {
			welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppTestHelper.settle();
		}
		System.out.println("== " + activity.getTitle());
		ListView list = (ListView) activity.findViewById(R.id.airportList);
		ListAdapter adapter = list.getAdapter();
		// When no load ever set an adapter, the null check skips the loop and only the title is
		// printed.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			System.out.println("  " + String.join(" | ", AppTestHelper.texts(adapter.getView(i, null, list))));
		// Called again after the rows, so that a dialog raised by the load itself, such as No
		// Airports Found, appears in the output.
		printDialog();
		AppTestHelper.stopServer();
	}

	private static AlertDialog printDialog() {
		// Robolectric keeps the latest AlertDialog even after it is dismissed, which is why
		// isShowing is checked before printing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("[dialog] " + shadowOf(dialog).getTitle());
			System.out.println("  " + shadowOf(dialog).getMessage());
			System.out.println("  [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
		}
		return dialog;
	}
}
