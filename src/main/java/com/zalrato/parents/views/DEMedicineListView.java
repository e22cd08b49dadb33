/*
 * Lists each student's medicines, loaded by DEMedicineDataLoader, which reports back through the
 * three ServiceCallback methods. onServiceStart shows the progress view; onServiceFinish hides it
 * and then either rebuilds the list or shows the mapped error; onServiceCancel offers to retry or
 * to close. The detail screen is started for a result under REQUEST_MEDICINE, and an OK result
 * runs the same loader again. enableMaintain is read once in onCreate and drives both the add
 * buttons and the extra passed to the detail screen. doOpenGuidelines is static, so any activity
 * can open the cached PDF or download it.
 */
package com.zalrato.parents.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEMedicineDataLoader;
import com.zalrato.parents.models.DEMedicineData;
import com.zalrato.parents.models.DEMedicineDataList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * The medicines of each of the responsible's students. A medicine opens DEMedicineDetailView
 * to see or edit it; with "enable.maintain" each student offers to add one. The list reloads
 * after a change. With "guidelines.enable" the school's guidelines can be opened too.
 */
public class DEMedicineListView extends AppCompatActivity implements DEServiceCaller.ServiceCallback {

    /**
     * Request code that onActivityResult matches to reload only after a result from
     * DEMedicineDetailView.
     */
    private static final int REQUEST_MEDICINE = 1;

