/*
 * Base class for content fragments. It reads an optional content id from the fragment arguments
 * and provides default hooks for the title, app bar elevation, tabs and state saving that
 * subclasses override. Subclasses put values into savedState in saveState and read them back in
 * restoreState.
 */
package tv.tok.realmadridchina.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.ui.activities.BaseActivity;

public abstract class BaseContentFragment extends Fragment {
    
    protected final Bundle savedState = new Bundle();
    
    public final String getContentId() {
        final Bundle arguments = getArguments();
        // Returns null when the fragment has no arguments or the arguments carry no contentId
        // string.
        return arguments == null ? null : arguments.getString("contentId");
    }

    public String getTitle(Context context) {
        return null;
    }

    public float getAppBarElevation(Context context) {
        return context.getResources().getDimension(R.dimen.appbar_elevation);
    }

    public BaseActivity.MenuAction[] getTabs(Context context) {
        return null;
    }

    public void saveState() {}

    public void restoreState() {}

}
