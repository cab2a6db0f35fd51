/*
 * Chart marker that shows the touched entry's value labelled with the widget name; when the entry
 * carries a date string, the reformatted date is shown above it. The offsets place the marker
 * centred over the point and just above it.
 */
package com.drarator.smartdrivingapp.pojo;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.drarator.smartdrivingapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Custom implementation of the MarkerView.
 */

public class CustomMarkerView extends MarkerView {

    private TextView tvContent;

    private String mWidgetName;


    public CustomMarkerView (Context context, int layoutResource,String nameWidget){
        super(context, layoutResource);
        mWidgetName = nameWidget;
        tvContent = (TextView) findViewById(R.id.tvContent);


    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)

    @Override
    public void refreshContent(Entry e, int dataSetIndex) {

        String valX = "";

        if(e.getData() != null) {
            valX = e.getData().toString();
        }
        // With no entry data, or data whose text is empty, only "name: value" is shown.
        if(valX.isEmpty()){
            tvContent.setText(mWidgetName+": "+e.getVal());
        }else {

            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                Date date = null;

                // The data must match "dd MMM yyyy" with English month names; if parsing fails,
                // the raw data text is shown unchanged.
                date = inputFormat.parse(valX);


                // The output uses the device's default locale and gives the full weekday name with
                // the date.
                valX = new SimpleDateFormat("EEEE, MMM dd, yyyy").format(date);

            } catch (ParseException pe) {
               pe.printStackTrace();

            }


            tvContent.setText(valX + "\n" + "  " + mWidgetName + ": " + e.getVal());
        }

    }

    @Override
    public int getXOffset() {

        // Moving left by half the width centres the marker, so a 200-pixel marker moves 100 pixels
        // left.
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset() {
        return -getHeight();
    }
}
