/*
 * Shows one medicine of a student in an editable form, either to add a new one (medicine id 0) or
 * to view, edit and remove an existing one. Opening the screen starts the presentation loader.
 * When it succeeds, a new medicine gets default values, while an existing one triggers the
 * medicine data loader, and the record whose id matches is bound to the controls. Accept validates
 * the form, builds a DEMedicineData from the controls and sends it through the add or set service.
 * Discard asks for confirmation and sends it through the remove service. Every service reports
 * back through the callbacks, which share one non-cancelable progress dialog, and a bound form is
 * written to the instance Bundle so it can be rebuilt without reloading.
 */
package com.zalrato.parents.views;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.util.TypedValueCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.util.DETime;
import com.zalrato.common.views.DEImageComponentNEW;
import com.zalrato.common.views.DEImagePickActivity;
import com.zalrato.common.views.DETransparentNavigation;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEMedicineDataLoader;
import com.zalrato.parents.controlers.DEMedicinePostAdd;
import com.zalrato.parents.controlers.DEMedicinePostSet;
import com.zalrato.parents.controlers.DEMedicinePresentationLoader;
import com.zalrato.parents.controlers.DEMedicineRemove;
import com.zalrato.parents.models.DEMedicineData;
import com.zalrato.parents.models.DEMedicineDataList;
import com.zalrato.parents.models.DEMedicinePresentation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the callback target of every service it constructs with this, of both date
 * buttons and of the image component. The DEImagePickActivity base hands picked images back
 * through onPickedImage.
 */
