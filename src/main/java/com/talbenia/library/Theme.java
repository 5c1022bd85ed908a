/*
 * Wraps a pair of TypedArrays so custom views can read styled attributes with a fallback. Every
 * instance getter first consults the array loaded from the layout or defStyle. When that array
 * lacks the index and a separate fallback style was found, the getter reads the fallback array
 * instead. Static helpers turn theme attributes of a Context into colors, drawables and a
 * light-or-dark verdict, and colorTextSearch tints search matches in the accent color. Instances
 * hold TypedArrays, so recycle must be called once after the last getter call, and no getter may
 * be used after that.
 */
package com.talbenia.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.annotation.Px;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleableRes;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.talbenia.R;

@SuppressWarnings("WeakerAccess")
public class Theme {
	/**
	 * Only obtainTypedArray uses this, to reach the Resources that load array resources.
	 */
	private final Context context;
    /**
     * defaultAttributes is either the fallback-style array or the very same object as attributes.
     * The getters and recycle use that identity to tell the two cases apart.
     */
    private final TypedArray attributes, defaultAttributes;

	/**
	 * Loads the styled attributes from the AttributeSet when one is given, else from the defStyle
	 * resource. If the loaded attributes reference a style at index defaultIndex of
	 * declaredStyleable, that style becomes the fallback source; if not, both fields point to the
	 * same array.
	 */
	@SuppressWarnings("all")
	public Theme(Context context, AttributeSet attributeSet, int defStyle, int[] declaredStyleable, int defaultIndex) {
		this.context = context;
		TypedArray attributes;
		// Without an AttributeSet, defStyle is passed as a style resource id, so it must name a
		// style rather than an attribute.
		if (attributeSet == null) attributes = context.obtainStyledAttributes(defStyle, declaredStyleable);
		else attributes = context.obtainStyledAttributes(attributeSet, declaredStyleable);

		// Values missing here are looked up in the style referenced by defaultIndex, if any
		TypedArray defaultAttributes;
		// A 0 result means no fallback style was set.
		int defaultStyleResId = attributes.getResourceId(defaultIndex, 0);
		if (defaultStyleResId != 0) {
			// The same declaredStyleable is used so that an index means the same attribute in both
			// arrays.
			defaultAttributes = context.obtainStyledAttributes(defaultStyleResId, declaredStyleable);
		} else defaultAttributes = attributes;

		this.attributes = attributes;
		this.defaultAttributes = defaultAttributes;
	}

	/**
	 * Reports whether there is any source to read from: either an AttributeSet or a non-zero
	 * default style.
	 */
	public static boolean available(AttributeSet attrs, int defStyleAttr) {
		return attrs != null || defStyleAttr != 0;
	}

	/**
	 * Highlights every case-insensitive occurrence of each search word in the accent color.
	 * Example: text "Banana" with search "an" gets spans over 1-3 and 3-5.
	 */
	public static CharSequence colorTextSearch(Context context, String text, String search) {
		if (text != null && !text.equals("") && search != null && !search.equals("")) {
			Spannable spannable = new SpannableString(text);
			// Lowercasing is used only for matching; the spans go on the SpannableString built
			// from the original text, so its casing is kept.
			text = text.toLowerCase();
			// Each space-separated word is matched on its own. Consecutive spaces produce empty
			// words, which are skipped.
			for (String word: search.toLowerCase().split(" ")) {
				if (word.isEmpty()) continue;
				int index = text.indexOf(word);
				while (index >= 0) {
					int end = index + word.length();
					// A new span is needed for each match, because setting the same span object
					// again would move it instead of adding a second range.
					ForegroundColorSpan span = new ForegroundColorSpan(getColorAccent(context));
					spannable.setSpan(span, index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// The next search starts at the end of this match, so matches never overlap:
					// "aaaa" searched for "aa" gives spans 0-2 and 2-4.
					index = text.indexOf(word, end);
				}
			}
			return spannable;
		}
		// Null or empty text or search returns the text as given, with no spans.
		return text;
	}

	public static TypedValue getAttribute(Context context, @AttrRes int attributeId) {
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		// resolveRefs true follows references to the final value. The boolean result is not
		// checked.
		theme.resolveAttribute(attributeId, typedValue, true);
		return typedValue;
	}

	public static int getColorAccent(Context context) {
		// data holds the packed ARGB value when the attribute resolves to a color.
		return getAttribute(context, R.attr.colorAccent).data;
	}

	public static int getColorPrimary(Context context) {
		return getAttribute(context, R.attr.colorPrimary).data;
	}

	public static int getColorPrimaryDark(Context context) {
		return getAttribute(context, R.attr.colorPrimaryDark).data;
	}

	public static int getColorText(Context context) {
		// Builds a throwaway TextView so the theme's default text color is applied, then reads it.
		// This allocates a view on every call.
		return new TextView(context).getCurrentTextColor();
	}

	public static int getColorTheme(Context context) {
		// Gives white for light themes and black for dark ones, as judged by isLightTheme.
		if (isLightTheme(context)) return Color.WHITE;
		return Color.BLACK;
	}

	/**
	 * If the attribute does not resolve to a resource, resourceId stays 0 and null is returned.
	 */
	public static Drawable getDrawable(Context context, @AttrRes int attribute) {
		TypedValue typedValue = getAttribute(context, attribute);
		int resId = typedValue.resourceId;
		return resId == 0 ? null : ContextCompat.getDrawable(context, resId);
	}

	public static boolean isLightTheme(Context context) {
		double threshold = 0.5;
		int color = getAttribute(context, android.R.attr.colorBackground).data;
		// Weighted luminance of the background, inverted: background 0xFFFAFAFA has r=g=b=250, so
		// darkness is 1-250/255 ≈ 0.02, below 0.5, and the theme counts as light. Pure black gives
		// darkness 1, so it counts as dark.
		double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return darkness < threshold;
	}

	public boolean getBoolean(@StyleableRes int index, boolean defValue) {
		// Every getter below follows this pattern. Read from attributes when it holds the index,
		// or when there is no separate fallback because both fields are the same array. Otherwise
		// read from the fallback style, where defValue applies only if that array lacks the index
		// too. Example: a layout that omits the index but names a fallback style setting it to
		// true yields true.
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getBoolean(index, defValue) : defaultAttributes.getBoolean(index, defValue);
	}

	public int getColor(@StyleableRes int index, @ColorInt int defValue) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getColor(index, defValue) : defaultAttributes.getColor(index, defValue);
	}

