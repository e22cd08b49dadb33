/*
 * Shows one student's record in an editable form and sends the changes back to the server.
 * onCreate builds the student loader and the poster, wires the views and restores a saved list.
 * onResume starts the loader when its list is empty, and onServiceFinish then fills the form
 * through doLoadModel. Saving runs doSave, then isDataValid, then doSaveModel, which copies the
 * form into the student object held in the loader's list. After that, getUploadUrls fetches upload
 * addresses for new picker files, nextUpload sends each file in turn, and studentPost finally
 * posts the student. Four permission flags read from the intent decide which sections can be
 * edited and whether saving does anything at all.
 */
package com.zalrato.parents.views;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zalrato.common.adapters.DEPickersAdapter;
import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEUploadFile;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.models.DEPicker;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEConnectionProgressObserver;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerFileSet;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEImageComponentNEW;
import com.zalrato.common.views.DEImagePickActivity;
import com.zalrato.common.views.DEListInputDataComponent;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEServiceGenericResponsible;
import com.zalrato.parents.controlers.DEStudentPost;
import com.zalrato.parents.controlers.DEStudentsDataLoader;
import com.zalrato.parents.models.DEAlergy;
import com.zalrato.parents.models.DECustomField;
import com.zalrato.parents.models.DECustomFieldGroup;
import com.zalrato.parents.models.DEResponsible;
import com.zalrato.parents.models.DEStudent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, the birth date dialog, dialog dismissal, the service
 * callbacks and the image component. The shared callback methods tell the loader, the poster and
 * the image download apart with instanceof checks on the caller they receive.
 */