@SuppressWarnings("RedundantThrows")
public class DEMedicineDetailView extends DEImagePickActivity
        implements
            DEServiceCaller.ServiceCallback,
            View.OnClickListener,
            DEImageComponentNEW.ImageCallback {

    // Data
    private final DEMedicineDataList medicineList = new DEMedicineDataList();

    // Networking
    private DEMedicinePresentationLoader medicinePresentationLoader;
    /**
     * Each service field is created lazily in doInitFragments and is later replaced by the caller
     * instance passed to onServiceStart, onServiceCancel or onServiceFinish. Later isExecuting
     * checks and response reads therefore go to the instance that actually ran.
     */
    private DEMedicineDataLoader         medicineDataLoader;
    private DEMedicinePostSet            medicinePostSet;
    private DEMedicinePostAdd            medicinePostAdd;
    private DEMedicineRemove             medicineRemove;

    // Medicine
    private Long                        idStudent;
    /**
     * Zero marks a new medicine: it selects the add menu, sends through medicinePostAdd instead of
     * medicinePostSet, and skips the medicine data load. The value comes from the intent extras or
     * from the saved instance state.
     */
    private Long                        idMedicine;

    // Image selection
    private DEImage medicineImage;

    // Controls
    private ProgressDialog progressDialog;

    /**
     * Each form field is enabled only when enableMaintain is true, so a read-only screen still
     * shows the data but cannot change it.
     */
    private EditText      editTextName;
    private EditText      editTextDose;
    /**
     * Each date button keeps its current DEDate in its view tag. onClick seeds the picker from
     * that tag, and doSaveModel reads the start and end dates back from it.
     */
    private Button        buttonFrom;
    private Button        buttonTo;
    private Spinner       spinnerPresentation;
    /**
     * Edits the list of times for the medicine; doSaveModel reads its values and doLoadModel
     * writes them.
     */
    private DETimeListComponent     listInputDataTime;
    /**
     * Shows the medicine image and asks this activity, through ImageCallback, to pick a new one.
     */
    private DEImageComponentNEW     imageMedicineComponent;

    // Utils
    private ArrayAdapter<DEMedicinePresentation> presentationAdapter;
    /**
     * Read from the boolean extra "enable.maintain", which is false when the extra is missing. It
     * enables the controls in doInitControls and shows the accept and discard menu items in
     * onPrepareOptionsMenu.
     */
    private boolean enableMaintain;
    /**
     * True once the form is bound: an existing medicine after its data load, a new one once the
     * presentations have arrived, or a restored one.
     */
    private boolean isLoaded;

    // Tags
    public static final String STUDENT_ID_TAG     = "TAG_STUDENT_ID";
    /**
     * Extra keys the caller uses to pass the student id, the medicine id and the medicines JSON to
     * this activity.
     */
    public static final String MEDICINE_ID_TAG    = "TAG_MEDICINE_ID";
    /**
     * The value is a JSON object string; doInitControls parses it into medicineList, whose time
     * limits are then shared with the time list component.
     */
    public static final String MEDICINES_TAG      = "TAG_MEDICINES";

    /**
     * Resets isLoaded before anything else, because onSaveInstanceState depends on it to decide
     * whether the form may be saved. Services and the adapter are then created before the
     * controls, and the saved state is applied last, once every control it writes into exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            isLoaded = false;
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_medicine_detail);

            // Context
            DEFileManager.setContext(this);

            // Initialize
            doInitFragments();
            // This call must follow doInitFragments: the spinner is bound here to the
            // presentationAdapter created there, and the time list copies its settings from
            // medicineList, which is filled from the extras.
            doInitControls();

            // Initialize Saved Instance
            doLoadSavedInstance(savedInstanceState);
        } catch (Exception e) {
            // Most handlers in this class catch every exception, report it through DEBug and show
            // the unexpected-error dialog instead of letting it propagate.
            new DEBug(getClass().getSimpleName(), "onCreate", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    /**
     * Brings the shared progress dialog back into view with the message of whichever service is
     * still running. Loading is checked first, then saving, then removing. When no service is
     * executing, the dialog is left as it is.
     */
    @Override
    protected void onResume() {
        try {
            // Initialize
            doInitFragments();

            // Update Progress Dialog Messages
            if (medicinePresentationLoader.isExecuting() || medicineDataLoader.isExecuting()) {
                progressDialog.setMessage(getString(R.string.msg_medicine_loading));
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else if (medicinePostSet.isExecuting() || medicinePostAdd.isExecuting()) {
                progressDialog.setMessage(getString(R.string.msg_medicine_saving));
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else if (medicineRemove.isExecuting()) {
                progressDialog.setMessage(getString(R.string.msg_medicine_removing));
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onResume", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        // The superclass is called only after the fragments are ensured, so the service fields are
        // never null when the isExecuting checks run above.
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Fragments
            doInitFragments();
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onActivityResult", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This method is called whenever the menu is shown. findItem returns null when the inflated
     * menu lacks an item, so each item is checked before its visibility is set from
     * enableMaintain.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Updates the Accept MenuItem Visibility
        MenuItem acceptItem = menu.findItem(R.id.menu_accept);
        if (acceptItem != null) {
            acceptItem.setVisible(enableMaintain);
        }

        // Updates the Discard MenuItem Visibility
        MenuItem discardItem = menu.findItem(R.id.menu_discard);
        if (discardItem != null) {
            discardItem.setVisible(enableMaintain);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A medicine id of 0 chooses the add menu, and any other id chooses the edit menu;
     * onPrepareOptionsMenu then hides accept and discard on a read-only screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Inflate menu
            MenuInflater inflater = getMenuInflater();
            if (idMedicine.equals(0L)) {
                inflater.inflate(R.menu.menu_medicine_detail_add, menu);
            } else {
                inflater.inflate(R.menu.menu_medicine_detail_edit, menu);
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            // The Up arrow leaves with RESULT_CANCELED, so the caller knows nothing was saved.
            if (id == android.R.id.home) {
                // Cancels the current task
                setResult(RESULT_CANCELED);
                finish();
            } else if (id == R.id.menu_accept) {
                // Accepts the medicine
                doAcceptMedicine();
            } else if (id == R.id.menu_discard) {
                // Discards the medicine
                doDiscardMedicine();
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
        // Returns true for every item, including unknown ones, so none is passed on to the
        // superclass.
        return true;
    }

    /**
     * Opens a date picker for whichever date button was tapped, starting at the date held in its
     * tag. That tag is set once the form is bound, in onServiceFinish for a new medicine or in
     * doLoadModel for an existing or restored one.
     */
    @Override
    public void onClick(View view) {
        try {
            if (view == buttonFrom || view == buttonTo) {
                // Gets the button that called the Callback
                final Button button = (Button) view;

                // Gets the current date of the button
                DEDate date = (DEDate) button.getTag();

                // Shows the date time picker
                DatePickerDialog dialog = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // A new DEDate is built from the picker, and both the text and the
                                // tag are replaced. The shown text and the saved value therefore
                                // always agree, and the two buttons never share a changed object.
                                DEDate date = new DEDate(view);
                                button.setText(date.getDateFormatLocale(getApplicationContext()));
                                button.setTag(date);
                            }
                        }, date.getYear(), date.getMonth(), date.getDay());
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });
                dialog.show();
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onClick", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    /**
     * Only a bound form is written to the Bundle. Otherwise only the dialog is closed, so
     * "data.medicine" is absent and doLoadSavedInstance will request the presentations again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);

            // Binds the Presentation List
            if (isLoaded) {
                // Binds the Data to the Instance
                doPostSavedInstance(outState);
            } else {
                // Closes any Progress Dialog
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onSaveInstanceState", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    public void onImageRequestNew() {
        // Starts picking a new image from the base activity, passing the application id; the
        // result arrives in onPickedImage.
        doPickImage(BuildConfig.APPLICATION_ID);
    }

    @Override
    public void onImageRequestOriginal() {

    }

    @Override
    public void onImageRequestReload() {

    }

    /**
     * Keeps the picked image in medicineImage, where doSaveModel and doAcceptMedicine take it
     * from, and marks it COMPLETED before showing it in the component.
     */
    @Override
    protected void onPickedImage(DEImage image) {
        try {
            medicineImage = image;
            medicineImage.setServiceStatus(DEServiceStatus.COMPLETED);
            imageMedicineComponent.setImage(medicineImage);
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onPickedImage", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    @Override
    protected void onPickedVideo(DEVideo video) {

    }

    /**
     * Adopts the running instance so that onResume checks the right object, sets the message for
     * the kind of work being done, and shows the shared dialog if it is hidden.
     */
    @Override
    public void onServiceStart(final DEServiceCaller caller) {
        try {
            // Initialize
            if (caller instanceof DEMedicinePresentationLoader) {
                medicinePresentationLoader = (DEMedicinePresentationLoader) caller;
                progressDialog.setMessage(getString(R.string.msg_medicine_loading));
            } else if (caller instanceof DEMedicineDataLoader) {
                medicineDataLoader = (DEMedicineDataLoader) caller;
                progressDialog.setMessage(getString(R.string.msg_medicine_loading));
            } else if (caller instanceof DEMedicinePostSet) {
                medicinePostSet = (DEMedicinePostSet) caller;
                progressDialog.setMessage(getString(R.string.msg_medicine_saving));
            } else if (caller instanceof DEMedicinePostAdd) {
                medicinePostAdd = (DEMedicinePostAdd) caller;
                progressDialog.setMessage(getString(R.string.msg_medicine_saving));
            } else if (caller instanceof DEMedicineRemove) {
                medicineRemove = (DEMedicineRemove) caller;
                progressDialog.setMessage(getString(R.string.msg_medicine_removing));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceStart", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    /**
     * A cancelled service is treated as a timeout. The dialog is closed, and the user can retry or
     * close the screen.
     */
    @Override
    public void onServiceCancel(final DEServiceCaller caller) {
        try {
            // Initialize
            if (caller instanceof DEMedicinePresentationLoader) {
                medicinePresentationLoader = (DEMedicinePresentationLoader) caller;
            } else if (caller instanceof DEMedicineDataLoader) {
                medicineDataLoader = (DEMedicineDataLoader) caller;
            } else if (caller instanceof DEMedicinePostSet) {
                medicinePostSet = (DEMedicinePostSet) caller;
            } else if (caller instanceof DEMedicinePostAdd) {
                medicinePostAdd = (DEMedicinePostAdd) caller;
            } else if (caller instanceof DEMedicineRemove) {
                medicineRemove = (DEMedicineRemove) caller;
            }

            // Closes any Progress Dialog
            progressDialog.dismiss();

            // Timeout occurred
            DEWindowHelper.showDialogTimeout(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On retry, a timeout of either load restarts the presentation loader, whose
                    // success path calls doLoadMedicineData again for an existing medicine. A save
                    // timeout reruns the accept action with the current form. A remove timeout
                    // reruns doDiscardMedicine, which asks for confirmation again.
                    try {
                        // Initialize
                        if (caller instanceof DEMedicinePresentationLoader || caller instanceof DEMedicineDataLoader) {
                            // Loads again the Presentation List
                            medicinePresentationLoader.doExecute();
                        } else if (caller instanceof DEMedicinePostSet) {
                            // Accepts again the Medicine
                            doAcceptMedicine();
                        } else if (caller instanceof DEMedicinePostAdd) {
                            // Accepts again the Medicine
                            doAcceptMedicine();
                        } else if (caller instanceof DEMedicineRemove) {
                            // Dicards again the Medicine
                            doDiscardMedicine();
                        }
                    } catch (Exception e) {
                        new DEBug(getClass().getSimpleName(), "onServiceCancel", e).doReportBug();
                        DEWindowHelper.showDialogUnexpectedError(DEMedicineDetailView.this, e);
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing here sets no result, so the caller receives the default
                    // RESULT_CANCELED.
                    DEMedicineDetailView.this.finish();
                }
            });
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceCancel", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    /**
     * Routes each finished service by its type. Image fetches update the picture, the presentation
     * and data loads bind the form, and add, set and remove close the screen with RESULT_OK on
     * success, or keep it open with an alert on failure.
     */
    @Override
    public void onServiceFinish(final DEServiceCaller caller) {
        try {
            // Initialize
            if (caller instanceof DEServiceCallerURLImageGet) {
                // Started by doLoadModel when the image is not on local storage. On success the
                // downloaded image is saved locally and shown; on failure the component is only
                // set ready, without an image.
                DEServiceCallerURLImageGet serviceCaller = (DEServiceCallerURLImageGet) caller;

                // Checks for the current service response
                if (serviceCaller.getServiceResponse().isResponseOk()) {
                    // Sets the medicine image
                    medicineImage = serviceCaller.getImage();

                    // Saves the image
                    medicineImage.saveImage();

                    // Updates the image component
                    imageMedicineComponent.setImage(medicineImage);
                } else {
                    imageMedicineComponent.setReady();
                }

                // Closes any Progress Dialog
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else if (caller instanceof DEMedicinePresentationLoader) {
                // The presentations must be in the adapter before doLoadModel runs, because
                // doLoadModel finds the spinner position by presentation id among the adapter's
                // items.
                medicinePresentationLoader = (DEMedicinePresentationLoader) caller;

                // Checks for the current service response
                if (medicinePresentationLoader.getServiceResponse().isResponseOk()) {
                    // Updates the presentation adapter
                    doUpdatePresentationList();

                    // A new medicine is bound at once with defaults: the first presentation and
                    // today as both start and end date. An existing medicine keeps the dialog open
                    // while its data loads.
                    if (idMedicine.equals(0L)) {
                        // Closes any Progress Dialog
                        progressDialog.dismiss();

                        // Sets the current spinner
                        spinnerPresentation.setSelection(0);

                        // Initializes the Date Picker Dialogs
                        DEDate date = new DEDate();
                        // Both buttons get the same DEDate object as their tag. This is harmless,
                        // because onDateSet always stores a fresh object instead of changing the
                        // current one.
                        buttonFrom.setText(date.getDateFormatLocale(this));
                        buttonFrom.setTag(date);
                        buttonTo.setText(date.getDateFormatLocale(this));
                        buttonTo.setTag(date);
                        // Only from this point does onSaveInstanceState write the form to the
                        // Bundle.
                        isLoaded = true;
                    } else {
                        // Loads the Medicine Data
                        doLoadMedicineData();
                    }
                } else {
                    // Closes any Progress Dialog
                    progressDialog.dismiss();

                    // Shows an alert to the user
                    DEWindowHelper.showDialogAlert(this, medicinePresentationLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DEMedicineDetailView.this.setResult(RESULT_CANCELED);
                            DEMedicineDetailView.this.finish();
                        }
                    });
                }
            } else if (caller instanceof DEMedicineDataLoader) {
                // The loader returns every medicine of the student, and the record with the
                // matching id is picked from that list.
                medicineDataLoader = (DEMedicineDataLoader) caller;

                // Closes any Progress Dialog
                progressDialog.dismiss();

                // Checks for the current service response
                if (medicineDataLoader.getServiceResponse().isResponseOk()) {
                    // Searches for the correct medicine to bind to the view
                    isLoaded = true;
                    // Linear search, where the first match wins and return skips the not-found
                    // alert. For example, with ids [4, 7, 9] and idMedicine 7, the second entry is
                    // bound.
                    for (int iCtrl=0; iCtrl<medicineDataLoader.getMedicineDataList().getList().size(); iCtrl++) {
                        if (medicineDataLoader.getMedicineDataList().getList().get(iCtrl).getIdMedicine().equals(idMedicine)) {
                            doLoadModel(medicineDataLoader.getMedicineDataList().getList().get(iCtrl));
                            return;
                        }
                    }

                    // Medicine was not found
                    progressDialog.dismiss();
                    // The id was not among the student's medicines, so the alert leaves the screen
                    // with RESULT_CANCELED.
                    DEWindowHelper.showDialogAlert(this, getString(R.string.msg_err_medicine_not_found), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DEMedicineDetailView.this.setResult(RESULT_CANCELED);
                            DEMedicineDetailView.this.finish();
                        }
                    });
                } else {
                    // Shows an alert to the user
                    DEWindowHelper.showDialogAlert(this, medicineDataLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DEMedicineDetailView.this.setResult(RESULT_CANCELED);
                            DEMedicineDetailView.this.finish();
                        }
                    });
                }
            } else if (caller instanceof DEMedicinePostSet) {
                // On success the screen closes with RESULT_OK. On failure the alert's button does
                // nothing, so the form stays open with its edits, and the user can accept again.
                medicinePostSet = (DEMedicinePostSet) caller;

                // Closes any Progress Dialog
                progressDialog.dismiss();

                // Checks for the current service response
                if (medicinePostSet.getServiceResponse().isResponseOk()) {
                    Toast.makeText(this, getString(R.string.msg_medicine_saved), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Shows an alert to the user
                    DEWindowHelper.showDialogAlert(this, medicinePostSet.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            } else if (caller instanceof DEMedicinePostAdd) {
                // Same outcome handling as for an update: a toast and RESULT_OK on success, and an
                // alert that keeps the form open on failure.
                medicinePostAdd = (DEMedicinePostAdd) caller;

                // Closes any Progress Dialog
                progressDialog.dismiss();

                // Checks for the current service response
                if (medicinePostAdd.getServiceResponse().isResponseOk()) {
                    Toast.makeText(this, getString(R.string.msg_medicine_saved), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Shows an alert to the user
                    DEWindowHelper.showDialogAlert(this, medicinePostAdd.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            } else if (caller instanceof DEMedicineRemove) {
                // On success RESULT_OK tells the caller the list changed. On failure the form
                // stays open, and the discard action can be retried.
                medicineRemove = (DEMedicineRemove) caller;

                // Closes any Progress Dialog
                progressDialog.dismiss();

                // Checks for the current service response
                if (medicineRemove.getServiceResponse().isResponseOk()) {
                    Toast.makeText(this, getString(R.string.msg_medicine_removed), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Shows an alert to the user
                    DEWindowHelper.showDialogAlert(this, medicineRemove.getServiceResponse().getServiceError().getMappedErrorMessage(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            }
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "onServiceFinish", e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, e);
        }
    }

    // Initialize
    private void doInitFragments() throws Exception {
        // Initialize
        if (medicinePresentationLoader == null) {
            // Each service and the adapter is created only while null, so the repeated calls from
            // onCreate, onResume and onActivityResult keep existing instances and whatever they
            // already hold.
            medicinePresentationLoader = new DEMedicinePresentationLoader(this);
        }
        if (medicineDataLoader == null) {
            medicineDataLoader = new DEMedicineDataLoader(this);
        }
        if (medicinePostSet == null) {
            medicinePostSet = new DEMedicinePostSet(this);
        }
        if (medicinePostAdd == null) {
            medicinePostAdd = new DEMedicinePostAdd(this);
        }
        if (medicineRemove == null) {
            medicineRemove = new DEMedicineRemove(this);
        }
        if (presentationAdapter == null) {
            // Entries are shown with the standard platform spinner layouts, and ArrayAdapter
            // renders each DEMedicinePresentation through its toString.
            presentationAdapter = new ArrayAdapter<DEMedicinePresentation>(this, android.R.layout.simple_spinner_item);
            presentationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }

    /**
     * The extras are read first because everything below depends on them: enableMaintain decides
     * which controls are enabled, and medicineList supplies the time limits.
     */
    private void doInitControls() throws Exception {
        // Gets the Extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Initialize extras
            idStudent    = extras.getLong(STUDENT_ID_TAG, 0L);
            // Both ids default to 0 when missing, so an intent without a medicine id opens the
            // screen in add mode.
            idMedicine   = extras.getLong(MEDICINE_ID_TAG, 0L);

            // Loads the Medicines
            medicineList.load(idStudent, new JSONObject(extras.getString(MEDICINES_TAG)));

            // Enable maintain actions
            enableMaintain = extras.getBoolean("enable.maintain");
        }

        // Creates the Progress Dialog
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it with Back while a service runs. Only the
        // service callbacks and the save-state path close it.
        progressDialog.setCancelable(false);

        // Edit Text Name
        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextName.setEnabled(enableMaintain);

        // Edit Text Dose
        editTextDose = (EditText) findViewById(R.id.editTextDose);
        editTextDose.setEnabled(enableMaintain);

        // Button From
        buttonFrom = (Button) findViewById(R.id.buttonFrom);
        buttonFrom.setEnabled(enableMaintain);
        buttonFrom.setOnClickListener(this);

        // Button To
        buttonTo = (Button) findViewById(R.id.buttonTo);
        buttonTo.setEnabled(enableMaintain);
        buttonTo.setOnClickListener(this);

        // Spinner Presentation
        spinnerPresentation = (Spinner) findViewById(R.id.spinnerPresentation);
        spinnerPresentation.setEnabled(enableMaintain);
        spinnerPresentation.setAdapter(presentationAdapter);

        // (Time Controller) List Component Time
        listInputDataTime = (DETimeListComponent) findViewById(R.id.listInputDataTime);
        listInputDataTime.setEnabled(enableMaintain);
        listInputDataTime.setAddButtonText(R.string.action_time_add);
        // The time list takes medicineList's fields by direct assignment, so it reads the same
        // objects that were loaded from the medicines JSON.
        listInputDataTime.enableTimeLimits = medicineList.enableTimeLimits;
        listInputDataTime.availableTimes   = medicineList.availableTimes;

        // (Image Picker) Component Image
        imageMedicineComponent = (DEImageComponentNEW) findViewById(R.id.imageMedicine);
        imageMedicineComponent.setEnabled(enableMaintain);
        imageMedicineComponent.setImageOval(false);
        imageMedicineComponent.setImageCallback(this);
        // The camera is enabled so the image component can offer it as a source next to the
        // gallery.
        imageMedicineComponent.setHasCamera(true);

        DETransparentNavigation.setTransparentNavigation(this);

        // Action Bar menu
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        // The toolbar title is white and the status bar uses the medicines colour; both must be
        // set before the toolbar becomes the support action bar.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.medicines_ActionBar));
        setSupportActionBar(toolbar);

        // getSupportActionBar can be null, so the Up arrow is enabled only when an action bar
        // exists; onOptionsItemSelected handles that arrow as cancel.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The transparent navigation set above can let content draw under the status bar, so this
        // listener pads the toolbar by the status-bar height and grows it to match.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, statusBarInsets.top, 0, 0); // padding do status bar
            float statusBarHeight = (float) statusBarInsets.top;
            // The standard 56 dp toolbar height is converted to pixels. For example, on a 2.0
            // density screen with a 48 px status bar, 56 dp becomes 112 px and the toolbar height
            // becomes 48 + 112 = 160 px.
            float actionBarHeight = TypedValueCompat.dpToPx(56, v.getContext().getResources().getDisplayMetrics());
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int) (statusBarHeight + actionBarHeight);
            v.setLayoutParams(params);
            // The insets are returned unchanged, so the toolbar's other views still receive them.
            return insets;
        });
    }

    // Saved Instance
    private void doPostSavedInstance(Bundle outState) throws Exception {
        // Closes any Progress Dialog
        if (progressDialog.isShowing()) {
            // The dialog is closed before the state is saved; onResume shows it again if a held
            // service still reports that it is executing.
            progressDialog.dismiss();
        }

        // Binds of the Data to the Instance of the Activity
        outState.putLong("id.student", idStudent);
        // These keys must match those read back in doLoadSavedInstance.
        outState.putLong("id.medicine", idMedicine);
        // The presentations are stored as JSON text, so a restored screen can fill the spinner
        // without a network call.
        outState.putString("presentation.list", medicinePresentationLoader.getMedicinePresentationList().save().toString());
        // The form is captured through doSaveModel, which also writes a bitmap-bearing image to
        // disk as part of building the model.
        outState.putString("data.medicine", doSaveModel().save().toString());
    }

    /**
     * Three cases are handled. With no saved state, the presentations are loaded if the adapter is
     * still empty. With saved state but no form, the presentations are fetched again. With a saved
     * form, the ids, presentations and form are rebuilt locally, and the screen is marked loaded.
     */
    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception {
        // Checks the current Saved Instance
        if (savedInstanceState != null) {
            String strMedicineData = savedInstanceState.getString("data.medicine");
            // A missing "data.medicine" means the form was not bound when the state was saved, so
            // the load starts over from the presentations.
            if (strMedicineData == null) {
                // Loads the presentation list
                medicinePresentationLoader.doExecute();
                return;
            }

            // Binds the Saved Instance to the Local Variables
            idStudent    = savedInstanceState.getLong("id.student");
            idMedicine   = savedInstanceState.getLong("id.medicine");
            // The presentations are restored into the loader's own list, so
            // doUpdatePresentationList and a later save read the same data as after a network
            // load.
            medicinePresentationLoader.getMedicinePresentationList().load(new JSONArray(savedInstanceState.getString("presentation.list")));

            // Updates the presentation list
            doUpdatePresentationList();

            // Creates the medicine data
            DEMedicineData data = new DEMedicineData();
            if (strMedicineData != null) {
                JSONObject json = new JSONObject(strMedicineData);
                data.load(idStudent, json);
                doLoadModel(data);
                // Marks the restored form as bound, so a further rotation saves it again instead
                // of reloading.
                isLoaded = true;
            }
        } else if (presentationAdapter.isEmpty()) {
            // Loads the presentation list
            medicinePresentationLoader.doExecute();
        }
    }

    // Data
    private void doLoadMedicineData() throws Exception {
        // Executes the Medicine loader
        medicineDataLoader.setIdStudent(idStudent);
        // The student id must be set before execution, because the loader fetches that student's
        // medicines and onServiceFinish then picks the one matching idMedicine.
        medicineDataLoader.doExecute();
    }

    /**
     * Builds a DEMedicineData from the current controls. The dates come from the button tags, the
     * presentation from the spinner, the times from the time list, and the image only if it has a
     * bitmap.
     */
    private DEMedicineData doSaveModel() throws Exception {
        // Creates the Medicine Data
        DEMedicineData data = new DEMedicineData();
        data.setIdStudent(idStudent);
        data.setIdMedicine(idMedicine);
        data.setName(editTextName.getText().toString());
        data.setDose(editTextDose.getText().toString());
        data.setStartDate((DEDate) buttonFrom.getTag());
        data.setEndDate((DEDate) buttonTo.getTag());
        // With no selection, which is the case when the adapter is empty, an empty presentation is
        // stored instead of null.
        if (spinnerPresentation.getSelectedItem() == null) {
            data.setPresentation(new DEMedicinePresentation());
        } else {
            // Looks the selected item up in the adapter and takes the adapter's own element, which
            // is the one that getPosition matched.
            DEMedicinePresentation selectedOption = presentationAdapter.getItem(presentationAdapter.getPosition((DEMedicinePresentation)spinnerPresentation.getSelectedItem()));
            data.setPresentation(selectedOption);
        }

        // Adds the available times
        for (DETime time : listInputDataTime.getValues()) {
            // Each time from the list is added in list order.
            data.addTime(time);
        }

        // Adds the image if valid
        if (medicineImage != null && medicineImage.getBitmapImage()!=null) {
            // An image without a bitmap is not attached here; doAcceptMedicine sets the image
            // again afterwards.
            data.setImage(medicineImage);

            // Sets the default id if required
            if (medicineImage.getIdMedia() == 0) {
                // A zero media id is replaced with Integer.MAX_VALUE before saving. doLoadModel
                // reloads an image from storage only when its id is greater than 0.
                medicineImage.setIdMedia(Integer.MAX_VALUE);
            }

            // Saves the image to disk with the default settings
            medicineImage.saveImage();
        }

        return data;
    }

    /**
     * Writes a DEMedicineData into the controls and picks the image source. It requires the
     * presentations to be in the adapter already, and the data to carry non-null dates and a
     * non-null presentation.
     */
    private void doLoadModel(DEMedicineData data) throws Exception {
        // Sets the current values of the data to the controls
        editTextName.setText(data.getName());
        editTextDose.setText(data.getDose());
        // A presentation id of 0 selects the first entry. Otherwise the entry with the same id is
        // selected, and if none matches, the spinner keeps its current selection.
        if (!data.getPresentation().getId().equals(0)) {
            for (int iCtrl=0; iCtrl<presentationAdapter.getCount(); iCtrl++) {
                if (presentationAdapter.getItem(iCtrl).getId().equals(data.getPresentation().getId())) {
                    spinnerPresentation.setSelection(presentationAdapter.getPosition(presentationAdapter.getItem(iCtrl)));
                    break;
                }
            }
        } else {
            spinnerPresentation.setSelection(0);
        }
        // Each date button gets both the formatted text and the DEDate tag, which onClick and
        // doSaveModel rely on.
        buttonFrom.setText(data.getStartDate().getDateFormatLocale(this));
        buttonFrom.setTag(data.getStartDate());
        buttonTo.setText(data.getEndDate().getDateFormatLocale(this));
        buttonTo.setTag(data.getEndDate());
        // The time list is replaced by the record's times.
        listInputDataTime.setValues(data.getTimeList());

        // Gets the current image value
        medicineImage = data.getImage();

        // Checks if an image could be loaded
        if (medicineImage != null && medicineImage.getIdMedia() > 0L) {
            // Local storage is tried first, with 2000 passed as given. If that fails and a media
            // URL exists, the image is fetched, and onServiceFinish shows it when the fetch ends;
            // otherwise the component is only set ready.
            if (medicineImage.loadFromSD(2000)) {
                // Shows the stored image
                imageMedicineComponent.setImage(medicineImage);
            } else if (!data.getMediaURL().equals("")) {
                // Loads the image from URL
                new DEServiceCallerURLImageGet(this, medicineImage, data.getMediaURL()).doExecute();

                // Updates the image component while the image loads
                imageMedicineComponent.setImage(medicineImage);
            } else {
                // No image available
                imageMedicineComponent.setReady();
            }
        } else {
            // No image available
            imageMedicineComponent.setReady();
        }
    }

    // Updates
    private void doUpdatePresentationList() {
        // Sets the presentation list
        presentationAdapter.clear();
        // The list is cleared before refilling, so repeated loads or restores never duplicate
        // entries, and the spinner is told to redraw.
        presentationAdapter.addAll(medicinePresentationLoader.getMedicinePresentationList().getList());
        presentationAdapter.notifyDataSetChanged();
    }

    // Actions
    private void doAcceptMedicine() throws Exception {
        // Checks for empty values
        if (editTextName.getText().toString().isEmpty()) {
            // Name cannot be empty or incorrect
            editTextName.setError(getString(R.string.msg_err_name_empty));
            // Validation stops at the first empty field, so at most one error is shown at a time,
            // with name checked before dose.
            return;
        } else {
            // Clears any error left from an earlier failed attempt once the field is filled.
            editTextName.setError(null);
        }
        if (editTextDose.getText().toString().isEmpty()) {
            // Dose cannot be empty or incorrect
            editTextDose.setError(getString(R.string.msg_err_dose_empty));
            return;
        } else {
            editTextDose.setError(null);
        }

        // Gets the current data
        final DEMedicineData data = doSaveModel();
        // This replaces doSaveModel's choice: the current medicineImage is attached even when it
        // has no bitmap.
        data.setImage(this.medicineImage);

        // Checks with the current action
        if (idMedicine.equals(0L)) {
            // Saves the Medicine
            medicinePostAdd.setMedicineData(data);
            // The add service is used for id 0 and the set service for any other id; both report
            // back through onServiceFinish, which closes the screen on success.
            medicinePostAdd.doExecute();
        } else {
            // Updates the Medicine
            medicinePostSet.setMedicineData(data);
            medicinePostSet.doExecute();
        }
    }

    /**
     * Removal runs only after the user confirms, and the negative button does nothing. The remove
     * service receives the whole form model, not just the id.
     */
    private void doDiscardMedicine() throws Exception {
        // Asks for confirmation
        DEWindowHelper.showDialogConfirm(this, getString(R.string.qst_medicine_discard), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Removes the Medicine
                    medicineRemove.setMedicineData(doSaveModel());
                    medicineRemove.doExecute();
                } catch (Exception e) {
                    new DEBug(getClass().getSimpleName(), "doDiscardMedicine", e).doReportBug();
                    DEWindowHelper.showDialogUnexpectedError(DEMedicineDetailView.this, e);
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }
}
