/*
 * Forwards messages, alerts and logOut to the hosting activity through host(), which casts
 * getActivity() to BaseBarActivity, and hides the soft keyboard for one field.
 */
package com.lannemex.usm;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments; the messages and the session's end go through the hosting screen.
 */
public class BaseFragment extends Fragment {

    public ProgressDialog pd;

    /**
     * Valid only while attached to a BaseBarActivity: getActivity() is null after detach, and a
     * host of another type fails the cast.
     */
    private BaseBarActivity host() {
        return (BaseBarActivity) getActivity();
    }

    public void showMessage(String message) {
        host().showMessage(message);
    }

    public void showAlertCancelable(String message) {
        host().showAlertCancelable(message);
    }

    public void logOut() {
        host().logOut();
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
