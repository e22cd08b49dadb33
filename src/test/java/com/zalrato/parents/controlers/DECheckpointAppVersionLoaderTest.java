package com.zalrato.parents.controlers;

import static com.zalrato.parents.GatewayRule.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zalrato.parents.GatewayRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class DECheckpointAppVersionLoaderTest {

    @Rule
    public GatewayRule gateway = new GatewayRule("checkpoint.json");

    @Test
    public void handsTheListenerTheVersionCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> codes = new ArrayList<>();
        DECheckpointAppVersionLoader loader = new DECheckpointAppVersionLoader(activity);
        // The wait below ends on the first code this listener receives.
        loader.setVersionCodeListener((versionCode, cx) -> codes.add(versionCode));
        loader.doExecute();
        waitUntil(() -> !codes.isEmpty());

        assertEquals(4315, (int) codes.get(0));
        GatewayStub.Call call = gateway.stub.calls("settingsService", "getCheckpointAppVersion").get(0);
        assertEquals("/services/settingsService.php", call.path);
        // The loader sends "public" as its register code, with the Android platform and a false
        // isSmartSchoolApp flag as parameters.
        assertEquals("public", call.registerCode);
        assertEquals(Map.of("platform", "android", "isSmartSchoolApp", false), call.parameters);
    }
}
