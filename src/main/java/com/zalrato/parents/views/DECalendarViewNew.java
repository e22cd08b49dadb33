package com.zalrato.parents.views;

import androidx.appcompat.app.AppCompatActivity;

/** The school calendar, opened from the UI5 pages. */
public class DECalendarViewNew extends AppCompatActivity {
}
