package com.evmevex.zakirnaik;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * A popup beside an anchor view. The subclass builds its content in onCreate(), which
 * showLikeQuickAction() calls before showing it; dismiss() or a touch outside closes it.
 */
public abstract class BetterPopupWindow {

	protected final View anchor;
	private final PopupWindow window;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
	}

	protected abstract void onCreate();

	public void setContentView(View root) {
		window.setContentView(root);
	}

	public void showLikeQuickAction() {
		onCreate();
		window.setWidth(LayoutParams.WRAP_CONTENT);
		window.setHeight(LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		// With a background set, a touch outside the popup dismisses it.
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
