/*
 * Shows one row per time frame from a list that setTimeFrames replaces whole, reading the title
 * and student name from each frame. The photo lookup in getView goes from an in-memory bitmap to
 * storage to a download. The DEImage's service status keeps rows that are drawn again from
 * starting another download. The download needs an Activity, taken by casting the parent's
 * context, so that cast fails if the list is not hosted in an Activity context.
 */
package com.zalrato.parents.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrato.common.file.DEImage;
import com.zalrato.common.services.DEServiceCallerURLImageGet;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.common.views.DETextView;
import com.zalrato.parents.R;
import com.zalrato.parents.models.DEReportCardTimeFrame;
import com.zalrato.parents.models.DEStudent;

import java.util.ArrayList;
import java.util.List;

/**
 * The report card's time frames, each with its student's name and photo. A photo missing from
 * storage is downloaded once, tagged with its student, reporting to the Activity.
 */
public class DEReportCardAdapter extends BaseAdapter {

    private List<DEReportCardTimeFrame> timeFrames = new ArrayList<>();

    public void setTimeFrames(List<DEReportCardTimeFrame> timeFrames) {
        this.timeFrames = timeFrames;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return timeFrames.size();
    }

    @Override
    public Object getItem(int position) {
        return timeFrames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions within the current list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_report_card, parent, false);
        DEReportCardTimeFrame frame = timeFrames.get(position);
        DEStudent student = frame.getStudent();
        ((DETextView) view.findViewById(R.id.title)).setText(frame.getTitle());
        ((DETextView) view.findViewById(R.id.student_name)).setText(student.getName());
        ImageView photo = view.findViewById(R.id.student_photo);
        DEImage image = student.getImage();
        // A bitmap already in memory is used as is; otherwise storage is tried, and a successful
        // read is shown at once.
        if (image.hasBitmap() || image.loadFromSD(200)) {
            photo.setImageBitmap(image.getBitmapImage());
        } else {
            // Clears the photo of a recycled row while a download is pending or when there is
            // none.
            photo.setImageDrawable(null);
            // Downloads only when no load has begun and the student has a URL; the student is the
            // tag of the call.
            if (image.getServiceStatus() == DEServiceStatus.UNKNOWN && !student.getMediaURL().isEmpty()) {
                image.setServiceStatus(DEServiceStatus.EXCECUTING);
                DEServiceCallerURLImageGet download = new DEServiceCallerURLImageGet((Activity) parent.getContext(), image, student.getMediaURL());
                download.setTag(student);
                download.doExecute();
            }
        }
        return view;
    }
}
