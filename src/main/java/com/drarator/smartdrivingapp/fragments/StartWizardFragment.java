/*
 * Builds one page of a five-step wizard, showing a header image and a footer image chosen by page
 * index. newInstance stores the index in the fragment's arguments so it survives fragment
 * recreation, onCreate reads it back, and onCreateView inflates the page layout and lets
 * setResources choose the two drawables.
 */
package com.drarator.smartdrivingapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarator.smartdrivingapp.R;

public class StartWizardFragment extends Fragment {

    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";

    int pageNumber;

    /**
     * Use this factory rather than the constructor: onCreate reads getArguments(), which is null
     * when no argument bundle was set.
     */
    public static StartWizardFragment newInstance(int page) {
        StartWizardFragment pageFragment = new StartWizardFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent and returned unattached, so the container that hosts the page
        // does the attaching.
        View view = inflater.inflate(R.layout.promotion_wizard_page, null);
        setResources(pageNumber, view);
        return view;
    }

    private void setResources(int pageNumber, View view) {
        ImageView img_header = (ImageView) view.findViewById(R.id.image_header);
        ImageView img_footer = (ImageView) view.findViewById(R.id.image_footer);

        // Pages 0 to 4 each get their own header and footer pair; any other index leaves both
        // images as the layout defines them.
        switch (pageNumber) {
            case 0:
                img_header.setImageResource(R.drawable.wizard_first_1);
                img_footer.setImageResource(R.drawable.wizard_first_2);
                break;
            case 1:
                img_header.setImageResource(R.drawable.wizard_second_1);
                img_footer.setImageResource(R.drawable.wizard_second_2);
                break;
            case 2:
                img_header.setImageResource(R.drawable.wizard_third_1);
                img_footer.setImageResource(R.drawable.wizard_third_2);
                break;
            case 3:
                img_header.setImageResource(R.drawable.wizard_fourth_1);
                img_footer.setImageResource(R.drawable.wizard_fourth_2);
                break;
            case 4:
                img_header.setImageResource(R.drawable.wizard_fith_1);
                img_footer.setImageResource(R.drawable.wizard_fith_2);
                break;
        }
    }
}
