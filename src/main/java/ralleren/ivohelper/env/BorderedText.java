/*
 * Sets up two anti-aliased paints of one text size: a white fill for the letters and a black
 * stroke for their outline. setTypeface changes both paints together, so the outline keeps the
 * shape of the fill.
 */
package ralleren.ivohelper.env;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Text drawn white with a black border: a fill paint and a stroke paint of the same size.
 */
public class BorderedText {
    private final Paint interiorPaint;
    private final Paint exteriorPaint;

    public BorderedText(final float textSize) {
        interiorPaint = new Paint();
        interiorPaint.setTextSize(textSize);
        interiorPaint.setColor(Color.WHITE);
        interiorPaint.setStyle(Paint.Style.FILL);
        interiorPaint.setAntiAlias(true);

        exteriorPaint = new Paint();
        exteriorPaint.setTextSize(textSize);
        exteriorPaint.setColor(Color.BLACK);
        exteriorPaint.setStyle(Paint.Style.STROKE);
        // The border's width grows with the text at one eighth of its size; for example, 24 px
        // text gets a 3 px stroke.
        exteriorPaint.setStrokeWidth(textSize / 8);
        exteriorPaint.setAntiAlias(true);
    }

    public void setTypeface(Typeface typeface) {
        interiorPaint.setTypeface(typeface);
        exteriorPaint.setTypeface(typeface);
    }
}
