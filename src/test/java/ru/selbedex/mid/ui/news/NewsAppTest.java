package ru.selbedex.mid.ui.news;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.selbedex.mid.AppTest;
import ru.selbedex.mid.Device;
import ru.selbedex.mid.R;
import ru.selbedex.mid.ui.MainActivity;

/** A new user from the launcher to home, with the reference sync done, then the news screen. */
public abstract class NewsAppTest extends AppTest {

    protected void openNews() throws Exception {
        device.launch();
        device.answerPermissions(true);
        for (String text : new String[]{"Я принимаю условия использования", "Принять", "Пропустить", "Автоматически", "Обновить", "ОК"})
            tapWhenShown(text);
        device.waitFor("home", () -> device.top() instanceof MainActivity && !Device.shown("ОК"));
        Device.tap("Новости");
        device.waitFor("news", () -> device.top() instanceof NewsActivity && !column(R.id.title).isEmpty());
    }

    protected void tapWhenShown(String text) throws Exception {
        device.waitFor(text);
        Device.tap(text);
    }


    /** The texts of this view in the news list's rows, top down ("" where it is hidden). */
    protected List<String> column(int id) {
        ViewGroup list = device.top().findViewById(R.id.recycler_news);
        List<String> texts = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
        }
        return texts;
    }
}
