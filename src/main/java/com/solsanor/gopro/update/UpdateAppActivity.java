/*
 * Shows the update layout, wires its update button to a click handler and keeps an update listener
 * registered with the shared event dispatcher from onCreate until onDestroy.
 */
package com.solsanor.gopro.update;

import android.os.Bundle;
import android.widget.Button;

import com.gopro.goprovr.R;
import com.solsanor.generic.utils.DispatchListener;
import com.solsanor.generic.utils.EventDispatcher;
import com.solsanor.gopro.GPActivity;

public class UpdateAppActivity extends GPActivity {

  private Button              updateButton;
  DispatchListener updateListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_update);

    this.updateButton = (Button) findViewById(R.id.update);
    // If the layout lacks this id, the button is simply left unwired.
    if (updateButton != null) {
      updateButton.setOnClickListener(new UpdateButtonClickListener(this));
    }

    this.updateListener = new AppUpdateListener(this);
    EventDispatcher.getInstance().addListener(updateListener);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes the same instance added in onCreate, so the shared dispatcher holds no reference to
    // the destroyed activity.
    EventDispatcher.getInstance().removeListener(updateListener);
  }

}
