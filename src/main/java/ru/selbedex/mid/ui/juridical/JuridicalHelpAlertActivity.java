/*
 * Shows the legal-aid notice that leads into the country list. onCreate loads the title and HTML
 * body from the stored LegalAid message and renders the body in a WebView. It then wires the OK
 * button and the never-show-again checkbox. The OK button opens JuridicalHelpCountryListActivity,
 * and the checkbox writes the inverse of its state to MySharedPreferences, so the stored flag
 * means "keep showing the notice".
 */
package ru.selbedex.mid.ui.juridical;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.LegalAid;
import ru.selbedex.mid.helper.MySharedPreferences;
import ru.selbedex.mid.ui.BaseActivity;

public class JuridicalHelpAlertActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Base URL for the WebView, so relative links and images in the HTML resolve against the app's
     * assets folder.
     */
    private static final String ASSET_PATH = "file:///android_asset/";
    private static final String TEXTHTML = "text/html";
    private static final String UTF = "\"UTF-8\"";

    private String mTitle;
    /**
     * Starts empty so the page still renders the wrapper markup when no message text is stored.
     */
    private String mHtmlText = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_juridical_help_alert);
        super.onCreate(savedInstanceState);

        // initData must run before the title is set, because it is what fills mTitle.
        initData();
        if(getSupportActionBar()!=null) getSupportActionBar().setTitle(mTitle);
        initViews();
        initListeners();
    }

    private void initData() {
        mTitle = getString(R.string.title_information_juridical_help);

        // Title and body fall back separately: a message with a name but no text keeps the empty
        // body, and a null message keeps both defaults.
        LegalAid legalAid = LegalAid.getMessage();
        if(legalAid!=null && !TextUtils.isEmpty(legalAid.getName())) {
            mTitle = legalAid.getName();
        }

        if(legalAid!=null && !TextUtils.isEmpty(legalAid.getInformation())) {
            mHtmlText = legalAid.getInformation();
        }
    }

    private void initViews() {
        WebView webView = findViewById(R.id.juridical_help_alert);
        // The stored text is only a fragment, so it is wrapped between the html_start and html_end
        // string resources to form a full page.
        webView.loadDataWithBaseURL(ASSET_PATH
                , "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                        getString(R.string.html_start) +
                        mHtmlText +
                        getString(R.string.html_end
                        ), TEXTHTML, UTF, null);
        // Transparent so the window background shows through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    private void initListeners() {

        Button btnOK = findViewById(R.id.button_ok);
        btnOK.setOnClickListener(this);

        CheckBox checkBox = findViewById(R.id.checkbox_never_show_again);
        checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_ok) {
            startActivity(new Intent(this, JuridicalHelpCountryListActivity.class));
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Checked means never show again, so the preference gets the negation: checking stores
        // false and unchecking stores true.
        MySharedPreferences.setShowJuridicalHelpAlert(this, !isChecked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Drops the menu item with id 0 if there is one; returning true keeps the menu displayed.
        menu.removeItem(0);
        return true;
    }

}
