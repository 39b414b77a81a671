/*
 * Shows a list of institutions under a header view, or an error panel naming the address when the
 * list is null or empty. Tapping an institution opens its detail screen with its id and distance.
 * Data arrives through update(), which uses the views made in onCreateView and does nothing once
 * the fragment has no activity.
 */
package ru.selbedex.mid.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.InstitutionAdapter;
import ru.selbedex.mid.db.model.Institution;
import ru.selbedex.mid.ui.institution.InformationInstitutionMidItemActivity;

public class InfoFragment extends Fragment {
    private List<Institution> myInstitutions;
    private String myAddress;
    private View view;
    private ListView lvInstitutions;
    private InstitutionAdapter mAdapter;
    private RelativeLayout rlError;
    private TextView tvError;
    private boolean fromLocatorNotFromList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_information_institution_info, null);
        lvInstitutions = view.findViewById(R.id.lvInstitutions);
        // Because of this header, each list position is one ahead of its adapter position.
        lvInstitutions.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.view_institution_location, lvInstitutions, false));
        Bundle bundle = getArguments();
        fromLocatorNotFromList = false;
        if (bundle != null) {
            // Defaults to false when no arguments were passed.
            fromLocatorNotFromList = bundle.getBoolean("fromLocator");
        }
        rlError = view.findViewById(R.id.rlError);
        tvError = view.findViewById(R.id.tvError);
        return view;
    }

    public void update(List<Institution> list, String address) {
        if (getActivity() == null)
            return;

        myInstitutions = list;
        myAddress = address;

        updateInstitutionInfo(list);
        updateAddress(address);
    }

    private void updateInstitutionInfo(final List<Institution> list) {
        // A null list keeps any earlier adapter, but the list view is hidden below.
        if (list != null) {
            mAdapter = new InstitutionAdapter(getActivity(), list);
            lvInstitutions.setAdapter(mAdapter);
            lvInstitutions.setDividerHeight(0);
            lvInstitutions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position 0 is the header, so tapping list position 3 opens adapter item 2.
                    if (i == 0)
                        return;

                    Institution item = mAdapter.getItem(i - 1);

                    Intent intent = new Intent(getActivity(), InformationInstitutionMidItemActivity.class);
                    intent.putExtra("id", item.getId());
                    intent.putExtra("distance", item.getDistance());
                    startActivity(intent);
                }
            });
        }

        if (list == null || list.isEmpty()) {
            lvInstitutions.setVisibility(View.GONE);
            rlError.setVisibility(View.VISIBLE);
            // The error text shows the address in bold, taken from myAddress, which update() sets
            // before this call.
            tvError.setText(Html.fromHtml(String.format("Список учреждений страны <b>%s</b> временно не доступен", myAddress)));
        } else {
            lvInstitutions.setVisibility(View.VISIBLE);
            rlError.setVisibility(View.GONE);
        }
    }

    private void updateAddress(String address) {
        // A null address leaves the previous text in place.
        if (address != null) {
            TextView mainAddress = view.findViewById(R.id.mainAddress);
            mainAddress.setText(address);
        }
    }
}
