/*
 * Fetches the responsible's documents in PDF form and builds a DEDocument for each entry of the
 * nested data array in the reply. Results are appended to a list that getDocuments hands out
 * directly, so callers see the same list the loader fills. When the build flavor contains the
 * white-label flavor constant, documents with no title, or whose title contains any of four fixed
 * phrases, are dropped; every other flavor keeps all entries.
 */
package com.zalrato.parents.controlers;

import android.app.Activity;

import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.parents.BuildConfig;
import com.zalrato.parents.models.DEDocument;
import com.zalrato.parents.whitelabel.DEWhiteLabelFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEDocumentsLoader extends DEServiceCaller {

    /**
     * Never reset here, so each handled reply adds to whatever earlier replies left in it.
     */
    private final ArrayList<DEDocument> documents = new ArrayList<>();

    public DEDocumentsLoader(Activity activity) {
        super(activity, "responsible", "getDocuments");
    }

    public ArrayList<DEDocument> getDocuments() {
        return documents;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject();
        result.put("registerCode", getRegisterCode());
        result.put("isPDF", true);

        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject json) throws Exception {
        // The document entries sit under data.data; a missing key makes getJSONObject or
        // getJSONArray throw a JSONException out of this method.
        JSONObject data = json.getJSONObject("data");
        JSONArray documentsData = data.getJSONArray("data");
        for (int i = 0; i < documentsData.length(); i++) {
            DEDocument doc = new DEDocument();
            doc.load(documentsData.getJSONObject(i));
            if (doc.getDocumentLink() != null && !doc.getDocumentLink().isEmpty()) {
                doc.setDocumentLink(doc.getDocumentLink());
            }
            if (doc.getDocumentURL() != null && !doc.getDocumentURL().isEmpty()) {
                doc.setDocumentURL(doc.getDocumentURL());
            }
            // This flavor hides some documents by title
            if (BuildConfig.FLAVOR.contains(DEWhiteLabelFactory.FLAVOR_REDEDALTRO)) {
                final String title = doc.getTitle();
                // For example, a title "Boletim final" contains "Boletim" and is skipped, and a
                // null title is skipped too.
                if (title != null && !title.contains("Loja") && !title.contains("Carteirinha do Aluno") && !title.contains("Grade de Horário") && !title.contains("Boletim")) {
                    documents.add(doc);
                }
            } else {
                this.documents.add(doc);
            }
        }
    }
}
