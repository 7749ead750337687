/*
 * Sets a LabelEditText to INPUTTYPE_NUMBERCHAR_PASSWORD and checks, through its private
 * m_editText, that the inner EditText masks what is typed.
 */
package com.bratara.MTSafe.widgets;

import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The labelled input field of the forms. */
@RunWith(RobolectricTestRunner.class)
public class LabelEditTextTest {

    @Test
    public void digitPasswordIsMasked() {
        LabelEditText field = new LabelEditText(RuntimeEnvironment.getApplication());
        field.setEdInputType(LabelEditText.INPUTTYPE_NUMBERCHAR_PASSWORD); // as the tracker password screen sets it
        EditText edit = ReflectionHelpers.getField(field, "m_editText");
        // Masking is judged by the transformation method, which is what replaces the characters on
        // screen.
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
