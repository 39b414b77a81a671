/*
 * Shows one help category as HTML in a WebView, picked by the "categoryId" extra. The page title
 * comes from the "title" extra, or from the category name when that extra is missing or empty. The
 * page body is built from the bundled style.css asset, an override for h1, the category name as a
 * heading and the category's stored HTML content. An id of 0 stops setup early and leaves the page
 * unfilled.
 */
package ru.selbedex.mid.ui.settings;

import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Category;
import ru.selbedex.mid.ui.BaseActivity;

public class SettingsHelpFaqActivity extends BaseActivity {

    private int categoryId;
    private String title = "";
    /**
     * Extra key shared with callers through getCategoryIdText, so both sides use the same name.
     */
    private static final String CATEGORY_ID_TEXT = "categoryId";

    public static String getCategoryIdText() {
        return CATEGORY_ID_TEXT;
    }

    @Override
    protected void onCreate(Bundle b) {
        setContentView(R.layout.activity_settings_help_faq);
        super.onCreate(b);

        // Zero, which is also the result when the extra is absent, returns before the title is set
        // and the WebView is filled.
        categoryId = getIntent().getIntExtra(CATEGORY_ID_TEXT, 0);
        if (categoryId == 0) {
            return;
        }
        // May return null; both the title fallback and the page body then use empty text instead
        // of the category's fields.
        Category category = Category.get(categoryId);
        title = getIntent().getStringExtra("title");
        if (title == null || title.equals("")) {
            if (category != null) {
                title = category.getName();
            } else {
                title = "";
            }
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLoadsImagesAutomatically(true);

        try {
            // available() is used as the full file size and read() is called only once, on the
            // assumption that a local asset returns all of its bytes in one read.
            InputStream is = getAssets().open("style.css");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Decodes with the platform default charset, while the page is declared as UTF-8.
            String css = new String(buffer);
            // The h1 rule comes after the asset CSS and uses !important, so it overrides any h1
            // styling in style.css.
            String content = "<html>\n" +
                             "<head>\n" +
                             "<style type=\"text/css\">\n" +
                             css +
                             "h1{ text-align: left !important; font-size: 16px !important; }" +
                             "</style>\n" +
                             "</head>\n" +
                             "<body>\n" +
                             "<h1>" + (category == null ? "" : category.getName()) + "</h1>" +
                             (category != null ? category.getContent() : "") +
                             "</body>\n" +
                             "</html>";
            // Relative links in the category content resolve against this cache directory base
            // URL.
            webView.loadDataWithBaseURL("file:///data/data/ru.selbedex.mid/cache/", content, "text/html", "UTF-8", null);
        } catch (IOException e) {
            // A missing or unreadable style.css becomes an unchecked exception thrown from
            // onCreate.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        return true;
    }
}
