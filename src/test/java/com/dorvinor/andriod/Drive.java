package com.dorvinor.andriod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a person would: child activities, dialog rows, waiting for background work. */
final class Drive {

	/** Runs the main looper until the condition holds; BackgroundJob and sync run on threads. */
	static void until(BooleanSupplier condition) {
		// The ten-second limit makes background work that never finishes fail the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Idling runs whatever the background threads have posted to the main thread so far.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts the activity that parent asked for last, for its result. */
	static <T extends Activity> T child(Activity parent, Class<T> type) {
		IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		// The class is checked so that a wrong screen fails here and not in a later, less clear
		// assertion.
		if (!started.intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("started " + started.intent.getComponent());
		}
		// The activity is built from the started intent, so the child sees the same extras it
		// would see on a device.
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands a finished child's result back to the parent that started it. */
	static void finish(Activity parent, Activity child) {
		// The child's own intent is passed so the parent can match the result to the request it
		// made.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** A row of the list in the dialog shown last, as its adapter builds it. */
	static View row(int listId, int position) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(listId);
		// A row is built fresh from the adapter instead of being read from the dialog's list
		// children.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a row of the list in the dialog shown last. */
	static void pick(int listId, int position) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(listId);
		list.performItemClick(row(listId, position), position, position);
	}

	/** Taps a row of an activity's list. */
	static void tap(ListView list, int position) {
		// getChildAt counts from the first visible row, so the list must be laid out before this
		// is called.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the alert dialog shown last; its listener runs through the looper. */
	static void press(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		// Idling runs the button's listener so that its effects are visible when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
