package com.zalrato.common.services;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.parents.GatewayRule;
import com.zalrato.parents.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class DEServiceCallerTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("services.json");

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    private DEServiceCaller call(String method) {
        DEServiceCaller caller = new DEServiceCaller(activity, "responsible", method) {
            @Override
            public JSONObject getInputServiceParameter() throws Exception {
                return new JSONObject().put("idStudent", 7);
            }

            @Override
            public void onServiceFinished(DEServiceResponse response, JSONObject json) {
                // optJSONObject gives null when "data" is missing or not an object, so a failed
                // call records "finished null".
                events.add("finished " + json.optJSONObject("data"));
            }
        };
        caller.setServiceCallback(new DEServiceCaller.ServiceCallback() {
            public void onServiceStart(DEServiceCaller c) { events.add("start"); }
            public void onServiceCancel(DEServiceCaller c) { events.add("cancel"); }
            public void onServiceFinish(DEServiceCaller c) { events.add("finish"); }
        });
        caller.doExecute();
        // Waiting on "finish" is enough because it is the last of the three events, as the first
        // test asserts.
        waitUntil(() -> events.contains("finish"));
        return caller;
    }

    @Test
    public void postsTheCallAndReportsStartFinishedFinish() {
        DEUserPreferences.setRegisterCode(activity, "ABC123");
        DEServiceCaller caller = call("getGrades");
        assertEquals(List.of("start", "finished {\"grade\":9}", "finish"), events);
        assertTrue(caller.getServiceResponse().isResponseOk());
        assertFalse(caller.isExecuting());
        GatewayStub.Call sent = gateway.stub.calls("responsible", "getGrades").get(0);
        assertEquals("/services/gateway.php", sent.path);
        assertEquals("ABC123", sent.registerCode);
        assertEquals(Map.of("idStudent", 7L), sent.parameters);
    }

    @Test
    public void serverErrorsKeepTheirMessageAndNoInternetGetsTheAppsOwn() {
        DEServiceError error = call("fail").getServiceResponse().getServiceError();
        assertEquals("ER77", error.getCode());
        assertFalse(error.isErrorMapped());
        assertEquals("Falhou", error.getMappedErrorMessage(activity));

        events.clear();
        // Port 1 on loopback refuses the connection, which the caller reports as no internet;
        // GatewayRule resets the address before the next test.
        DEConnectionManager.GATEWAY_ADDRESS = "http://127.0.0.1:1/";
        DEServiceError offline = call("getGrades").getServiceResponse().getServiceError();
        assertEquals("Internal.Error.NoInternet", offline.getCode());
        assertTrue(offline.isErrorMapped());
        assertEquals(activity.getString(R.string.msg_err_network), offline.getMappedErrorMessage(activity));
        // Index 1 is used because events was cleared and index 0 holds "start".
        assertEquals("finished null", events.get(1));
    }

    @Test
    public void failedDownloadLeavesNoFile() {
        File target = new File(activity.getFilesDir(), "missing.pdf");
        DEServiceCallerFileGet get = new DEServiceCallerFileGet(activity, gateway.stub.baseAddress() + "files/missing.pdf", target) {
            @Override
            public JSONObject getInputServiceParameter() {
                return null;
            }

            @Override
            public void onServiceFinished(DEServiceResponse response, JSONObject json) {
                // No ServiceCallback is set here, so onServiceFinished is what signals the end.
                events.add("finish");
            }
        };
        get.doExecute();
        waitUntil(() -> events.contains("finish"));
        assertFalse(get.getServiceResponse().isResponseOk());
        // The failed download must not leave the target file behind.
        assertFalse(target.exists());
    }
}
