package com.zalrato.parents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrato.common.services.DEConnectionManager;
import com.zalrato.parents.views.DEInitialView;
import com.zalrato.parents.views.DELoginEmailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import gateway.GatewayStub;

/**
 * The app's start, with Robolectric as its host (README): starts the server stand-in on
 * localhost:8080 with the data in stubs/, launches DEInitialView, logs in with the e-mail and
 * password given (-Demail, -Dpassword; the demo login of stubs/data.json by default) and prints
 * each screen it reaches with the texts it shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class DEAppStart {

    @Test
    public void start() throws Exception {
        GatewayStub stub = GatewayStub.fromFiles(new File("stubs/data.json"), new File("stubs/files"));
        stub.start(8080);
        DEConnectionManager.GATEWAY_ADDRESS = "http://localhost:8080/";
        try {
            Activity screen = Robolectric.buildActivity(DEInitialView.class).setup().get();
            for (int screens = 0; screen != null && screens < 5; screens++) {
                settle();
                print(screen);
                if (screen instanceof DELoginEmailView) {
                    ((EditText) screen.findViewById(R.id.emailInput)).setText(System.getProperty("email", "demo@escola.example"));
                    ((EditText) screen.findViewById(R.id.passwordInput)).setText(System.getProperty("password", "demo"));
                    System.out.println("   (entrando como " + System.getProperty("email", "demo@escola.example") + ")");
                    screen.findViewById(R.id.de_login_email_button).performClick();
                    settle();
                }
                Intent next;
                do { // permission requests have no screen of the app
                    next = shadowOf(screen).getNextStartedActivity();
                } while (next != null && next.getComponent() == null);
                screen = next == null ? null : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        } finally {
            stub.stop();
        }
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "   ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
