package tv.tok.emojicon;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import tv.tok.emojicon.emoji.Emojicon;

/**
 * A grid of emoji; a tap hands the emoji to the listener.
 */
public class EmojiGrid extends GridView {

    public interface OnEmojiSelectedListener {
        void onEmojiSelected(Emojicon emojicon);
    }

    public EmojiGrid(Context context, final Emojicon[] emojicons, final OnEmojiSelectedListener listener) {
        super(context);
        int cell = Math.round(44 * getResources().getDisplayMetrics().density);
        setColumnWidth(cell);
        setNumColumns(AUTO_FIT);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setGravity(Gravity.CENTER);
        setAdapter(new ArrayAdapter<Emojicon>(context, 0, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) convertView;
                if (view == null) {
                    view = new TextView(getContext());
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    view.setGravity(Gravity.CENTER);
                    view.setMinHeight(Math.round(44 * getResources().getDisplayMetrics().density));
                }
                view.setText(getItem(position).getEmoji());
                return view;
            }
        });
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onEmojiSelected(emojicons[position]);
                }
            }
        });
    }
}
