/*
 * Builds a clickable row by inflating an icon-and-label layout into this LinearLayout and filling
 * it from the functionName and functionIcon XML attributes.
 */
package com.meldatra.cut.cut.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldatra.cut.R;

public class FunctionItemView extends LinearLayout {

    private ImageView mIcon;
    private TextView mName;


    public FunctionItemView(Context context) {
        super(context);
        initView(context, null);
    }

    public FunctionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);

    }

    /**
     * Inflating with this as root attaches the layout as children, so findViewById finds them;
     * when built without attributes, mIcon and mName stay null and the layout keeps its own
     * defaults.
     */
    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_function_item, this);
        setClickable(true);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FunctionItemView);
            String name = a.getString(R.styleable.FunctionItemView_functionName);
            mName = findViewById(R.id.name);
            mName.setText(name);

            Drawable icon = a.getDrawable(R.styleable.FunctionItemView_functionIcon);
            mIcon = findViewById(R.id.icon);
            // A missing functionIcon attribute leaves the drawable the layout declares.
            if (icon != null) {
                mIcon.setImageDrawable(icon);
            }
            a.recycle();
        }
    }
}
