/*
 * Measures an image view so its size follows the drawable's intrinsic aspect ratio, using
 * attributes read once in the constructor. The attributes choose which dimension is derived and
 * can name an ancestor whose size, scaled by the ratios, caps the available space. onMeasure takes
 * the content size offered by the parent, clamps it against that ancestor, then hands exact
 * measure specs to ImageView.
 */
package com.mivorio.dev659582.app668617;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
  extends ImageView
{
  /**
   * Bit 0 of ratioMode: the offered width is kept and the height is derived from it.
   */
  private final boolean useWidthRatio;
  /**
   * Bit 1 of ratioMode: the height is kept and the width is derived. With both bits set (ratioMode
   * 3), the drawable is scaled to fit inside both.
   */
  private final boolean useHeightRatio;
  private final double widthRatio;
  private final double heightRatio;
  /**
   * View.NO_ID when the attribute is absent, which turns off the ancestor cap.
   */
  private final int referenceViewId;
  
  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    
    int ratioMode = a.getInt(R.styleable.AspectRatioImageView_ratioMode, 0);
    useWidthRatio = ((ratioMode & 0x1) == 1);
    useHeightRatio = ((ratioMode & 0x2) == 2);
    referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    
    a.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
    int hMode = View.MeasureSpec.getMode(heightMeasureSpec);
    int wSize = View.MeasureSpec.getSize(widthMeasureSpec);
    int hSize = View.MeasureSpec.getSize(heightMeasureSpec);
    
    int hPadding = getPaddingLeft() + getPaddingRight();
    int vPadding = getPaddingTop() + getPaddingBottom();
    
    double wIdeal = wSize - hPadding;
    double hIdeal = hSize - vPadding;
    // The cap applies only when at least one ratio differs from its default of 1.0.
    if ((referenceViewId != View.NO_ID) && ((widthRatio != 1.0D) || (heightRatio != 1.0D)))
    {
      // walk up the ancestors until the reference view is found and clamp the ideal size to it
      ViewParent parent = getParent();
      while (parent instanceof View)
      {
        View ancestor = (View)parent;
        if (ancestor.getId() == referenceViewId)
        {
          ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
          if (lp != null)
          {
            double wMax;
            // A positive layout width is an explicit size, while MATCH_PARENT, WRAP_CONTENT or
            // zero fall back to the measured width. Example: an ancestor 400 wide with widthRatio
            // 0.5 and 20 horizontal padding caps wIdeal at 180.
            if (lp.width > 0) {
              wMax = lp.width * widthRatio - hPadding;
            } else {
              wMax = ancestor.getMeasuredWidth() * widthRatio - hPadding;
            }
            double hMax;
            if (lp.height > 0) {
              hMax = lp.height * heightRatio - vPadding;
            } else {
              hMax = ancestor.getMeasuredHeight() * heightRatio - vPadding;
            }
            if ((hMax > 0.0D) && (hIdeal > hMax)) {
              hIdeal = hMax;
            }
            if ((wMax > 0.0D) && (wIdeal > wMax)) {
              wIdeal = wMax;
            }
          }
          // Stops at the first ancestor with a matching id, even one without layout params.
          break;
        }
        parent = ancestor.getParent();
      }
    }
    Drawable drawable = getDrawable();
    if (drawable != null) {
      if ((useWidthRatio) && (useHeightRatio))
      {
        double drawableWidth = drawable.getIntrinsicWidth();
        double drawableHeight = drawable.getIntrinsicHeight();
        // A drawable without an intrinsic size reports zero or less, so measuring falls back to
        // ImageView's default.
        if ((drawableWidth <= 0.0D) || (drawableHeight <= 0.0D))
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
          // The smaller scale keeps the drawable inside both limits. Example: wIdeal 300, hIdeal
          // 100 and a 200x100 drawable give scales 1.5 and 1.0, so the view measures 200x100 plus
          // padding; adding 0.5 rounds to the nearest pixel.
          double drawableScale = Math.min(Math.abs(wIdeal / drawableWidth), Math.abs(hIdeal / drawableHeight));
          int newMeasuredWidth = (int)(drawableWidth * drawableScale + 0.5D);
          int newMeasuredHeight = (int)(drawableHeight * drawableScale + 0.5D);
          super.onMeasure(View.MeasureSpec.makeMeasureSpec(newMeasuredWidth + hPadding, View.MeasureSpec.EXACTLY), 
            View.MeasureSpec.makeMeasureSpec(newMeasuredHeight + vPadding, View.MeasureSpec.EXACTLY));
        }
      }
      else if (useWidthRatio)
      {
        double drawableWidth = drawable.getIntrinsicWidth();
        if (drawableWidth <= 0.0D) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
          // Example: wIdeal 300 with a 200x100 drawable gives a height of 150 plus vertical
          // padding, and the width spec passes through unchanged.
          super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)(wIdeal * drawable.getIntrinsicHeight() / drawableWidth + 0.5D) + vPadding, View.MeasureSpec.EXACTLY));
        }
      }
      else if (useHeightRatio)
      {
        double drawableHeight = drawable.getIntrinsicHeight();
        if (drawableHeight <= 0.0D) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(hIdeal * drawable.getIntrinsicWidth() / drawableHeight + 0.5D) + hPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
        }
      }
      else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
