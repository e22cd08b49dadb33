/*
 * Shows one responsible person's record in a form, lets the user edit it and attach a photo, and
 * posts the changes to a service. Loading is chained: onResume starts the kinship loader, its
 * success fills the spinner adapter and starts the data loader, and that loader's success fills
 * the form through doLoadModel. Saving runs isDataValid, copies the form into the loader's model
 * with doSaveModel, and hands that same model to the post service. All service callbacks arrive in
 * onServiceStart, onServiceCancel and onServiceFinish, which pick their branch by the caller's
 * runtime type. Across recreation, the model is kept as a JSON string and the kinship list as a
 * string list in the Bundle.
 */
package com.zalrato.parents.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.file.DEVideo;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.views.DEEditText;
import com.zalrato.common.views.DEImageComponentNEW;
import com.zalrato.common.views.DEImagePickActivity;
import com.zalrato.common.views.DEListInputDataComponent;
import com.zalrato.common.views.DETextView;
import com.zalrato.common.views.DEWindowHelper;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEKinshipLoader;
import com.zalrato.parents.controlers.DEResponsibleDataLoader;
import com.zalrato.parents.controlers.DEResponsiblePost;
import com.zalrato.parents.models.DEConfirmation;
import com.zalrato.parents.models.DECustomField;
import com.zalrato.parents.models.DECustomFieldGroup;
import com.zalrato.parents.models.DEEmail;
import com.zalrato.parents.models.DEResponsible;
import com.zalrato.parents.models.DETelephone;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Receives service callbacks for the two loaders, the post and the image download. It also
 * receives image-component requests, and picked images arrive from the DEImagePickActivity base
 * class.
 */
public class DEResponsibleView extends DEImagePickActivity implements DEServiceCaller.ServiceCallback, DEImageComponentNEW.ImageCallback
{
    /**
     * The three service objects are created once by doInitFragments and are swapped for the
     * instance that calls back, in doSetCaller.
     */
    private DEKinshipLoader kinshipLoader;
    private DEResponsibleDataLoader responsibleDataLoader;
    private DEResponsiblePost responsiblePost;

    private ProgressDialog progressDialog;
    private EditText editTextComments;
    private RadioButton radioButtonMale;
    private RadioButton radioButtonFemale;
    private DEImageComponentNEW imageResponsibleComponent;
    private DEListInputDataComponent listInputDataEmail;
    private DEListInputDataComponent listInputDataPhone;
    private Spinner spinnerKinship;
    /**
     * Created in doInitFragments before doInitControls binds it to the spinner; it is filled only
     * by doLoadKinshipList and by doLoadModel adding an unknown kinship name.
     */
    private ArrayAdapter<String> kinshipAdapter;

    /**
     * Bundle keys for the model JSON and the kinship list written in doPostSavedInstance and read
     * back in doLoadSavedInstance; they must stay equal on both sides.
     */
    private final String KEY_RESPONSIBLE_MODEL = "key.responsible";
    private final String KEY_KINSHIP_LIST = "key.kynship";

    private EditText editTextName;
    /**
     * Read from the intent extras in doInitControls; when true, a successful save moves on through
     * doCallNextScreen.
     */
    private Boolean isConfirmResponsible;
    public static final String RESPONSIBLE_CONFIRM_ID_TAG = "TAG_RESPONSIBLE_CONFIRM_ID";
    /**
     * These four flags come from intent extras and default to false when there are no extras or a
     * key is absent. The two maintain flags enable the form and the photo, and the two require
     * flags force at least one email or phone.
     */
    private boolean enableDataMaintain = false;
    private boolean enablePictureMaintain = false;
    private boolean requireEmail = false;
    private boolean requirePhone = false;
    /**
     * Holds the current picture, whether it was picked, loaded from the model or downloaded.
     * doSaveModel decides from it what image goes into the model.
     */
    private DEImage responsibleImage;

