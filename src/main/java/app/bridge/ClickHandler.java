package app.bridge;

import J0.y_2;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import vip.ntools.app.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int type;
    public final Object target;

    public ClickHandler(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                ((MainActivity) this.target).loadHomePage();
                return;
            case 1:
                J0.d clearDelegate = (J0.d) this.target;
                EditText editText = clearDelegate.i;
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) text.clear();
                    clearDelegate.q();
                    return;
                }
                return;
            case 2:
                ((J0.l_2) this.target).u();
                return;
            case 3:
                y_2 passwordToggle = (y_2) this.target;
                TextView textView = passwordToggle.f;
                if (textView != null) {
                    int i = textView.getSelectionEnd();
                    TextView textView2 = passwordToggle.f;
                    if (textView2 != null && textView2.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        passwordToggle.f.setTransformationMethod(null);
                    } else {
                        passwordToggle.f.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (i >= 0) {
                        passwordToggle.f.setSelection(i);
                    }
                    passwordToggle.q();
                    return;
                }
                return;
            default:
                ((com.google.android.material.datepicker.m_2) this.target).I();
                throw null;
        }
    }
}
