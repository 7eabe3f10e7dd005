package tv.tok.util;

import android.view.Menu;
import android.view.MenuItem;

public class MenuUtils {

    public static void tintIcons(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getIcon() != null) {
                item.setIcon(DrawableUtils.tint(item.getIcon(), color));
            }
        }
    }
}
