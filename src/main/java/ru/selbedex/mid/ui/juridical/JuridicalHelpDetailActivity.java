/*
 * Shows the legal-aid institutions for one location chosen in JuridicalHelpCityListActivity. The
 * countryID and location extras select the institutions through
 * InstitutionLegal.getItemsByLocation. The location name becomes the title, and an empty-list
 * message is shown when the query returns nothing.
 */
package ru.selbedex.mid.ui.juridical;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.adapter.JuridicalHelpDetailAdapter;
import ru.selbedex.mid.db.model.InstitutionLegal;
import ru.selbedex.mid.ui.BaseActivity;

public class JuridicalHelpDetailActivity extends BaseActivity {
    private TextView mEmptyTextView;
    private ListView mListView;

    /**
     * These defaults are used when the intent carries no extras; the query then runs with 0 and
     * the placeholder name.
     */
    private long mCountryId = 0;
    private String mCityName = "Неизвестный город";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_juridical_help_detail);
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCountryId = extras.getLong("countryID", 0);
            mCityName = extras.getString("location");
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(mCityName);

        initViews();
    }

    private void initViews() {
        mEmptyTextView = findViewById(R.id.jp_empty_list);
        mListView = findViewById(R.id.jp_listView);

        List<InstitutionLegal> institutions = InstitutionLegal.getItemsByLocation(mCountryId, mCityName);

        final JuridicalHelpDetailAdapter adapter = new JuridicalHelpDetailAdapter(this, institutions);
        mListView.setAdapter(adapter);
        // Checked once after loading; because the list is never reloaded here, the message is
        // never hidden again.
        if (institutions == null || institutions.size() == 0) {
            mEmptyTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes the menu item with id 0 if present; returning true keeps the menu displayed.
        menu.removeItem(0);
        return true;
    }
}
