/*
 * Shows a list of news agencies; tapping one opens its URL in an external viewer. Agencies from
 * Agency.getAll are copied into a new list, with a heading row inserted whenever the type changes.
 * The adapter therefore receives headings and agencies mixed in one list. Heading rows carry
 * SUBTITLE_TYPE as their type, which is how the click handler tells them apart from real entries.
 */
package ru.selbedex.mid.ui.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.AgencyAdapter;
import ru.selbedex.mid.db.model.news.Agency;
import ru.selbedex.mid.ui.BaseActivity;

public class NewsAgencyActivity extends BaseActivity {

    /**
     * Marks heading rows; it must differ from every real agency type so that headings are never
     * opened.
     */
    public static final int SUBTITLE_TYPE = -101;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.removeItem(0);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_news_agency);
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_news_agencies));


        List<Agency> src = Agency.getAll();
        List<Agency> agencies = new ArrayList<>();

        if (src != null && src.size() > 0) {
            // Starting at -1 means the first agency always gets a heading, as long as no agency
            // has type -1. Headings are inserted per run of equal types, not per type, so the
            // grouping relies on src being ordered by type. Types 0,0,1 give heading, agency,
            // agency, heading, agency, while 0,1,0 produce three headings.
            int type = -1;
            // insert a subtitle row before each group of agencies of the same type
            for (Agency agency : src) {
                if (agency.getType() == type) {
                    agencies.add(agency);
                } else {
                    type = agency.getType();
                    // Type 0 gets the Russian agencies heading; any other type gets the foreign
                    // agencies heading.
                    if (type == 0) {
                        agencies.add(new Agency(0, "ИНФОРМАЦИОННЫЕ АГЕНТСТВА РОССИИ:", "", "", SUBTITLE_TYPE, "", 0));
                    } else {
                        agencies.add(new Agency(0, "ЗАРУБЕЖНЫЕ ИНФОРМАГЕНСТВА:", "", "", SUBTITLE_TYPE, "", 0));
                    }

                    agencies.add(agency);
                }
            }
        }

        final ListView listView = findViewById(R.id.lvAgency);
        final AgencyAdapter adapterList = new AgencyAdapter(this, agencies);
        listView.setAdapter(adapterList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Agency agency = adapterList.getItem(position);
                // Headings have an empty URL and the subtitle type, so either check skips them; a
                // real agency with an empty URL is also ignored.
                if (!Objects.equals(agency.getUrl(), "") && agency.getType() != SUBTITLE_TYPE) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(agency.getUrl()));
                    startActivity(i);
                }
            }
        });
    }
}
