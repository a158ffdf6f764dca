/*
 * Static helpers shared by the screens: date and number formatting, a ladder of amounts derived
 * from a balance, input checks by regular expression, launching the profile and comparison
 * screens, access to the stored profile, common dialogs, hiding the keyboard and cancelling a
 * task. The profile is kept as one JSON string under the key userdata in the preferences file
 * Acitivity. setProfileInfo writes it and also sets Constants.USER, getProfileInfo reads it back
 * or falls back to Constants.userString, and hasProfileInfo builds on getProfileInfo by treating
 * the fallback's testuser id as logged out. The dialog helpers take an Activity because their
 * buttons start other activities or finish the caller.
 */
package com.renvato.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renvato.activities.MainActivity;
import com.renvato.activities.authenticator.LaunchPageActivity;
import com.renvato.activities.challenge.ComparisonActivity;
import com.renvato.activities.games.BetActivity;
import com.renvato.activities.profile.LeaguePickActivity;
import com.renvato.activities.profile.ProfileActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	public static String ParseUTCDate(String string) {
		// Drops the last six characters, which must follow a yyyy-MM-dd HH:mm:ss stamp. A string
		// shorter than six characters throws StringIndexOutOfBoundsException.
		String postDate = string.substring(0, string.length() - 6);

		SimpleDateFormat utcFormatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// The trimmed text is read as UTC, then formatted below in the device's default zone as
		// weekday, month/day and 12-hour time with AM or PM.
		utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date utcDate = null;
		try {
			utcDate = utcFormatter.parse(postDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SimpleDateFormat localFormatter = new SimpleDateFormat(
				"E, MM/dd, hh:mm a");
		localFormatter.setTimeZone(TimeZone.getDefault());

		return localFormatter.format(utcDate.getTime());
	}

	/**
	 * Builds the selectable amounts for a balance: steps of 10 up to 1000, then steps of 100. For
	 * 250, n is 25 and the 26 entries run 0, 10 … 250. For 1500, n is 15 + 90 = 105: entries 0 to
	 * 100 hold 0 … 1000 and entries 101 to 105 hold 1100 … 1500. A negative balance returns null.
	 */
	public static int[] getIntArrayFromBalance(int balance) {
		int[] intArray;

		if (balance >= 0 && balance <= 1000) {
			int n = balance / 10;
			intArray = new int[n + 1];
			for (int i = 0; i <= n; i++)
				intArray[i] = i * 10;
		} else if (balance > 1000) {
			// balance / 100 counts hundreds, and the first ten of them are already covered by the
			// 101 ten-step entries (0 … 1000), so 90 is added rather than 100. Amounts between
			// hundreds round down: 1099 gives n = 100, and its top entry is 1000.
			int n = balance / 100 + 90;
			intArray = new int[n + 1];
			for (int i = 0; i <= 100; i++)
				intArray[i] = i * 10;
			for (int i = 101; i <= n; i++)
				intArray[i] = (i - 100) * 100 + 1000;
		} else
			intArray = null;

		return intArray;
	}

	/**
	 * Abbreviates with K or M by truncating the float quotient's text to four characters, with no
	 * rounding. 1234567 gives 1.234567, cut to 1.23M. 123456789 gives 123.45679, cut to 123. and
	 * then the dot is removed, giving 123M. 1500 gives 1.5, short enough to keep, so 1.5K, and
	 * 2000 gives 2.0K. -1234 gives -1.2K. Below 1000 in magnitude the plain number is returned.
	 */
	public static String getShortNum(int number) {
		String num;

		if (Math.abs(number) >= 1e6) {
			if (String.valueOf(number / 1e6f).length() > 4) {
				num = String.valueOf(number / 1e6f).substring(0, 4) + "M";
				// to deal with the case where it is 123.M
				if (num.charAt(num.length() - 2) == '.')
					num = num.replace(".", "");
			} else
				num = String.valueOf(number / 1e6f) + "M";
		} else if (Math.abs(number) >= 1e3 && Math.abs(number) < 1e6) {
			if (String.valueOf(number / 1e3f).length() > 4) {
				num = String.valueOf(number / 1e3f).substring(0, 4) + "K";
				// to deal with the case where it is 123.K
				if (num.charAt(num.length() - 2) == '.')
					num = num.replace(".", "");
			} else
				num = String.valueOf(number / 1e3f) + "K";
		} else {
			num = String.valueOf(number);
		}

		return num;
	}

	public static void StartProfileActivity4others(Context mContext,
			String userId) {
		Intent i = new Intent(mContext, ProfileActivity.class);
		i.putExtra("userId", userId);
		mContext.startActivity(i);
	}

	/**
	 * Each argument goes into the intent under a key equal to its parameter name, including the
	 * otherUserAvartar spelling, so the comparison screen must read those exact keys.
	 */
	public static void StartCompareUser(Context context, String userId,
			String gameId, String userName, int otherUserProfit,
			int currentUserProfit, String otherUserBadge,
			String currentUserBadge, String otherUserPic,
			String otherUserAvartar, boolean ifPast, String challengeStatus,
			String homeUrl, String awayUrl, boolean isTutorial) {
		Intent intent = new Intent(context, ComparisonActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("gameId", gameId);
		intent.putExtra("userName", userName);
		intent.putExtra("otherUserProfit", otherUserProfit);
		intent.putExtra("currentUserProfit", currentUserProfit);
		intent.putExtra("otherUserBadge", otherUserBadge);
		intent.putExtra("currentUserBadge", currentUserBadge);
		intent.putExtra("otherUserPic", otherUserPic);
		intent.putExtra("otherUserAvartar", otherUserAvartar);
		intent.putExtra("ifPast", ifPast);
		intent.putExtra("challengeStatus", challengeStatus);
		intent.putExtra("homeUrl", homeUrl);
		intent.putExtra("awayUrl", awayUrl);
		intent.putExtra("isTutorial", isTutorial);
		context.startActivity(intent);
	}

	public static String getProfileInfo(Context context) {
		SharedPreferences share = context.getSharedPreferences("Acitivity",
				Context.MODE_PRIVATE);
		// Falls back to Constants.userString, so when nothing is stored the result is the testuser
		// profile, never null.
		return share.getString("userdata", Constants.userString);
	}

	/**
	 * A stored id of testuser, the fallback's id, means no one has logged in. If the text is not
	 * valid JSON or has no userId, the exceptions are printed and userid stays empty, so the
	 * method returns true.
	 */
	public static boolean hasProfileInfo(Context context) {
		String userdata = getProfileInfo(context);
		JSONObject user = new JSONObject();
		try {
			user = new JSONObject(userdata);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String userid = "";
		try {
			userid = user.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (userid.equals("testuser")) {
			return false;
		} else
			return true;
	}

	public static void setProfileInfo(Context context, JSONObject userdata) {
		// The in-memory copy is set before the write, so Constants.USER changes even if storing
		// fails. commit writes synchronously on the calling thread.
		Constants.USER = userdata;
		SharedPreferences share = context.getSharedPreferences("Acitivity",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString("userdata", userdata.toString());
		editor.commit();
	}

	public static void popUpDialogToLogIn(final Activity context) {
		new AlertDialog.Builder(context)
				.setTitle("Please LogIn first!")
				.setPositiveButton("To Login Page",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								context.startActivity(new Intent(context,
										LaunchPageActivity.class));
								// From the bet screen, MainActivity is also finished through its
								// static instance, so both it and the bet screen close and the
								// launch page remains. The launch page is started before either
								// finish.
								if (context instanceof BetActivity) {
									MainActivity.getInstance().finish();
								}
								context.finish();
							}
						})
				.setNegativeButton("Stay Here",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// do nothing
							}
						}).show();
	}

	public static void popUpDialogLateAccept(final Activity context) {
		new AlertDialog.Builder(context)
				.setTitle("Too Late, game is already finished!")
				.setPositiveButton("Got it",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	public static void popUpDialogToExit(final Activity context) {
		new AlertDialog.Builder(context)
				.setTitle("Are you sure you want to quit?")
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								context.finish();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// do nothing
							}
						}).show();
	}

	public static void popUpDialogOnPushOpenSetLeague(final Activity context) {
		new AlertDialog.Builder(context)
				.setTitle("Oops!")
				.setMessage(
						"You are currently not following this league. Please add it to your list of leagues.")
				.setPositiveButton("Go To Leagues Page",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								context.startActivity(new Intent(context,
										LeaguePickActivity.class));
								context.finish();
							}
						})
				.setNegativeButton("Forget about it",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only when the dialog is shown on MainActivity does this button
								// clear every entry in the PushNotification preferences and close
								// the main screen. On any other activity the dialog just closes.
								if (context instanceof MainActivity) {
									SharedPreferences pushNotification = MainActivity
											.getInstance().getSharedPreferences(
													"PushNotification",
													Activity.MODE_PRIVATE);
									SharedPreferences.Editor edit = pushNotification.edit();
									edit.clear().commit();
									MainActivity.getInstance().finish();
								}
							}
						}).show();
	}

	public static boolean isUsernameValid(String userName) {
		boolean isValid = false;
		// One letter or digit followed by 1 to 17 word characters, so names are 2 to 18 characters
		// long and may contain underscores after the first. For example a1 matches, while _a and a
		// single a do not.
		String expression = "^[a-zA-Z0-9]\\w{1,17}$";
		CharSequence inputStr = userName;
		Pattern pattern = Pattern.compile(expression,
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * The whole name must be a run of word characters, then one or more groups of an optional
	 * single apostrophe or whitespace followed by a word character. That means at least two
	 * characters, no leading or trailing separator and no two separators in a row. Tom's Cup
	 * matches, while a single letter, a name with a leading space or one with a double space does
	 * not.
	 */
	public static boolean isTournamentNameValid(String name) {
		boolean isValid = false;
		// cannot start with a space
		// cannot finish one space
		// only letters, digits and underscores, with single spaces or apostrophes between them
		// cannot begin with ?

		String expression = "^(\\w|\\d)+([\\'\\s]?(\\w|\\d))+";
		CharSequence inputStr = name;
		Pattern pattern = Pattern.compile(expression,
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;
		Pattern pattern = Pattern.compile(expression,
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	public static int getDrawable(Context context, String name) {
		// A null argument fails the JUnit assertion with AssertionFailedError. A name with no
		// matching drawable yields 0 from getIdentifier.
		Assert.assertNotNull(context);
		Assert.assertNotNull(name);
		return context.getResources().getIdentifier(name, "drawable",
				context.getPackageName());
	}

	public static void hide_keyboard(Activity activity) {
		// Check if no view has focus:
		InputMethodManager inputManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = activity.getCurrentFocus();
		// With no focused view there is no window token to pass, so a new View is created to avoid
		// dereferencing null.
		if (v == null)
			v = new View(activity);
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Stops a task still running for a screen that is going (rotation, close): a cancelled task
	 * never runs its onPostExecute on that screen. Its dialog is closed with it.
	 */
	public static void cancelWithDialog(AsyncTask<?, ?, ?> task, Dialog dialog) {
		// dialog must be non-null. cancel(true) also interrupts the worker thread if the task is
		// running, and the dialog is dismissed only if it is showing.
		task.cancel(true);
		if (dialog.isShowing())
			dialog.dismiss();
	}

}