    /**
     * The order matters: the layout must be set before doInitControls looks up views, and
     * doInitFragments must create the adapter before the spinner is bound to it. The restore step
     * comes last because it needs both the loaders and the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
           
            setContentView(R.layout.view_responsible);

            DEFileManager.setContext(this);

            doInitFragments();
            doInitControls();
            doLoadSavedInstance(savedInstanceState);
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(),"onCreate",ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }
    }

    /**
     * The kinship fetch starts only when the loader's list is empty. After a restore with a
     * non-empty saved list, nothing is fetched again, and the form keeps the restored model. If a
     * service is still running, the progress dialog is shown again with the message that matches
     * it.
     */
    @Override
    protected void onResume()
    {
        try
        {
            // Repeated here and in onActivityResult; each step only creates what is still null, so
            // extra calls change nothing.
            doInitFragments();

            if (kinshipLoader.getKinshipList().getList().isEmpty())
                kinshipLoader.doExecute();

            if (kinshipLoader.isExecuting() || responsibleDataLoader.isExecuting())
            {
                progressDialog.setMessage(getString(R.string.msg_responsible_loading));
                progressDialog.show();
            }
            else
                if(responsiblePost.isExecuting())
                {
                    progressDialog.setMessage(getString(R.string.msg_responsible_saving));
                    progressDialog.show();
                }
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(),"onResume",ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }

        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_responsible, menu);
        }
        catch (Exception e)
        {
            new DEBug(getClass().getSimpleName(),"onCreateOptionsMenu",e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The accept item starts the save path, and the home arrow closes the screen without saving.
     * Any other item falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            switch (item.getItemId())
            {
                case R.id.menu_accept:
                    doSave();
                    break;
                case android.R.id.home:
                    finish();
                    break;
            }
        }
        catch (Exception e)
        {
            new DEBug(getClass().getSimpleName(),"onOptionsItemSelected",e).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,e);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The superclass runs first; doPostSavedInstance then copies the current form into the model
     * and writes it out.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            super.onSaveInstanceState(outState);

            doPostSavedInstance(outState);
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(),"onSaveInstanceState",ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            doInitFragments();
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(),"onActivityResult",ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marking the image as changed is what makes doSaveModel put it into the model when the save
     * has no bitmap check to rely on. COMPLETED marks it as ready, so no download is pending.
     */
    @Override
    protected void onPickedImage(DEImage deImage)
    {
        try
        {
            responsibleImage = deImage;
            responsibleImage.setChanged(true);
            responsibleImage.setServiceStatus(DEServiceStatus.COMPLETED);

            imageResponsibleComponent.setImage(responsibleImage);
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(),"onPickedImage",ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }
    }

    @Override
    protected void onPickedVideo(DEVideo deVideo) {
    }

    @Override
    public void onImageRequestNew()
    {
        doPickImage(BuildConfig.APPLICATION_ID);
    }

    /**
     * Both image requests rerun the full data load. Its finish calls doLoadModel(true), which
     * refills the form, the lists and the picture from the loader's model.
     */
    @Override
    public void onImageRequestReload()
    {
        responsibleDataLoader.doExecute();
    }

    @Override
    public void onImageRequestOriginal()
    {
        responsibleDataLoader.doExecute();
    }

    /**
     * During the kinship-then-data chain, the dialog is already showing when the second service
     * starts, so only its text changes and the user sees one continuous dialog.
     */
    @Override
    public void onServiceStart(final DEServiceCaller caller)
    {
        try
        {
            doSetCaller(caller);

            if ((caller instanceof DEKinshipLoader)||(caller instanceof DEResponsibleDataLoader)) {
                progressDialog.setMessage(getString(R.string.msg_responsible_loading));
                if (!progressDialog.isShowing())
                    progressDialog.show();
            } else
                if (caller instanceof DEResponsiblePost) {
                    progressDialog.setMessage(getString(R.string.msg_responsible_saving));
                    if (!progressDialog.isShowing())
                        progressDialog.show();
                }
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(),"onServiceStart",ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }
    }

    /**
     * After a timeout, the user gets a retry or a give-up choice. Retry reruns the same service;
     * for a save it goes through doSave again, so validation and the model copy repeat. Giving up
     * on either loader closes the screen, while giving up on a save leaves the form open with its
     * edits.
     */
    @Override
    public void onServiceCancel(final DEServiceCaller caller)
    {
        try
        {
            doSetCaller(caller);

            progressDialog.dismiss();
            DEWindowHelper.showDialogTimeout(this, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try {
                        if (caller instanceof DEKinshipLoader)
                            kinshipLoader.doExecute();
                        else
                            if (caller instanceof DEResponsibleDataLoader)
                                responsibleDataLoader.doExecute();
                            else
                                if (caller instanceof DEResponsiblePost)
                                    doSave();
                    }
                    catch (Exception ex) {
                        new DEBug(getClass().getSimpleName(), "onServiceCancel.onClick", ex).doReportBug();
                        DEWindowHelper.showDialogUnexpectedError(DEResponsibleView.this, ex);
                    }
                }
            }, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if ((caller instanceof DEKinshipLoader)||(caller instanceof DEResponsibleDataLoader))
                        finish();
                    else if (caller instanceof DEResponsiblePost)
                    {

                    }
                }
            });
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(),"onServiceCancel",ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }
    }

    /**
     * Dispatches on the caller's type: image download, kinship list, responsible data, or save.
     * The progress dialog stays open after a successful kinship load because the data load starts
     * right after it, and the final branch dismisses it.
     */
    @Override
    public void onServiceFinish(DEServiceCaller caller)
    {
        try
        {
            doSetCaller(caller);

            // This download is started from doLoadModel when the photo has a media id but
            // loadFromSD fails and a media URL exists.
            if (caller instanceof DEServiceCallerURLImageGet)
            {
                DEServiceCallerURLImageGet imageGet = (DEServiceCallerURLImageGet) caller;
                DEImage deImage = imageGet.getImage();
                // On failure the component only goes back to its ready state and responsibleImage
                // keeps its previous value. On success the image is stored with saveImage and
                // becomes the current picture.
                if (!imageGet.getServiceResponse().isResponseOk())
                {
                    imageResponsibleComponent.setReady();
                }
                else
                {
                    responsibleImage = deImage;
                    deImage.saveImage();
                    deImage.setServiceStatus(DEServiceStatus.COMPLETED);

                    imageResponsibleComponent.setImage(deImage);
                }
            }
            else
                if (caller instanceof DEKinshipLoader)
                    if (!kinshipLoader.getServiceResponse().isResponseOk())
                    {
                        progressDialog.dismiss();
                        DEWindowHelper.showDialogAlert(this,
                                kinshipLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        DEResponsibleView.this.finish();
                                    }
                                });
                    }
                    else
                    {
                        // The adapter must hold the kinship names before doLoadModel selects one,
                        // so the data load is started only after the list is in place.
                        doLoadKinshipList();
                        responsibleDataLoader.doExecute();
                    }
                else
                {
                    progressDialog.dismiss();
                    if (caller instanceof DEResponsibleDataLoader)
                        if (!responsibleDataLoader.getServiceResponse().isResponseOk())
                            DEWindowHelper.showDialogAlert(this,
                                    responsibleDataLoader.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Without the record there is nothing to show or save.
                                            DEResponsibleView.this.finish();
                                        }
                                    });
                        else {
                            // true here, because a fresh load has no list state of its own to
                            // restore.
                            doLoadModel(true);
                        }
                    else
                        if (caller instanceof DEResponsiblePost)
                            if (!responsiblePost.getServiceResponse().isResponseOk())
                                DEWindowHelper.showDialogAlert(this,
                                        responsiblePost.getServiceResponse().getServiceError().getMappedErrorMessage(this),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {

                                            }
                                        });
                            else {
                                // On a successful save, the next screen is started before this one
                                // finishes, and only in the confirmation flow.
                                Toast.makeText(this, R.string.msg_responsible_saved, Toast.LENGTH_SHORT).show();
                                doCallNextScreen();
                                finish();
                            }
            }
        }
        catch (Exception ex)
        {
            new DEBug(getClass().getSimpleName(),"onServiceFinish",ex).doReportBug();
            DEWindowHelper.showDialogUnexpectedError(this,ex);
        }
    }

    /**
     * Lazy creation keeps the existing loaders and their results when this is called again from
     * onResume or onActivityResult.
     */
    private void doInitFragments() throws Exception
    {
        if (kinshipLoader == null)
            kinshipLoader = new DEKinshipLoader(this);

        if (responsibleDataLoader == null)
            responsibleDataLoader = new DEResponsibleDataLoader(this);

        if (responsiblePost == null)
            responsiblePost = new DEResponsiblePost(this);

        if (kinshipAdapter == null)
        {
            kinshipAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
            kinshipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }

    /**
     * getBoolean with no default returns false for a missing key, so each flag is false unless the
     * caller sets it.
     */
    private void doInitControls() throws Exception
    {
        Bundle extras = getIntent().getExtras();
        if ((extras!=null)) {
            isConfirmResponsible = extras.getBoolean(RESPONSIBLE_CONFIRM_ID_TAG, false);

            enableDataMaintain = extras.getBoolean("responsible.data.maintain");
            enablePictureMaintain = extras.getBoolean("responsible.picture.maintain");
            requireEmail = extras.getBoolean("responsible.require.email");
            requirePhone = extras.getBoolean("responsible.require.phone");
        }
        else {
            isConfirmResponsible = false;

            enableDataMaintain = false;
            enablePictureMaintain = false;
            requireEmail = false;
            requirePhone = false;
        }

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss the dialog while a service runs; only the
        // callbacks and doPostSavedInstance dismiss it.
        progressDialog.setCancelable(false);

        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextComments = (EditText) findViewById(R.id.editTextComments);

        radioButtonMale = (RadioButton) findViewById(R.id.radioButtonMale);
        radioButtonFemale = (RadioButton) findViewById(R.id.radioButtonFemale);

        spinnerKinship = (Spinner) findViewById(R.id.spinnerKinship);
        spinnerKinship.setAdapter(kinshipAdapter);

        imageResponsibleComponent = (DEImageComponentNEW) findViewById(R.id.imageResponsible);
        imageResponsibleComponent.setTintColor(ContextCompat.getColor(this, R.color.black));
        imageResponsibleComponent.setHasCamera(true);
        imageResponsibleComponent.setImageCallback(this);

        listInputDataPhone = (DEListInputDataComponent) findViewById(R.id.listInputDataPhone);
        // The tags "tag.phone" and "tag.email" differ, so the two list components presumably keep
        // separate entries when they save into the same Bundle.
        listInputDataPhone.doInitComponent("tag.phone",this.getString(R.string.phone),this.getString(R.string.action_phone_add),this.getString(R.string.phone_hint), DEListInputDataComponent.ListInputType.PHONE);
        listInputDataPhone.hideTitle();

        listInputDataEmail = (DEListInputDataComponent) findViewById(R.id.listInputDataEmail);
        listInputDataEmail.doInitComponent("tag.email",this.getString(R.string.email),this.getString(R.string.action_email_add),this.getString(R.string.email_hint), DEListInputDataComponent.ListInputType.EMAIL);
        listInputDataEmail.hideTitle();
    }

    /**
     * Later reads of getServiceResponse and getResponsible use these fields, so pointing them at
     * the instance that reported keeps those reads on the service that actually finished.
     */
    private void doSetCaller(DEServiceCaller caller) throws Exception
    {
        if (caller instanceof DEKinshipLoader)
            kinshipLoader = (DEKinshipLoader) caller;
        else
            if (caller instanceof DEResponsibleDataLoader)
                responsibleDataLoader = (DEResponsibleDataLoader) caller;
            else
                if (caller instanceof DEResponsiblePost)
                    responsiblePost = (DEResponsiblePost) caller;
    }

    /**
     * Copies the form into the loader's model object in place. Both doSave and doPostSavedInstance
     * rely on that object being changed directly.
     */
    private void doSaveModel() throws Exception
    {
        DEResponsible responsibleModel = responsibleDataLoader.getResponsible();

        responsibleModel.setName(editTextName.getText().toString());
        responsibleModel.setComments(editTextComments.getText().toString());

        // Only the male button is read, so a form with neither button checked is stored as female.
        if (radioButtonMale.isChecked())
            responsibleModel.setGenderMale();
        else
            responsibleModel.setGenderFemale();

        // With nothing selected, for example when the adapter is empty, the kinship is stored as
        // an empty string. In doLoadModel, that empty string selects position 0.
        responsibleModel.setKinshipName((spinnerKinship.getSelectedItem()==null?"":spinnerKinship.getSelectedItem().toString()));

        // The lists are cleared and rebuilt from the component values, so entries removed in the
        // form also leave the model; two typed phones give exactly two DETelephone objects.
        responsibleModel.getTelephoneList().clear();
        for (String phone : listInputDataPhone.getValues())
            responsibleModel.getTelephoneList().add(new DETelephone(phone));

        responsibleModel.getEmailList().clear();
        for (String email : listInputDataEmail.getValues())
            responsibleModel.getEmailList().add(new DEEmail(email));


        // The model's image ends up set when the picture was marked changed or when it holds a
        // bitmap; otherwise it is null.
        if ((responsibleImage != null) && responsibleImage.isChanged())
            responsibleModel.setImage(responsibleImage);
        else
            responsibleModel.setImage(null);

        if ((responsibleImage != null) && (responsibleImage.getBitmapImage() != null))
        {
            responsibleModel.setImage(responsibleImage);
            // Replacing the zero id means doLoadModel's check for an id of 0 or less no longer
            // treats this picture as absent on reload.
            if (responsibleImage.getIdMedia() == 0)
                //Caso seja o responsavel e não tenha foto
                responsibleImage.setIdMedia(Integer.MAX_VALUE);
            responsibleImage.saveImage();
        }
    }

    /**
     * loadLists is false on restore, because the email and phone components bring back their own
     * state in doLoadSavedInstance right after this. Custom-field views are rebuilt from scratch
     * on every call because of removeAllViews.
     */
    private void doLoadModel(Boolean loadLists) throws Exception
    {
        DEResponsible responsibleModel = responsibleDataLoader.getResponsible();

        editTextComments.setText(responsibleModel.getComments());
        // Each input's enabled state follows enableDataMaintain, so without that extra the form is
        // read-only.
        editTextComments.setEnabled(enableDataMaintain);
        editTextName.setText(responsibleModel.getName());
        editTextName.setEnabled(enableDataMaintain);
        radioButtonMale.setChecked(responsibleModel.isMale());
        radioButtonMale.setEnabled(enableDataMaintain);
        radioButtonFemale.setChecked(responsibleModel.isFemale());
        radioButtonFemale.setEnabled(enableDataMaintain);

        // An empty name selects the first entry. Otherwise the kinship list must already be in the
        // adapter. A name the adapter does not hold is added to it, so saving keeps it.
        if (responsibleModel.getKinshipName().isEmpty()) {
            spinnerKinship.setSelection(0);
        }
        else {
            // Example: if the model says "Uncle" and the adapter holds only "Father" and "Mother",
            // "Uncle" is appended at position 2 and selected.
            if (kinshipAdapter.getPosition(responsibleModel.getKinshipName()) < 0)
                kinshipAdapter.add(responsibleModel.getKinshipName());
            spinnerKinship.setSelection(kinshipAdapter.getPosition(responsibleModel.getKinshipName()));
        }
        spinnerKinship.setEnabled(enableDataMaintain);

        if (loadLists) {
            ArrayList<String> emails = new ArrayList<>();
            for (DEEmail email : responsibleModel.getEmailList()) {
                emails.add(email.getEmailAddress());
            }
            listInputDataEmail.setInitialValues(emails);
            listInputDataEmail.setChildEnabled(enableDataMaintain);

            ArrayList<String> celulares = new ArrayList<>();
            for (DETelephone telephone : responsibleModel.getTelephoneList()) {
                celulares.add(telephone.getTelephoneNumber());
            }
            listInputDataPhone.setInitialValues(celulares);
            listInputDataPhone.setChildEnabled(enableDataMaintain);
        }

        responsibleImage = responsibleModel.getImage();
        // An id of 0 or less, or no image at all, means there is no photo to show, so the
        // component is just made ready.
        if ((responsibleImage == null) || (responsibleImage.getIdMedia() <=0)) {
            imageResponsibleComponent.setReady();
        }
        else {
            if (responsibleImage.loadFromSD(2000))
                imageResponsibleComponent.setImage(responsibleImage);
            else {
                if (!responsibleModel.getMediaURL().equals("")) {
                    // The image object is shown at once while the download runs, and
                    // onServiceFinish replaces it or resets the component when the result arrives.
                    new DEServiceCallerURLImageGet(this, responsibleImage, responsibleModel.getMediaURL()).doExecute();
                    imageResponsibleComponent.setImage(responsibleImage);
                }
                else {
                    imageResponsibleComponent.setReady();
                }
            }
        }
        // The photo can be editable while the data is read-only, or the other way round, because
        // each follows its own flag.
        imageResponsibleComponent.setEnabled(enablePictureMaintain);

        LinearLayout customFields = (LinearLayout) findViewById(R.id.customFields);
        DETextView textView;
        customFields.removeAllViews();

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (final DECustomFieldGroup group : responsibleModel.getCustomFieldGroups()) {
            textView = (DETextView) mInflater.inflate(R.layout.row_custom_field_header, customFields, false);
            textView.setText(group.getName());
            customFields.addView(textView);
            boolean fieldVisible = false;
            for (final DECustomField field : group.getFields()) {
                // Access is compared as exact strings: "hide" drops the row, "edit" makes it
                // editable, and any other value shows it read-only.
                if (!field.getAccessParents().equals("hide")) {
                    fieldVisible = true;
                    LinearLayout linearLayout = (LinearLayout) mInflater.inflate(R.layout.row_custom_field_edit, customFields, false);

                    DETextView description = (DETextView) linearLayout.findViewById(R.id.description);
                    description.setText(field.getDescription());

                    DEEditText value = (DEEditText) linearLayout.findViewById(R.id.editValue);
                    value.setEnabled(field.getAccessParents().equals("edit"));
                    value.setText(field.getValue());
                    // All rows share one view id, so the text comes back from the model, not
                    // from the saved view state.
                    value.setSaveEnabled(false);

                    // The watcher writes each change straight into the field model, so doSaveModel
                    // has no copying to do for custom fields; the model goes into the save Bundle
                    // and the post with those values.
                    value.setTag(field);
                    value.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            field.setValue(s.toString());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    customFields.addView(linearLayout);
                }
            }
            // Hide the group header when none of its fields is shown
            textView.setVisibility(fieldVisible?View.VISIBLE:View.GONE);
        }


    }

    /**
     * Appends to whatever the adapter already holds rather than replacing it. It runs after each
     * successful kinship load and once on restore.
     */
    private void doLoadKinshipList() throws Exception
    {
        kinshipAdapter.addAll(kinshipLoader.getKinshipList().getList());
        kinshipAdapter.notifyDataSetChanged();
    }

    /**
     * doSaveModel runs first so the JSON holds what the user typed, not what was last loaded. The
     * dialog is dismissed so it is not left attached to an activity that may be destroyed;
     * onResume shows it again if a service is still running.
     */
    private void doPostSavedInstance(Bundle outState) throws Exception
    {
        doSaveModel();
        outState.putString(KEY_RESPONSIBLE_MODEL, responsibleDataLoader.getResponsible().save().toString());
        outState.putStringArrayList(KEY_KINSHIP_LIST, kinshipLoader.getKinshipList().getList());
        listInputDataEmail.doPostSavedInstance(outState);
        listInputDataPhone.doPostSavedInstance(outState);

        progressDialog.dismiss();
    }

    private void doLoadSavedInstance(Bundle savedInstanceState) throws Exception
    {
        if (savedInstanceState != null)
        {
            // The restored names go back into the loader's list as well as into the adapter. That
            // makes the list non-empty, so onResume does not fetch it again.
            kinshipLoader.getKinshipList().getList().addAll(savedInstanceState.getStringArrayList(KEY_KINSHIP_LIST));
            doLoadKinshipList();
            responsibleDataLoader.getResponsible().load(new JSONObject(savedInstanceState.getString(KEY_RESPONSIBLE_MODEL)));
            doLoadModel(false);
            listInputDataEmail.doLoadSavedInstance(savedInstanceState);
            listInputDataPhone.doLoadSavedInstance(savedInstanceState);
        }
    }

    /**
     * When neither maintain flag is set, the accept action does nothing at all, with no message.
     * On a failed check, the errors and toasts from isDataValid are all the user sees.
     */
    private void doSave() throws Exception
    {
        if ((enablePictureMaintain)||(enableDataMaintain)) {
            if (isDataValid()) {
                doSaveModel();
                // The post gets the loader's own model object, which doSaveModel has just updated,
                // not a copy made here.
                responsiblePost.setResponsible(responsibleDataLoader.getResponsible());
                responsiblePost.doExecute();
            }
        }
    }

    /**
     * Every check runs even after an earlier one fails, so all errors show together. The list
     * checks call isDataValid first, because the left operand of && is evaluated first. Example:
     * with an empty name and a bad email, the name error is set, and the email component still
     * runs its own check even though isValid is already false.
     */
    private Boolean isDataValid() throws Exception
    {
        Boolean isValid = true;

        if (editTextName.getText().toString().isEmpty())
        {
            editTextName.setError(getString(R.string.msg_err_name_empty));
            isValid = false;
        }
        else editTextName.setError(null);

        if ((!listInputDataEmail.isDataValid()) && (isValid))
            isValid = false;

        if ((!listInputDataPhone.isDataValid()) && (isValid))
            isValid = false;

        // An empty list is refused only when the matching require flag came in the intent;
        // otherwise it is allowed.
        if ((requireEmail) && (listInputDataEmail.getValues().size()==0)) {
            Toast.makeText(this, R.string.provide_email, Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        if ((requirePhone) && (listInputDataPhone.getValues().size()==0)) {
            Toast.makeText(this, R.string.provide_phone, Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        return isValid;
    }

    /**
     * Only in the confirmation flow: DEConfirmation decides whether the student confirmation comes
     * next, flagged with its tag, or the main menu. In every other case nothing is started and the
     * caller just finishes this screen.
     */
    private void doCallNextScreen() throws Exception {
        if (this.isConfirmResponsible) {
            DEConfirmation confirmation = new DEConfirmation(this);
            Intent intencao = new Intent();
            if (confirmation.isConfirmStudent()) {
                intencao.putExtra(DEStudentView.STUDENT_CONFIRM_ID_TAG, true);
                intencao.setClass(this, DEStudentView.class);
            }
            else {
                intencao.setClass(this, DEMainMenu.class);
            }
            startActivity(intencao);
        }
    }
}