public class DEStudentView
    extends DEImagePickActivity
    implements  View.OnClickListener,
                DatePickerDialog.OnDateSetListener,
                DialogInterface.OnDismissListener,
                DEServiceCaller.ServiceCallback,
                DEImageComponentNEW.ImageCallback
{

    /**
     * Bundle key under which the whole student list is kept as a JSON string across recreation;
     * doPostSavedInstance writes it and doLoadSavedInstance reads it back.
     */
    private final String KEY_STUDENT_MODEL = "key.student.model";
    /**
     * Intent extra and bundle key that is true when the screen walks through students waiting for
     * confirmation; doCallNextScreen passes it on to the next screen.
     */
    public final static String STUDENT_CONFIRM_ID_TAG = "TAG_STUDENT_CONFIRM_ID";
    /**
     * Intent extra and bundle key for the id of the student on screen. The value 0 means none is
     * chosen, which in confirm mode makes doLoadModel and doSave use the next unconfirmed student.
     */
    public final static String STUDENT_CURRENT_ID_TAG = "TAG_STUDENT_CURRENT_ID";

    /**
     * Holds the student list that every lookup by currentStudentId uses. doInitFragments creates
     * it once, and doSetCaller replaces it with the caller that reports back.
     */
    private DEStudentsDataLoader studentsDataLoader;
    /**
     * Posts the edited student. It is started only at the end of the upload chain, or directly
     * when no picker has a file to send.
     */
    private DEStudentPost studentPost;
    private ProgressDialog progressDialog;
    private EditText editTextName;
    private RadioButton radioButtonMale;
    private RadioButton radioButtonFemale;
    private Button buttonBirth;
    private EditText editTextHealthName;
    private EditText editTextHealthNumber;
    private EditText editTextObservation;
    private DEImageComponentNEW imageComponent;
    private DEListInputDataComponent listInputDataAlergy;
    private DEListInputDataComponent listInputDataResponsible;

    private Button addPicker;
    private ListView listInputDataPicker;
    /**
     * Backs the picker list view, including each picker's pending file inside its imageUpload
     * JSON. It keeps its own state across recreation through its doPostSavedInstance and
     * doLoadSavedInstance.
     */
    private final DEPickersAdapter pickersAdapter = new DEPickersAdapter();

    /**
     * Id of the student on screen, 0 until one is chosen. doLoadModel overwrites it with the id of
     * the student it found, so later saves look up that same student by id.
     */
    private Long currentStudentId;
    private Boolean isConfirmStudent;
    /**
     * Image shown in the image component: either the student's stored image set by doLoadModel, or
     * one just picked in onPickedImage.
     */
    DEImage studentImage;
    /**
     * Set to true by a pick. doSaveModel attaches the image to the student only when this is set,
     * and a successful post resets it.
     */
    private Boolean isImageNew = false;

    /**
     * Permission flags read from the intent extras. The data flag governs the text fields, gender
     * and birth date, while the other three govern the picture, allergy and picker sections. When
     * all four are false, doSave does nothing.
     */
    private boolean enableDataMaintain = false;
    private boolean enablePictureMaintain = false;
    private boolean enableAlergyMaintain = false;
    private boolean enablePickerMaintain = false;

    /**
     * Maps each visible custom field to its edit box, so that validateMandatoryCustomFields can
     * put the error on the right box. Entries are only added, by doLoadModel.
     */
    private Map<DECustomField, DEEditText> customFieldsMap = new HashMap<>();

    public DEStudentView()
    {
    }

    /* ---------------------------------------------------------------------------------------------
     |
     |                                [  L i f e c y c l e  ]
     |
     ---------------------------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // Order matters here. The layout must be set before doInitControls looks up its views,
            // and doInitFragments must create the loader before doLoadSavedInstance puts the saved
            // list into it. Any failure is reported and shown as an error dialog rather than
            // thrown.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_student);
            // Hands this activity to DEFileManager as its context before any other setup step
            // runs.
            DEFileManager.setContext(this);
            doInitFragments();
            doInitControls();
            doLoadSavedInstance(savedInstanceState);
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(), "onCreate", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    @Override
    protected void onResume()
    {
        try
        {
            // Creates nothing when both callers already exist; the call makes sure both are
            // present before their state is read below.
            doInitFragments();
            // An empty list triggers a fetch, and its onServiceFinish later fills the form. A list
            // restored from a saved bundle is not empty, so no second fetch is made.
            if (studentsDataLoader.getStudentList().getList().isEmpty())
            {
                studentsDataLoader.doExecute();
            }
            // Shows the progress dialog whenever a call is still running, with the message chosen
            // by which call it is. A running load is checked before a running save.
            if (studentsDataLoader.isExecuting())
            {
                progressDialog.setMessage(getString(R.string.msg_student_loading));
                progressDialog.show();
            }
            else
            {
                if (studentPost.isExecuting())
                {
                    progressDialog.setMessage(getString(R.string.msg_student_saving));
                    progressDialog.show();
                }
            }
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(), "onResume", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        // The superclass is called last, after the dialog state has been set up.
        super.onResume();
    }

    /* ---------------------------------------------------------------------------------------------
     |
     |                                [  O p t i o n s   M e n u  ]
     |
     ---------------------------------------------------------------------------------------------*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            // Inflates the responsible menu, whose accept item starts doSave in
            // onOptionsItemSelected.
            getMenuInflater().inflate(R.menu.menu_responsible, menu);
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(), "onCreateOptionsMenu", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            // Home closes the screen without saving, and accept starts the save chain. In both
            // cases the item is still passed on to the superclass.
            switch (item.getItemId())
            {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.menu_accept:
                    doSave();
                    break;
            }
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(), "onOptionsItemSelected", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }
        return super.onOptionsItemSelected(item);
    }

    /* ---------------------------------------------------------------------------------------------
     |
     |                           [  I n s t a n c e   S t a t e  ]
     |
     ---------------------------------------------------------------------------------------------*/
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            super.onSaveInstanceState(outState);
            // Writes the form, the list and each component's state into the bundle after the
            // superclass has stored its own.
            doPostSavedInstance(outState);
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(), "onSaveInstanceState", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results other than a picker file first recreate the callers, in case the activity was
        // rebuilt while the other screen was open, and are then passed to the superclass.
        if (requestCode != DEPickersAdapter.REQUEST_PICKER_FILE)
        {
            try
            {
                doInitFragments();
            }
            catch (Exception ex)
            {
                new DEBug(getClass().getSimpleName(), "onActivityResult", ex).doReportBug();
                DEWindowHelper.showDialogUnexpectedError(this, ex);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        // A picked file becomes an imageUpload JSON with zero ids and an empty filePath.
        // getUploadUrls later looks for the empty filePath to give the file an address. The
        // DEUploadFile stored under uploadFile marks the file as not yet sent.
        if (requestCode == DEPickersAdapter.REQUEST_PICKER_FILE && resultCode != RESULT_CANCELED)
        {
            try
            {
                Uri file = data.getData();
                String mimeType = getMimeType(file);
                String fileName = getFileName(file);
                JSONObject imageUpload = new JSONObject();
                try
                {
                    imageUpload.put("idAttachment", 0);
                    imageUpload.put("idMedia", 0);
                    imageUpload.put("originalFileName", fileName);
                    imageUpload.put("mimeType", mimeType);
                    imageUpload.put("filePath", "");
                    imageUpload.put("fileUri", file.toString());
                    imageUpload.putOpt("uploadFile", new DEUploadFile(file, mimeType));
                }
                catch (JSONException e)
                {
                    Toast.makeText(this, Resources.getSystem().getText(R.string.msg_err_unknown), Toast.LENGTH_SHORT).show();
                }
                pickersAdapter.setCurrentImage(imageUpload);
            }
            catch (Exception ignored){}
        }
    }

    /**
     * Asks the content resolver for the DATA column of the given uri. It returns the value from
     * the first row, or null when the cursor has no rows.
     */
    public String getPath(Uri uri)
    {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        String path = null;
        if (cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
        cursor.close();
        return path;
    }

    /* ---------------------------------------------------------------------------------------------
     |
     |                            [  I n p u t   E v e n t s  ]
     |
     ---------------------------------------------------------------------------------------------*/
    @Override
    public void onClick(View view)
    {
        try
        {
            // The birth date dialog opens only when data editing is allowed. It starts on the
            // DEDate kept in the button's tag, which doLoadModel or doLoadModelBirth put there.
            // The chosen date comes back through onDateSet.
            if (view == buttonBirth && enableDataMaintain) {
                DEDate birth = (DEDate) buttonBirth.getTag();
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, birth.getYear(), birth.getMonth(), birth.getDay());
                datePickerDialog.setOnDismissListener(this);
                datePickerDialog.show();
            }
            if( view == addPicker) {
                // The student shown is looked up by its id. The new picker inherits
                // that student's kinship types.
                DEStudent student = studentsDataLoader.getStudentList().findByID(currentStudentId);

                // The new picker starts empty. The adapter shows it as a new row, which is
                // validated by isDataValid and saved through doSaveModel.
                DEPicker picker = new DEPicker();
                picker.setKinshipTypes(student.getKinshipTypes());
                pickersAdapter.addPicker(picker);
            }
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(), "onClick", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
    }

    @Override
    public void onDateSet(DatePicker datePicker, int i, int i1, int i2)
    {
        try
        {
            // The date is read from the picker widget itself, not from the three int arguments.
            // doLoadModelBirth shows it and keeps it as the button's tag, where doSaveModel reads
            // it.
            doLoadModelBirth(new DEDate(datePicker));
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(), "onDateSet", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }
    }

    @Override
    public void onImageRequestOriginal()
    {

    }

    @Override
    public void onImageRequestNew()
    {
        // Starts an image pick through the superclass, passing the application id; the chosen
        // image arrives in onPickedImage.
        doPickImage(BuildConfig.APPLICATION_ID);
    }

    @Override
    public void onImageRequestReload()
    {

    }

    @Override
    protected void onPickedImage(DEImage image)
    {
        try
        {
            // Marks the image as new so that doSaveModel attaches it. Its status is set to
            // completed before it is shown.
            isImageNew = true;
            studentImage = image;
            image.setServiceStatus(DEServiceStatus.COMPLETED);
            imageComponent.setImage(image);
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(), "onPickedImage", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }
    }

    @Override
    protected void onPickedVideo(DEVideo video) { }

    /* ---------------------------------------------------------------------------------------------
     |
     |                       [  O n S e r v i c e C a l l b a c k   M e t h o d s  ]
     |
     ---------------------------------------------------------------------------------------------*/
    @Override
    public void onServiceStart(DEServiceCaller caller)
    {
        try
        {
            // doSetCaller keeps the fields pointing at the caller that reported. Image downloads
            // match neither branch below, so they never open the dialog. When the dialog is
            // already open, for example from onResume, only its message changes.
            doSetCaller(caller);
            if (caller instanceof DEStudentsDataLoader)
            {
                progressDialog.setMessage(getString(R.string.msg_student_loading));
                if (!progressDialog.isShowing())
                {
                    progressDialog.show();
                }
            }
            else
            {
                if (caller instanceof DEStudentPost)
                {
                    progressDialog.setMessage(getString(R.string.msg_student_saving));
                    if (!progressDialog.isShowing())
                    {
                        progressDialog.show();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(), "onServiceStart", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }
    }

    @Override
    public void onServiceCancel(final DEServiceCaller caller)
    {
        try
        {
            // A cancelled call closes the dialog and offers a timeout dialog. Its first button
            // retries the same work, either a fresh load or the whole doSave chain. Its second
            // button leaves the screen only after a failed load; after a failed save the user
            // stays on the form.
            doSetCaller(caller);
            progressDialog.dismiss();
            DEWindowHelper.showDialogTimeout
            (
                this,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        try
                        {
                            if (caller instanceof DEStudentsDataLoader)
                            {
                                studentsDataLoader.doExecute();
                            }
                            else
                            {
                                if (caller instanceof DEStudentPost)
                                {
                                    doSave();
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            new DEBug(getClass().getSimpleName(), "onServiceCancel.onClick", ex).doReportBug();
                            DEWindowHelper.showDialogUnexpectedError(DEStudentView.this,ex);
                        }
                    }
                },
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        if (caller instanceof DEStudentsDataLoader)
                        {
                            finish();
                        }
                        else
                        {
                            if (caller instanceof DEStudentPost)
                            {

                            }
                        }
                    }
                }
            );
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(), "onServiceCancel", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }
    }

    @Override
    public void onServiceFinish(DEServiceCaller caller)
    {
        try
        {
            doSetCaller(caller);
            // Image downloads started in doLoadModel end here. The component is marked ready and
            // shown the image again, and the picker list is redrawn. The progress dialog is left
            // alone because the download never opened it.
            if (caller instanceof DEServiceCallerURLImageGet)
            {
                imageComponent.setReady();
                imageComponent.setImage(studentImage);
                pickersAdapter.notifyDataSetChanged();

            }
            else
            {
                progressDialog.dismiss();
                // A failed load shows the mapped server message and leaves the form empty. A good
                // load fills the form, including its lists.
                if (caller instanceof DEStudentsDataLoader)
                {
                    if (!studentsDataLoader.getServiceResponse().isResponseOk())
                    {
                        DEWindowHelper.showDialogAlert
                        (
                            this,
                            studentsDataLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {

                                }
                            }
                        );
                    }
                    else
                    {
                        doLoadModel(true);
                    }
                }
                else
                {
                    if (caller instanceof DEStudentPost)
                    {
                        if (!studentPost.getServiceResponse().isResponseOk())
                        {
                            DEWindowHelper.showDialogAlert
                            (
                                this,
                                studentPost.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {

                                    }
                                }
                            );
                        }
                        else
                        {
                            // After a successful post, doCallNextScreen runs before this screen
                            // finishes, so in confirm mode the user moves on to the next
                            // unconfirmed student or to the main menu.
                            isImageNew = false;
                            Toast.makeText(this, R.string.msg_student_saved,Toast.LENGTH_SHORT).show();
                            doCallNextScreen();
                            finish();
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(), "onServiceFinish", ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this, ex);
        }
    }

    /* ---------------------------------------------------------------------------------------------
     |
     |                                  [  P r i v a t e   M e t h o d s  ]
     |
     ---------------------------------------------------------------------------------------------*/
    private void doInitFragments() throws Exception
    {
        // Each caller is created only once, and later calls keep the existing ones, so the student
        // list they hold is not replaced.
        if (studentsDataLoader == null)
        {
            studentsDataLoader = new DEStudentsDataLoader(this);
        }

        if (studentPost == null)
        {
            studentPost = new DEStudentPost(this);
        }
    }

    private void doInitControls() throws Exception
    {

        Bundle extras = getIntent().getExtras();
        // Without extras nothing can be edited and no student is chosen, so doLoadModel finds no
        // student and the form stays empty.
        if (extras != null)
        {
            isConfirmStudent = extras.getBoolean(STUDENT_CONFIRM_ID_TAG, false);
            currentStudentId = extras.getLong(STUDENT_CURRENT_ID_TAG, 0L);
            // Data editing defaults to the confirm flag, so a student being confirmed can be
            // edited unless the extra says otherwise.
            enableDataMaintain = extras.getBoolean("student.data.maintain", isConfirmStudent);
            enablePictureMaintain = extras.getBoolean("student.picture.maintain");
            enableAlergyMaintain = extras.getBoolean("student.alergy.maintain");
            enablePickerMaintain = extras.getBoolean("student.picker.maintain");
            extras.getBoolean("student.isUpdateRequired");
        }
        else
        {
            isConfirmStudent = false;
            currentStudentId = 0L;
            enableDataMaintain = false;
            enablePictureMaintain = false;
            enableAlergyMaintain = false;
            enablePickerMaintain = false;
        }
        // Not cancelable, so the user cannot close it while a call runs; only the callbacks and
        // doPostSavedInstance dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        editTextName = (EditText)findViewById(R.id.editTextName);
        radioButtonMale = (RadioButton)findViewById(R.id.radioButtonMale);
        radioButtonFemale = (RadioButton)findViewById(R.id.radioButtonFemale);

        editTextHealthName = (EditText)findViewById(R.id.editTextHealthName);
        editTextHealthNumber = (EditText)findViewById(R.id.editTextHealthNumber);

        editTextObservation = (EditText)findViewById(R.id.editTextObservation);

        buttonBirth = (Button)findViewById(R.id.buttonBirth);
        buttonBirth.setOnClickListener(this);

        imageComponent = (DEImageComponentNEW)findViewById(R.id.imageStudent);
        imageComponent.setTintColor(ContextCompat.getColor(this, R.color.black));
        imageComponent.setHasCamera(true);
        imageComponent.setImageCallback(this);

        listInputDataAlergy = (DEListInputDataComponent)findViewById(R.id.listInputDataAlergy);
        // A free-text list for allergies. Its values are read back in doSaveModel and checked in
        // isDataValid.
        listInputDataAlergy.doInitComponent
        (
            "tag.alergy",
            getString(R.string.alergy),
            getString(R.string.action_alergy_add),
            getString(R.string.alergy_hint),
            DEListInputDataComponent.ListInputType.TEXT
        );
        listInputDataAlergy.hideTitle();

        listInputDataPicker = (ListView) findViewById(R.id.pickers_list);
        // Picker rows are drawn by pickersAdapter, and addPicker appends a row through onClick.
        listInputDataPicker.setAdapter(pickersAdapter);
        addPicker = (Button)findViewById(R.id.addPicker);
        addPicker.setOnClickListener(this);


        listInputDataResponsible = (DEListInputDataComponent)findViewById(R.id.listInputDataResponsible);
        // A display-only list; doLoadModel fills it with responsibles and disables its children.
        listInputDataResponsible.doInitComponent
        (
            "tag.responsible",
            getString(R.string.responsibles)
        );
        listInputDataResponsible.hideTitle();
    }

    /**
     * Points the matching field at the caller passed in, so later reads such as getServiceResponse
     * use the instance that actually ran. Other caller types change nothing.
     */
    private void doSetCaller(DEServiceCaller caller) throws Exception
    {
        if (caller instanceof DEStudentsDataLoader)
        {
            studentsDataLoader = (DEStudentsDataLoader) caller;
        }
        else
        {
            if (caller instanceof DEStudentPost)
            {
                studentPost = (DEStudentPost) caller;
            }
        }
    }

    private void doSaveModel() throws Exception
    {
        // Copies every form value into the student object held in the loader's list, so the list
        // itself carries the edits. doPostSavedInstance relies on this to store them, and the
        // poster sends this same object. Callers must make sure a student with currentStudentId is
        // in the list.
        DEStudent student = studentsDataLoader.getStudentList().findByID(currentStudentId);
        student.setName(editTextName.getText().toString());
        // Gender is treated as two-valued: when the male button is not checked, female is saved,
        // even if neither button was checked.
        if (radioButtonMale.isChecked())
        {
            student.setGenderMale();
        }
        else
        {
            student.setGenderFemale();
        }
        student.setHealthPlanName(editTextHealthName.getText().toString());
        student.setHealthPlanNumber(editTextHealthNumber.getText().toString());
        student.setComment(editTextObservation.getText().toString());

        // The birth date is taken from the button's tag only when data editing is allowed.
        if (enableDataMaintain)
        {
            student.setBirthday((DEDate) buttonBirth.getTag());
        }

        // The allergy list is rebuilt from the component's values rather than merged, so entries
        // the user removed are dropped.
        student.getAlergyList().clear();
        for (String value : listInputDataAlergy.getValues())
        {
            student.getAlergyList().add(new DEAlergy(value));
        }
        student.setNewPickerList(pickersAdapter.getValues());
        if (isImageNew)
        {
            student.setImage(studentImage);
        }
        else
        {
            student.setImage(null);
        }

        //
        // Salvar a foto apenas se houver uma foto selecionada
        if ((studentImage != null) && (studentImage.getBitmapImage() != null))
        {
            student.setImage(studentImage);
            if (studentImage.getIdMedia() == 0L)
            {
                studentImage.setIdMedia(Integer.MAX_VALUE);
            }
            studentImage.saveImage();
        }
    }

    private void doLoadModel(Boolean withLists) throws Exception
    {
        DEStudent student = null;
        // Chooses the student the same way doSave does. In confirm mode with no id, it takes the
        // next unconfirmed one; otherwise it takes the one matching currentStudentId. With no id
        // outside confirm mode, nothing is shown.
        if ((currentStudentId == 0L) && (isConfirmStudent))
        {
            student = studentsDataLoader.getStudentList().findNextNotConfirmed();
        }
        else
        {
            if (currentStudentId != 0L)
            {
                student = studentsDataLoader.getStudentList().findByID(currentStudentId);
            }
        }
        if (student != null)
        {
            // Storing the found id fixes the choice, so later saves and lookups go through
            // findByID.
            currentStudentId = student.getIdStudent();
            editTextName.setText(student.getName());
            editTextName.setEnabled(enableDataMaintain);
            radioButtonMale.setChecked(student.isMale());
            radioButtonMale.setEnabled(enableDataMaintain);
            radioButtonFemale.setChecked(student.isFemale());
            radioButtonFemale.setEnabled(enableDataMaintain);
            editTextHealthName.setText(student.getHealthPlanName());
            editTextHealthName.setEnabled(enableDataMaintain);
            editTextHealthNumber.setText(student.getHealthPlanNumber());
            editTextHealthNumber.setEnabled(enableDataMaintain);
            editTextObservation.setText(student.getComment());
            editTextObservation.setEnabled(enableDataMaintain);
            // Without a birthday, the button shows the placeholder text, which isDataValid treats
            // as a missing date. The placeholder and tag are set only when editing is allowed.
            if (student.hasBirthDay())
            {
                doLoadModelBirth(student.getBirthday());
            }
            else
            {
                if (enableDataMaintain)
                {
                    buttonBirth.setText(getString(R.string.birth_date));
                    buttonBirth.setTag(student.getBirthday());
                }
            }
            // Lists are filled only after a fresh load. After recreation the components restore
            // their own saved state right after this call, so doLoadSavedInstance passes false to
            // avoid overwriting it.
            if (withLists)
            {
                ArrayList<String> alergyList = new ArrayList<>();
                for (DEAlergy alergy : student.getAlergyList())
                {
                    alergyList.add(alergy.getName());
                }
                listInputDataAlergy.setInitialValues(alergyList);
                listInputDataAlergy.setChildEnabled(enableAlergyMaintain);
                pickersAdapter.setEnabled(enablePickerMaintain);
                pickersAdapter.setInitialValues(student.getNewPickerList(), listInputDataPicker);
                addPicker.setEnabled(enablePickerMaintain);

                ArrayList<String> responsibleList = new ArrayList<>();
                for (DEResponsible responsible : student.getResponsibleList())
                {
                    // Each responsible is shown as "name, kinship", for example "Ana, Mother".
                    responsibleList.add(responsible.getName()+", "+responsible.getKinshipName());
                }
                listInputDataResponsible.setInitialValues(responsibleList);
                listInputDataResponsible.setChildEnabled(false);
            }

            // The image is found in this order. A stored image with a positive media id is first
            // read from storage, with 2000 passed to loadFromSD. If that fails and the student has
            // a media URL, a download fills the same object and onServiceFinish shows it.
            // Otherwise the component is only marked ready.
            studentImage = student.getImage();
            if (studentImage != null)
            {
                if (studentImage.getIdMedia() > 0L)
                {
                    if (studentImage.loadFromSD(2000))
                    {
                        imageComponent.setImage(studentImage);
                    }
                    else
                    {
                        if (student.getMediaURL().equals(""))
                        {
                            imageComponent.setReady();
                        }
                        else
                        {
                            DEServiceCallerURLImageGet imageGet = new DEServiceCallerURLImageGet(this, studentImage, student.getMediaURL());
                            imageGet.doExecute();
                            imageComponent.setImage(studentImage);
                        }
                    }
                }
                else
                {
                    imageComponent.setReady();
                }
            }
            else
            {
                imageComponent.setReady();
            }
            imageComponent.setEnabled(enablePictureMaintain);

            // Load Custom Fields
            LinearLayout customFieldsLayout = findViewById(R.id.customFields);
            // Custom fields are rebuilt on every load: the layout is cleared, then each group gets
            // a header and one row for each field whose parent access is not "hide".
            customFieldsLayout.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (DECustomFieldGroup group : student.getCustomFieldGroups())
            {
                boolean isVisible = false;

                DETextView groupNameTextView = (DETextView) inflater.inflate(R.layout.row_custom_field_header, customFieldsLayout, false);
                groupNameTextView.setText(group.getName());
                customFieldsLayout.addView(groupNameTextView);
                for(DECustomField field : group.getFields())
                {
                    //
                    // only if custom field is visible show header
                    if (!field.getAccessParents().equals("hide"))
                    {
                        isVisible = true;
                        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.row_custom_field_edit, customFieldsLayout, false);
                        DETextView descriptionText = row.findViewById(R.id.description);
                        String description = field.getDescription();
                        String access = field.getAccessParents();
                        if (access.equals("mandatory"))
                        {
                            //
                            // field marked as mandatory need to be added an * to show this
                            description += " *";
                        }
                        descriptionText.setText(description);

                        final DEEditText valueEdit = row.findViewById(R.id.editValue);
                        // Only "edit" and "mandatory" fields can be typed in; the other visible
                        // fields are read-only.
                        valueEdit.setEnabled(access.equals("edit") || access.equals("mandatory"));

                        valueEdit.setText(field.getValue());
                        // All rows share one view id, so the text comes back from the model, not
                        // from the saved view state.
                        valueEdit.setSaveEnabled(false);
                        valueEdit.setTag(field);
                        valueEdit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Each change is written straight into the field model, so
                                // validateMandatoryCustomFields and the posted student see the
                                // current text without reading the view.
                                field.setValue(s.toString());
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                        customFieldsMap.put(field, valueEdit);
                        customFieldsLayout.addView(row);
                    }
                }
                // The header is kept only if at least one field in its group was shown.
                groupNameTextView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void doLoadModelBirth(DEDate birth) throws Exception
    {
        // Shows the date in the device's locale. The DEDate object is kept in the tag, where
        // onClick and doSaveModel read it.
        buttonBirth.setText(birth.getDateFormatLocale(this));
        buttonBirth.setTag(birth);
    }

    /**
     * The model is written before the list is serialized, so the bundle holds the current form
     * values; while the list is still loading there is no student to write. The picker and list
     * components store their own state next to it.
     */
    private void doPostSavedInstance(Bundle outState) throws Exception
    {
        if (studentsDataLoader.getStudentList().findByID(currentStudentId) != null)
        {
            doSaveModel();
        }
        outState.putLong(STUDENT_CURRENT_ID_TAG, currentStudentId);
        outState.putBoolean(STUDENT_CONFIRM_ID_TAG, isConfirmStudent);
        outState.putString(KEY_STUDENT_MODEL, studentsDataLoader.getStudentList().save().toString());
        pickersAdapter.doPostSavedInstance(outState);
        listInputDataAlergy.doPostSavedInstance(outState);
        listInputDataResponsible.doPostSavedInstance(outState);
        // Closed here because the window is going away; onResume shows it again if a call is still
        // running.
        progressDialog.dismiss();
    }

    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception
    {
        if (savedInstanceState != null)
        {
            currentStudentId = savedInstanceState.getLong(STUDENT_CURRENT_ID_TAG, 0L);
            isConfirmStudent = savedInstanceState.getBoolean(STUDENT_CONFIRM_ID_TAG, false);
            // The stored list replaces the loader's contents, so onResume finds it non-empty and
            // does not fetch again.
            studentsDataLoader.getStudentList().load(new JSONArray(savedInstanceState.getString(KEY_STUDENT_MODEL)));
            doLoadModel(false);
            pickersAdapter.doLoadSavedInstance(savedInstanceState);
            listInputDataAlergy.doLoadSavedInstance(savedInstanceState);
            listInputDataResponsible.doLoadSavedInstance(savedInstanceState);
        }
    }

    private void doSave() throws Exception
    {
        DEStudent student = null;
        // The lookup matches doLoadModel. Because doLoadModel already stored the found id, confirm
        // mode normally takes the findByID branch here.
        if ((currentStudentId == 0L) && (isConfirmStudent))
        {
            student = studentsDataLoader.getStudentList().findNextNotConfirmed();
        }
        else
        {
            if (currentStudentId != 0L)
            {
                student = studentsDataLoader.getStudentList().findByID(currentStudentId);
            }

        }
        // Nothing happens when there is no student or when every section is read-only. Failed
        // validation stops the save, leaving the errors marked on the form.
        if ((student != null) && (enablePickerMaintain || enableAlergyMaintain || enableDataMaintain || enablePictureMaintain))
        {
            if (isDataValid())
            {
                doSaveModel();
                // getUploadUrls ends in studentPost, whose onServiceFinish shows the result and
                // leaves the screen on success.
                getUploadUrls(student);
            }
        }
    }

    private Boolean isDataValid() throws Exception
    {
        Boolean result = true;
        // A missing birth date is detected by the button still showing its placeholder text; this
        // check also shows a toast.
        if (buttonBirth.getText().equals(getString(R.string.birth_date)))
        {
            result = false;
            buttonBirth.setError(getString(R.string.provide_birth_date));
            Toast.makeText(this, R.string.provide_birth_date, Toast.LENGTH_SHORT).show();
        }
        if (editTextName.getText().toString().isEmpty())
        {
            result = false;
            editTextName.setError(getString(R.string.msg_err_name_empty));
        }
        else
        {
            editTextName.setError(null);
        }
        // Every check below still runs after an earlier one fails, because each isDataValid is
        // called before result is tested. Each component can therefore mark its own errors.
        if (!listInputDataAlergy.isDataValid() && result)
        {
            result = false;
        }

        if (!pickersAdapter.isDataValid() && result)
        {
            result = false;
        }

        if (!validateMandatoryCustomFields())
        {
            result = false;
        }

        return result;
    }

    private boolean validateMandatoryCustomFields() {
        boolean result = true;

        // Checks the model values, which the text watchers keep in step with the boxes. Every
        // empty mandatory field gets an error, not only the first one.
        for (Map.Entry<DECustomField, DEEditText> entry : customFieldsMap.entrySet())
        {
            DECustomField field = entry.getKey();
            DEEditText editText = entry.getValue();

            // Check whether the field is mandatory and empty
            if (field.getAccessParents().equals("mandatory") && field.getValue().isEmpty())
            {
                String s = getString(R.string.msg_err_mandatory_field_empty);
                editText.setError(s);
                result = false;
            }
        }

        return result;
    }

    private void doCallNextScreen() throws Exception
    {
        // Acts only in confirm mode: it opens this screen again for the next unconfirmed student,
        // or the main menu when none is left. Outside confirm mode the caller just finishes.
        if (isConfirmStudent)
        {
            Intent intent = new Intent();
            DEStudent nextStudent = studentsDataLoader.getStudentList().findNextNotConfirmed();
            if (nextStudent != null)
            {
                intent.putExtra(STUDENT_CONFIRM_ID_TAG,true);
                intent.putExtra(STUDENT_CURRENT_ID_TAG, nextStudent.getIdStudent());
                intent.setClass(this, DEStudentView.class);
            }
            else
            {
                intent.setClass(this, DEMainMenu.class);
            }
            startActivity(intent);
        }
    }


    private void getUploadUrls(final DEStudent student)
    {
        // Asks the upload service for one address per picker file, sending their mime types. Each
        // returned entry goes to the first picker whose imageUpload has an empty filePath. Filling
        // filePath excludes that picker from later matches, so addresses are given out in picker
        // order. For example, if A and C hold new files and B has a stored filePath, two types are
        // sent; the first URL goes to A and the second to C.
        final JSONArray mimeTypes = getPickersImageMimeTypes(student);
        if (mimeTypes.length() > 0)
        {
            new DEServiceGenericResponsible(this)
            {
                @Override
                public void onResponseOk(JSONObject json) throws JSONException
                {
                    if (json.has("data"))
                    {
                        JSONArray uploadUrls = json.getJSONObject("data").getJSONArray("uploadURLs");
                        ArrayList<DEPicker> pickers = student.getNewPickerList();

                        for (int i = 0; i < uploadUrls.length(); i++)
                        {
                            JSONObject uploadObj = uploadUrls.getJSONObject(i);
                            // put upload info to correspondent picker
                            for (int p = 0; p < pickers.size(); p++)
                            {
                                JSONObject imageUpload = pickers.get(p).getImageUpload();
                                // Setting p to the list size ends the inner loop after the first
                                // match, so each URL is used once.
                                if (imageUpload.has("filePath") && imageUpload.getString("filePath").isEmpty())
                                {
                                    DEUploadFile uploadFile = (DEUploadFile) imageUpload.get("uploadFile");
                                    uploadFile.setUploadAddress(uploadObj.getString("uploadUrl"));
                                    imageUpload.put("filePath", uploadObj.getString("filePath"));
                                    p = pickers.size();
                                }
                            }
                        }
                    }
                    // The upload chain starts whether or not the response held data.
                    nextUpload(student);
                }

                @Override
                public void fillServiceParameters() throws JSONException
                {
                    serviceAddress = DEConnectionManager.getBaseGatewayAddress() + "services/uploadService.php";
                    serviceClassName = "uploadService";
                    serviceMethodName = "getUploadURLs";
                    // The mime types are sent in the same picker order that
                    // getPickersImageMimeTypes used to collect them.
                    serviceParameters.put("uploadMimeTypes", mimeTypes);
                }
            }.doExecute();
        }
        else
        {
            // With no picker file to send, the student is posted at once.
            studentPost.setStudent(student);
            studentPost.doExecute();
        }
    }

    private JSONArray getPickersImageMimeTypes(DEStudent student)
    {
        // Collects the mime type of each picker that still holds an uploadFile, in picker order.
        // An error stops the scan and returns the types gathered so far, so an empty array leads
        // straight to the post.
        JSONArray arrayReturn = new JSONArray();

        try {
            ArrayList<DEPicker> pickers = student.getNewPickerList();

            for (int i = 0; i < pickers.size(); i++) {
                JSONObject imageUpload = pickers.get(i).getImageUpload();
                if (imageUpload.has("uploadFile")) {
                    arrayReturn.put(imageUpload.getString("mimeType"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayReturn;
    }

    private JSONObject getNextUploadAttachment(DEStudent student)
    {
        // Returns the imageUpload of the first picker that still holds an uploadFile, or null when
        // none does. Setting i to the size stops the loop at the first match.
        JSONObject result = null;
        try {
            ArrayList<DEPicker> pickers = student.getNewPickerList();
            for(int i=0; i<pickers.size(); i++)
            {
                JSONObject imageUpload = pickers.get(i).getImageUpload();
                if (imageUpload.has("uploadFile"))
                {
                    result = imageUpload;
                    i = pickers.size();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends the first picker file still holding "uploadFile". The finish callback calls this
     * method again, forming a chain that ends in studentPost once no picker has a pending file.
     * Only a successful finish moves the chain on; a failure stops it with a message, and a
     * timeout offers to send the file again.
     */
    private void nextUpload(final DEStudent student)
    {
        try {
            final JSONObject imageUpload = getNextUploadAttachment(student);
            if (imageUpload != null)
            {
                DEUploadFile uploadFile = (DEUploadFile) imageUpload.get("uploadFile");
                DEServiceCallerFileSet fileSet = new DEServiceCallerFileSet(new DEServiceCaller.ServiceCallback() {
                    @Override
                    public void onServiceStart(DEServiceCaller caller) {

                    }

                    @Override
                    public void onServiceCancel(DEServiceCaller caller) {
                        // Retry sends the same file again, since its uploadFile entry is still
                        // there.
                        DEWindowHelper.showDialogTimeout(DEStudentView.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                nextUpload(student);
                            }
                        }, null);
                    }

                    @Override
                    public void onServiceFinish(DEServiceCaller caller) {
                        // A failed upload posts no student, so no picker is saved without its file.
                        if (!caller.getServiceResponse().isResponseOk())
                        {
                            DEWindowHelper.showDialogAlert(DEStudentView.this, caller.getServiceResponse().getServiceError().getMappedErrorMessage(DEStudentView.this), null);
                            return;
                        }
                        // Removing uploadFile marks this file as sent, so the next call moves on
                        // to the following picker. After the last one, getNextUploadAttachment
                        // returns null and the student is posted.
                        imageUpload.remove("uploadFile");
                        nextUpload(student);
                    }
                }, this, uploadFile);
                // Progress events are received but not shown.
                uploadFile.setProgressObserver(new DEConnectionProgressObserver() {
                    @Override
                    public void onUploadProgress(int uploadProgress) {

                    }

                    @Override
                    public void onDownloadProgress(int downloadProgress) {

                    }
                });
                fileSet.doExecute();
            }
            else
            {
                // Reached once every picker file has been sent, so the posted student refers only
                // to uploaded files.
                studentPost.setStudent(student);
                studentPost.doExecute();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
