/*
 * Shows the health menu's buttons and routes each tap to its screen. Which buttons are visible,
 * the guidelines button's text and the guidelines file all come from this screen's intent extras,
 * read in onCreate and read again on tap.
 */
package com.zalrato.parents.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;

/**
 * The health menu: the medicines list always, the check-in when "enable.checkin" is on and the
 * school's medicine guidelines when "guidelines.enable" is on. The medicines list gets this
 * screen's extras.
 */
public class DEHealthMenuView extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.view_health_menu);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Intent intent = getIntent();
            Button checkin = findViewById(R.id.health_checkin);
            // A missing "enable.checkin" extra counts as false and hides the button.
            checkin.setVisibility(intent.getBooleanExtra("enable.checkin", false) ? View.VISIBLE : View.GONE);
            checkin.setOnClickListener(this);
            // The medicines button has no visibility rule, so it always shows.
            findViewById(R.id.health_medicines).setOnClickListener(this);
            Button guidelines = findViewById(R.id.health_guidelines);
            // A missing "guidelines.enable" extra counts as false; a GONE button takes no taps
            // even though its listener is set.
            guidelines.setVisibility(intent.getBooleanExtra("guidelines.enable", false) ? View.VISIBLE : View.GONE);
            guidelines.setText(intent.getStringExtra("guidelines.title"));
            guidelines.setOnClickListener(this);
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // Dispatches on the tapped view's id; a view with any other id does nothing.
            if (view.getId() == R.id.health_checkin) {
                startActivity(new Intent(this, DEHealthCheckin.class));
            } else if (view.getId() == R.id.health_medicines) {
                // putExtras copies every extra this screen received, so the medicines list sees
                // the same flags and guideline values.
                startActivity(new Intent(this, DEMedicineListView.class).putExtras(getIntent()));
            } else if (view.getId() == R.id.health_guidelines) {
                // The guidelines are opened from the "guidelines.mediaUrl" and
                // "guidelines.fileName" extras through DEMedicineListView's static helper.
                DEMedicineListView.doOpenGuidelines(this, getIntent().getStringExtra("guidelines.mediaUrl"), getIntent().getStringExtra("guidelines.fileName"));
            }
        } catch (Exception e) {
            // An error on a tap is reported and shown in a dialog, and the menu stays open.
            new DEBug(getClass().getSimpleName(), "onClick", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
