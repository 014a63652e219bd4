/*
 * A TextView that reads a font asset path from the same CustomText styleable as CustomText and
 * applies it in bold style. It otherwise matches CustomText step for step: it loads once during
 * construction, is skipped in the layout editor, and keeps the default typeface on any failure.
 */
package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class CustomTextB extends TextView {
    public CustomTextB(Context paramContext, AttributeSet paramAttributeSet){
        super(paramContext, paramAttributeSet);
        applyBoldFontAttributes(paramContext, paramAttributeSet);
    }

    /**
     * Only index 1 of R.styleable.CustomText (fontPath) supplies the path. It is applied with style
     * 1 (bold). The TypedArray is recycled before loading because only the path string is kept.
     */
    public void applyBoldFontAttributes(Context paramContext, AttributeSet paramAttributeSet){
        TypedArray localTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet, R.styleable.CustomText);
        int i = localTypedArray.getIndexCount();
        String str = null;

        // Goes only over the attributes set in XML. Once j reaches the count, the array is
        // recycled and the font is loaded.
        for (int j = 0; ; j++)
        {
            if (j >= i)
            {
                localTypedArray.recycle();
                // Skips asset loading in the layout editor, so the preview shows the default
                // typeface.
                if (isInEditMode()) {
                    return;
                }
                // A missing path or asset throws, and the exception is swallowed, leaving the
                // default typeface without bold applied.
                try
                {
                    Typeface localTypeface = Typeface.createFromAsset(getContext().getAssets(), str);
                    setTypeface(localTypeface, 1);
                    return;
                }
                catch (Exception e)
                {
                    return;
                }
            }
            int k = localTypedArray.getIndex(j);

            if (k == 1) {
                str = localTypedArray.getString(k);
            }
        }
    }
}
