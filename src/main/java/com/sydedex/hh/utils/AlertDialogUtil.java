/*
 * Static helpers that build and show Android alert, message, custom-view and progress dialogs. The
 * showDialog overloads fill in default yes/no labels from string resources and all lead to one
 * builder, whose shared click listener sends the positive and negative buttons to optional
 * callbacks. The showMessage overloads do the same for a single OK button, and both paths turn
 * their button text black once the dialog is shown. runInProgressDialog shows a spinner kept in a
 * static field and runs the job on AsyncTask's thread pool. When the job ends it dismisses that
 * spinner and calls the success or error callback, while dismissDialog closes whatever spinner the
 * field holds at that moment.
 */
package com.sydedex.hh.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.sydedex.hh.R;

// Short form e.g. AlertDialogUtil.showDialog(Context, message, okAlertDialogAction, noAlertDialogAction);
public class AlertDialogUtil {
	public interface IAlertDialogAction {
		public void run();
	}

	public interface IAlertDialogViewAction {
		public void run(View view);
	}

	public interface IAlertDialogErrorAction {
		public void run(Exception ex);
	}

	/**
	 * The spinner from the latest runInProgressDialog call, shared with dismissDialog; it is not
	 * cleared when the job ends, so afterwards it may hold an already dismissed dialog.
	 */
	static ProgressDialog dialog;

	public static void showDialog(Context context, String message, String title, IAlertDialogAction okAction,
			IAlertDialogAction cancelAction) {
		showDialog(context, message, title, context.getString(R.string.dialog_yes), context.getString(R.string.dialog_no),
				okAction, cancelAction);
	}

	public static void showDialog(Context context, String message, IAlertDialogAction okAction,
			IAlertDialogAction cancelAction) {
		// No title; the buttons read yes and no.
		showDialog(context, message, "", context.getString(R.string.dialog_yes), context.getString(R.string.dialog_no),
				okAction, cancelAction);
	}

	public static void showDialog(Context context, String message, String title, String okTitle,
			IAlertDialogAction okAction, IAlertDialogAction cancelAction) {
		showDialog(context, message, title, okTitle, context.getString(R.string.dialog_no), okAction, cancelAction);
	}

