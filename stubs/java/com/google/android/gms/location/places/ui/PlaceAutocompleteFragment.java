package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;

/**
 * Stand-in for Google Places' autocomplete widget (Google's place service is not reachable): a
 * search box with the library's id place_autocomplete_search_input. Google's suggestion list is a
 * service of its own; whoever plays the user hands the picked place to selectPlace.
 */
public class PlaceAutocompleteFragment extends Fragment {
    private EditText searchInput;
    private AutocompleteFilter filter;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        searchInput = new EditText(inflater.getContext());
        searchInput.setId(getResources().getIdentifier("place_autocomplete_search_input", "id", getActivity().getPackageName()));
        searchInput.setHint("Cari alamat");
        searchInput.setSingleLine(true);
        view.addView(searchInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    public void setFilter(AutocompleteFilter filter) {
        this.filter = filter;
    }

    public AutocompleteFilter getFilter() {
        return filter;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public void setText(CharSequence text) {
        searchInput.setText(text);
    }

    /**
     * The user picked this place from the suggestions.
     */
    public void selectPlace(Place place) {
        searchInput.setText(place.getName());
        if (listener != null) {
            listener.onPlaceSelected(place);
        }
    }
}
