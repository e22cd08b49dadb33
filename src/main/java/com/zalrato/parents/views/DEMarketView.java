package com.zalrato.parents.views;

import androidx.appcompat.app.AppCompatActivity;

/** The school's store, opened from the main menu and the UI5 pages. */
public class DEMarketView extends AppCompatActivity {
}