	/**
	 * Returns the shown dialog so callers can dismiss it; because of setCancelable(false), back
	 * presses and outside taps don't close it, and only the buttons do.
	 */
	public static AlertDialog showDialog(Context context, String message, String title, String okTitle,
			String cancelTitle, IAlertDialogAction okAction, IAlertDialogAction cancelAction) {
		AlertDialog dialog = getDialogBuilder(context, message, title, okTitle, cancelTitle, okAction, cancelAction)
				.create();
		dialog.setCancelable(false);
		// The buttons exist only once the dialog is shown, so their color is set in the on-show
		// listener rather than right after create.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// set button text color to black
				Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setTextColor(Color.BLACK);
				button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				button.setTextColor(Color.BLACK);
			}
		});
		dialog.show();
		return dialog;
	}

	public static AlertDialog.Builder getDialogBuilder( Context context, final String message, final String title, final String okTitle,
			final String cancelTitle, final IAlertDialogAction okAction, final IAlertDialogAction cancelAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// One listener serves both buttons and tells them apart by which; a null action means that
		// button only closes the dialog.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					if (okAction != null) {
						okAction.run();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					if (cancelAction != null) {
						cancelAction.run();
					}
					break;
				}
			}
		};

		builder.setMessage(message).setPositiveButton(okTitle, listener).setNegativeButton(cancelTitle, listener)
				.setTitle(title);
		return builder;
	}

	/**
	 * Posting to the handler lets a caller on another thread have the dialog built on the
	 * handler's thread.
	 */
	public static void showMessageInHandler(final Context context, Handler handler, final String message, final String title) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showMessage(context, message, title);
			}
		});
	}

	/**
	 * The resource ids are turned into strings inside the posted runnable, so this happens on the
	 * handler's thread.
	 */
	public static void showMessageInHandler(final Context context, Handler handler, final int messageResourceId, final int titleResourceId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				showMessage(context, messageResourceId, titleResourceId);
			}
		});
	}

	public static void showMessage(Context context, int messageResourceId, int titleResourceId) {
		showMessage(context, context.getString(messageResourceId), context.getString(titleResourceId),
				context.getString(R.string.dialog_ok));
	}

	public static void showMessage(Context context, String message, String title) {
		showMessage(context, message, title, context.getString(R.string.dialog_ok));
	}

	public static void showMessage(Context context, String message, String title, String buttonTitle) {
		showMessage(context, message, title, buttonTitle, null);
	}

	public static void showMessage(Context context, String message, String title,
			IAlertDialogAction callback) {
		showMessage(context, message, title, context.getString(R.string.dialog_ok), callback);

	}

	/**
	 * callback may be null; dialog is final so the on-show listener can reach its button.
	 */
	public static void showMessage(Context context, String message, String title, String buttonTitle,
			final IAlertDialogAction callback) {
		final AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message).setTitle(title)
				.setCancelable(false).setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.run();
						}
					}
				}).create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// set button text color to black
				Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setTextColor(Color.BLACK);
			}
		});
		dialog.show();
	}

	/**
	 * init runs on the inflated view before the buttons are set and before the dialog is shown,
	 * and okAction later gets that same view, so it can read what the user entered; the dialog
	 * keeps the default cancelable setting, so a back press calls neither action.
	 */
	public static AlertDialog showCustomDialog(Context context, int layout, String okButton, String cancelButton,
			IAlertDialogViewAction okAction, IAlertDialogAction cancelAction, IAlertDialogViewAction init) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final View view = LayoutInflater.from(context).inflate(layout, null);
		builder.setView(view);

		if (init != null) {
			init.run(view);
		}

		builder.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (okAction != null) {
					okAction.run(view);
				}
			}
		});

		builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (cancelAction != null) {
					cancelAction.run();
				}
			}
		});
		return builder.show();
	}

	/**
	 * Returns a spinner that is not yet shown; isAbortable controls both cancelling by back press
	 * and cancelling by a touch outside.
	 */
	public static ProgressDialog getProgressDialog(Context context, String title, String message, boolean isAbortable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(isAbortable);
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(isAbortable);
		return dialog;
	}

	public static ProgressDialog runInProgressDialog(final Context context, String title, String message,
			final IAlertDialogAction process, final IAlertDialogAction onCompleted,
			final IAlertDialogErrorAction onError) {
		// Only one spinner is tracked, so a still-showing one from an earlier call is dismissed
		// before the new one takes its place in the field.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = getProgressDialog(context, title, message, false);
		dialog.show();
		final ProgressDialog progressDialog = dialog;

		// This one-element array lets doWork, which runs on a pool thread, hand a caught exception
		// to postWork, which AsyncTask runs on the main thread after doWork returns; a null entry
		// there means success.
		final Exception[] exception = new Exception[1];
		AsyncTaskUtil.runAsyncTask(AsyncTask.THREAD_POOL_EXECUTOR, new AsyncTaskUtil.IAsyncTaskJob() {
			@Override
			public void postWork() {
				// Dismisses this call's own dialog, even if dismissDialog or a later call has
				// replaced the static field.
				progressDialog.dismiss();
				// Exceptions thrown by onCompleted or onError are printed, not rethrown.
				try {
					if (null == exception[0]) {
						if (onCompleted != null) {
							onCompleted.run();
						}
					} else if (onError != null) {
						onError.run(exception[0]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void preWork() {
			}

			@Override
			public void doWork() {
				try {
					process.run();
				} catch (Exception e) {
					e.printStackTrace();
					exception[0] = e;
				}
			}
		});

		return dialog;
	}

	/**
	 * Short form with the app name as title, an empty message and no completion or error callback,
	 * so a failure only reaches the stack trace.
	 */
	public static ProgressDialog runInProgressDialog(Context context, IAlertDialogAction process) {
		return runInProgressDialog(context, context.getString(R.string.app_name), "", process, null, null);
	}

	/**
	 * Returns true only if the tracked spinner was showing, and then clears the field; a job still
	 * running will later call dismiss on its own copy.
	 */
	public static boolean dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}
}
