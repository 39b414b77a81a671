/*
 * Shows the text passed in the CONTENT intent extra under a fixed title, reusing BaseActivity's
 * toolbar and navigation.
 */
package ru.selbedex.mid.ui;

import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import ru.selbedex.mid.R;

public class ContentActivity extends BaseActivity{
    public static final String CONTENT = "content";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so the base class can find the toolbar and
        // navigation views.
        setContentView(R.layout.activity_content);
        super.onCreate(savedInstanceState);
        setTitle("Интернет-ресурсы");
        String content = getIntent().getStringExtra(CONTENT);
        ((TextView)findViewById(R.id.textView)).setText(content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // super is not called, so the navigation toggle item is never added and this removal finds
        // nothing.
        menu.removeItem(0);
        return true;
    }
}
