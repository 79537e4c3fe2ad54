/*
 * Static helpers that a Unity-hosted Android app calls, each acting through
 * UnityPlayer.currentActivity: a single modal alert with a button callback, share choosers for
 * text or an image, URL opening with a fallback, a store listing for the app, and advertising or
 * device identifiers. The popup methods share the static currentDialog field, which stops a second
 * dialog from opening while one shows and which DismissCurrentPopup clears. shareImage first
 * copies the image through createExternalStoragePrivateFile and gives up if that copy fails. The
 * identifier getters catch every exception, log a warning and return their starting value.
 */
package com.cyravo.androiddeviceutilities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class AndroidDeviceUtils {
    /**
     * Tag for the identifier getters' warnings; the image copy logs under its own
     * "ExternalStorage" tag.
     */
    private static String _LOG_TAG = "AndroidDeviceUtils";

    /**
     * Picks the Material light dialog theme on API 21 and above and the Holo dialog theme below
     * it; the lint suppression covers naming the newer constant.
     */
    @SuppressLint("InlinedApi")
    private static int GetTheme(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                android.R.style.Theme_Material_Light_Dialog : android.R.style.Theme_Holo_Dialog;
    }

    /**
     * Does nothing while currentDialog is showing. Each tap of the positive button runs callback
     * first; the dialog closes only when isDismissible is true, so a non-dismissible popup stays
     * up and calls back again on every tap until DismissCurrentPopup is called.
     */
    public static void showPopupWithCallback(String title, String message, String okButtonText, final boolean isDismissible, final CallbackInterface callback) {
        if(currentDialog == null || !currentDialog.isShowing()) {
            // Set up and show the dialog
            currentDialog = null;
            AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(com.unity3d.player.UnityPlayer.currentActivity, GetTheme()));

            messageDialogBuilder.setTitle(title);
            messageDialogBuilder.setMessage(message);
            // A null listener here would still let the default click handling dismiss the dialog,
            // so the real listener replaces it in onShow below.
            messageDialogBuilder.setPositiveButton(okButtonText, null);
            final AlertDialog messageDialog = messageDialogBuilder.create();

            // Set it as a member so we can check wheter or not it's currently active.
            currentDialog = messageDialog;

            messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.Callback();

                            if (isDismissible) {
                                messageDialog.dismiss();
                                currentDialog = null;
                            }
                        }
                    };

                    // getButton only returns the button once the dialog is shown, which is why the
                    // listener is attached inside onShow.
                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(listener);
                }
            });

            // Back presses and touches outside do not close it, leaving the button and
            // DismissCurrentPopup as the only ways to close it.
            messageDialog.setCancelable(false);
            messageDialog.show();
        }
    }

    public interface CallbackInterface {
        void Callback();
    }

    /**
     * The dialog last created by showPopupWithCallback, or null once it has been dismissed through
     * this class.
     */
    private static AlertDialog currentDialog;

    /**
     * Does nothing when no dialog is tracked.
     */
    public static void DismissCurrentPopup(){
        if(currentDialog != null){
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    @SuppressLint("InlinedApi")
    public static void shareText(String subjectText, String shareText, String selectorTitle){
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
        // Opens the chooser as its own document task; the flag is an API 21 constant, hence the
        // lint suppression.
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
	    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // createChooser shows the picker with selectorTitle every time instead of reusing a
        // default app.
        com.unity3d.player.UnityPlayer.currentActivity.startActivity(Intent.createChooser(sharingIntent,selectorTitle));
    }

    @SuppressLint("InlinedApi")
	public static void shareImage(String imagePath, String subjectText, String shareText, String selectorTitle){
		// A null result means the copy failed, and the share is skipped without any message.
		File file = createExternalStoragePrivateFile(imagePath);
		if (file == null) {
			return;
		}
		// A content Uri from the manifest's FileProvider: a file Uri leaving the app throws from Android 7.
		Uri uri = FileProvider.getUriForFile(com.unity3d.player.UnityPlayer.currentActivity,
				com.unity3d.player.UnityPlayer.currentActivity.getPackageName() + ".fileprovider", file);

		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.setType("image/png");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// Lets the app that receives the share read the content Uri.
		sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		com.unity3d.player.UnityPlayer.currentActivity.startActivity(Intent.createChooser(sharingIntent,selectorTitle));
	}

	/**
	 * Copies the file at tempImagePath into the app's external files directory under the fixed
	 * name ShareImage.png, overwriting the previous share, and returns it, or null on any
	 * IOException.
	 */
	static File createExternalStoragePrivateFile(String tempImagePath) {
		File file = new File(com.unity3d.player.UnityPlayer.currentActivity.getExternalFilesDir(null), "ShareImage.png");
		try (InputStream inputStream = new FileInputStream(tempImagePath);
			 OutputStream outputStream = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at end of stream. Writing only count bytes keeps the last chunk
			// exact, for example a 20000-byte image goes out as 8192, 8192 and 3616.
			while ((count = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}
		} catch (IOException e) {

			Log.w("ExternalStorage", "Error writing " + file, e);
			file = null;
		}
		return file;
	}

    /**
     * Tries URLString, then fallbackURLString. Each is used only when it is non-null, non-empty
     * and resolves to an activity. Returns true as soon as one opens, for example an app link with
     * no handler falls through to a web fallback.
     */
    public static boolean openURL(String URLString, String fallbackURLString) {
    	if(URLString != null && !URLString.isEmpty()) {
			Uri URL = Uri.parse(URLString);
			Intent intent = new Intent(Intent.ACTION_VIEW, URL);

			// Checking resolution first keeps startActivity from throwing when nothing can view
			// the Uri.
			if (intent.resolveActivity(com.unity3d.player.UnityPlayer.currentActivity.getPackageManager()) != null) {
				com.unity3d.player.UnityPlayer.currentActivity.startActivity(intent);
				return true;
			}
		}

		if(fallbackURLString != null && !fallbackURLString.isEmpty()) {
			Uri fallbackURL = Uri.parse(fallbackURLString);
			Intent intent = new Intent(Intent.ACTION_VIEW, fallbackURL);

			if (intent.resolveActivity(com.unity3d.player.UnityPlayer.currentActivity.getPackageManager()) != null) {
				com.unity3d.player.UnityPlayer.currentActivity.startActivity(intent);
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs the same resolution check as openURL without launching anything; null or empty input
	 * gives false.
	 */
	public static boolean canOpenURL(String URLString) {
    	if(URLString != null && !URLString.isEmpty()) {
			Uri URL = Uri.parse(URLString);
			Intent intent = new Intent(Intent.ACTION_VIEW, URL);

			if(intent.resolveActivity(com.unity3d.player.UnityPlayer.currentActivity.getPackageManager()) != null) {
				return true;
			}
		}

		return false;
	}

    /**
     * Opens the store app's page for this package, or the matching web page when no app handles
     * the store scheme and ActivityNotFoundException is thrown.
     */
    public static void openReviewOnPlaystore(boolean openOnAmazon) {
        String appPackageName = com.unity3d.player.UnityPlayer.currentActivity.getPackageName();
        if (!openOnAmazon) {
            try {
                com.unity3d.player.UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                com.unity3d.player.UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else {
            try {
                com.unity3d.player.UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                com.unity3d.player.UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName)));
            }
        }
    }

    public static boolean isLimitedAdTrackingEnabled() {
        // Returned unchanged as false when the lookup throws.
        boolean isLimitedAdTrackingEnabled = false;

        try {
            // getAdvertisingIdInfo blocks on the Play services connection, and any exception it
            // throws, including the one for a main-thread call, ends in the catch below.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(com.unity3d.player.UnityPlayer.currentActivity);
            isLimitedAdTrackingEnabled = info.isLimitAdTrackingEnabled();
        }
        catch (Exception exception) {
            String error = String.format(Locale.ENGLISH, "Unable to retrieve Limited Ad Tracking Status:\n%1s", exception.getMessage());
            Log.w(_LOG_TAG, error);
        }

        return isLimitedAdTrackingEnabled;
    }

    public static String getAdvertisingId() {
        // An empty string is returned when the lookup throws.
        String advertisingId = "";

        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(com.unity3d.player.UnityPlayer.currentActivity);
            advertisingId = info.getId();
        }
        catch (Exception exception) {
            String error = String.format(Locale.ENGLISH, "Unable to retrieve Advertising ID:\n%1s", exception.getMessage());
            Log.w(_LOG_TAG, error);
        }

        return advertisingId;
    }

    public static String getAndroidId() {
        String androidId = "";

        try {
            // Reads ANDROID_ID from the secure settings through the activity's content resolver,
            // returning whatever getString gives.
            androidId = Settings.Secure.getString(com.unity3d.player.UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception exception) {
            String error = String.format(Locale.ENGLISH, "Unable to retrieve Android ID:\n%1s", exception.getMessage());
            Log.w(_LOG_TAG, error);
        }

        return androidId;
    }
}
