/*
 * Shows one category: its name as a header and its content rendered by HtmlGenerator as HTML in a
 * WebView, together with the category's image gallery. Once the page has loaded, the video gallery
 * is added to the llweb layout after a one-second delay. The category comes from the "categoryId"
 * intent extra, and a missing or unknown category falls back to a "not found" string.
 */
package ru.selbedex.mid.ui.information;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Category;
import ru.selbedex.mid.db.model.Link;
import ru.selbedex.mid.helper.HtmlGenerator;
import ru.selbedex.mid.ui.BaseActivity;

/**
 * Страница Категория (просмотр выбранной категории)
 */
public class InformationCategoryItemActivity extends BaseActivity {

    /**
     * Both galleries are loaded only for a positive categoryId; otherwise they stay null and are
     * passed on as null.
     */
    List<Link> imageGallery;
    List<Link> videoGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_information_category_item);
        super.onCreate(savedInstanceState);

        // A missing extra gives 0, which also skips the gallery lookup below.
        int categoryId = getIntent().getIntExtra("categoryId", 0);
        Category category = Category.get(categoryId);

        // The title is replaced only when the caller passed a name, as both list screens do.
        if (getIntent().hasExtra("CATEGORY_NAME")) {
            setTitle(getIntent().getStringExtra("CATEGORY_NAME"));
        }

        final LinearLayout llweb = findViewById(R.id.llweb);

        if (categoryId > 0) {
            imageGallery = Link.getGalleryImages(categoryId, "category");
            videoGallery = Link.getGalleryVideo(categoryId, "category");
        }

        String name = category != null ? category.getName() : "";
        // The name header is made visible only for a non-empty name, so a missing category leaves
        // it as the layout defines it.
        if (name != null && name.length() > 0) {
            TextView nameView = findViewById(R.id.name);
            nameView.setText(name);
            nameView.setVisibility(View.VISIBLE);
        }

        WebView contentView = findViewById(R.id.contentView);
        contentView.getSettings().setJavaScriptEnabled(true);
        contentView.getSettings().setPluginState(WebSettings.PluginState.ON);
        contentView.getSettings().setLoadsImagesAutomatically(true);
        String html = HtmlGenerator.generate(getApplicationContext(),
                category != null ? category.getContent()
                        : getString(R.string.category_not_found),
                imageGallery);
        // The base URL is the app's cache directory, so relative paths in the generated HTML
        // resolve against files stored there.
        contentView.loadDataWithBaseURL("file:///data/data/ru.selbedex.mid/cache/",
                html, "text/html", "UTF-8", null);
        contentView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The video gallery is added 1000 ms after the page finishes, and is added to
                // llweb rather than to the WebView content.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HtmlGenerator.addVideoGallery(
                                getApplicationContext(),
                                videoGallery,
                                llweb
                        );
                    }
                }, 1000);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes the menu item with id 0, if there is one, and returning true lets the menu still
        // be shown.
        menu.removeItem(0);
        return true;
    }
}
