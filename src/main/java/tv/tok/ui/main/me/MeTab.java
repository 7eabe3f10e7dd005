/*
 * Connects the "me" page to MainActivity: the constructor makes one MeFragment, hands it the
 * navigator and FAB, and createFragment returns that same instance on every call. Selecting the
 * tab sets the title and tells the fragment it is shown, and deselecting tells it it is hidden.
 */
package tv.tok.ui.main.me;

import android.annotation.SuppressLint;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;

import tv.tok.R;
import tv.tok.ui.main.MainActivity;

public class MeTab extends MainActivity.Tab {
   private MeFragment fragment;

   @SuppressLint({"ValidFragment"})
   public MeTab(MainActivity activity, MainActivity.Navigator host, FloatingActionButton actionButton) {
      super(activity, host);
      this.fragment = new MeFragment();
      this.fragment.setListener(host);
      this.fragment.setActionButton(actionButton);
   }

   public int getTitleRes() {
      return R.string.toktv_me;
   }

   public int getIconRes() {
      return R.drawable.toktv_me;
   }

   /**
    * Does nothing; MainActivity calls it from onStart and onLeave from onStop.
    */
   public void onEnter() {
   }

   public void onLeave() {
   }

   public Fragment createFragment() {
      return this.fragment;
   }

   public void onSelected() {
      this.host.showTitle(this.activity.getString(R.string.toktv_me));
      this.fragment.onShown();
   }

   public void onDeselected() {
      this.fragment.onHidden();
   }

   /**
    * MainActivity's back handler finishes only when this is true, which here depends on the
    * fragment's confirmLeave.
    */
   public boolean isIdle() {
      return this.fragment == null || this.fragment.confirmLeave();
   }
}
