package com.zalrato.common.util;

import android.content.Intent;

import java.util.Observable;

/** Hands the Intents it is given on to its observers. */
public class DEObservableIntent extends Observable {

    private static final DEObservableIntent instance = new DEObservableIntent();

    public static DEObservableIntent getInstance() {
        return instance;
    }

    public void setIntent(Intent intent) {
        setChanged();
        notifyObservers(intent);
    }
}