	@Nullable
	public ColorStateList getColorStateList(@StyleableRes int index) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getColorStateList(index) : defaultAttributes.getColorStateList(index);
	}

	public float getDimension(@StyleableRes int index, @SuppressLint("SupportAnnotationUsage") @Px float defValue) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getDimension(index, defValue) : defaultAttributes.getDimension(index, defValue);
	}

	public int getDimensionPixelOffset(@StyleableRes int index, @Px int defValue) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getDimensionPixelOffset(index, defValue) : defaultAttributes.getDimensionPixelOffset(index, defValue);
	}

	public int getDimensionPixelSize(@StyleableRes int index, @Px int defValue) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getDimensionPixelSize(index, defValue) : defaultAttributes.getDimensionPixelSize(index, defValue);
	}

	@Nullable
	public Drawable getDrawable(@StyleableRes int index) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getDrawable(index) : defaultAttributes.getDrawable(index);
	}

	public float getFloat(@StyleableRes int index, float defValue) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getFloat(index, defValue) : defaultAttributes.getFloat(index, defValue);
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public Typeface getFont(int index) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getFont(index) : defaultAttributes.getFont(index);
	}

	public float getFraction(@StyleableRes int index, int base, int pbase, float defValue) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getFraction(index, base, pbase, defValue) : defaultAttributes.getFraction(index, base, pbase, defValue);
	}

	public int getInt(@StyleableRes int index, int defValue) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getInt(index, defValue) : defaultAttributes.getInt(index, defValue);
	}

	public int getInteger(@StyleableRes int index, int defValue) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getInteger(index, defValue) : defaultAttributes.getInteger(index, defValue);
	}

	public int getLayoutDimension(@StyleableRes int index, @Px int defValue) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getLayoutDimension(index, defValue) : defaultAttributes.getLayoutDimension(index, defValue);
	}

	public int getLayoutDimension(@StyleableRes int index, String name) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getLayoutDimension(index, name) : defaultAttributes.getLayoutDimension(index, name);
	}

	public String getNonResourceString(@StyleableRes int index) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getNonResourceString(index) : defaultAttributes.getNonResourceString(index);
	}

	public int getResourceId(@StyleableRes int index, int defValue) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getResourceId(index, defValue) : defaultAttributes.getResourceId(index, defValue);
	}

	@Nullable
	public String getString(@StyleableRes int index) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getString(index) : defaultAttributes.getString(index);
	}

	@Nullable
	public String getString(@StyleableRes int index, String defValue) {
		// Goes through the one-argument getString, so the fallback style is consulted before
		// defValue is used.
		String text = getString(index);
		return text != null ? text : defValue;
	}

	public CharSequence getText(@StyleableRes int index) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getText(index) : defaultAttributes.getText(index);
	}

	public CharSequence[] getTextArray(@StyleableRes int index) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getTextArray(index) : defaultAttributes.getTextArray(index);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public int getType(@StyleableRes int index) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getType(index) : defaultAttributes.getType(index);
	}

	public boolean getValue(@StyleableRes int index, TypedValue outValue) {
		// The boolean comes from whichever array was chosen, so false means neither the primary
		// array nor the fallback holds the index.
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.getValue(index, outValue) : defaultAttributes.getValue(index, outValue);
	}

	public boolean hasValue(@StyleableRes int index) {
		// True if either array holds the index. A true from the primary array decides it;
		// otherwise the fallback array answers.
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.hasValue(index) : defaultAttributes.hasValue(index);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
	public boolean hasValueOrEmpty(@StyleableRes int index) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.hasValueOrEmpty(index) : defaultAttributes.hasValueOrEmpty(index);
	}

	public TypedArray obtainTypedArray(int index, int defValue) {
		Resources resources = context.getResources();
		// defValue is a resource id, used when neither array sets the index. The resolved id must
		// name an array resource, and the returned TypedArray is the caller's to recycle.
		return resources.obtainTypedArray(getResourceId(index, defValue));
	}

	public TypedValue peekValue(@StyleableRes int index) {
		return attributes.hasValue(index) || attributes.equals(defaultAttributes) ? attributes.peekValue(index) : defaultAttributes.peekValue(index);
	}

	public void recycle() {
		// When both fields hold the same array, it is recycled only once, through
		// defaultAttributes. Recycling a TypedArray twice throws.
		if (!attributes.equals(defaultAttributes)) attributes.recycle();
        defaultAttributes.recycle();
	}
}
