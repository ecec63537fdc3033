/*
 * Text field that reopens the soft keyboard when its window regains focus while the field is
 * focused and visible, and lets callers show or hide the keyboard on demand. Showing is posted to
 * the view's queue. The posted task first tries a non-public InputMethodManager method found by
 * reflection and falls back to the public showSoftInput. A static holder looks up the hidden
 * methods once and is shared by all instances. Any method it cannot find stays null, and its
 * invoker then does nothing.
 */
package com.landatro.mobilemrb.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.ResultReceiver;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.lang.reflect.Method;

public class EditTextForSearch extends EditText {
	/**
	 * Built once when the class initializes, so the reflective lookups are not repeated for each
	 * instance.
	 */
	static final HiddenMethods hiddenMethods;
	static {
		hiddenMethods = new HiddenMethods();
	}

	public EditTextForSearch(Context context) {
		super(context);
	}

	public EditTextForSearch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextForSearch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if (hasWindowFocus) {
			// Both focus and visibility are required; otherwise regaining window focus shows no
			// keyboard.
			if (hasFocus() && getVisibility() == View.VISIBLE) {
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(this, 0);
			}
		}
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		return super.requestFocus(direction, previouslyFocusedRect);
	}

	/**
	 * Runs on the view's handler after setImeVisibility(true) posts it, and skips the request when
	 * the service is unavailable.
	 */
	private Runnable showImeTask = new Runnable() {
		public void run() {
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				hiddenMethods.showSoftInput2(imm, EditTextForSearch.this, 0);
			}
		}
	};

	public void setImeVisibility(boolean visible) {
		if (visible) {
			post(showImeTask);
		} else {
			// Removing a pending show first keeps a show posted just before this hide from
			// reopening the keyboard afterwards.
			removeCallbacks(showImeTask);
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	private static class HiddenMethods {
		private Method beforeTextChangedMethod;
		private Method afterTextChangedMethod;
		private Method ensureImeVisibleMethod;
		private Method showSoftInputUncheckedMethod;

		/**
		 * getDeclaredMethod finds methods declared on AutoCompleteTextView itself at any access
		 * level, while getMethod finds only public ones, inherited ones included. setAccessible
		 * allows private ones to be invoked. Each lookup has its own try, so one missing method
		 * leaves the others usable.
		 */
		HiddenMethods() {
			try {
				beforeTextChangedMethod = AutoCompleteTextView.class
						.getDeclaredMethod("doBeforeTextChanged");
				beforeTextChangedMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
			}
			try {
				afterTextChangedMethod = AutoCompleteTextView.class
						.getDeclaredMethod("doAfterTextChanged");
				afterTextChangedMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
			}
			try {
				ensureImeVisibleMethod = AutoCompleteTextView.class
						.getMethod("ensureImeVisible", boolean.class);
				ensureImeVisibleMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
			}
			try {
				showSoftInputUncheckedMethod = InputMethodManager.class
						.getMethod("showSoftInputUnchecked", int.class, ResultReceiver.class);
				showSoftInputUncheckedMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
			}
		}

		/**
		 * Each invoker silently does nothing when its method was not found, and it swallows any
		 * exception thrown by the invoke call.
		 */
		void invokeBeforeTextChanged(AutoCompleteTextView view) {
			if (beforeTextChangedMethod != null) {
				try {
					beforeTextChangedMethod.invoke(view);
				} catch (Exception e) {
				}
			}
		}

		void invokeAfterTextChanged(AutoCompleteTextView view) {
			if (afterTextChangedMethod != null) {
				try {
					afterTextChangedMethod.invoke(view);
				} catch (Exception e) {
				}
			}
		}

		void invokeEnsureImeVisible(AutoCompleteTextView view, boolean visible) {
			if (ensureImeVisibleMethod != null) {
				try {
					ensureImeVisibleMethod.invoke(view, visible);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * The hidden method receives only the flags and a null ResultReceiver, and the view is
		 * used only by the fallback. On success this returns early; if the method is missing or
		 * the call throws, the public showSoftInput runs instead.
		 */
		void showSoftInput2(InputMethodManager imm, View view, int flags) {
			if (showSoftInputUncheckedMethod != null) {
				try {
					showSoftInputUncheckedMethod.invoke(imm, flags, null);
					return;
				} catch (Exception e) {
				}
			}
			imm.showSoftInput(view, flags);
		}
	}
}
