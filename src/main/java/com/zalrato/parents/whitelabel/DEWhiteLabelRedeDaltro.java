/*
 * Customises the default white-label for one school network. It hides or shows shortcut entries
 * and wires the custom shortcuts to documents that are fetched from the responsible gateway and
 * opened by exact title. The bottom-right main menu tile switches between financial, report card
 * and documents depending on the login role. A payment-due popup is shown at most once per day.
 * The setup, click and badge methods each branch on the same DEMenuUpdates role flags, so the
 * tile's label and click target stay consistent.
 */
package com.zalrato.parents.whitelabel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrato.common.file.DEFileManager;
import com.zalrato.common.file.DEImage;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCallerFileGet;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.common.views.DETextView;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.R;
import com.zalrato.parents.controlers.DEServiceGenericResponsible;
import com.zalrato.parents.models.DEMenuUpdates;
import com.zalrato.parents.views.DEDocumentsView;
import com.zalrato.parents.views.DEEmbedUI5;
import com.zalrato.parents.views.DENotificationContactListView;
import com.zalrato.parents.views.DETextDocumentView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEWhiteLabelRedeDaltro extends DEWhiteLabelDefault {

    /**
     * Preference key that stores the date string of the last day the invoice popup was evaluated,
     * compared against DEDate.toString().
     */
    static public String LAST_INVOICE_MESSAGE = "lastInvoiceMessage";

    @Override
    public void setupShortcutMenu(Activity act, DEMenuUpdates mup)
    {
        // The base setup runs first so the visibility changes below override whatever it set.
        super.setupShortcutMenu(act, mup);
        act.findViewById(R.id.shortcut_texts).setVisibility(View.GONE);
        act.findViewById(R.id.shortcut_text_separator).setVisibility(View.GONE);

        act.findViewById(R.id.shortcut_financial).setVisibility(View.GONE);
        act.findViewById(R.id.shortcut_financial_separator).setVisibility(View.GONE);

        // The report card shortcut is forced visible here, whatever the base setup chose.
        act.findViewById(R.id.shortcut_reportcard).setVisibility(View.VISIBLE);
        act.findViewById(R.id.shortcut_reportcard_separator).setVisibility(View.VISIBLE);

        act.findViewById(R.id.documents).setVisibility(View.GONE);
        act.findViewById(R.id.documents_separator).setVisibility(View.GONE);
    }

    /**
     * The send and audio flags are fixed to true here, whereas the bottom-right branch of
     * handleMainMenuClick reads them from the user's DEMenuUpdates.
     */
    public Intent getDocumentsIntent(Activity act)
    {
        Intent intent = new Intent(act, DENotificationContactListView.class);
        intent.putExtra("isStudentLogin", false);
        intent.putExtra("enable.send", true);
        intent.putExtra("enable.send.audio", true);
        intent.putExtra("notification.send.student", true);
        intent.putExtra("openChannelByName", "Documentação");

        return intent;
    }

    /**
     * Asks the gateway for the responsible's full document list and acts on each entry whose title
     * equals documentTitle exactly. If several entries match, each one is opened in turn. If none
     * match, or the response has no "data", nothing happens.
     */
    protected void openDocumentByTitle(final Activity act, final String documentTitle)
    {
        new DEServiceGenericResponsible(act) {

            @Override
            public void fillServiceParameters() throws JSONException {
                serviceAddress = DEConnectionManager.getBaseGatewayAddress()+ "services/gateway.php";
                serviceClassName = "responsible";
                serviceMethodName = "getDocuments";
            }

            @Override
            public void onResponseOk(JSONObject response) throws JSONException {

                if(response.has("data")) {

                    // The list sits two levels deep, under data.data of the response.
                    JSONArray documentsList  = response.getJSONObject("data").getJSONArray("data");

                    for(int i = 0; i<documentsList.length(); i++) {

                        JSONObject doc = documentsList.getJSONObject(i);
                        // getString throws JSONException when a key is absent, which ends the loop
                        // for the remaining entries.
                        String title = doc.getString("title");
                        if(title != null && title.equals(documentTitle))
                        {
                            final String mimeType = doc.getString("mimeType");
                            // There are three cases: "text/plain" is shown in the in-app text
                            // viewer, "html/link" opens in the browser, and any other mime type is
                            // treated as a downloadable file.
                            switch (mimeType) {
                                case "text/plain":
                                    Intent intent = new Intent(act, DETextDocumentView.class);
                                    intent.putExtra("textContent", doc.getString("documentText"));
                                    act.startActivity(intent);
                                    break;
                                case "html/link":
                                    String url = doc.getString("documentLink");
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    act.startActivity(browserIntent);
                                    break;
                                default:
                                    final String fileName = doc.getString("fileName");
                                    final String documentURL = doc.getString("documentURL");

                                    // The download target is derived from the file name and mime
                                    // type, so a copy downloaded earlier is reused instead of
                                    // being fetched again.
                                    final File file = DEFileManager.doCreateDownloadFile(act, fileName, mimeType);
                                    if (file.exists()) {
                                        // Any mime type containing "pdf" goes to the PDF viewer.
                                        // Everything else is assumed to be an image.
                                        if (mimeType.contains("pdf")) {
                                            DEDocumentsView.openPDF(act, file);
                                        } else {
                                            DEImage image = new DEImage();
                                            image.loadImageIfExists(file, 2000);
                                            image.showInImageViewer(act, BuildConfig.APPLICATION_ID);
                                        }
                                    } else {
                                        // The toast is shown before the asynchronous download
                                        // starts, so the user gets feedback while waiting.
                                        Toast.makeText(act, R.string.msg_downloading_file, Toast.LENGTH_SHORT).show();

                                        // Downloads documentURL into the same file, then opens it
                                        // the same way as the cached branch. The PDF path takes
                                        // the file reported by the downloader, while the image
                                        // path reads the local file directly.
                                        new DEServiceCallerFileGet(act, documentURL, file) {
                                            @Override
                                            public void onServiceFinished(DEServiceResponse response, JSONObject data) throws Exception {
                                                if (mimeType.contains("pdf")) {
                                                    DEDocumentsView.openPDF(act, getDownloadedFile().getFile());
                                                } else {
                                                    DEImage image = new DEImage();
                                                    image.loadImageIfExists(file, 2000);
                                                    image.showInImageViewer(act, BuildConfig.APPLICATION_ID);
                                                }
                                            }

                                            @Override
                                            public JSONObject getInputServiceParameter() throws Exception {
                                                return null;
                                            }
                                        }.doExecute();
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }.doExecute();
    }

    /**
     * Opens the document stored under this exact title through the same lookup as the other
     * shortcuts.
     */
    protected void openStudentBadge(Activity act)
    {
        openDocumentByTitle(act, "Carteirinha do Aluno");
    }

    @Override
    public void setupMainMenu(final Activity act, final DEMenuUpdates mup)
    {
        // The base menu is built first, and the listeners and tile changes below replace parts of
        // it.
        super.setupMainMenu(act, mup);

        ImageView extrasButton = (ImageView)act.findViewById(R.id.imageExtras);
        extrasButton.setBackgroundColor(Color.TRANSPARENT);

        act.findViewById(R.id.shortcut_classroom).setVisibility(View.VISIBLE);
        act.findViewById(R.id.shortcut_classroom_separator).setVisibility(View.VISIBLE);

        ((LinearLayout) act.findViewById(R.id.shortcut_classroom)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The classroom shortcut always opens this fixed address, using the clicked view's
                // context.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ead.school-network.example"));
                v.getContext().startActivity(browserIntent);
            }
        });

        ((LinearLayout)act.findViewById(R.id.customShortcut1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStudentBadge(act);
            }
        });

        ((LinearLayout)act.findViewById(R.id.customShortcut2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocumentByTitle(act, "Grade de Horários do Aluno");
            }
        });

        ((LinearLayout)act.findViewById(R.id.customShortcut3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The qualified super call uses the base class's documents intent, not the
                // override above that forces the send flags on.
                Intent intent = DEWhiteLabelRedeDaltro.super.getDocumentsIntent(act);
                act.startActivity(intent);
            }
        });

        ((LinearLayout)act.findViewById(R.id.customShortcut4)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDocumentByTitle(act, "Loja");
            }
        });

        // Priority: a financial responsible sees the financial tile even when also a student, a
        // student sees the report card, and everyone else sees documents. handleMainMenuClick
        // checks the roles in the same order.
        if(mup.isFinancialResponsible())
        {
            ((DETextView) act.findViewById(R.id.titleBottomRight)).setText(R.string.menu_finacial);
            ((ImageView)act.findViewById(R.id.imageBottomRight)).setImageResource(R.drawable.ic_main_financial);
        }
        else if(mup.isStudentLogin())
        {
            ((DETextView) act.findViewById(R.id.titleBottomRight)).setText(R.string.title_report_card);
            ((ImageView)act.findViewById(R.id.imageBottomRight)).setImageResource(R.drawable.ic_main_report_card);
        }
        else
        {
            ((DETextView) act.findViewById(R.id.titleBottomRight)).setText(R.string.documents);
            ((ImageView)act.findViewById(R.id.imageBottomRight)).setImageResource(R.drawable.ic_main_documents);
        }

    }

    /**
     * Only the bottom-right tile is handled here. Every other id goes to a new default instance
     * rather than super, so any overridable method the default calls runs its own version and not
     * this class's.
     */
    public Intent handleMainMenuClick(Activity act, int id, DEMenuUpdates mup)
    {
        switch (id) {
            case R.id.menuBottomRight:
                if (mup.isFinancialResponsible()) {
                    Intent finance = new Intent(act, DEEmbedUI5.class);
                    finance.putExtra("initialView", "sophiaFinancial");
                    return finance;
                }
                else if (mup.isStudentLogin())
                {
                    Intent rep = new Intent(act, DEEmbedUI5.class);
                    rep.putExtra("initialView", "reportCard");
                    return rep;
                }
                else
                {
                    Intent intent = new Intent(act, DENotificationContactListView.class);
                    // This branch is reached only when isStudentLogin is false, so this extra is
                    // always false here.
                    intent.putExtra("isStudentLogin", mup.isStudentLogin());
                    intent.putExtra("enable.send", mup.isEnableSendNotification());
                    intent.putExtra("enable.send.audio", mup.isEnableSendAudio());
                    intent.putExtra("notification.send.student", mup.isEnableNotificationSendStudent());
                    intent.putExtra("openChannelByName", "Documentação");

                    return intent;
                }
        }

        // Also reached for menuBottomRight? No: each of its branches returns, so only other ids
        // get here.
        return DEWhiteLabelFactory.getWhiteLabelDefault().handleMainMenuClick(act, id, mup);
    }

    public void handleMainMenuNotificationUpdate(Activity act, DEMenuUpdates mup)
    {
        super.handleMainMenuNotificationUpdate(act, mup);

        // The badge depends only on the student flag, not on the financial check that decides the
        // tile's label.
        if(mup.isStudentLogin())
            setNotificationUpdate((DETextView) act.findViewById(R.id.notificationBottomRight), mup.getReportCardCount());
        else
            setNotificationUpdate((DETextView) act.findViewById(R.id.notificationBottomRight), 0); //Don't show
    }

    /**
     * Returns true only when the dialog is actually shown. Any exception, including a missing
     * preference value or due date, is swallowed and gives false.
     */
    @Override
    public boolean showCustomPopups(final Activity act, DEMenuUpdates mup) {
        try {
            if (mup.isFinancialResponsible()) {

                String savedDate = DEUserPreferences.getString(act, LAST_INVOICE_MESSAGE);
                DEDate date = new DEDate();
                String today = date.toString();
                if (!savedDate.equals(today)) {

                    // The date is saved before the message is chosen, so a day with no due date in
                    // range still counts as done and the check is not repeated until the date
                    // changes.
                    DEUserPreferences.setString(act, LAST_INVOICE_MESSAGE, today);

                    // The due date and the DEDate values are compared as strings, so both must use
                    // the same toString format.
                    String nextDueDate = mup.getNextDueDate().toString();
                    AlertDialog dialog =  new AlertDialog.Builder(act).create();
                    dialog.setTitle(act.getResources().getString(R.string.payment_alert_title));
                    dialog.setCancelable(true);

                    // The cancel button does nothing beyond the dialog's own dismissal.
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, act.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, act.getResources().getString(R.string.invoice_pay),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the same financial view as the bottom-right tile.
                                    Intent finance = new Intent(act, DEEmbedUI5.class);
                                    finance.putExtra("initialView", "sophiaFinancial");
                                    act.startActivity(finance);
                                }
                            });

                    String message = "";

                    // The date is advanced one day per step for up to three days. Example: today D
                    // with the due date at D+2 fails the D check, fails the D+1 check, then
                    // matches D+2 and picks payment_due_2_day. A due date of D+4, or one already
                    // past, leaves the message empty.
                    if(nextDueDate.equals(today))
                    {
                        message = act.getResources().getString(R.string.payment_due_today);

                    }
                    else
                    {
                        date.doNextDay();
                        if(date.toString().equals(nextDueDate))
                            message = act.getResources().getString(R.string.payment_due_tomorrow);
                        else
                        {
                            date.doNextDay();
                            if(date.toString().equals(nextDueDate))
                                message = act.getResources().getString(R.string.payment_due_2_day);
                            else
                            {
                                date.doNextDay();
                                if(date.toString().equals(nextDueDate))
                                    message = act.getResources().getString(R.string.payment_due_3_day);
                            }
                        }
                    }

                    // With no message, no dialog appears, but today has already been saved above.
                    if(!message.isEmpty())
                    {
                        dialog.setMessage(message);
                        dialog.show();
                        return true;
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }

        // Reached when the user is not a financial responsible, was already checked today, has no
        // due date within three days, or an exception occurred.
        return false;
    }
}
