/*
 * Shows a four-digit PIN pad that checks a stored PIN, or defines, confirms or removes the app PIN
 * or a data-reset PIN, as chosen by an AuthMode ordinal in the "operation" extra. clickPin
 * collects digits and calls verifyPin at four, which branches on mode. On success it sets
 * RESULT_OK and finishes; on a mismatch it runs PinDelayTask, which then calls handlePinMismatch
 * to reset entry and lengthen the delay. PINs are stored encrypted with a random salt in two
 * private preference files and copied into the database. Other activities call
 * checkAuthentication, which opens this screen once the validation timeout has passed.
 */
package com.service.common.security;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.ArrayRes;
import com.service.common.AppUtils;
import com.service.common.BaseApplication;
import com.service.common.DateUtil;
import com.service.common.DrawableRes;
import com.service.common.IdRes;
import com.service.common.LayoutRes;
import com.service.common.ResourceIds;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.preferences.SecurityPreference;

import app.share.ShareHelper;
import app.share.StringUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AuthenticationActivity extends Activity implements FingerprintHelper.FingerprintCallback {
	/**
	 * Callers pass the ordinal, so reordering these constants changes what their integers mean.
	 */
	public enum AuthMode {
		Authenticate, DefinePin, ConfirmPin, RemovePin, ConfirmOperation, DefineResetPin, ConfirmResetPin;
	}
	
	private TextView messageText;
	private View dot1, dot2, dot3, dot4, okButton;
  /**
   * pin holds the digits typed so far (zero to four characters); confirmPin holds the first entry
   * while a define step waits for confirmation.
   */
  private String pin = "", confirmPin = "";
  private AuthMode mode;
  /**
   * Wait after a wrong PIN; it grows by 1500 ms per mismatch outside the confirm modes, so 2000,
   * 3500, 5000. It is kept across recreation under "milliseconds".
   */
  private int delayMillis = 2000;

  /**
   * Stays null unless fingerprint login applies, so onResume and onPause skip it.
   */
  private FingerprintHelper fingerprintHelper = null;
	  
  /**
   * Blocks the pad with a non-cancelable progress dialog for the delay, then handles the mismatch
   * on the UI thread. The result of doInBackground is ignored, so an interrupted sleep still leads
   * to handlePinMismatch.
   */
  private class PinDelayTask extends AsyncTask<Void, Void, Boolean> {
    private final ProgressDialog dialog;
    private final int delayMillis;
    
    PinDelayTask(Context context, int delayMillis) {
    	this.delayMillis = delayMillis;
      dialog = ProgressDialog.show(context,  context.getString(ResourceIds.pinDelayTitle), 
      		context.getString(ResourceIds.pinDelayMessage), true, false);      
    }
    
    @Override
    protected Boolean doInBackground(Void ... v) {
      try {
        Thread.sleep(delayMillis);
      } catch (InterruptedException e) {
        return false;
      }
      return true;
    }
    
    @Override
    protected void onPostExecute(Boolean arg0) {
      dialog.dismiss();
      handlePinMismatch();
    }
  }
	
  /**
   * The number of filled dots equals pin.length(); clickPin keeps that length at four or less, so
   * no other case arises.
   */
  private void updatePinDots() {
	  switch (pin.length()) {
	  case 0:
		  dot1.setBackgroundResource(DrawableRes.pinDotEmpty);
		  dot2.setBackgroundResource(DrawableRes.pinDotEmpty);
		  dot3.setBackgroundResource(DrawableRes.pinDotEmpty);
		  dot4.setBackgroundResource(DrawableRes.pinDotEmpty);
	    break;
	  case 1:
		  dot1.setBackgroundResource(DrawableRes.pinDotFilled);
		  dot2.setBackgroundResource(DrawableRes.pinDotEmpty);
		  dot3.setBackgroundResource(DrawableRes.pinDotEmpty);
		  dot4.setBackgroundResource(DrawableRes.pinDotEmpty);
	    break;
	  case 2:
		  dot1.setBackgroundResource(DrawableRes.pinDotFilled);
		  dot2.setBackgroundResource(DrawableRes.pinDotFilled);
		  dot3.setBackgroundResource(DrawableRes.pinDotEmpty);
		  dot4.setBackgroundResource(DrawableRes.pinDotEmpty);
		  break;
	  case 3:
		  dot1.setBackgroundResource(DrawableRes.pinDotFilled);
		  dot2.setBackgroundResource(DrawableRes.pinDotFilled);
		  dot3.setBackgroundResource(DrawableRes.pinDotFilled);
		  dot4.setBackgroundResource(DrawableRes.pinDotEmpty);
		  break;
	  case 4:
		  dot1.setBackgroundResource(DrawableRes.pinDotFilled);
		  dot2.setBackgroundResource(DrawableRes.pinDotFilled);
		  dot3.setBackgroundResource(DrawableRes.pinDotFilled);
		  dot4.setBackgroundResource(DrawableRes.pinDotFilled);
		  break;
	  }
  }
  
  private void clearPin() {
  	pin = "";
  	updatePinDots();
  }

  /**
   * Clears both preference files and their database copies, then drops every table. Failures are
   * reported and the database is closed either way.
   */
  private void resetAllData() {
  	clearResetPrefs(this);
  	clearSecurityPrefs();
  	DatabaseAdapter db = null;
  	try {
  		db = ((BaseApplication)getApplicationContext()).openDatabase(this, false);
      db.dropAllTables();
    } catch(Exception e) {
      ShareHelper.reportActivityException(e, this);
    } finally {
    	if (db != null)
    		db.close();
    }  	
  }
  
  private void verifyPin() {
  	try {
	  	// Stops further submits while a check or delay runs; handlePinMismatch turns it back on.
	  	okButton.setEnabled(false);
	  	
	    if (mode == AuthMode.Authenticate || mode == AuthMode.ConfirmOperation) {
	    	// The typed digits are compared first with the app PIN and then with the reset PIN.
	    	// Entering the reset PIN wipes all data and returns a "DataReset" extra so the caller
	    	// can restart.
	    	if (pin.equals(getSecurityHash(this))) {
	    		saveValidateTime();
	    		clearFirstPinFlag();
	    		setResult(RESULT_OK);
	    	} else if (pin.equals(getResetHash(this))) {
	    		resetAllData();
	    		Intent returnIntent = new Intent();
	    		returnIntent.putExtra("DataReset", true);
	    		setResult(RESULT_OK, returnIntent);
	    	} else {
	    		// Returning here skips finish(), so the activity stays open for another try once
	    		// the delay ends.
	    		new PinDelayTask(this, delayMillis).execute((Void)null);
	    		return;
	    	}
	    } else if (mode == AuthMode.RemovePin) {
	    	if (!pin.equals(getSecurityHash(this))) {
	      	new PinDelayTask(this, delayMillis).execute((Void)null);
	      	return;
	    	} else {
	      	clearSecurityPrefs();
	        setResult(RESULT_OK);
	      }
	    } else if (mode == AuthMode.DefinePin) {
	    	// A define step does not finish. It keeps the first entry, moves to the matching
	    	// confirm mode and clears the pad. messageText is looked up in onCreate only for the
	    	// define modes, which are the only ones that reach here.
	    	messageText.setText(ResourceIds.confirmPinMessage);
	      confirmPin = pin;
	      mode = AuthMode.ConfirmPin;
	      clearPin();
	      return;
	    } else if (mode == AuthMode.DefineResetPin) {
	    	messageText.setText(ResourceIds.confirmPinMessage);
	      confirmPin = pin;
	      mode = AuthMode.ConfirmResetPin;
	      clearPin();
	      return;
	    } else if (mode == AuthMode.ConfirmPin) {
	      if (!pin.equals(confirmPin)) {
	      	new PinDelayTask(this, delayMillis).execute((Void)null);
	      	return;
	      } else {
	        saveSecurityPin(confirmPin);
	        setResult(RESULT_OK); 
	      } 
	    } else if (mode == AuthMode.ConfirmResetPin) {
	      if (!pin.equals(confirmPin)) {
	      	new PinDelayTask(this, delayMillis).execute((Void)null);
	      	return;
	      } else {
	        saveResetPin(confirmPin);
	        setResult(RESULT_OK); 
	      } 	    	
	    }
	
	    // Only success branches get here; every failure and define step returns earlier.
	    finish();
  	} catch (Exception e) {
  		e.printStackTrace();
  	}
  }
  
  /**
   * A confirm mismatch discards the first entry and returns to the define step without raising the
   * delay. Other modes keep their mode and wait longer on the next failure.
   */
  private void handlePinMismatch() {
    if (mode == AuthMode.ConfirmPin) {
    	messageText.setText(ResourceIds.definePinMessage);
      confirmPin = "";
      mode = AuthMode.DefinePin;
    } else if (mode == AuthMode.ConfirmResetPin) {
    	messageText.setText(ResourceIds.definePinMessage);
      confirmPin = "";
      mode = AuthMode.DefineResetPin;
    } else {
    	delayMillis += 1500;
    }
    clearPin();
    okButton.setEnabled(true);
  }
  
  @Override
  public void onBackPressed()
  {
  	// Starting the home screen with NEW_TASK leaves this activity unfinished, so the caller gets
  	// no result until a PIN or fingerprint succeeds.
  	if (mode == AuthMode.Authenticate) {
  		// do not allow authenticate pop-up to be closed by back button
  		Intent startMain = new Intent(Intent.ACTION_MAIN);
  		startMain.addCategory(Intent.CATEGORY_HOME);
  		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  		startActivity(startMain);
  	} else
  		super.onBackPressed();
  }
    
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();      
    super.onCreate(savedInstanceState);
    AppUtils.applyLanguagePreference(this);
    setTitle(getApplicationInfo().labelRes);
    setContentView(LayoutRes.authentication);
    // The intent must carry extras, because getExtras() is dereferenced directly. A missing
    // "operation" means Authenticate, and an ordinal outside the enum throws.
    mode = AuthMode.values()[extras.getInt("operation", AuthMode.Authenticate.ordinal())];        
      
    dot1 = findViewById(IdRes.pinDot1);
    dot2 = findViewById(IdRes.pinDot2);
    dot3 = findViewById(IdRes.pinDot3);
    dot4 = findViewById(IdRes.pinDot4);
    
    ((TextView)findViewById(IdRes.appName)).setText(getApplicationInfo().labelRes);
    
  	okButton = findViewById(IdRes.okButton);
  	
    ImageButton backButton = (ImageButton)findViewById(IdRes.backspaceButton); 
    backButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Removes only the last digit. An empty PIN is left untouched.
				if (pin.length() > 0) {
					pin = pin.substring(0, pin.length()-1);
					updatePinDots();
				}				
			}
		});
    backButton.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed; a click that follows finds an
				// empty PIN and does nothing.
				clearPin();
				return false;
			}
		});
    ImageView imageView = (ImageView)findViewById(IdRes.fingerprintIcon);
    TextView fingerprintStatus = (TextView)findViewById(IdRes.fingerprintStatus);
    if (mode == AuthMode.Authenticate || mode == AuthMode.ConfirmOperation) {      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      	// Fingerprint login is offered only in the two checking modes, on API 23 and up, when the
      	// preference enables it and no first PIN entry is still required. The icon and status are
      	// shown only if the helper reports the hardware usable.
      	if (SecurityPreference.GetFingerprintEnabled(this) && 
      			!needsFirstPin()) {
		        FingerprintManager mgr = this.getSystemService(FingerprintManager.class);       
		        fingerprintHelper = new FingerprintHelper(mgr, imageView, fingerprintStatus, this);
		        if (fingerprintHelper.isFingerprintAvailable()) {
		        	imageView.setVisibility(View.VISIBLE);
		        	fingerprintStatus.setVisibility(View.VISIBLE);
		        }
      	}
      }
    } else if (mode == AuthMode.DefinePin || mode == AuthMode.DefineResetPin) {
    	messageText = (TextView)findViewById(IdRes.messageText);
    	messageText.setText(ResourceIds.definePinMessage);
    }
    // Keeps the grown delay when the activity is recreated, so rotating the screen does not reset
    // it to 2000 ms.
    if (savedInstanceState != null)
    	delayMillis = savedInstanceState.getInt("milliseconds", delayMillis);
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
  	super.onSaveInstanceState(outState);
  	outState.putInt("milliseconds", delayMillis);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        // Sends the back key through onBackPressed so the Authenticate rule also covers key
        // events.
        onBackPressed();
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
	@Override
	public void onResume() {
		super.onResume();
		// Fingerprint listening runs only while the activity is in the foreground and stops in
		// onPause.
		if (fingerprintHelper != null)
			fingerprintHelper.startAuthentication();
	}
  
	@Override
	public void onPause() {
		super.onPause();
		if (fingerprintHelper != null)
			fingerprintHelper.stopAuthentication();
	}
	
  public boolean needsFirstPin() {
  	SharedPreferences prefs = getSecurityPrefs(this);
  	// Defaults to false when the flag was never written. A successful PIN check clears it through
  	// clearFirstPinFlag.
  	return prefs.getBoolean("needFirstPin", false);
  }
  
	@Override
	public void onSuccess() {
		saveValidateTime();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onError() { }

  /**
   * The digit comes from the pressed button's label. Presses after the fourth digit are ignored
   * until the pad is cleared.
   */
  public void clickPin(View button) {
  	if (pin.length() < 4) {
	  	Button btn = (Button)button;
	    pin += btn.getText().toString();
	    updatePinDots();
	    if (pin.length() == 4) {
	    	verifyPin();
	    }
  	}
  }
  
  /**
   * Stores Unix seconds in the default preferences, where checkAuthentication compares them with
   * the timeout.
   */
  private void saveValidateTime() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("validateLastTime", DateUtil.nowUnixSeconds());
    editor.commit();
  }
	  
	/**
	 * Returns true when no PIN is set, when the timeout has not passed (renewing the timestamp),
	 * or when an exception is reported. Otherwise it opens the pad with request code 7667 and
	 * returns false. The stored index defaults to 2 and picks a value in seconds from
	 * securityTimeoutValues. For example, with lastTime 1000 and a timeout of 300, the pad opens
	 * once now reaches 1300.
	 */
	public static boolean checkAuthentication(Activity activity) {	
		try {
			if (hasSecurityPin(activity)) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);		
				int timeout = prefs.getInt("prefSecurityTimeoutIndex", -1);					
				if (timeout == -1)
					timeout = 2;		
				Resources res = activity.getResources();
				String[] timeoutArray = res.getStringArray(ArrayRes.securityTimeoutValues);
				timeout = AppUtils.parseInt(timeoutArray[timeout]);					
				long lastTime = prefs.getLong("validateLastTime", 0);
				Long now = DateUtil.nowUnixSeconds();
				if (now >= lastTime + timeout) {										
					Intent startup = new Intent(activity, AuthenticationActivity.class);
					startup.putExtra("operation", AuthenticationActivity.AuthMode.Authenticate.ordinal());
					startup.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					activity.startActivityForResult(startup, 7667);
					return false;			
				} else {
					// renew the timeout, this is also updated when verifying pin
					prefs.edit().putLong("validateLastTime", now).commit();
				}					
			}	
		}  catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
		return true;
	}
	
  /**
   * Clears the preference file with a synchronous commit before clearing the database copy. A
   * database failure is reported, and the preferences stay cleared.
   */
  public void clearSecurityPrefs()
  {
  	SharedPreferences prefs = getSecurityPrefs(this);
    DatabaseAdapter db = null;	
  	try {
  		SharedPreferences.Editor ed = prefs.edit();
      ed.clear();		
      ed.commit();
    	db = ((BaseApplication)getApplicationContext()).openDatabase(this, false);
    	db.clearSecurity();
    } catch(Exception e) {
      ShareHelper.reportActivityException(e, this);
    } finally {
    	if (db != null)
    		db.close();
    }
  }
	
  public void clearFirstPinFlag() {
  	// apply() writes asynchronously, unlike the commit() calls elsewhere in this class.
  	getSecurityPrefs(this)
  		.edit()
  		.putBoolean("needFirstPin", false)
  		.apply();
  }
  
	/**
	 * Decrypts the stored "password" with its "salt" to get the plain PIN that verifyPin compares
	 * with the typed digits. Crypto failures propagate to verifyPin's catch.
	 */
	private static String getSecurityHash(Context context) 
  		throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, 
  			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
  	SharedPreferences prefs = getSecurityPrefs(context);
    String salt = prefs.getString("salt", null);
    String password = prefs.getString("password", null);
    return CryptoUtil.decrypt(salt, password);		
	}

	private static String getResetHash(Context context)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SharedPreferences prefs = getResetPrefs(context);
		String salt = prefs.getString("salt", null);
		String password = prefs.getString("password", null);
		return CryptoUtil.decrypt(salt, password);
	}
  
  /**
   * Reset-PIN data is kept in its own file, so clearing one PIN leaves the other in place.
   */
  public static SharedPreferences getResetPrefs(Context context) {
    return context.getSharedPreferences("PREF_DATARESET", Context.MODE_PRIVATE);
  }
  
  public static SharedPreferences getSecurityPrefs(Context context) {
    return context.getSharedPreferences("PREF_SECURITY", Context.MODE_PRIVATE);
  }
	
  /**
   * A PIN counts as defined when "password" is non-empty. Any exception shows a dialog and counts
   * as no PIN.
   */
  public static boolean hasSecurityPin(Context context) {
		try {
			return !StringUtils.isEmpty(getSecurityPrefs(context).getString("password", null));
		} catch (Exception e) {
			ShareHelper.showExceptionDialog(e, context);
			return false;
		}
  }

	public static boolean hasResetPin(Context context) {
		try {
			return !StringUtils.isEmpty(getResetPrefs(context).getString("password", null));
		} catch (Exception e) {
			ShareHelper.showExceptionDialog(e, context);
			return false;
		}
	}
  
  /**
   * Static so it can be called with any Context; resetAllData calls it with this activity.
   */
  public static void clearResetPrefs(Context context)
  {
  	SharedPreferences prefs = getResetPrefs(context);
    DatabaseAdapter db = null;	
  	try {
  		SharedPreferences.Editor ed = prefs.edit();
      ed.clear();		
      ed.commit();
    	db = ((BaseApplication) context.getApplicationContext()).openDatabase(context, false);
    	db.clearDataReset();
    } catch(Exception e) {
      ShareHelper.showExceptionDialog(e, context);
    } finally {
    	if (db != null)
    		db.close();
    }
  }

	/**
	 * Each save makes a fresh random salt and writes the same salt and encrypted PIN to both the
	 * preferences and the database.
	 */
	private void saveResetPin(String pin) {
		SharedPreferences prefs = getResetPrefs(this);
		DatabaseAdapter db = null;
		try {
			String salt = CryptoUtil.randomToken();
			String hashedPin = CryptoUtil.encrypt(salt, pin);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("password", hashedPin);
			ed.putString("salt", salt);
			ed.commit();

			db = ((BaseApplication) getApplicationContext()).openDatabase(this, false);
			db.storeResetPassword(hashedPin, salt);
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, this);
		} finally {
			if (db != null)
				db.close();
		}
	}
  
  private void saveSecurityPin(String pin) {
    // Salt pin by creating a salt
  	SharedPreferences prefs = getSecurityPrefs(this);
    DatabaseAdapter db = null;
    try {
      // A new salt per save means saving the same PIN again gives a different stored value, and
      // getSecurityHash decrypts it with the matching salt.
      String salt = CryptoUtil.randomToken();
      String hashedPin = CryptoUtil.encrypt(salt, pin);
      SharedPreferences.Editor ed = prefs.edit();
      ed.putString("password", hashedPin);
      ed.putString("salt", salt);
      ed.commit();
    	
    	db = ((BaseApplication)getApplicationContext()).openDatabase(this, false);
      db.storeSecurity(hashedPin, salt);
    } catch(Exception e) {
      ShareHelper.reportActivityException(e, this);
    } finally {
    	if (db != null)
    		db.close();
    }
  }
}
