package com.zalrato.parents.views;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;

/**
 * Lets the family tell the school it is on the way or has arrived; the main menu shows the
 * matching banner from the "arrivalMessage" this screen returns.
 */
public class DEArrivingView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.view_arriving);
            findViewById(R.id.arriving_on_the_way).setOnClickListener(v -> finishWith("ARRIVAL_ACTIVATED"));
            findViewById(R.id.arriving_arrived).setOnClickListener(v -> finishWith("ANNOUNCE_ARRIVAL"));
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    private void finishWith(String arrivalMessage) {
        setResult(RESULT_OK, new Intent().putExtra("arrivalMessage", arrivalMessage));
        finish();
    }
}
