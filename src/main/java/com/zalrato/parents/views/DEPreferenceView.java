/*
 * One logout button; each tap runs a DELogout, which reports back through onServiceFinish. A
 * failure shows the mapped error and leaves the screen open; a success returns RESULT_OK with
 * DEMainMenu.KEY_RESET_REGISTER_CODE set to true and closes it.
 */
package com.zalrato.parents.views;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DELogout;

/** The user's settings: logging out, after which the caller gets "key.reset.register.code". */
public class DEPreferenceView extends AppCompatActivity implements DEServiceCaller.ServiceCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.view_preference);
            // Each tap creates and starts its own DELogout.
            findViewById(R.id.logout).setOnClickListener(v -> new DELogout(this).doExecute());
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        // The caller's type is not checked, so any service reporting here is handled as the
        // logout.
        if (!caller.getServiceResponse().isResponseOk()) {
            DEWindowHelper.showDialogAlert(this, caller.getServiceResponse().getServiceError().getMappedErrorMessage(this), null);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(DEMainMenu.KEY_RESET_REGISTER_CODE, true));
        finish();
    }
}
