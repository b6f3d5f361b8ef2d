/*
 * Shows a single-choice list of the sizes 0 to maxSize with the stored fontSize checked. Picking
 * one stores it in the settings store, turns it into a font scale through AppSettings and closes
 * the list. The dialog is kept in a field so that dismissDialog can close it later.
 */
package app.fontsize;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.util.AppSettings;
import biblia.sagrada.offline.R;

/** Chooses the text size from 0 to maxSize; a choice is stored as fontSize and applied at once. */
public class FontSizeDialog {
	public static final FontSizeDialog INSTANCE = new FontSizeDialog();
	private AlertDialog dialog;

	public void showDialog(final Context context, int option1, int option2, int option3, int option4, String title, int maxSize) {
		final SharedPreferences sp = AppSettings.INSTANCE.getSettingsPrefs(context);
		int size = sp.getInt("fontSize", Integer.parseInt(context.getString(R.string.default_font_size)));
		String[] sizes = new String[maxSize + 1];
		for (int i = 0; i <= maxSize; i++) sizes[i] = String.valueOf(i);
		dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.text_size)
				.setSingleChoiceItems(sizes, size, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						sp.edit().putInt("fontSize", which).apply();
						// The choice becomes the text "1.N" with a float suffix, which
						// Float.parseFloat accepts: choosing 3 gives a scale of 1.3.
						AppSettings.INSTANCE.setFontScale(context, context.getResources().getConfiguration(), Float.parseFloat("1." + which + "f"));
						dialogInterface.dismiss();
					}
				})
				.show();
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}
}
