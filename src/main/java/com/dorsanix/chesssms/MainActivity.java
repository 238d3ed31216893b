/*
 * Runs the app's main screen. It logs in to the SMS service with the stored credentials, shows the
 * remaining message quota and the next refill date, lets the user pick a receiver from the
 * contacts and sends the typed text. Network work runs in AsyncTask subclasses: each prepares the
 * UI on the main thread, calls the shared _csSvc in the background and updates views in
 * onPostExecute. After a successful login the refill date is fetched, unless a still-valid date
 * for the same user is cached in SharedPreferences. Several methods parse the fourth word of the
 * remaining-SMS label as the current quota, with "#" meaning not yet known. Only the latest
 * progress dialog is tracked.
 */
package com.dorsanix.chesssms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings.Secure;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dorsanix.chesssmscore.ChessSMSService;
import com.dorsanix.chesssmscore.ParsedLogInResponse;
import com.dorsanix.chesssmscore.ParsedRefillDateResponse;
import com.dorsanix.chesssmscore.ParsedSendResponse;
import com.dorsanix.chesssmscore.ServiceException;
import com.dorsanix.smsmanager.CustomSmsManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the listener for the rating dialog, so RatingDialogFragment's two button callbacks
 * land in onDialogPositiveClick and onDialogNegativeClick below.
 */
public class MainActivity extends FragmentActivity implements RatingDialogFragment.RatingDialogListener {
	
	private static final String DEBUG_TAG = "CHESS_SMS";
	private ProgressDialog _globalDialog;
	private DisplayMetrics _displayMetrics;
	private EditText _txtSmsContent;
	private AutoCompleteTextView _txtAutoCompleteReceiver;	
	private SharedPreferences _settings;
	private SharedPreferences.Editor _spEditor;
	private String _username;
	private String _password;	
	private OnSharedPreferenceChangeListener _settingsListener;
	private LogInAndFetchResponseTask _fetchingTask;
	private GetRefillDateTask _getRefillDateTask;
	private SendSMSTask _sendSMSTask;
	private FetchPhoneBookTask _fetchPhoneBookTask;
	private ColorStateList _originalTextColor;
	/**
	 * Set by the preferences listener when the username or password key changes, and read and
	 * reset in onResume, which then logs in again with the new values.
	 */
	private Boolean _credentialsHaveBeenChanged = false;
	/**
	 * Last known connectivity state; onResume starts a login only when this was false and a
	 * network is now available.
	 */
	private Boolean _thereIsInternet = true;
	/**
	 * When true, onCreate shows an MD5 hash of the device's ANDROID_ID in lbl_device_id; otherwise
	 * that label is hidden.
	 */
	private Boolean test = false;
	/**
	 * Written when a receiver is chosen from the suggestions or the contact picker; sending reads
	 * the receiver box through extractPhoneNumber instead.
	 */
	private String _receiverNumber;
	private String _receiverName;
	
	// Ads management vars
	private AdView _adView;
	private LinearLayout _adViewLinearLayout;
	/**
	 * Cached layout measures for resizeSmsContentEditText; 0 means not measured yet, so a measure
	 * is taken again until it returns a non-zero value.
	 */
	int _deviceHeight = 0;
	int _yTxtSmsContent = 0;
	int _ibSendHeight = 0;
	int _smsContentMaxHeight = 0;
	/**
	 * Banner height in dp: 50 once an ad has loaded, 0 when none is shown.
	 */
	int _dpAdViewHeight = 0;
	
	private ImageButton _ibChooseReceiver;
	private ImageButton _ibSend;
	
    private CustomSmsManager _customSmsManager;
    
    private ArrayList<Map<String, String>> _contactsList;
    private SimpleAdapter _adapter;
    
    /**
     * Replaced with a new instance before every login and before the retry inside SendSMSTask, so
     * each task uses whatever instance is current when its background work runs.
     */
    private ChessSMSService _csSvc;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // setContentView must come before initGlobalViews, which looks up views and fills
        // _displayMetrics; the action bar check and the ad resizing later read those metrics.
        _customSmsManager = new CustomSmsManager(this);
		
		setContentView(R.layout.activity_main);
		
		initGlobalViews();
		// Starts loading the phone book in the background, so suggestions appear in the receiver
		// box only after that task finishes.
		initAutoCompleteReceiver();
		setupAndLoadAdView();
				
