package com.zalrato.parents;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.common.services.DEServiceCaller;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import gateway.GatewayStub;

/** Runs the gateway stand-in on a free loopback port with a test data file, and waits on the app. */
public class GatewayRule extends ExternalResource {

    public GatewayStub stub;
    private final String dataFile;

    /** dataFile: a file of src/test/resources/data. */
    public GatewayRule(String dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    protected void before() throws Exception {
        // what a test's fields started ends first, away from this test's server
        settle();
        // FileProvider keeps the first test's data folder in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        String json = new String(Files.readAllBytes(new File("src/test/resources/data", dataFile).toPath()), StandardCharsets.UTF_8);
        stub = new GatewayStub(json, new File("stubs/files"));
        stub.start(0);
        DEConnectionManager.GATEWAY_ADDRESS = stub.baseAddress();
    }

    @Override
    protected void after() {
        // the calls that the test left running answer now, and not into the next test
        settle();
        stub.stop();
    }

    /** Lets every call started so far answer, and the main looper run what they posted. */
    public static void settle() {
        waitUntil(() -> servicesIdle() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static boolean servicesIdle() {
        try {
            Field field = DEServiceCaller.class.getDeclaredField("executor");
            field.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
            return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
