/*
 * Shows one news item in a WebView built from intent extras. HtmlGenerator.generateForNews turns
 * the content, title, image URL, formatted date and image gallery into HTML. The video gallery is
 * added to the surrounding layout after the page finishes loading. Galleries are loaded only for a
 * positive newsItemId; otherwise both lists stay null and are passed on as null.
 */
package ru.selbedex.mid.ui.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Link;
import ru.selbedex.mid.helper.Formatter;
import ru.selbedex.mid.helper.HtmlGenerator;
import ru.selbedex.mid.ui.BaseActivity;

public class NewsItemActivity extends BaseActivity {

    /**
     * Both stay null unless a positive item id is given, and both are read by HtmlGenerator.
     */
    List<Link> imageGallery;
    List<Link> videoGallery;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_item_news);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        Integer newsItemId = i.getIntExtra("newsItemId", 0);
        String newsItemContent = i.getStringExtra("newsItemContent");
        String newsItemTitle = i.getStringExtra("newsItemTitle");
        String newsItemImageUrl = i.getStringExtra("newsItemImageUrl");
        // A missing date extra formats the value 0.
        String newsItemDate = Formatter.formateDate(i.getIntExtra("newsItemDate", 0));

        if (newsItemId > 0) {
            imageGallery = Link.getGalleryImages(newsItemId, "news");
            videoGallery = Link.getGalleryVideo(newsItemId, "news");
        }

        final LinearLayout llweb = this.findViewById(R.id.llweb);

        WebView wv = findViewById(R.id.contentView);

        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        wv.getSettings().setLoadsImagesAutomatically(true);
        // Pages loaded from file URLs may not read other files or other origins.
        wv.getSettings().setAllowFileAccessFromFileURLs(false);
        wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        String data = HtmlGenerator.generateForNews(getApplicationContext(), newsItemContent, newsItemTitle, newsItemImageUrl, newsItemDate, imageGallery);
        // The base URL is the app's cache directory, so relative references in the generated HTML
        // resolve against files there.
        wv.loadDataWithBaseURL("file:///data/data/ru.selbedex.mid/cache/", data, "text/html", "UTF-8", null);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // add the video gallery once the page content has been rendered
                view.postDelayed(new Runnable() {
                    public void run() {
                        // Runs on the UI thread 1000 ms after the page finishes, and adds the
                        // video views into llweb rather than into the page itself.
                        HtmlGenerator.addVideoGallery(getApplicationContext(), videoGallery, llweb);
                    }
                }, 1000);

            }
        });
        // Uses the window background colour so the page blends with the layout around it.
        wv.setBackgroundColor(getResources().getColor(R.color.colorWindowBackground));
    }
}
