/*
 * Drives a single button that switches Takeoff Sync on and off through the Parse user session.
 * When a user is logged in, a click logs them out. Otherwise it asks for a username, checks its
 * length, and tries to sign up with the lowercased name and a fixed password, then tries to log in
 * with the same credentials if sign-up fails. On success the button label changes, and the
 * progress dialog is handed to UserPrefs.refreshFromRemote, which from then on owns it.
 */
package com.quavefen.shouldifly.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.types.UserPrefs;

public class SyncFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_sync,container,false);

		final Button syncButton = (Button)view.findViewById(R.id.takeoffSync);
		// The label is chosen from the session state when the view is created, so it matches the
		// current user on every redraw.
		if (ParseUser.getCurrentUser() != null) {
			syncButton.setText("Log Out - " + ParseUser.getCurrentUser().getUsername());
		} else {
			syncButton.setText("Enable Takeoff Sync");
		}
		
		syncButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The session is checked again at click time rather than relying on the label, so
				// the action always matches the real login state.
				if (ParseUser.getCurrentUser() != null) {
					// Log out current user
					ParseUser.logOut();
					
					syncButton.setText("Enable Takeoff Sync");
				} else {
					// Create a simple dialog for creating new user
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

					alert.setTitle("Takeoff Sync");
					alert.setMessage("Please enter your username for Takeoff Sync. If you do not have one, enter one to sign up.");

					// Set an EditText view to get user input 
					final EditText input = new EditText(getActivity());
					alert.setView(input);

					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							final Editable value = input.getText();

							// The check is inclusive: "pilot1" (6 characters) passes and "pilot"
							// (5) gets the invalid-name alert.
							if (value.toString().length() >= 6 && value.toString().length() <= 12) {
								final ParseUser user = new ParseUser();
								// Lowercasing makes "Pilot1" and "pilot1" the same account for
								// both sign-up and the login fallback.
								user.setUsername(value.toString().toLowerCase());
								user.setPassword("PASSWORD_PLACEHOLDER");

								final ProgressDialog progressDialog = new ProgressDialog(getActivity()); 
								progressDialog.setCancelable(true); 
								progressDialog.setMessage("Connecting to Takeoff Sync..."); 
								progressDialog.setIndeterminate(true);
								progressDialog.show();
								
								// Sign up, or log in if the account already exists
								user.signUpInBackground(new SignUpCallback() {
									// Any sign-up error, such as a name that is already taken or a
									// network failure, leads to a login attempt with the same name
									// and password.
									public void done(ParseException e) {
										if (e != null) {
											Log.e("Takeoff", "Failed to sign up for remote: " + e.getLocalizedMessage());

											ParseUser.logInInBackground(value.toString().toLowerCase(), "PASSWORD_PLACEHOLDER", new LogInCallback() {
												@Override
												public void done(ParseUser loggedInUser, ParseException e) {
													if (e != null) {
														Log.e("Takeoff", "Failed to log in to remote: " + e.getLocalizedMessage());
														// Only the failure path dismisses the dialog here,
														// and the button keeps its "Enable" label.
														progressDialog.dismiss();
													} else {
														// This uses the name set on the local user object,
														// which is the same lowercased name used for the
														// login.
														syncButton.setText("Log Out - " + user.getUsername());
														// The open progress dialog is passed along and not
														// dismissed here, so closing it is left to
														// refreshFromRemote.
														UserPrefs.refreshFromRemote(getActivity(), true, progressDialog);
													}
												}
											});

										} else {
											syncButton.setText("Log Out - " + user.getUsername());
											UserPrefs.refreshFromRemote(getActivity(), true, progressDialog);
										}
									}
								});
							} else {
								AlertDialog.Builder invalidNameAlert = new AlertDialog.Builder(getActivity());

								invalidNameAlert.setTitle("Invalid Username");
								invalidNameAlert.setMessage("Please enter a username between 6 and 12 characters long.");

								// A null listener makes OK simply close the alert, and the user
								// must tap the sync button again to retry.
								invalidNameAlert.setPositiveButton("OK", null);
								invalidNameAlert.show();
							}
						}
					});

					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						// The empty handler lets the dialog close with no change to the session.
						public void onClick(DialogInterface dialog, int whichButton) {}});

					alert.show();					
				}
			}
		});
		
		return view;
	}
}
