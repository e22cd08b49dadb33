package com.zalrato.parents.views;

import androidx.appcompat.app.AppCompatActivity;

/** The school's cameras, opened from the main menu and the UI5 pages. */
public class DECamerasView extends AppCompatActivity {
}
