/*
 * Shows a promo paywall screen that invites the user to order the visual voicemail service.
 * onCreate logs in through the dialog helper when no access token is stored, then asks
 * RestWebService for promo data. The service replies through a pending result into
 * onActivityResult, which sends successes on to handleSuccessCases. The first offer's fields are
 * saved through SettingsManager, and startServiceToAddVVMService reads them back after the user
 * confirms the subscribe dialog. The promo image downloads on a background task and is applied on
 * the UI thread. One spice manager serves every login call and follows the onStart/onStop
 * lifecycle.
 */
package com.telvelix.vvm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.telvelix.acl.common.SharedPreferencesAuthTokenStorage;
import com.telvelix.acl.util.AndroidUtil;
import com.telvelix.vvm.FpVoicemailSystem.Interaction.DialogUtil;
import com.telvelix.vvm.FpVoicemailSystem.Passable;
import com.telvelix.vvm.FpVoicemailSystem.Redirect;
import com.telvelix.vvm.FpVoicemailSystem.TokenUtil;
import com.telvelix.vvm.acl.AclServicer;
import com.telvelix.vvm.network.RestWebService;
import com.telvelix.vvm.utils.IntentUtil;
import com.telvelix.vvm.utils.Log;
import com.telvelix.vvm.utils.MyUtils;
import com.telvelix.vvm.utils.NetworkUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.octo.android.robospice.SpiceManager;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PaywallActivity extends Activity implements View.OnClickListener
{
	/**
	 * Runs login requests through AclServicer. It is started in onCreate so login can begin before
	 * onStart, and it is asked to stop in onStop.
	 */
	private SpiceManager mySpiceManager = new SpiceManager( AclServicer.class );
	/**
	 * Base onto which the offer's imagePath is appended to build the promo image URL.
	 */
	private final String FP_URL_FOR_STATIC = "http://www.promo-host.example";
	private FrameLayout progressBarLayout;
	private FrameLayout promoImage;
	private FirebaseAnalytics firebaseAnalytics;
	private IntentUtil myIntentUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppStartTrace.setLauncherActivityOnCreateTime(PaywallActivity.class.getName());
		super.onCreate(savedInstanceState);
		firebaseAnalytics = FirebaseAnalytics.getInstance(this); // Obtain the Firebase Analytics instance.
		myIntentUtil = new IntentUtil( this );
		
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.paywall_activity);
		findViewById(R.id.top).setOnClickListener(this);
		findViewById(R.id.bottom).setOnClickListener(this);
		progressBarLayout = (FrameLayout) findViewById(R.id.progressBarLayout);
		promoImage = (FrameLayout) findViewById(R.id.promoImage);
		
		Log.i( "Start PaywallActivity" );
		// The redirect holds the callback so that the callback can pass itself to a retried login
		// when the result is false. The retries repeat until login succeeds or the dialog is
		// closed.
		final Redirect<Passable<Void, Boolean>>	passableRedirect = new Redirect<Passable<Void, Boolean>>();
		passableRedirect.setVal(new Passable<Void, Boolean>()
		{
			// A null result exits, true tags analytics and fetches the promo, and false retries
			// the login with this same callback.
			@Override public Void process( final Boolean result )
			{
				// Close on the login dialog passes null, which leaves through exit().
				if( result == null )
				{
					exit();
				}
				else if( result )
				{
					// Tags analytics with the stored user name before the promo fetch starts.
					firebaseAnalytics.setUserId(TokenUtil.loadUserName(PaywallActivity.this));
					fetchPromoInfo();
				}
				else
				{
					DialogUtil.doTryDeviceIdThenLogin( PaywallActivity.this, mySpiceManager, passableRedirect.getVal() );
				}
				
				return null;
			}
		});

		// With no stored access token, login must succeed before the promo fetch; otherwise the
		// promo is fetched at once. The spice manager is started first so the login is served.
		mySpiceManager.start(this);
		if( new SharedPreferencesAuthTokenStorage( this ).getAccessToken() == null )
		{
			DialogUtil.doTryDeviceIdThenLogin( this, mySpiceManager, passableRedirect.getVal() );
		} 
		else
		{
			fetchPromoInfo();
		}
	    
		// Gives AclServicer a callable that returns this activity instance.
		AclServicer.setActivity(new Callable<Activity>() {
			@Override public Activity call() throws Exception {
				return PaywallActivity.this;
			}
			
		});
		MyUtils.SendReport(this, "vvm_int_display");
	}
	
	/**
	 * The request code is the FETCH_VVM_PROMO ordinal, so onActivityResult can map the service's
	 * reply back to that request type.
	 */
	private void fetchPromoInfo() {
		Intent intent = new Intent(this, RestWebService.class);
    	intent.putExtra("serviceCall", RestWebService.ServiceCall.FETCH_VVM_PROMO);
    	intent.putExtra("Intent", createPendingResult(MainActivity.RequestType.FETCH_VVM_PROMO.ordinal(), new Intent(), 0));
    	startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d("onActivityResult");
		// Resets the download flag and the progress indicators before any status is handled,
		// whether the request succeeded or not.
		RestWebService.isDownloadInProgress = false;
		setProgressBarIndeterminateVisibility(false); 
		setProgressBarVisibility(false);
		// Codes are enum ordinals mapped back by index. The sender and this method must therefore
		// see the same value order, and a code out of range throws ArrayIndexOutOfBoundsException.
		// For example, FETCH_VVM_PROMO.ordinal() maps back to FETCH_VVM_PROMO.
		MainActivity.RequestType requestType = MainActivity.RequestType.values()[requestCode];
		RestWebService.RequestStatus requestStatus = RestWebService.RequestStatus.values()[resultCode];
		Log.d("requestType: " + requestType.name());
		Log.d("requestStatus is: " + requestStatus.name());
		
		switch (requestStatus) 
		{
		case SUCCESS:
			handleSuccessCases(requestType, intent);
		break;
		// Most error dialogs append the request type in braces, for example
		// "...\n{FETCH_VVM_PROMO}". The connection, memory-full and missing-SD-card dialogs show
		// their text without it.
		case GENERAL_ERROR:
			MyUtils.showOKDialog(this, 
				getString(R.string.general_error_dialog_title), 
				getString(R.string.general_error_dialog_text) + "\n{" + requestType + "}");
		break;
		case URL_ERROR:
			MyUtils.showOKDialog(this, 
				getString(R.string.URL_error_dialog_title), 
				getString(R.string.URL_error_dialog_text) + "\n{" + requestType + "}");
		break;
		case IO_ERROR:
			MyUtils.showOKDialog(this, 
				getString(R.string.IO_error_dialog_title), 
				getString(R.string.IO_error_dialog_text) + "\n{" + requestType + "}");
		break;
		case JSON_ERROR:
			MyUtils.showOKDialog(this, 
				getString(R.string.parse_error_dialog_title), 
				getString(R.string.parse_error_dialog_text) + "\n{" + requestType + "}");
		break;
		case TIME_OUT_ERROR:
			MyUtils.showOKDialog(this, 
				getString(R.string.timeout_error_dialog_title), 
				getString(R.string.timeout_error_dialog_text) + "\n{" + requestType + "}");
		break;
		case CONNECTION_ERROR:
			MyUtils.showOKDialog(this, 
				getString(R.string.connection_error_dialog_title), 
				getResources().getString(R.string.network_connection_error)); 
		break;
		case NOT_FOUND_ERROR:
			MyUtils.showOKDialog(this, 
				getString(R.string.error_dialog_title), 
				getString(R.string.not_available_resource_text) + "\n{" + requestType + "}"); 
		break;
		case DOWNLOAD_ERROR:
			MyUtils.showOKDialog(this, 
				getString(R.string.download_error_dialog_title), 
				getString(R.string.network_connection_error) + "\n{" + requestType + "}");
		break;
		case MEMORY_FULL_ERROR:
			MyUtils.showOKDialog(this, 
				getString(R.string.memory_full_error_dialog_title), 
				getString(R.string.memory_full_error_dialog_text));
		break;
		case PERMISSION_ERROR:
			MyUtils.showOKDialog(this, 
				getString(R.string.write_perm_error_dialog_title), 
				getString(R.string.write_perm_error_dialog_text) + "\n{" + requestType + "}");
		break;
		case MISSING_SD_CARD_ERROR:
			MyUtils.showOKDialog(this, 
				getString(R.string.missing_sd_card_error_dialog_title), 
				getString(R.string.missing_sd_card_error_dialog_text));
		break;
		// A rejected token clears the stored tokens and starts MainActivity, clearing the
		// activities above it, then closes this screen.
		case TOKEN_REJECTED:
			new SharedPreferencesAuthTokenStorage(this).clearTokens();
			Intent intent1 = new Intent(this, MainActivity.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // this removes before starting new
			startActivity(intent1);
			finish();
		break;
		}

	}
	
	/**
	 * Only FETCH_VVM_PROMO and ORDER_VVM_SERVICE are handled here; a success for any other request
	 * type does nothing.
	 */
	private void handleSuccessCases(MainActivity.RequestType requestType, Intent data){
		switch (requestType){
		
		case FETCH_VVM_PROMO:
			Log.d("--------------- data.getData(): " + data.getData());
			fetchVVMPromo(data.getExtras());
            break;
		case ORDER_VVM_SERVICE:
            // first dismiss the dialog and take the user back to main activity
            MyUtils.closeProgressBarDialog();
            // The order succeeded. Pressing OK starts MainActivity in a new task that replaces the
            // old one, then finishes this activity.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
    	  	builder1.setMessage(getString(R.string.setup_complete_dialog_text))
    	       	.setCancelable(true)
    	       	.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    	           	public void onClick(DialogInterface dialog, int id) {
    	               	dialog.cancel();
    	               	Intent intent = new Intent(PaywallActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
    	               	finish(); 
    	           	}
    	       	});
    	    builder1.setTitle(getString(R.string.setup_complete_dialog_title));
    	    AlertDialog alert = builder1.create();
    	    alert.show();
            break;
        }
	}	
	

	/**
	 * A null JSON_STRING extra does nothing. Only the first entry of "offers" is used. Its four
	 * fields are saved one by one before the image download starts, so a missing field throws
	 * partway and skips the remaining saves and the download. Any JSONException, including one
	 * from an empty offers array, shows the upsell dialog instead.
	 */
	private void fetchVVMPromo(Bundle data) {
		String jsonString = data.getString(RestWebService.ResponseDataType.JSON_STRING.name());
        if (jsonString != null) {
        	
            JSONTokener parser = new JSONTokener(jsonString);
            JSONObject jsonObj;
            try {
            	
                jsonObj = new JSONObject(parser);
                JSONObject offers = jsonObj.getJSONArray("offers").getJSONObject(0);
                
                // save down 
                SettingsManager sm = new SettingsManager(this);
                sm.putSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_URL, offers.getString("purchasePath"));
                sm.putSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_TYPE, offers.getString("purchaseType"));
                sm.putSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_PARAMS, offers.getString("queryParams"));
                sm.putSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_ENABLED, offers.getString("enabled"));
                
                // The image path is appended directly, with no separator added between the base
                // and imagePath.
                String imageUrl = FP_URL_FOR_STATIC + offers.getString("imagePath");
                new FileDownloadTask().execute(imageUrl);
            } catch (JSONException e) {
                // Error parsing JSON
                Log.d("JSONException", e.getMessage());
                //ask user if they want to download ott
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                // The dialog cannot be cancelled. OK opens the app package checked here if it is
                // installed, otherwise its store page, and either way finishes this activity. The
                // extra report at 266 is sent only when the app is installed.
                builder1.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						
						if(AndroidUtil.CheckApp(PaywallActivity.this, "com.telvelix.ott")){
							AndroidUtil.OpenApp(PaywallActivity.this, "com.telvelix.ott");
							MyUtils.SendReport(PaywallActivity.this, "vvm_dlg_ott-upsell_display");
							finish();
							
						}else{
							AndroidUtil.OpenInStore(PaywallActivity.this, "com.telvelix.ott");
							finish();
							
						}
						
					}
					
                }).setMessage(R.string.get_voicemail_via_ott);
                
                builder1.show();
                // This report is sent each time the upsell dialog is shown.
                MyUtils.SendReport(this, "vvm_dlg_ott-upsell_display");
            }
        }
	}
	
	/**
	 * The bottom button exits and clears the tokens; the top button opens the subscribe
	 * confirmation.
	 */
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.bottom:
			exit();
			break;
		case R.id.top:
			Log.i("Subscribe button was clicked");
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	    	   builder1.setTitle(getString(R.string.activate_vvm_dialog_title))
		        .setMessage(getString(R.string.activate_vvm_dialog_text)) 
		       	.setCancelable(true)
		       	.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		       	{
		           	// OK shows a progress dialog and runs the check-then-login helper with the
		           	// application context. A null result exits. True with a non-empty provider
		           	// token orders the service. True with an empty token, or false, closes the
		           	// progress dialog and shows the activation-needed message, and false also
		           	// clears the stored tokens. On the order path the progress dialog stays up
		           	// until the ORDER_VVM_SERVICE success handler or unsupportInstanceProtocol
		           	// closes it.
		           	public void onClick(DialogInterface dialog, int id) {
		               	dialog.cancel();
		               	MyUtils.showProgressBarDialog(PaywallActivity.this, getString(R.string.processing));
		               	Log.i("OK clicked on subscribe notification, checking if phone is activated, getting token.");
		               	MyUtils.SendReport(PaywallActivity.this, "vvm_int_try_tap");
		        			DialogUtil.doCheckTryDeviceIdThenLogin( getApplicationContext(), mySpiceManager, new Passable<Void, Boolean>()
		        			{
		        				@Override public Void process( final Boolean param )
		        				{
		        					if (param == null)
		        					{
		        						exit();
		        						return null;
		        					}

		        					if( param )
		        					{
		        			        	if (!TextUtils.isEmpty(TokenUtil.getCurrentTokenFromProvider(getApplicationContext())))
		        			            {
		        			    			Log.i("Got the token, calling startServiceToAddVVMService");
		        			            	startServiceToAddVVMService();  
		        			            } 
		        			            else 
		        			            {	
		        			            	MyUtils.closeProgressBarDialog();
		        			            	Log.i("Token was null, assuming phone not activated.");
		        			            	MyUtils.showOKDialog(
		        	        					PaywallActivity.this, 
		        	        					getString(R.string.missing_account_info),
		        	        					Html.fromHtml(getString(R.string.launch_messaging_app_to_activate_account)).toString());
		        			            	
		        			            }
		        					}
		        					else
		        					{
		        						MyUtils.closeProgressBarDialog();
		        						Log.i("Token was null, assuming phone not activated.");
		        						new SharedPreferencesAuthTokenStorage( PaywallActivity.this ).clearTokens();
	        	        				MyUtils.showOKDialog(
	        	        					PaywallActivity.this, 
	        	        					getString(R.string.missing_account_info),
	        	        					Html.fromHtml(getString(R.string.launch_messaging_app_to_activate_account)).toString());
		        					}
		        					
		        					return null;
		        				}
		        			});
		        			
		        		}
		       		})
		        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                MyUtils.SendReport(PaywallActivity.this, "vvm_int_cancel_tap");
		            	dialog.cancel(); 
		                exit(); 
		            }
		        });
		    	AlertDialog alert = builder1.create();
		    	alert.show();
			break;
		}
	}
	
	/**
	 * Clears the stored tokens before finishing, so the next login prompt starts from no token.
	 */
	public void exit() {
		new SharedPreferencesAuthTokenStorage(this).clearTokens();
		finish();
		
	}
	
    /**
     * Closes the processing dialog and shows the disabled-purchase dialog; OK opens the promo site,
     * adding the current token as a query parameter when one exists.
     */
    protected static void unsupportInstanceProtocol(final Context context){
    	MyUtils.closeProgressBarDialog();
        
    	DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE){
            		String url = "https://promo-host.example";
            		String token = TokenUtil.getCurrentTokenFromProvider(context);
            		if(token != null)
            			url="https://promo-host.example?accessToken=" + token;
            		
                    context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
                }
            }
        };
        
        AlertDialog dialog = new AlertDialog.Builder(context)
        	.setTitle(R.string.vvm_purchase_title_disabled)
        	.setMessage(R.string.vvm_purchase_disabled)
        	.setPositiveButton(android.R.string.ok, cl)
        	.setNegativeButton(android.R.string.cancel, null).create();
        
        // Any exception from show is printed and otherwise ignored.
        try {
        	dialog.show();
        }
        catch(Exception e){
        	e.printStackTrace();
        }
    }    	
	
	/**
	 * Ordering proceeds only when the saved "enabled" value is not "false" and the purchase type
	 * equals API_DIRECT; any other combination shows the disabled dialog. Missing settings read as
	 * "". Before any promo fetch has saved them, "enabled" therefore passes, but the type ""
	 * fails, so the disabled dialog appears.
	 */
	private void startServiceToAddVVMService() {
		Log.i("Sending request to order VVM service.");
		SettingsManager sm = new SettingsManager(this);
		String vvmUrl = sm.getSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_URL);
		String vvmType = sm.getSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_TYPE);
		String vvmParams = sm.getSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_PARAMS);
		String vvmEnabled = sm.getSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_ENABLED);
		
		if(vvmEnabled.equals("false")){
			unsupportInstanceProtocol(this);
			return;
		} else {
			if(vvmType.equals(SettingsManager.VVM_PURCHASE_TYPE_API_DIRECT))
			{
	            // then do the normal behavior
			} else {
				// unknown purchase type so give them the ott button 
				unsupportInstanceProtocol(this);
				return;
			}
		}
	    
	    // The request code is the ORDER_VVM_SERVICE ordinal; its success reaches
	    // handleSuccessCases through onActivityResult.
	    Intent intent = new Intent(this, RestWebService.class);
    	intent.putExtra("serviceCall", RestWebService.ServiceCall.ADD_SERVICE_VM);
    	intent.putExtra("Intent", createPendingResult(MainActivity.RequestType.ORDER_VVM_SERVICE.ordinal(), new Intent(), 0));
    	startService(intent);
	}
	
    @Override
    protected void onStart() {
    	AppStartTrace.setLauncherActivityOnStartTime(PaywallActivity.class.getName());
    	super.onStart();
    	// The spice manager runs until onStop; onCreate has started it for the login, so it is
    	// started here only when it was stopped.
    	if (!mySpiceManager.isStarted())
    		mySpiceManager.start(this);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
		// Asks the manager to stop, so the isStarted check in onStart restarts it when the
		// activity returns.
		mySpiceManager.shouldStop();
    }

	@Override
    protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime(PaywallActivity.class.getName());
        super.onResume();
    }
	
	/**
	 * The bitmap downloads off the main thread, and the view changes are posted with
	 * runOnUiThread. A null bitmap leaves the progress layout visible. Exceptions are printed and
	 * swallowed, and the task always returns null.
	 */
	private class FileDownloadTask extends AsyncTask<String, Void, Object>
    {

        @SuppressLint("NewApi")
		@Override
        protected Object doInBackground(String... params)
        {
        	try {
                final String url = params[0];
                Bitmap b = NetworkUtils.downloadImageFile(url);
                	if (b != null) {
                    final Drawable result = new BitmapDrawable(getResources(), b);
	                runOnUiThread(new Runnable() {
				        @Override
				        public void run()
				        {
				        	// setBackground exists only from API level 16 (JELLY_BEAN); older
				        	// devices use setBackgroundDrawable.
				        	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				        		promoImage.setBackgroundDrawable(result);
				        	} else {
				        		promoImage.setBackground(result);
				        	}
				            progressBarLayout.setVisibility(View.GONE);
				        }
				    });
                }
        	} catch(Exception e) { e.printStackTrace(); }
			return null;
			
        }
    }
}