    /**
     * One loader serves the first load, the retry after a timeout and the reload after a detail
     * result; doUpdateList reads its students array.
     */
    private DEMedicineDataLoader medicineDataLoader;
    private boolean enableMaintain;
    private LinearLayout listMedicines;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure during setup is reported through DEBug and shown in a dialog instead of
        // propagating out of onCreate.
        try {
            setContentView(R.layout.view_medicine_list);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Kept final so the guidelines click listener can read the guidelines extras at click
            // time.
            final Intent intent = getIntent();
            enableMaintain = intent.getBooleanExtra("enable.maintain", false);
            listMedicines = findViewById(R.id.medicine_list);
            progress = findViewById(R.id.medicine_progress);
            Button guidelines = findViewById(R.id.medicine_guidelines);
            // A missing "guidelines.enable" extra reads as false, so the button is hidden unless
            // the caller asks for it.
            guidelines.setVisibility(intent.getBooleanExtra("guidelines.enable", false) ? View.VISIBLE : View.GONE);
            guidelines.setText(intent.getStringExtra("guidelines.title"));
            guidelines.setOnClickListener(v -> doOpenGuidelines(this, intent.getStringExtra("guidelines.mediaUrl"), intent.getStringExtra("guidelines.fileName")));

            medicineDataLoader = new DEMedicineDataLoader(this);
            // Started only after progress and listMedicines are assigned, because the loader's
            // callbacks use both.
            medicineDataLoader.doExecute();
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a medicine was added, changed or removed
        if (requestCode == REQUEST_MEDICINE && resultCode == RESULT_OK)
            medicineDataLoader.doExecute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onServiceStart(DEServiceCaller caller) {
        // Only the medicine loader drives the progress view; other callers reporting here leave it
        // alone.
        if (caller instanceof DEMedicineDataLoader)
            progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onServiceCancel(DEServiceCaller caller) {
        if (!(caller instanceof DEMedicineDataLoader))
            return;
        progress.setVisibility(View.GONE);
        // The first listener runs the same loader again; the second closes the screen.
        DEWindowHelper.showDialogTimeout(this, (dialog, which) -> medicineDataLoader.doExecute(), (dialog, which) -> finish());
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller) {
        try {
            if (!(caller instanceof DEMedicineDataLoader))
                return;
            progress.setVisibility(View.GONE);
            // On failure the list keeps whatever rows it already had, and only the mapped error is
            // shown.
            if (medicineDataLoader.getServiceResponse().isResponseOk()) {
                doUpdateList();
            } else {
                DEWindowHelper.showDialogAlert(this, medicineDataLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this), null);
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    /** One header per student (with its add button) followed by a row per medicine. */
    private void doUpdateList() throws Exception {
        // Cleared first so a reload after a detail result rebuilds the list instead of appending
        // duplicate rows.
        listMedicines.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        JSONArray students = medicineDataLoader.getStudents();
        for (int i = 0; i < students.length(); i++) {
            final JSONObject student = students.getJSONObject(i);
            View header = inflater.inflate(R.layout.row_medicine_student, listMedicines, false);
            ((TextView) header.findViewById(R.id.medicine_student_name)).setText(student.optString("name"));
            View add = header.findViewById(R.id.medicine_add);
            add.setVisibility(enableMaintain ? View.VISIBLE : View.GONE);
            // The click listener captures this student's JSON, so each header's add button opens
            // the screen for its own student.
            add.setOnClickListener(v -> doOpenMedicine(student, 0L));
            listMedicines.addView(header);

            DEMedicineDataList medicines = new DEMedicineDataList();
            // The medicines are built from the student object itself, together with its
            // "idStudent".
            medicines.load(student.optLong("idStudent"), student);
            for (final DEMedicineData data : medicines.getList()) {
                View row = inflater.inflate(R.layout.row_medicine, listMedicines, false);
                ((TextView) row.findViewById(R.id.medicine_name)).setText(data.getName());
                // The separator goes before every time but the first, so two times t1 and t2 give
                // "t1, t2" with no leading comma; a medicine with no times gives an empty string.
                StringBuilder times = new StringBuilder();
                for (DETime time : data.getTimeList())
                    times.append(times.length() > 0 ? ", " : "").append(time);
                ((TextView) row.findViewById(R.id.medicine_detail)).setText(getString(R.string.medicine_row_detail,
                        data.getDose(), data.getPresentation().toString(), data.getStartDate().getDateFormat(), data.getEndDate().getDateFormat(), times));
                // A row tap opens the existing medicine by its id, for viewing or, with maintain
                // enabled, editing.
                row.setOnClickListener(v -> doOpenMedicine(student, data.getIdMedicine()));
                listMedicines.addView(row);
            }
        }
    }

    /** Opens the medicine screen; id 0 adds one. */
    private void doOpenMedicine(JSONObject student, Long idMedicine) {
        Intent intent = new Intent(this, DEMedicineDetailView.class);
        intent.putExtra(DEMedicineDetailView.STUDENT_ID_TAG, student.optLong("idStudent"));
        intent.putExtra(DEMedicineDetailView.MEDICINE_ID_TAG, idMedicine.longValue());
        // The detail screen gets the same student JSON that built this list, so the data is not
        // fetched again.
        intent.putExtra(DEMedicineDetailView.MEDICINES_TAG, student.toString());
        intent.putExtra("enable.maintain", enableMaintain);
        // Started for a result so that a change made there triggers the reload in
        // onActivityResult.
        startActivityForResult(intent, REQUEST_MEDICINE);
    }

    /** Opens the school's medicine guidelines (a PDF), downloading them as fileName the first time. */
    public static void doOpenGuidelines(final Activity activity, String mediaUrl, String fileName) {
        // The existence check makes the download folder act as a cache: once the file is there,
        // later opens skip the network.
        File file = DEFileManager.doCreateDownloadFile(activity, fileName, "application/pdf");
        if (file.exists()) {
            DEDocumentsView.openPDF(activity, file);
            return;
        }
        Toast.makeText(activity, R.string.msg_downloading_file, Toast.LENGTH_SHORT).show();
        // The anonymous caller sends no request parameters (null) and writes the response for
        // mediaUrl into file.
        new DEServiceCallerFileGet(activity, mediaUrl, file) {
            @Override
            public JSONObject getInputServiceParameter() throws Exception {
                return null;
            }

            @Override
            public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
                // On success it opens the file that the downloader reports; on failure the mapped
                // error is shown on the given activity.
                if (response.isResponseOk())
                    DEDocumentsView.openPDF(activity, getDownloadedFile().getFile());
                else
                    DEWindowHelper.showDialogAlert(activity, response.getServiceError().getMappedErrorMessage(activity), null);
            }
        }.doExecute();
    }
}
