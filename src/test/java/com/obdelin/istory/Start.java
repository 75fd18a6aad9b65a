package com.obdelin.istory;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): launches the app under Robolectric as Android would, against the replacement server in
 * stubs/, and prints what the home screen shows. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity main = Host.launch();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        Host.until(() -> list.getAdapter().getItemCount() > 6);
        System.out.println("==== 首页 ====");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            TextView name = holder.itemView.findViewById(R.id.name);
            System.out.println((holder.getItemViewType() == 20 ? "" : "  ") + name.getText());
        }
        if (main.findViewById(R.id.playing).isShown()) {
            System.out.println("正在播放: " + ((TextView) main.findViewById(R.id.playingnote)).getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("对话框: " + message.getText());
        }
    }
}
