package com.zalrato.parents.views;

import androidx.appcompat.app.AppCompatActivity;

/** The family's cars, opened from the main menu. */
public class DECarListView extends AppCompatActivity {
}
