/*
 * Shows one country from the values passed in the intent: its HTML content with an image gallery
 * in a WebView, a video gallery when online, and a button that opens a menu for the consular link.
 * onCreate stores the link in countryLinkConsul, and onContextItemSelected later opens or copies
 * it.
 */
package ru.selbedex.mid.ui.information;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import ru.selbedex.mid.R;
import ru.selbedex.mid.db.model.Link;
import ru.selbedex.mid.helper.HtmlGenerator;
import ru.selbedex.mid.helper.NetworkHelper;
import ru.selbedex.mid.helper.ToastHelper;
import ru.selbedex.mid.ui.BaseActivity;

public class InformationCountryItemActivity extends BaseActivity {

    private String countryLinkConsul;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_item_country);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("countryName"));
        }
        String content = getIntent().getStringExtra("countryContent");
        // A missing ID reads as 0, which skips both gallery lookups and leaves images and video
        // null.
        Integer countryID = getIntent().getIntExtra("countryID", 0);
        countryLinkConsul = getIntent().getStringExtra("countryLinkConsul");

        LinearLayout llweb = findViewById(R.id.llweb);
        List<Link> images = null, video = null;
        if (countryID > 0) {
            images = Link.getGalleryImages(countryID, "country");
            video = Link.getGalleryVideo(countryID, "country");
        }
        WebView web = findViewById(R.id.contentView);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setPluginState(WebSettings.PluginState.ON);
        web.getSettings().setLoadsImagesAutomatically(true);

        String data = HtmlGenerator.generate(getApplicationContext(), content, images);
        // The base URL points at the app's cache directory, so relative references in the
        // generated HTML resolve there.
        web.loadDataWithBaseURL("file:///data/data/ru.selbedex.mid/cache/", data, "text/html", "UTF-8", null);
        // Videos are added only with a connection; images go into the HTML either way.
        if (NetworkHelper.isConnected(InformationCountryItemActivity.this)) {
            HtmlGenerator.addVideoGallery(getApplicationContext(), video, llweb);
        }

        // The button appears only for a non-null, non-empty link, and a tap opens its context menu
        // rather than the link itself.
        if (countryLinkConsul != null && countryLinkConsul.length() > 0) {
            registerForContextMenu(findViewById(R.id.linkButton));
            Button button = findViewById(R.id.linkButton);
            button.setOnClickListener(view -> openContextMenu(button));
        } else {
            findViewById(R.id.linkButton).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.linkButton) {
            // IDs 1 to 3 match the cases in onContextItemSelected; 3 reaches its default branch,
            // which closes the menu.
            menu.add(Menu.NONE, 1, Menu.NONE, "Перейти на сайт");
            menu.add(Menu.NONE, 2, Menu.NONE, "Скопировать адрес");
            menu.add(Menu.NONE, 3, Menu.NONE, "Отмена");
            menu.setHeaderTitle("Перейти на сайт консульского департамента?");
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Catches failures such as no app being able to open the parsed URI. The error is
                // printed and the user is told.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(countryLinkConsul));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showToast(R.string.error_try_later);
                }
                break;
            case 2:
                // Copies the link as plain text; nothing is copied if the clipboard service is
                // unavailable.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", countryLinkConsul);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                break;
            default:
                closeContextMenu();
                break;
        }
        // Handled items still return the base class result.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Drops menu item 0 and returns true so the menu is still displayed.
        menu.removeItem(0);
        return true;
    }
}
