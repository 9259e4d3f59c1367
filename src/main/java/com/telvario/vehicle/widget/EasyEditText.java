/*
 * An EditText whose value is read trimmed, so input made only of spaces counts as empty. The three
 * constructors pass straight through for code and for layout inflation.
 */
package com.telvario.vehicle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 可以直接取值和判空的输入框
 */
public class EasyEditText extends EditText {

    public EasyEditText(Context context) {
        super(context);
    }

    public EasyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EasyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 去掉首尾空白后的输入内容
     */
    public String getValue() {
        return getText().toString().trim();
    }

    public boolean isEmpty() {
        return getValue().isEmpty();
    }
}
