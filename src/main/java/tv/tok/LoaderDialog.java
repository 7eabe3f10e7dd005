/*
 * A progress dialog using a translucent theme that swaps its content for a loader layout and
 * cannot be cancelled; BaseActivity creates one for each showProgress.
 */
package tv.tok;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

public class LoaderDialog extends ProgressDialog {

	public LoaderDialog(Context context) {
		super(context, R.style.TokTv_AppTheme_Translucent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.toktv_dialog_loader);
		this.setCancelable(false);
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}

}