		// Check and adapt Action bar's home
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    getActionBar().setDisplayHomeAsUpEnabled(true);
		    if(_displayMetrics.heightPixels < 400){
		    	getActionBar().hide();
		    }
		} else {			
			((ImageButton)findViewById(R.id.ib_manual_login)).setImageResource(R.drawable.img_sign_in_black);
			_ibChooseReceiver.setImageResource(R.drawable.btn_add_person_black);
			_ibSend.setImageResource(R.drawable.btn_send_now_black);
		}
		
		// Must run before the two reads below, because it is what assigns _settings.
		setUpTheSettings();
        _username = _settings.getString(getString(R.string.credentials_username_key), "");
        _password = _settings.getString(getString(R.string.credentials_password_key), "");
        
        // Captured before the text watcher is attached, since the watcher turns this label red and
        // later needs this value to restore the default color.
        _originalTextColor = ((TextView)findViewById(R.id.lbl_sms_being_sent)).getTextColors();
        
        TextView lblDeviceId = ((TextView)findViewById(R.id.lbl_device_id));
        if(test){
        	// Get the Mobile ID and print it
    	    String android_id = Secure.getString(getBaseContext().getContentResolver(),Secure.ANDROID_ID); 
    	    
    	    // Show the device id as an MD5 hash
            String hash;
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(android_id.getBytes(), 0, android_id.length());
                // The 1 in BigInteger's constructor makes the digest read as positive, and %032X
                // left-pads with zeros so the hash is always 32 uppercase hex digits.
                hash = String.format("%032X", new BigInteger(1, md.digest()));
    	    } catch (NoSuchAlgorithmException e) {
                hash = android_id.substring(0,32);
            }
    	    lblDeviceId.setVisibility(View.VISIBLE);
    	    lblDeviceId.setText("Device ID: " + hash);
        } else {
        	lblDeviceId.setVisibility(View.GONE);
        }
		
		defineTextWatcherForSMS();
		
		// If there is internet
	    if (isNetworkAvailable()) {
	    	_thereIsInternet = true;
	    	// Inputs stay disabled under the neutral header until the login task succeeds and
	    	// enables them.
	    	setLoggedStatus(false, R.drawable.gradient_default, null);
	    	
	    	// Check if credentials exist
			if(!isNullOrEmpty(_username) && !isNullOrEmpty(_password)){		
				_csSvc = new ChessSMSService(_username, _password);
				_fetchingTask = new LogInAndFetchResponseTask();
				_fetchingTask.execute();
			} else {	
				// Without stored credentials no login starts; returning from the credentials
				// screen sets _credentialsHaveBeenChanged through the preferences listener, and
				// onResume then logs in.
				OpenCredentialsActivity();
			}
	    } else {
	    	_thereIsInternet = false;
	    	setLoggedStatus(false, R.drawable.gradient_no_internet, "Ingen internet tilkobling!");
	    }		
	}
	
	/**
	 * Sends the typed message to the receiver parsed from the receiver box, retrying once with a
	 * fresh login if the first attempt throws.
	 */
	private class SendSMSTask extends AsyncTask<Void, Void, ParsedSendResponse> {
		private String phoneNumber;
		private String message;
		private boolean error = false;
		private String errorMessage;
		
		@Override
		protected void onPreExecute() {		
			// Views are read here on the main thread, before doInBackground runs, because the
			// background thread must not touch them. For example, "Name <+47 (123) 45-678>"
			// becomes 12345678.
			phoneNumber = washPhoneNumber(extractPhoneNumber());
			message = _txtSmsContent.getText().toString();
			showGlobalDialog("Sender...", onCancelListener);
			manageGuiBeforeSend();
		}
		
		@Override
		protected ParsedSendResponse doInBackground(Void... params) {
			// This default is replaced whenever either service call returns; it is what gets
			// returned when both calls throw.
			ParsedSendResponse response = new ParsedSendResponse(false, "Kunne ikke sende meldingen.");
			
			try {
				response = _csSvc.sendSMS(phoneNumber, message);
			} catch (Exception e1) {
				// Any failure of the first send, including an expired session, leads to one
				// attempt with a new service instance that logs in again before sending. Empty
				// credentials throw here so that case also ends in the error branch.
				try {
					// Check if credentials exist
					if(isNullOrEmpty(_username) || isNullOrEmpty(_password)){
						throw new Exception("Brukernavn eller passord mangler.");
					}
					
					_csSvc = new ChessSMSService(_username, _password);					
					response = _csSvc.reLogInAndSendSMS(phoneNumber, message);			
				} catch (Exception e) {		
					// errorMessage keeps the first exception's message, not the retry's.
					error = true;
					errorMessage = e1.getMessage();
				}
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(ParsedSendResponse response) {
			if(error){
				manageGuiAfterNegativeSend();
			} else {
				// Runs before the next call because it rewrites the remaining-count label, which
				// manageSmsLeftAndTxtBoxLength then parses to set the length filter.
				manageGuiAfterPositiveSend(response.sendResult, response.sendResultMessage);
				manageSmsLeftAndTxtBoxLength();
				// Runs whenever no exception was raised, whether or not response.sendResult is
				// true.
				_customSmsManager.saveSMS(phoneNumber, message);
			}
			dismissGlobalDialog();
		}
		
		/**
		 * Cancelling the progress dialog cancels this task with interruption; AsyncTask then skips
		 * onPostExecute.
		 */
		DialogInterface.OnCancelListener  onCancelListener = new DialogInterface.OnCancelListener  () {
			
            @Override
            public void onCancel(DialogInterface arg0) {
            	_sendSMSTask.cancel(true);               
            }
        };
	}
	
	/**
	 * Logs in with _csSvc, shows the remaining quota and a welcome header, and on success goes on
	 * to the refill date.
	 */
	private class LogInAndFetchResponseTask extends AsyncTask<Void, Void, ParsedLogInResponse> {
		private Boolean isServiceException = false;
		private String errorMessage;
		private Boolean error = false;
        /**
         * Looked up when the task is constructed, which happens on the main thread in both places
         * that create this task.
         */
        TextView lblSMSRemaining = (TextView)findViewById(R.id.lbl_sms_remaining);
		
		@Override
		protected void onPreExecute() {
			showGlobalDialog("Logger inn...", onCancelListener);	
			manageGuiBeforeLogIn();
		}
		
		@Override
		protected ParsedLogInResponse doInBackground(Void... params) {
			// Default returned when the call throws; onPostExecute ignores it in that case because
			// error is set.
			ParsedLogInResponse response = new ParsedLogInResponse(false, "0", "-");
			
			try {
				response = _csSvc.logInAndFetchResponse();
			} catch(ServiceException e){
				isServiceException = true;
				errorMessage = e.getMessage();
				error = true;
			} catch (Exception e) {
				errorMessage = e.getMessage();
				error = true;
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(ParsedLogInResponse response) {
			ImageButton ibManualLogIn = ((ImageButton)findViewById(R.id.ib_manual_login));
			
			if(error){
				// If the exception is a ServiceException then the header will display the exception's message. Else, a message telling that cannot log in
				String headerText = isServiceException ? errorMessage != null ? errorMessage : "En feil oppstod. Kunne ikke logge inn." : "Kunne ikke logge inn. Vennligst prøv igjen.";
				setLoggedStatus(false, R.drawable.gradient_off, headerText);
				ibManualLogIn.setVisibility(View.VISIBLE);
			} else {			
				// The text keeps the four-word form whose fourth word manageSmsLeftAndTxtBoxLength
				// and countCharsAllowedAccordingSmsLeft parse, e.g. "MinSide SMS igjen 12".
				lblSMSRemaining.setText("MinSide SMS igjen " + response.remainingSms);
				// A missing welcome or "-" gives the default greeting with the user name in angle
				// brackets; otherwise the service text is shown with the name on a second line.
				setLoggedStatus(true, R.drawable.gradient_on, isNullOrEmpty(response.welcomeMessage) || response.welcomeMessage.equals("-") ? "Velkommen <" + _username + ">" : response.welcomeMessage + "\n<" + _username + ">");
				manageSmsLeftAndTxtBoxLength();
			}
			// The dialog is dismissed before the refill task starts: that task shows a new dialog
			// in onPreExecute, and a later dismissGlobalDialog call here would close the new one
			// instead.
			dismissGlobalDialog();
			
			// Fetch the refill date at the end
			if(!error) { conditionallyGetRefillDate(); }
		}
		
		DialogInterface.OnCancelListener  onCancelListener = new DialogInterface.OnCancelListener  () {
			
            @Override
            public void onCancel(DialogInterface arg0) {
            	_fetchingTask.cancel(true);               
            }
        };
	}
	
	/**
	 * Fetches the next refill date, displays it and caches it with the user name, so
	 * conditionallyGetRefillDate can skip the request next time.
	 */
	private class GetRefillDateTask extends AsyncTask<Void, Void, ParsedRefillDateResponse> {
        TextView lblRefillDate = (TextView)findViewById(R.id.lbl_refill_date);
        private Boolean error = false;
        private String errorMessage;
		
		@Override
		protected void onPreExecute() {
		    showGlobalDialog("Henter neste påfylling...", onCancelListener);			
		}

		@Override
		protected ParsedRefillDateResponse doInBackground(Void... params) {
			// Placeholder returned only on failure; onPostExecute then shows the default label
			// from resources instead.
			ParsedRefillDateResponse response = new ParsedRefillDateResponse("", new Date());
			
			try {
				response = _csSvc.getRefillDate();
			} catch (Exception e) {
				errorMessage = e.getMessage();
				error = true;
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(ParsedRefillDateResponse response) {
			if(error) {
				 // Resets the label to its default text from resources, not the "#" placeholder
				 // set before login.
				 lblRefillDate.setText(getString(R.string.lbl_refill_date));
			} else {
				lblRefillDate.setText("Neste påfylling " + response.strRefillDate);
				
				// Save the refill date into the settings
				_spEditor = _settings.edit();
				// These three keys are what conditionallyGetRefillDate reads: the date in epoch
				// milliseconds, its display text and the user it belongs to. commit writes them
				// synchronously.
				_spEditor.putLong("lRefillDate", response.refillDate.getTime());
				_spEditor.putString("strRefillDate", response.strRefillDate);
				_spEditor.putString("userRefillDate", _username);
				_spEditor.commit();
			}
			dismissGlobalDialog();
		}
		
        DialogInterface.OnCancelListener  onCancelListener = new DialogInterface.OnCancelListener  () {
			
            @Override
            public void onCancel(DialogInterface arg0) {
            	_getRefillDateTask.cancel(true);               
            }
        };
	}

    private void OpenCredentialsActivity() {
        Intent credentialsIntent = new Intent(this, CredentialsActivity.class);
        startActivity(credentialsIntent);
    }
    
    @Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Go to PlayStore and rate the App
    	try {
    	    // Tries the store app's market scheme first; if no app handles it,
    	    // ActivityNotFoundException leads to the web page for the same package.
    	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorsanix.chesssms")));
    	} catch (ActivityNotFoundException anfe) {
    	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.dorsanix.chesssms")));
    	}
    }

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// Nothing happens when user denies the RateDialog
	}
	
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private final static int CONTACT_PICKER_RESULT = 1001;
    
    // Opens the contact picker
    public void doLaunchContactPicker(View view) {    
    	// Public with a View parameter, the signature Android requires for click handlers named in
    	// a layout. The result comes back to onActivityResult.
    	Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    	startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
    }
    
    // Sends the SMS in the background
    public void doSendSMS(View view) {    	
    	// An AsyncTask instance can execute only once, so every tap creates a new task; the field
    	// lets the dialog's cancel listener reach the current one.
    	_sendSMSTask = new SendSMSTask();
		_sendSMSTask.execute();
    }
    
    /**
     * Also reached from onResume; with empty credentials it shows an error header instead of
     * logging in.
     */
    public void manualLogIn(View view) {
    	startNewUnexpectedLoginAndFetchJob();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		checkAndAdaptToPreHoneycomb(menu);
		adaptMenuToSmallScreen(menu);

		return true;
	}
	
	/**
	 * Sets icons by position 0, 1 and 2, so the inflated menu must list rating, settings and about
	 * in that order with at least three items.
	 */
	private void checkAndAdaptToPreHoneycomb(Menu menu){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Add back the icon to the MenuItems in pre-Honeycomb devices
			menu.getItem(0).setIcon(R.drawable.menu_action_rating_black);				
			menu.getItem(1).setIcon(R.drawable.menu_action_settings_black);				
			menu.getItem(2).setIcon(R.drawable.menu_action_about_black);		
		}
	}
	
	/**
	 * Pushes the first three items into the overflow menu on screens under 400 pixels tall, the
	 * same limit that hides the action bar in onCreate.
	 */
	@SuppressLint("NewApi")
	private void adaptMenuToSmallScreen(Menu menu){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(_displayMetrics.heightPixels < 400){
				menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.getItem(1).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				menu.getItem(2).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Items not handled here go to the superclass, whose result is returned.
	    boolean chosen = true;
	    
	    switch (item.getItemId()) {
		    case R.id.menu_rating:
		    	showTheRatingDialog();
		        break;
		    case R.id.menu_settings:
		    	OpenCredentialsActivity();
		    	break;
		    case R.id.menu_about:
		    	OpenAboutActivity();
		    	break;
		    default:
		    	chosen = super.onOptionsItemSelected(item);
	    }
	        
	    return chosen;
	}
	
	private void OpenAboutActivity(){
		Intent aboutIntent = new Intent(this, AboutActivity.class);
        startActivity(aboutIntent);
	}
    
    /**
     * Starts a network fetch only when no date is cached (stored value 0), the cache belongs to
     * another user or the cached date has passed; otherwise it shows the cached text.
     */
    private void conditionallyGetRefillDate(){
		// Get the stored (if any) refill date
		Long lRefillDate = _settings.getLong("lRefillDate", 0);
		// Get the stored (if any) user that was setting the refill date
		String lastUserRefillDate = _settings.getString("userRefillDate", null);
		// If there isn't a stored refill date or the stored refill date is old
		// or the user is different then start a new refill date fetching
		// service, else display the stored refill date	
    	if(lRefillDate == 0 || userHasChanged(lastUserRefillDate) || storedDateIsOld(lRefillDate)){
    		_getRefillDateTask = new GetRefillDateTask();
    		_getRefillDateTask.execute();
    	} else {
    		((TextView)findViewById(R.id.lbl_refill_date)).setText("Neste påfylling " + _settings.getString("strRefillDate", "#"));
    	}
    }
    
	/**
	 * True once now is past the cached refill instant, e.g. a date cached for yesterday triggers a
	 * new fetch.
	 */
	private boolean storedDateIsOld(long lRefillDate) {
		Date refillDate = new Date(lRefillDate);
		Date today = new Date();
		
		return today.after(refillDate);
	}

	/**
	 * A missing stored user counts as a change; otherwise the current _username is compared by
	 * equals.
	 */
	private boolean userHasChanged(String lastUserRefillDate){
		return (lastUserRefillDate == null) || (!_username.equals(lastUserRefillDate));
	}
    
    private void setUpTheSettings(){
        _settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Kept in a field because SharedPreferences does not hold registered listeners strongly; a
        // listener stored only in a local variable could be garbage collected and stop firing.
        _settingsListener = new OnSharedPreferenceChangeListener(){

			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				Log.i(DEBUG_TAG, "The following settings key has been changed: " + key + "...");
				if(key.equals(getString(R.string.credentials_username_key)) || key.equals(getString(R.string.credentials_password_key))){
					Log.i(DEBUG_TAG, "...which will trigger an extra login when back to MainActivity");
					_credentialsHaveBeenChanged = true;
				}
			}};
        // Registered for the life of the activity; changes made in the credentials activity reach
        // it while this activity is paused.
        _settings.registerOnSharedPreferenceChangeListener(_settingsListener);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// The flag is cleared before logging in, so the next resume does not log in again unless
		// the settings change once more.
		if(_credentialsHaveBeenChanged) {
			_credentialsHaveBeenChanged = false;
			
			// Refresh username and password
	        _username = _settings.getString(getString(R.string.credentials_username_key), "");
	        _password = _settings.getString(getString(R.string.credentials_password_key), "");
	        
	        startNewUnexpectedLoginAndFetchJob();
		}

	    // If there was no internet before, check it now: if there is, try a login
	    if (isNetworkAvailable()) {
	    	// Only the change from offline to online starts a login; staying online does not start
	    	// another.
	    	if (!_thereIsInternet){
	    		_thereIsInternet = true;
	    		startNewUnexpectedLoginAndFetchJob();
	    	}
	    } else {
	    	// Disables the inputs and shows the no-connection header on every resume while
	    	// offline.
	    	_thereIsInternet = false;
	    	setLoggedStatus(false, R.drawable.gradient_no_internet, "Ingen internet tilkobling!");
	    }
	}
    
	// Finalize the resizing job for the SMS content EditText
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {    
    	// Runs when the window gains or loses focus, by which time layout is done, so
    	// getLocationOnScreen and getHeight in the resize return real sizes instead of 0.
    	resizeSmsContentEditText();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// A login still running would chain the refill date task onto this closed screen.
		if(_fetchingTask != null) { _fetchingTask.cancel(true); }
		_adView.destroy();
		dismissGlobalDialog();
	}
    
    /**
     * A null or empty headerText leaves the current header text in place, so calls can change only
     * the enabled state and the color.
     */
    private void setLoggedStatus(Boolean logged, int headerBackGroundColor, String headerText){
    	if(!isNullOrEmpty(headerText)){
    		((TextView)findViewById(R.id.lbl_logging_result)).setText(headerText);
    	}
        // Enabling or disabling a few objects upon logged status
        _txtAutoCompleteReceiver.setEnabled(logged);
        // The receiver box, contact button, message box and send button are enabled only while
        // logged in.
        _ibChooseReceiver.setEnabled(logged);
        _txtSmsContent.setEnabled(logged);
        _ibSend.setEnabled(logged);
        
        // headerBackGroundColor is a drawable resource id, used for both separator lines.
        findViewById(R.id.line_top).setBackgroundDrawable(getResources().getDrawable(headerBackGroundColor));
        findViewById(R.id.line_bottom).setBackgroundDrawable(getResources().getDrawable(headerBackGroundColor));
        
        if(logged){
        	_txtAutoCompleteReceiver.requestFocus();
        }
    }
    
    /**
     * Updates the SMS count and the character counter on every edit, e.g. 170 characters with 2
     * SMS left show "2 SMS" in red and "(170/300)".
     */
    private void defineTextWatcherForSMS(){
        EditText theSMSField = (EditText)findViewById(R.id.txt_sms_content);
    	theSMSField.addTextChangedListener(new TextWatcher(){
            TextView lblSmsBeingSent = (TextView)findViewById(R.id.lbl_sms_being_sent);
            TextView lblCharsLeft = (TextView)findViewById(R.id.lbl_chars_left);
            
			@Override
			public void afterTextChanged(Editable arg0) {
				int smsSent = countSentMessages(arg0.toString());
				
				lblSmsBeingSent.setText(smsSent + " SMS");
				// More than one SMS for a single message is shown in red; one or zero restores the
				// color saved in onCreate.
				if (smsSent > 1) {
					lblSmsBeingSent.setTextColor(Color.RED);
				} else {
					lblSmsBeingSent.setTextColor(_originalTextColor);
				}
				lblCharsLeft.setText("(" + arg0.length() + "/" + countCharsAllowedAccordingSmsLeft() + ")");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
    	});
    }
    
    /**
     * Removes dashes, spaces, brackets and "+47" anywhere in the text, then a leading "0047". For
     * example, "+47 (123) 45-678" becomes "12345678" and "0047 123 45 678" becomes "12345678".
     */
    private String washPhoneNumber(String number){
        String s = number.replace("-", "");
        s = s.replace(" ", "");
        s = s.replace("(", "");
        s = s.replace("+47", "");
        s = s.replace(")", "");
        if(s.startsWith("0047")){
        	s = s.substring(4);
        }
        return s;
    }
    
    /**
     * Maps message length to SMS parts: 0 gives 0, 1 to 160 gives 1, 161 to 300 gives 2, and
     * anything longer gives 3. For example, 250 characters count as 2.
     */
    private int countSentMessages(String text){
    	int numSMSSent = 0;
    	int length = text.length();
    	
        if (length > 0 && length <= 160){
        	numSMSSent = 1;
        } else if (length > 160 && length <= 300){
        	numSMSSent = 2;
        } else if (length > 300) {
        	numSMSSent = 3;
        }
        
        return numSMSSent;
    }
    
    /**
     * Never goes below zero: 5 left with 2 sent gives 3, while 1 left with 2 sent gives 0.
     */
    private int countSmsLeftAfterSend(int smsLeftBeforeSend, int smsSent){
    	int smsLeft = 0;
    	
    	if(smsLeftBeforeSend >= smsSent){
    		smsLeft = smsLeftBeforeSend - smsSent;
    	}
		
		return smsLeft;
    }
    
    /**
     * Narrows the SMS field to what the remaining quota allows: 2 left caps input at 300 chars, 1
     * left at 160. With 3 or more any earlier filter is removed. At 0 the input controls are disabled,
     * while the header stays on the logged-in gradient.
     */
    private void manageSmsLeftAndTxtBoxLength(){
    	TextView lblSmsLeft = ((TextView)findViewById(R.id.lbl_sms_remaining));
    	// The fourth word of the label, e.g. "MinSide SMS igjen 12" yields "12"; before login it
    	// is "#" and nothing is changed.
    	String strSmsLeft = lblSmsLeft.getText().toString().split(" ")[3];
    	
    	if(!strSmsLeft.equals("#")){
    		int smsLeft = Integer.parseInt(strSmsLeft);
        	EditText txtSmsContent = (EditText)findViewById(R.id.txt_sms_content);
        	// A fresh filter array replaces any filters already on the field, and the empty array
        	// for 3 or more removes them.
        	InputFilter[] FilterArray = new InputFilter[1];
        	
        	if(smsLeft == 2){
        		FilterArray[0] = new InputFilter.LengthFilter(300);
        		txtSmsContent.setFilters(FilterArray);
        	} 
        	if(smsLeft == 1){
        		FilterArray[0] = new InputFilter.LengthFilter(160);
        		txtSmsContent.setFilters(FilterArray);
        	}
        	if(smsLeft >= 3){
        		txtSmsContent.setFilters(new InputFilter[0]);
        	}
        	if(smsLeft == 0){
        		setLoggedStatus(false, R.drawable.gradient_on, null);
        		lblSmsLeft.setTextColor(Color.RED);
        	}
        	if(smsLeft > 0){
        		lblSmsLeft.setTextColor(_originalTextColor);
        	}
    	}
    }
    
    /**
     * The "#" placeholders make the parsing methods treat the quota as unknown until the login
     * result arrives.
     */
    private void manageGuiBeforeLogIn(){
    	((TextView)findViewById(R.id.lbl_sms_remaining)).setText("MinSide SMS igjen #");
        ((TextView)findViewById(R.id.lbl_sms_send_response)).setText("");
        ((TextView)findViewById(R.id.lbl_refill_date)).setText("Neste påfylling #");
    }
    
    private void manageGuiBeforeSend(){
        ((TextView)findViewById(R.id.lbl_sms_send_response)).setText("");
    }
    
    /**
     * Counts parts from the message box before it is cleared below, so the quota is reduced by
     * what was just sent, e.g. 12 left and a 200-character message gives 10.
     */
    private void manageGuiAfterPositiveSend(Boolean sendResult, String sendResultMessage){
    	TextView lblSendResult = ((TextView)findViewById(R.id.lbl_sms_send_response));
    	TextView lblSMSRemaining = ((TextView)findViewById(R.id.lbl_sms_remaining));
        
        int smsSent = countSentMessages(_txtSmsContent.getText().toString());
        
        lblSendResult.setText(sendResultMessage);
        lblSendResult.setTextColor(sendResult ? Color.GREEN : Color.RED);
        if(sendResult){
        	// Parses the fourth word as a number, so this relies on the label holding a number
        	// after a successful login.
        	int smsLeft = Integer.parseInt(lblSMSRemaining.getText().toString().split(" ")[3]);
        	lblSMSRemaining.setText("MinSide SMS igjen " + countSmsLeftAfterSend(smsLeft, smsSent));
            _txtAutoCompleteReceiver.setText("");
            _txtSmsContent.setText("");
        }
    }
    
    /**
     * Shows a fixed failure text; the exception's message is not shown.
     */
    private void manageGuiAfterNegativeSend(){
        TextView lblSendResult = ((TextView)findViewById(R.id.lbl_sms_send_response));
        
        lblSendResult.setText("Kunne ikke sende meldingen.");
        lblSendResult.setTextColor(Color.RED);
    }
    
    private void showTheRatingDialog() {
        // Create an instance of the dialog fragment and show it
        DialogFragment dialog = new RatingDialogFragment();
        dialog.show(getSupportFragmentManager(), "ReConnectDialogFragment");
    }
    
    /**
     * The length check repeats the empty-string check, so this returns true only for null or "".
     */
    private Boolean isNullOrEmpty(String string){
    	return (string == null || string.equals("") || string.length() == 0);
    }
    
    /**
     * A null active network means no connection; otherwise isConnected decides.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    /**
     * Starts a login with the current fields; on empty credentials it shows an error header with
     * the manual login button instead.
     */
    private void startNewUnexpectedLoginAndFetchJob(){
		if(!isNullOrEmpty(_username) && !isNullOrEmpty(_password)) {
			// Start a new login and fetching task
			_csSvc = new ChessSMSService(_username, _password);
			_fetchingTask = new LogInAndFetchResponseTask();
			_fetchingTask.execute();
		} else {
			setLoggedStatus(false, R.drawable.gradient_off, "Brukernavn eller passord mangler.");
			((ImageButton)findViewById(R.id.ib_manual_login)).setVisibility(View.VISIBLE);
		}
    }
    
    private String countCharsAllowedAccordingSmsLeft(){
    	String strSmsLeft;
    	/*
    	 * Display hard coded max in case the user has not been logged in yet.
    	 * Display the max according the smss remaining (3 = 450, 2 = 300, 1 = 160) 
    	 * Display 0 to prevent new insertions in case there are no smss remaining
    	 */
    	TextView lblSmsRemaining = (TextView)findViewById(R.id.lbl_sms_remaining);

    	// "#" appears only between manageGuiBeforeLogIn and a successful login result; any value
    	// below 1 falls through to "0".
    	strSmsLeft = lblSmsRemaining.getText().toString().split(" ")[3];
    	
    	if(strSmsLeft.equals("#")){
    		strSmsLeft = "450";
    	} else {
    		int smsLeft = Integer.parseInt(strSmsLeft);
    		if (smsLeft >= 3) {
    			strSmsLeft = "450";
    		} else if (smsLeft == 2){
    			strSmsLeft = "300";
    		} else if (smsLeft == 1){
        		strSmsLeft = "160";
        	} else {
        		strSmsLeft = "0";
        	}
    	}
    	
    	return strSmsLeft;
    }
    
    private void defineAdViewListener() {
    	_adView.setAdListener(new AdListener() {
    		@Override
    		public void onAdLoaded() {
    			// 50 dp is the height of the standard banner size set in setupAndLoadAdView.
    			_dpAdViewHeight = 50;
    			resizeSmsContentEditText();
    			// The ad view has id 100, so this lookup finds it only when it is already
    			// attached, which keeps repeated loads from adding it twice.
    			if(_adViewLinearLayout.findViewById(100) == null){
    				_adViewLinearLayout.addView(_adView);
    			}		
    		}
    		
    		@Override
    		public void onAdFailedToLoad(int errorCode) {
    			// Detaches the banner only if attached, then regrows the message box into the
    			// freed space.
    			if(_adViewLinearLayout.findViewById(100) != null){
    				_adViewLinearLayout.removeView(_adView);
    			}
    			_dpAdViewHeight = 0;
    			resizeSmsContentEditText();
    		}
		});
    }
    
    /*
     * The SMS content field is resized according the height of other components.
     * This is needed in order to show the whole control in different screen resolutions.
     */
    private void resizeSmsContentEditText(){
    	// Get some key measures only if they haven't been retrieved already
    	_deviceHeight = _deviceHeight == 0 ? _displayMetrics.heightPixels : _deviceHeight;
      	// The y position is taken from the screen, so it already includes the status and action
      	// bars above the field.
      	if(_yTxtSmsContent == 0){
      		int[] txtSmsContentLocation = new int[2]; 
          	_txtSmsContent.getLocationOnScreen(txtSmsContentLocation);
          	_yTxtSmsContent = txtSmsContentLocation[1];	
      	}
      	// Each measure is cached only once it is non-zero, so early calls made before layout keep
      	// retrying.
      	_ibSendHeight = _ibSendHeight == 0 ? _ibSend.getHeight() : _ibSendHeight;
    	
      	double padding = dpToPx(10);
      	double adViewHeight = dpToPx(_dpAdViewHeight);
      	
      	// Resize the _txtSmsContent according the device height, the coordinate of _txtSmsContent (y), the ibSend's height and the dpAdViewHeight 
      	int smsContentMaxHeight = (int)(_deviceHeight - (_yTxtSmsContent + adViewHeight) - _ibSendHeight - padding);  	
      	// Height is device height minus field top, ad, send button and a 10 dp margin. At 320 dpi
      	// (factor 2) with a 1280 px screen, y 300, a loaded ad (100 px) and a 96 px button: 1280 -
      	// 400 - 96 - 20 = 764.
      	_txtSmsContent.setHeight(smsContentMaxHeight);
      	_txtSmsContent.setMaxHeight(smsContentMaxHeight);
    }
    
    /*
     * Converts from DP to Pixels according device's density
     */
    private double dpToPx(int dp){
    	// Scales by densityDpi over the 160 dpi baseline, e.g. 10 dp at 240 dpi gives 15 px.
    	return (dp * (_displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }
    
    /*
     *  Initialize the views which will be needed later.
     */
    private void initGlobalViews(){
    	_txtSmsContent = ((EditText)findViewById(R.id.txt_sms_content));
        _txtAutoCompleteReceiver = (AutoCompleteTextView)findViewById(R.id.txt_receiver);
        _ibSend = (ImageButton)findViewById(R.id.ib_send_sms);
        _ibChooseReceiver = (ImageButton)findViewById(R.id.ib_choose_receiver);
        _adViewLinearLayout = (LinearLayout)findViewById(R.id.ll_main_adview);
        
        // For later usage
        _displayMetrics = new DisplayMetrics();
        // Filled once here; the action bar and menu checks and the resize all read these metrics.
        getWindowManager().getDefaultDisplay().getMetrics(_displayMetrics);
    }
    
    private void setupAndLoadAdView() {
        // Create a banner ad. The ad size and ad unit ID must be set before calling loadAd
        _adView = new AdView(this);
        // The id is what the ad listener looks up to tell whether the banner is attached to its
        // layout.
        _adView.setId(100); // will be used to check if ad is shown or not
        _adView.setAdSize(AdSize.BANNER);
        _adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // The listener is set before loadAd so the first load or failure result is not missed; the
        // request registers the emulator and several fixed device hashes as test devices.
        defineAdViewListener();
        // Create an ad request
        AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
            .addTestDevice("F91A7BA4C4B279D87C334E5AD52F6690")
            .addTestDevice("4A6362A90BA24EE88566FB4B5344B582")
            .addTestDevice("4EAF612EE803C174D7A9C86F288DCB13")
            .addTestDevice("A88CE2E054526A90C923E5580E5A1E82")
            .build();
        // Start loading the ad for banner
        _adView.loadAd(adRequest);
    }

	/**
	 * Each call builds a new dialog and overwrites the field, so only the latest dialog can be
	 * dismissed by dismissGlobalDialog. Touching outside does not cancel it, but the back key does
	 * and runs the given listener.
	 */
	private void showGlobalDialog(String message, OnCancelListener onCancelListener) {
		_globalDialog = new ProgressDialog(this);
		_globalDialog.setCanceledOnTouchOutside(false);
		_globalDialog.setMessage(message);	
		_globalDialog.setOnCancelListener(onCancelListener);
		_globalDialog.show();
	}
	
	/**
	 * Safe to call twice: the field is cleared after dismissing, and a missing or hidden dialog is
	 * ignored.
	 */
	private void dismissGlobalDialog() {
		if (_globalDialog != null && _globalDialog.isShowing()) {
			_globalDialog.dismiss();
			_globalDialog = null;
		}
	}
	
	private void initAutoCompleteReceiver(){
        _txtAutoCompleteReceiver.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Items are the maps built in PopulatePeopleList; the "Name <Phone>" text written
				// here is what extractPhoneNumber parses at send time.
				Map<String, String> selectedItem = (Map<String, String>)parent.getItemAtPosition(position);
				_receiverName = selectedItem.get("Name");
				_receiverNumber = selectedItem.get("Phone");
				_txtAutoCompleteReceiver.setText(_receiverName + " <" + _receiverNumber + ">");
				_txtSmsContent.requestFocus();
			}
        });
        
        // Called from onCreate, before the credentials are read, so contacts load whether or not a
        // login happens.
        _fetchPhoneBookTask = new FetchPhoneBookTask();
        _fetchPhoneBookTask.execute();
	}
	
    /**
     * Runs on the background thread of FetchPhoneBookTask and fills _contactsList with one map per
     * phone number, holding the keys Name, Phone and Type.
     */
    public void PopulatePeopleList() 
    {
    	_contactsList.clear();
    	Cursor people = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null); 
    	while (people.moveToNext()) 
    	{
    	String name = people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    	String contactId = people.getString(people.getColumnIndex(ContactsContract.Contacts._ID));
    	String hasPhone = people.getString(people.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
    	// HAS_PHONE_NUMBER is read as text and parsed; contacts without numbers get no second
    	// query.
    	if (Integer.parseInt(hasPhone) > 0)
    	{
    	// Queries the phone rows belonging to this contact by its _ID.
    	Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null); 
    	while (phones.moveToNext()) 
    	{
    	String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
    	String phoneType = phones.getString(phones.getColumnIndex(Phone.TYPE));
    	Map<String, String> NamePhoneType = new HashMap<String, String>();
    	NamePhoneType.put("Name", name);
    	NamePhoneType.put("Phone", phoneNumber);
    	// Work, home and mobile types map to those labels; every other type becomes "Other".
    	if (phoneType.equals(String.valueOf(Phone.TYPE_WORK)))
    	NamePhoneType.put("Type", "Work");
    	else 
    	{
    	if (phoneType.equals(String.valueOf(Phone.TYPE_HOME)))
    	NamePhoneType.put("Type", "Home");
    	else
    	if (phoneType.equals(String.valueOf(Phone.TYPE_MOBILE)))
    	NamePhoneType.put("Type", "Mobile");
    	else
    	NamePhoneType.put("Type", "Other");   
    	}
    	// Then add this map to the list.
    	if(!_contactsList.contains(NamePhoneType)){
    		// HashMap equality compares entries, so a contact listing the same number twice with
    		// the same type is added once.
    		_contactsList.add(NamePhoneType);	
    	}
    	}
    	phones.close();
    	}
    	}
    	people.close();
    	}
    
	/**
	 * Loads the contacts off the main thread, then binds them to the receiver box's suggestion
	 * list.
	 */
	private class FetchPhoneBookTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			// The list is created on the main thread before doInBackground fills it, and the
			// adapter wraps it only after filling ends.
			_contactsList = new ArrayList<>();				
		}

		@Override
		protected Integer doInBackground(Void... params) {
			PopulatePeopleList();
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The keys Name, Phone and Type map in order to the three text views of each
			// suggestion row.
			_adapter = new SimpleAdapter(MainActivity.this, _contactsList, R.layout.customview, new String[] { "Name", "Phone", "Type" }, new int[] { R.id.ccontName, R.id.ccontNo, R.id.ccontType });
			_txtAutoCompleteReceiver.setAdapter(_adapter);	
		}
	}
	
    private String extractPhoneNumber(){
    	String PhoneNumber;
    	String displayText = _txtAutoCompleteReceiver.getText().toString();
    	// Takes the text between the first "<" and the first ">", e.g. "Name <12345>" gives
    	// "12345"; text without both brackets is returned whole.
    	if(displayText.contains("<") && displayText.contains(">")){
    		PhoneNumber = displayText.substring(displayText.indexOf("<") + 1, displayText.indexOf(">"));
    	} else {
    		PhoneNumber = displayText;
    	}
    	return PhoneNumber;
    }
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Only a successful result for the contact picker's request code is handled; anything else
        // is only logged.
        if (resultCode == RESULT_OK) 
        {
            switch (requestCode) 
            {
                case CONTACT_PICKER_RESULT:
                	String phoneNumber = "";
                	String displayName = "";   
                	List<String> allNumbers = new ArrayList<String>();
                	Cursor cursor = null;
                	int phoneIdx = 0;
                	int nameIdx = 0;
                	try 
                	{			
                		// getData() method will have the Content Uri of the selected contact
	                	Uri result = data.getData();
	                	// The last path segment of the picked contact's URI is its id, passed as a
	                	// query argument.
	                	String id = result.getLastPathSegment();
	                	//Query and loop for every phone number of the contact
	                	cursor = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", new String[] { id }, null);
	                	phoneIdx = cursor.getColumnIndex(Phone.NUMBER);
	                	nameIdx = cursor.getColumnIndex(Phone.DISPLAY_NAME);
	                	if(cursor.moveToFirst()) 
	                	{
		                    while (!cursor.isAfterLast()) 
		                    {
		                        // Every number is collected, but phoneNumber and displayName keep
		                        // only the last row's values.
		                        phoneNumber = cursor.getString(phoneIdx);
		                        displayName = cursor.getString(nameIdx);
		                        allNumbers.add(phoneNumber);
		                        cursor.moveToNext();
		                    } 		
	                	} else {
	                		Log.w(DEBUG_TAG, "WARNING: ContactPicker -> no results");
	                	}
                	} catch (Exception e) {
	                	Log.e(DEBUG_TAG, "ERROR: ContactPicker -> " + e.getMessage());
	                } finally {
	                    if (cursor != null) 
	                    {
	                    	  cursor.close();
	                    }
	                    // This runs in finally, so the choice step happens even after a query
	                    // failure, with whatever numbers were collected.
	                    final CharSequence[] items = allNumbers.toArray(new String[allNumbers.size()]);
	                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                    builder.setTitle("Choose a number");
	                    builder.setItems(items, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int item) {
	                           String selectedNumber = items[item].toString();
	                           selectedNumber = selectedNumber.replace("-", "");
	                           _txtAutoCompleteReceiver.setText(selectedNumber);
	                           _receiverNumber = selectedNumber;
	                       }
	                    });
	                    AlertDialog alert = builder.create();
                        
                        // With several numbers the user chooses one, and the box then shows only
                        // the number with dashes removed. With one number it shows "Name
                        // <number>", or just the number when the name is empty.
                        if(allNumbers.size() > 1) {
                            alert.show();
                        } else {
           	               String selectedNumber = phoneNumber;
	                       selectedNumber = selectedNumber.replace("-", "");
	                       _receiverName = displayName;
	                       _receiverNumber = selectedNumber;
	                       _txtAutoCompleteReceiver.setText(isNullOrEmpty(_receiverName) ? _receiverNumber : _receiverName + " <" + _receiverNumber + ">");
                        }
                        
	                    // With no numbers, phoneNumber and displayName stay "", so the receiver
	                    // box is set to empty text before this warning is logged.
	                    if(phoneNumber.length() == 0) 
	                    {
	                    	Log.w(DEBUG_TAG, "WARNING: ContactPicker -> phoneNumber has length 0");
	                    }
                	}
	            break;
            } 
        } 
        else 
        {
            // gracefully handle failure
            Log.w(DEBUG_TAG, "WARNING: ContactPicker result not ok");
        }
    }
    
}
