/*
 * Hosts UnitsFragment with an up button, fills its table at creation, and once a row is tapped
 * finishes with RESULT_OK and the row's tag as "selectedDeviceId". As the Papyrus host it hands
 * out its SessionManager and turns down every message.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.dornevia.jchavez17.smarttrack.Fragments.UnitsFragment;
import com.dornevia.jchavez17.smarttrack.Interfaces.Papyrus;

import java.util.HashMap;

/*
*  Units list opened from the sync action; the tapped unit is returned to the caller.
* */
public class UnitsActivity extends AppCompatActivity implements Papyrus {

    SessionManager session;
    UnitsFragment unitsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getApplicationContext());
        setContentView(R.layout.activity_units);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Unidades");

        // The fragment comes from the layout inflated above, so this must follow setContentView;
        // the cast requires units_fragment to be a UnitsFragment.
        unitsFragment = (UnitsFragment) getSupportFragmentManager().findFragmentById(R.id.units_fragment);
        unitsFragment.fillUnitsTable();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes with no result set, so the caller receives RESULT_CANCELED and no extra.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*Returns the IMEI of the tapped unit row*/
    public void didSelectUnit(View view) {
        Intent intent = new Intent();
        // The cast throws for a non-String tag, and a null tag is passed on as null.
        intent.putExtra("selectedDeviceId", (String) view.getTag());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public SessionManager getSession() {
        return session;
    }

    @Override
    public boolean sendMessage(String from, HashMap<String, Object> messageData) {
        // Always false: this host handles no message from the fragment, whatever its sender or
        // data.
        return false;
    }
}
