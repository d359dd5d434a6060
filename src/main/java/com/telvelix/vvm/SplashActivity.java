/*
 * Splash screen that starts the shared SpiceManager and then either finishes at once, when its
 * intent carries EXIT=true, or runs the device-id-then-login dialog flow. A successful login leads
 * to the entitlement check. Either a stored timestamp sends the user straight to MainActivity, or
 * an EntitlementRequest decides between MainActivity and PaywallActivity, and the splash finishes
 * after starting either one. One SpiceManager serves the login flow and the entitlement request;
 * it is started in onCreate and onStart and asked to stop in onStop. A separate result handler
 * turns request and result codes into enum values, shows an error dialog for each failure status,
 * and on success routes again using a JSON "result" flag.
 */
package com.telvelix.vvm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.telvelix.acl.common.BaseRequestListener;
import com.telvelix.acl.model.Entitlement;
import com.telvelix.acl.requests.EntitlementRequest;
import com.telvelix.vvm.FpVoicemailSystem.Interaction.DialogUtil;
import com.telvelix.vvm.FpVoicemailSystem.Passable;
import com.telvelix.vvm.acl.AclServicer;
import com.telvelix.vvm.network.RestWebService;
import com.telvelix.vvm.utils.Log;
import com.telvelix.vvm.utils.MyUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SplashActivity extends Activity {

	private FirebaseAnalytics mFirebaseAnalytics = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		com.telvelix.vvm.utils.Log.i("Retrieving token from messaging app.");

		// The manager is started here, before the login flow sends any request through it.
		mySpiceManager.start(this);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// An "EXIT" extra closes the splash instead of logging in again.
			if (bundle.getBoolean("EXIT", false)) {
				finish();
				// Returning skips the login flow, so a splash that closes at once sends no
				// requests.
				return;
			}
		}
		doStandardLoginProtocol(this);
	}

	/**
	 * Hands the shared manager to DialogUtil's login flow and reacts to its three-state Boolean
	 * result: null closes the splash, true continues to the entitlement check, and false shows a
	 * blocking message.
	 */
	private void doStandardLoginProtocol(final Context context) {

		DialogUtil.doTryDeviceIdThenLogin(context, mySpiceManager, new Passable<Void, Boolean>() {
			@Override
			public Void process(Boolean success) {
				// Close on the login dialog passes null and ends the splash. On failure the dialog
				// is not cancelable and has no buttons, so the user stays on the splash screen with
				// no way forward.
				if (success == null) {
					finish();
				} else if (success) {
					// Only a true result moves on to checking entitlement.
					checkVVMEntitlement();
				} else {
					AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this).
							setCancelable(false).setMessage(context.getString(R.string.failed)).create();
					alertDialog.show();
					return null;
				}
				return null;
			}
		});

	}

	/**
	 * Created when the activity object is constructed, with AclServicer as its service class, so
	 * it already exists when onCreate starts it; every request in this activity goes through it.
	 */
	SpiceManager mySpiceManager = new SpiceManager(AclServicer.class);

	protected void onStart() {
		super.onStart();
		// On first launch onCreate has already started the manager, so the guard prevents a second
		// start; after onStop it starts it again.
		if (!mySpiceManager.isStarted()) {
			mySpiceManager.start(this);
		}
	}

	protected void onStop() {
		super.onStop();
		// Matches the start in onStart, so the manager is only asked to run while the activity is
		// visible.
		mySpiceManager.shouldStop();
	}

	/**
	 * Compares the current time against the value stored under "checkVVMEntitlement_time_passed"
	 * with a window of 86400000 ms (24 × 60 × 60 × 1000, one day). A result of zero or more skips
	 * the network request and opens MainActivity; any negative result fetches the entitlement set
	 * from the service.
	 */
	private void checkVVMEntitlement() {
		Log.d("Checking for VVM entitlement.");
		final Context context = this;
		// Check for checkVVMEntitlement_time_passed timestamp
		if (MyUtils.CompareCurrentTime(context, "checkVVMEntitlement_time_passed",
				86400000L) >= 0) {
			MainActivity.setEntitlement(true);
			Intent mainActivity = new Intent(this, MainActivity.class);
			mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(mainActivity);
			// Finishing here means Back from MainActivity does not return to the splash.
			finish();
		} else {
			fetchEntitlementStatus();
		}
	}

	/**
	 * Runs an EntitlementRequest on the shared manager. The listener receives the set of
	 * entitlements, and membership of VOICEMAIL alone decides where the user goes.
	 */
	private void fetchEntitlementStatus() {
		EntitlementRequest entitlements = new EntitlementRequest();
		mySpiceManager.execute(entitlements, new BaseRequestListener<Set<Entitlement>>(SplashActivity.this) {
			@Override
			public void onRequestSuccess(Set<Entitlement> result) {
				if (result.contains(Entitlement.VOICEMAIL)) {
					// The stamp key comes from hashing the VOICEMAIL entitlement, not from the
					// fixed key read in checkVVMEntitlement.
					String entitlmentHash = MyUtils.EntitlmentHash(Entitlement.VOICEMAIL);
					// stamp the time of the last voicemail entitlement
					MyUtils.StampTime(SplashActivity.this, entitlmentHash);

					MainActivity.setEntitlement(true);
					Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					// As in the paywall branch, the splash is finished once MainActivity is started.
					startActivity(intent);
					finish();
				} else {
					Log.d("User is NOT entitled for VVM starting PaywallActivity....");
					Intent paywallActivity = new Intent(SplashActivity.this, PaywallActivity.class);
					startActivity(paywallActivity);
					// Not entitled: the paywall is opened, no timestamp is stamped, and the splash
					// finishes.
					finish();
				}
			}

			@Override
			public void onRequestFailure(SpiceException e) {
				// The dialog appears only when the failure's cause has a cause of type
				// SSLPeerUnverifiedException. The null check guards the first level, and
				// instanceof is false for a null second level. Every other failure goes only to
				// the base listener.
				if (e.getCause() != null && e.getCause().getCause() instanceof SSLPeerUnverifiedException) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
					builder.setMessage(R.string.connection_terminated_dialog_text)
							.setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											Intent i = new Intent(SplashActivity.this, MainActivity.class);
											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											// The button starts MainActivity with CLEAR_TOP and
											// EXIT=true; this handler does not finish the splash
											// itself.
											i.putExtra("EXIT", true);
											startActivity(i);

										}
									});
					builder.setTitle(R.string.connection_terminated_dialog_title);
					AlertDialog dialog = builder.create();
					dialog.show();

				}
				// The base listener handles the failure in every case, after any SSL dialog has
				// been shown.
				super.onRequestFailure(e);
			}
		});
	}

	/**
	 * Method called when our service response.
	 */
	protected void aonActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// tell the model we are done downloading.
		RestWebService.isDownloadInProgress = false;

		// dismiss the progress bar
		setProgressBarIndeterminateVisibility(false);
		setProgressBarVisibility(false);

		// These resets run before the codes are decoded, so they hold even if decoding below
		// throws.
		MainActivity.setWaiting(false);

		Log.i("onActivityResult");

		// Both codes are used as enum ordinals: requestCode 0 selects the first declared
		// RequestType. A code outside either enum's range throws ArrayIndexOutOfBoundsException.
		MainActivity.RequestType requestType = MainActivity.RequestType.values()[requestCode];
		RestWebService.RequestStatus requestStatus = RestWebService.RequestStatus.values()[resultCode];

		com.telvelix.vvm.utils.Log.d("requestType: " + requestType.name());
		com.telvelix.vvm.utils.Log.d("requestStatus is: " + requestStatus.name());

		// Each failure status shows an OK dialog with its own title. Most append the request type
		// in braces, for example "\n{CHECK_VM_ENTITLEMENT}", but CONNECTION_ERROR,
		// MEMORY_FULL_ERROR and MISSING_SD_CARD_ERROR do not. Any status not listed does nothing.
		switch (requestStatus) {
			case SUCCESS: {
				// based on request type show the success case
				handleSuccessCases(requestType, data);
			}
			break;
			case GENERAL_ERROR:
				MyUtils.showOKDialog(this, getString(R.string.general_error_dialog_title),
						getString(R.string.general_error_dialog_text) + "\n{" + requestType + "}");
				break;
			case URL_ERROR:
				MyUtils.showOKDialog(this, getString(R.string.URL_error_dialog_title),
						getString(R.string.URL_error_dialog_text) + "\n{" + requestType + "}");
				break;
			case IO_ERROR:
				MyUtils.showOKDialog(this, getString(R.string.IO_error_dialog_title),
						getString(R.string.IO_error_dialog_text) + "\n{" + requestType + "}");
				break;
			case JSON_ERROR:
				MyUtils.showOKDialog(this, getString(R.string.parse_error_dialog_title),
						getString(R.string.parse_error_dialog_text) + "\n{" + requestType + "}");
				break;
			case TIME_OUT_ERROR:
				MyUtils.showOKDialog(this, getString(R.string.timeout_error_dialog_title),
						getString(R.string.timeout_error_dialog_text) + "\n{" + requestType + "}");
				break;
			case CONNECTION_ERROR:
				MyUtils.showOKDialog(this, getString(R.string.connection_error_dialog_title),
						getResources().getString(R.string.network_connection_error));
				break;
			case NOT_FOUND_ERROR:
				MyUtils.showOKDialog(this, getString(R.string.error_dialog_title),
						getString(R.string.not_available_resource_text) + "\n{" + requestType + "}");
				break;
			case DOWNLOAD_ERROR:
				MyUtils.showOKDialog(this, getString(R.string.download_error_dialog_title),
						getString(R.string.network_connection_error) + "\n{" + requestType + "}");
				break;
			case MEMORY_FULL_ERROR:
				MyUtils.showOKDialog(this, getString(R.string.memory_full_error_dialog_title),
						getString(R.string.memory_full_error_dialog_text));
				break;
			case PERMISSION_ERROR:
				MyUtils.showOKDialog(this, getString(R.string.write_perm_error_dialog_title),
						getString(R.string.write_perm_error_dialog_text) + "\n{" + requestType + "}");
				break;
			case MISSING_SD_CARD_ERROR:
				MyUtils.showOKDialog(this, getString(R.string.missing_sd_card_error_dialog_title),
						getString(R.string.missing_sd_card_error_dialog_text));
				break;
			default:
				break;

		}
	}

	/**
	 * True only when the package manager returns a launch intent, so an installed package with no
	 * launcher activity also gives false.
	 */
	private boolean isThisAppInstalled(String packageName) {
		PackageManager pm = getPackageManager();
		Intent mIntent = pm.getLaunchIntentForPackage(packageName);
		if (mIntent != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs the same device-id-then-login flow as at startup, but its callback ignores the outcome.
	 */
	private void displayRefreshPopup(boolean newMessage) {
		DialogUtil.doTryDeviceIdThenLogin(this, mySpiceManager, new Passable<Void, Boolean>() {
			@Override
			public Void process(Boolean success) {
				return null;
			}
		});
	}

	/**
	 * Handles only CHECK_VM_ENTITLEMENT. It reads the JSON string stored under the JSON_STRING
	 * enum name and takes its boolean "result". For example, {"result":true} opens MainActivity.
	 * Missing extras, a missing string, a parse error or a missing key all leave result false,
	 * which opens the paywall.
	 */
	private void handleSuccessCases(MainActivity.RequestType requestType, Intent data) {
		MainActivity.setWaiting(false);
		switch (requestType) {
			case CHECK_VM_ENTITLEMENT: {
				final String JSON_RESULT_TAG = "result";
				// Starts as false and getBoolean returns a primitive, so the unboxing at the if
				// below never meets null.
				Boolean result = false;
				Bundle b = data.getExtras();
				if (b != null) {
					String JSONString = b.getString(RestWebService.ResponseDataType.JSON_STRING.name());
					if (JSONString != null) {
						JSONTokener tokener = new JSONTokener(JSONString);
						try {
							result = (((JSONObject) new JSONObject(tokener)).getBoolean(JSON_RESULT_TAG));
						} catch (JSONException je) {
							Log.i("JSONException", je.getMessage());
						}
					}
				}
				if (result) {
					Log.i("User IS entitled for VVM");
					MainActivity.setEntitlement(true);
					startActivity(new Intent(this, MainActivity.class));
					finish();
				} else {
					Log.i("User is NOT entitled for VVM starting PaywallActivity....");
					startActivity(new Intent(this, PaywallActivity.class));
					finish();
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		// Checked on every resume, not only at creation, so an EXIT extra on the activity's intent
		// also finishes the splash when it returns to the foreground.
		super.onResume();

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getBoolean("EXIT", false)) {
				finish();
			}
		}
	}

}
