package com.service.common.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DataResetActivity extends AppCompatActivity {

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data) { 
  	super.onActivityResult(requestCode, resultCode, data);
   	if (resultCode == Activity.RESULT_OK) {
  		// 7667 is the request code used by checkAuthentication.
  		if (requestCode == 7667) {
  			if (data != null) {
  				Bundle bundle = data.getExtras();
  				if (bundle != null) {
  					if (bundle.getBoolean("DataReset", false)) {
  						// restart this activity after the data was reset
  						Intent restart = getIntent();
  						setResult(Activity.RESULT_OK);
  						finish();
  						// Relaunches with the same intent so the screen is rebuilt from the
  						// emptied data.
  						startActivity(restart);
  					}
  				}
  			}
  		}
  	}	  	
  }
      
  /** Called when the activity is resumed from its paused state and immediately after onCreate(). */
  @Override
  public void onResume() {
    super.onResume();
    // Checked on every resume, so returning after the timeout shows the PIN screen.
    AuthenticationActivity.checkAuthentication(this);
  }
  	 
  /**
   * Get the extras in the intent safely. Never returns null.
   * 
   * @param intent
   *            The intent
   * @return The extras of the intent
   */
  public Bundle getExtrasOrEmpty(Intent intent)
  {
    Bundle extras = null;
    if (intent != null)
      extras = intent.getExtras();
    if (extras == null)
      extras = new Bundle();
    return extras;
  }

  public long getIdExtra(Intent data) {
    Bundle bundle = getExtrasOrEmpty(data);
    // Yields 0 when the extra or the whole intent is missing.
    return bundle.getLong("_id");
  }
}
