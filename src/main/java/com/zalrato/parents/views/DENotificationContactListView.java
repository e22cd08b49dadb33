package com.zalrato.parents.views;

import androidx.appcompat.app.AppCompatActivity;

/** The message channels. */
public class DENotificationContactListView extends AppCompatActivity {
}
