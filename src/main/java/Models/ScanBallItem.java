/*
 * Custom LinearLayout that shows a labelled status ball whose label, fill color and outline color
 * come from XML attributes or setters. The constructor reads the attributes, inflates its layout
 * into itself and draws once; each setter stores its field and calls updateUI(), which pushes the
 * label and colors into the inflated child views. Color names map to circle drawables, and a
 * change from unchecked to checked can play a transition on the green ball.
 */
package Models;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sydedex.hh.gsscanner.R;

public class ScanBallItem extends LinearLayout {

    String scanLabel;
    String ballColor;
    String outlineColor;
    boolean isError;
    boolean isChecked;
    String innerLayoutColor;
    boolean isUIChecked;

    public ScanBallItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScanBallItem, 0, 0);
        scanLabel = a.getString(R.styleable.ScanBallItem_scanLabel);
        ballColor = a.getString(R.styleable.ScanBallItem_ballColor);
        outlineColor = a.getString(R.styleable.ScanBallItem_outlineColor);
        isError = a.getBoolean(R.styleable.ScanBallItem_isError, false);
        isChecked = a.getBoolean(R.styleable.ScanBallItem_isChecked, false);
        // Attribute values are copied into fields before the TypedArray is recycled and returned
        // to the system.
        a.recycle();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this one and updateUI's
        // findViewById calls find them; updateUI must therefore run after this call.
        inflater.inflate(R.layout.layout_scan_ball,this,true);

        updateUI();
    }

    public void updateUI() {
        TextView scanLabelTextView = (TextView) findViewById(R.id.txtScanLabel);
        scanLabelTextView.setText(scanLabel);

        // apply outline color if available
        if(!TextUtils.isEmpty(outlineColor))
            findViewById(R.id.root_layout)
                    .setBackground(ContextCompat.getDrawable(getContext(), getDrawableFromColorString(outlineColor)));

        // apply ball color if available (don't render again if it's already the same)
        if(!TextUtils.isEmpty(ballColor) && ballColor != innerLayoutColor) {
            findViewById(R.id.inner_layout)
                    .setBackground(ContextCompat.getDrawable(getContext(), getDrawableFromColorString(ballColor)));
            // Remembers the color string just applied so the check above skips reapplying it on
            // the next pass.
            innerLayoutColor = ballColor;

            // curiosity, if we're going from unchecked (gray) to checked (green), lets animate the differences
            // to call more attention to the fact that this turned green just now
            if(isChecked != isUIChecked) {
                Drawable background = findViewById(R.id.inner_layout).getBackground();
                if (background instanceof TransitionDrawable) {
                    TransitionDrawable transition = (TransitionDrawable) background;
                    if (isChecked)
                        transition.startTransition(500);
                }
                // Only a change to checked starts the 500 ms transition; a change back just
                // records the state so a later check can animate again.
                isUIChecked = isChecked;
            }
        }
    }

    private int getDrawableFromColorString(String color) {
        // Unknown names fall back to gray, so "blue" gives gray_circle; callers pass only
        // non-empty strings, so the switch never sees null.
        switch(color) {
            case "orange": return R.drawable.orange_circle;
            case "red": return R.drawable.red_circle;
            case "green": return R.drawable.anim_green_ball_check;
            case "gray": return R.drawable.gray_circle;
            default: return R.drawable.gray_circle;

        }
    }

    public String getScanLabel() {
        return scanLabel;
    }

    public void setScanLabel(String scanLabel) {
        this.scanLabel = scanLabel;
        updateUI();
    }

    public String getBallColor() {
        return ballColor;
    }

    public void setBallColor(String ballColor) {
        this.ballColor = ballColor;
        // For "green", setChecked runs updateUI first, which applies the green background and
        // starts its transition; the updateUI call after it then skips the ball, since
        // innerLayoutColor already holds this string.
        setChecked("green".equals(ballColor));
        updateUI();
    }

    public String getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(String outlineColor) {
        this.outlineColor = outlineColor;
        updateUI();
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
        updateUI();
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
        updateUI();
    }
}
