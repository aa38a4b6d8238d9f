// Stand-in for androidx.appcompat.app.AlertDialog and its Builder (appcompat is not served): the
// dialog is the framework's android.app.AlertDialog, and the Builder sets each part on it when it
// creates it.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	/** Keeps the parts, as the library's Builder does, and makes the dialog in create(), on the thread that shows it. */
	public static class Builder {

		private final Context context;
		private final int themeResId;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private int iconId;
		private boolean cancelable = true;
		private DialogInterface.OnCancelListener onCancelListener;
		private final CharSequence[] buttonTexts = new CharSequence[3];
		private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

		public Builder(Context context) {
			this(context, 0);
		}

		public Builder(Context context, int themeResId) {
			this.context = context;
			this.themeResId = themeResId;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int titleId) {
			return setTitle(context.getText(titleId));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(context.getText(messageId));
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setIcon(int iconId) {
			this.iconId = iconId;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			this.onCancelListener = listener;
			return this;
		}

		private Builder setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
			// BUTTON_POSITIVE, NEGATIVE and NEUTRAL are -1, -2 and -3.
			buttonTexts[-which - 1] = text;
			buttonListeners[-which - 1] = listener;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getText(textId), listener);
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			return setNeutralButton(context.getText(textId), listener);
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context, themeResId);
			dialog.setTitle(title);
			dialog.setMessage(message);
			if (view != null) {
				dialog.setView(view);
			}
			if (iconId != 0) {
				dialog.setIcon(iconId);
			}
			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(onCancelListener);
			for (int i = 0; i < 3; i++) {
				if (buttonTexts[i] != null) {
					dialog.setButton(-i - 1, buttonTexts[i], buttonListeners[i]);
				}
			}
			return dialog;
		}

		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
