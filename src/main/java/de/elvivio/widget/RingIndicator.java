/*
 * Draws a progress ring around a circular inner area that holds a cropped background image and two
 * centred, auto-sized text lines. onSizeChanged allocates view-sized offscreen buffers and then
 * calls calculateBounds, which derives the ring, the inner circle and the text square and refits
 * both text sizes. Setters that change geometry or text rerun calculateBounds, while the others
 * only invalidate. onDraw composes the image and text in one buffer, masks them to the inner oval
 * through a second buffer, then strokes a full background ring and a foreground progress arc over
 * it.
 */
package de.elvivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import de.elvivio.app.FontManager;
import de.elvivio.graphics.BitmapUtils;
import de.elvivio.graphics.MetricUtils;

import java.util.ArrayList;
import java.util.List;

public class RingIndicator extends View {

    private static final int DEFAULT_COLOR = Color.BLACK;

    /**
     * Default for the text-size attributes, converted from dp to pixels once when the class is
     * initialised.
     */
    private static final int DEFAULT_TEXT_SIZE = MetricUtils.dpToPx(20);

    private static final int NUMBER_OF_LINES = 2;

    /**
     * Rectangle whose oval path the ring strokes are centred on.
     */
    private RectF mOuterBounds;

    /**
     * Inner edge of the ring, half a stroke further in than mOuterBounds; the fill, the image and
     * the mask oval all use it.
     */
    private RectF mInnerBounds;

    /**
     * Largest square inside the inner circle; the text buffer is scaled into it.
     */
    private RectF mLargestInscribedSquare;

    private float mMaxProgress = 100f;

    private float mProgress = 0f;

    /**
     * Used only while mStrokeWidth is -1: stroke = smaller view side / ratio / 2, so a ratio of 3
     * on a 300 px side gives 50 px.
     */
    private float mStrokeWidthRatio = 3f;

    /**
     * -1 means derive the stroke from mStrokeWidthRatio; any other value, read in pixels from
     * strokeWidthDP, is used as is.
     */
    private int mStrokeWidth = -1;

    /**
     * Stroke paint for both rings; onDraw recolours it per ring and also passes it to the bitmap
     * draws.
     */
    private Paint mPaint;

    private Paint mFillPaint;

    /**
     * Opaque white, so the oval it draws into the mask buffer marks the pixels that SRC_IN will
     * keep.
     */
    private Paint mImageMaskPaint;

    /**
     * SRC_IN keeps drawn pixels only where the mask buffer already has alpha, clipping the
     * composed image to the inner oval.
     */
    private Paint mBitmapPaint;

    private int mForegroundColor = DEFAULT_COLOR;

    private int mBackgroundColor = Color.WHITE;

    private int mFillColor = Color.TRANSPARENT;

    /**
     * View-sized buffer where the fill colour, the cropped image and the text are composed before
     * masking.
     */
    private Canvas mToBeCroppedCanvas;

    private Bitmap mToBeCroppedBitmap;

    /**
     * View-sized buffer holding the oval mask; after compositing it holds the final inner image.
     */
    private Canvas mImageMaskCanvas;

    private Bitmap mImageMaskBitmap;

    private Bitmap mBitmap = null;

    /**
     * Buffer the size of mLargestInscribedSquare into which the text layouts are drawn.
     */
    private Bitmap mTextBitmap = null;

    private Canvas mTextCanvas;

    private List<TextLine> mLines;

    /**
     * True gives a centred circle from the smaller side, false an oval filling the padded view.
     */
    private boolean useCircle = true;

    public RingIndicator(Context context) {
        super(context);
        initialize(context, null);
    }

    public RingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public RingIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        // The lines must exist before readAttributes, which writes text, colours and sizes into
        // them.
        mLines = new ArrayList<TextLine>();
        for(int i = 0; i < NUMBER_OF_LINES; ++i) {
            mLines.add(new TextLine());
        }

        readAttributes(context, attrs);
        // Paints are built after the attributes are read so that mFillPaint picks up an
        // innerBackgroundColor from XML.
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(mFillColor);
        mFillPaint.setAntiAlias(true);

        mImageMaskPaint = new Paint();
        mImageMaskPaint.setStyle(Paint.Style.FILL);
        mImageMaskPaint.setColor(Color.WHITE);
        mImageMaskPaint.setAntiAlias(true);

        mBitmapPaint = new Paint();
        mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mBitmapPaint.setAntiAlias(true);
    }

    private void readAttributes(
            final Context context, final AttributeSet attrs) {

        // An exception ends the loop; attributes read before it keep their values and the rest
        // keep their defaults.
        try {
            if (attrs != null) {
                final TypedArray typedArray = context.obtainStyledAttributes(
                        attrs, R.styleable.RingIndicator);

                final int count = typedArray.getIndexCount();
                for (int i = 0; i < count; i++) {
                    int attr = typedArray.getIndex(i);

                    if (attr == R.styleable.RingIndicator_backgroundRingColor) {
                        mBackgroundColor =
                                typedArray.getColor(attr, mBackgroundColor);
                    } else if (attr == R.styleable.RingIndicator_foregroundRingColor) {
                        mForegroundColor =
                                typedArray.getColor(attr, mForegroundColor);
                    } else if (attr == R.styleable.RingIndicator_strokeWidthRatio) {
                        mStrokeWidthRatio =
                                typedArray.getFloat(attr, mStrokeWidthRatio);
                    } else if (attr == R.styleable.RingIndicator_strokeWidthDP) {
                        // Replacing the -1 sentinel makes this pixel size take priority over the
                        // ratio in calculateBounds.
                        mStrokeWidth = typedArray.getDimensionPixelSize(attr, mStrokeWidth);
                    } else if (attr == R.styleable.RingIndicator_innerBackgroundColor) {
                        mFillColor = typedArray.getColor(attr, mFillColor);
                    } else if (attr == R.styleable.RingIndicator_innerBackground) {
                        Drawable drawable = typedArray.getDrawable(attr);
                        mBitmap = BitmapUtils.drawableToBitmap(drawable);
                    } else if (attr == R.styleable.RingIndicator_textLine1) {
                        mLines.get(0).text = typedArray.getString(attr);
                    } else if (attr == R.styleable.RingIndicator_textLine2) {
                        mLines.get(1).text = typedArray.getString(attr);
                    } else if (attr == R.styleable.RingIndicator_textColorLine1) {
                        mLines.get(0).paint.setColor(typedArray.getColor(attr, Color.BLACK));
                    } else if (attr == R.styleable.RingIndicator_textColorLine2) {
                        mLines.get(1).paint.setColor(typedArray.getColor(attr, Color.BLACK));
                    } else if (attr == R.styleable.RingIndicator_textSizeLine1) {
                        mLines.get(0).paint.setTextSize(
                                typedArray.getDimensionPixelSize(attr, DEFAULT_TEXT_SIZE));
                    } else if (attr == R.styleable.RingIndicator_textSizeLine2) {
                        mLines.get(1).paint.setTextSize(
                                typedArray.getDimensionPixelSize(attr, DEFAULT_TEXT_SIZE));
                    } else if (attr == R.styleable.RingIndicator_fontName) {
                        // The one font attribute sets the same typeface on both lines.
                        mLines.get(0).paint.setTypeface(FontManager.getInstance().getRegisteredFont(
                                typedArray.getString(attr), context, null));
                        mLines.get(1).paint.setTypeface(FontManager.getInstance().getRegisteredFont(
                                typedArray.getString(attr), context, null));
                    } else if (attr == R.styleable.RingIndicator_progress) {
                        mProgress = typedArray.getFloat(attr, mProgress);
                    } else if (attr == R.styleable.RingIndicator_maxProgress) {
                        mMaxProgress = typedArray.getFloat(attr, mMaxProgress);
                    } else if (attr == R.styleable.RingIndicator_widestPossibleTextLine1) {
                        // Sample text used only to fit a line's width; the layout shows the text
                        // field.
                        mLines.get(0).widestText = typedArray.getString(attr);
                    } else if (attr == R.styleable.RingIndicator_widestPossibleTextLine2) {
                        mLines.get(1).widestText = typedArray.getString(attr);
                    }
                }

                typedArray.recycle();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns false and changes nothing while the view has no size; otherwise it recomputes all
     * geometry, text sizes and layouts and clears the composition buffer, which onSizeChanged must
     * already have created.
     */
    private boolean calculateBounds() {
        // Add extra space on the width or height, if view is wider or taller.
        boolean sizesValid = false;
        final int width = getWidth();
        final int height = getHeight();

        if (width > 0 && height > 0) {
            // Example: a 400x300 view with no padding and ratio 3 gives bounds 300, outer 50..350
            // by 0..300, and stroke 300/3/2 = 50. Outer is inset to 75..325 by 25..275 and inner
            // to 100..300 by 50..250 (radius 100), giving a square of edge 141.4 centred on
            // (200,150).
            final int bounds = Math.min(width, height);

            if (useCircle) {
                mOuterBounds = new RectF(
                        (width - bounds) / 2.0f + getPaddingLeft(), /** left */
                        (height - bounds) / 2.0f + getPaddingTop(), /** top */
                        width - ((width - bounds) / 2.0f) - getPaddingRight(), /** right */
                        height - ((height - bounds) / 2.0f) - getPaddingBottom() /** bottom */
                );
            } else {
                mOuterBounds = new RectF(
                        getPaddingLeft(), /** left */
                        getPaddingTop(), /** top */
                        width - getPaddingRight(), /** right */
                        height - getPaddingBottom() /** bottom */
                );
            }

            if (mStrokeWidth != -1) {
                mPaint.setStrokeWidth(mStrokeWidth);
            } else {
                mPaint.setStrokeWidth(bounds / mStrokeWidthRatio / 2f);
            }

            // The stroke is centred on the path, so half a stroke inward keeps it inside the
            // padded area.
            mOuterBounds.inset(mPaint.getStrokeWidth() / 2.0f,
                    mPaint.getStrokeWidth() / 2.0f);

            mInnerBounds = new RectF(
                    mOuterBounds
            );
            // Another half stroke reaches the ring's inner edge.
            mInnerBounds.inset(mPaint.getStrokeWidth() / 2.0f,
                    mPaint.getStrokeWidth() / 2.0f);

            final float innerRadius = mInnerBounds.width() / 2f;
            // A square inscribed in a circle of radius r has edge sqrt(2)·r, so r = 100 gives
            // 141.4.
            final float largestInscribedSquareEdge = (float) Math.sqrt(2.0f *
                    (innerRadius * innerRadius));
            mLargestInscribedSquare = new RectF(
                    mInnerBounds.centerX() - largestInscribedSquareEdge / 2.0f,
                    mInnerBounds.centerY() - largestInscribedSquareEdge / 2.0f,
                    mInnerBounds.centerX() + largestInscribedSquareEdge / 2.0f,
                    mInnerBounds.centerY() + largestInscribedSquareEdge / 2.0f
            );

            // The previous text buffer is recycled before one of the current square size replaces
            // it.
            if(mTextBitmap != null) {
                mTextBitmap.recycle();
            }
            mTextBitmap = Bitmap.createBitmap((int) mLargestInscribedSquare.width(),
                    (int) mLargestInscribedSquare.height(),
                    Bitmap.Config.ARGB_4444);
            mTextCanvas = new Canvas(mTextBitmap);


            // Each line's share of the summed text sizes becomes its slice of the square's height;
            // sizes 40 and 20 give 2/3 and 1/3.
            float totalTextSize = 0f;
            for(int i = 0; i < NUMBER_OF_LINES; ++i) {
                totalTextSize += mLines.get(i).paint.getTextSize();
            }

            float newTotalTextSize = 0f;
            for(int i = 0; i < NUMBER_OF_LINES; ++i) {
                TextLine curLine = mLines.get(i);
                curLine.oldRatio = curLine.paint.getTextSize() / totalTextSize;

                // Fits the line's width sample to the full square width, capped by its height
                // slice.
                curLine.newTextSize = getTextSizeForExtents(
                        curLine.paint,
                        mLargestInscribedSquare.width(),
                        (mLargestInscribedSquare.height() * curLine.oldRatio),
                        curLine.widestText
                );

                newTotalTextSize += curLine.newTextSize;
            }

            // The smallest newToOldRatio belongs to the line whose share shrank most, and it sets
            // the common scale.
            float minTextSizeRatio = Float.MAX_VALUE;
            for(int i = 0; i < NUMBER_OF_LINES; ++i) {
                TextLine curLine = mLines.get(i);
                curLine.newRatio = curLine.newTextSize / newTotalTextSize;
                curLine.newToOldRatio = curLine.newRatio / curLine.oldRatio;
                minTextSizeRatio = Math.min(minTextSizeRatio, curLine.newToOldRatio);
            }
            
            for(int i = 0; i < NUMBER_OF_LINES; ++i) {
                TextLine curLine = mLines.get(i);
                // This reduces to oldRatio × newTotalTextSize × minTextSizeRatio, so the lines
                // keep their old proportions and the most-shrunk line keeps its fitted size. For
                // example, fitted sizes 150 and 100 with old ratios 2/3 and 1/3 give new ratios
                // 0.6 and 0.4, newToOld 0.9 and 1.2, a minimum of 0.9, and final sizes 150 and 75.
                float desiredTextsize =
                        (curLine.newTextSize / curLine.newToOldRatio) * minTextSizeRatio;
                
                // The next call reads these sizes back as its starting ratios, so the proportions
                // carry over.
                curLine.paint.setTextSize(desiredTextsize);
                // The layout is as wide as the inner circle and therefore wider than the text
                // buffer; onDraw centres it with a negative offset.
                curLine.layout = new StaticLayout(
                        curLine.text,
                        0, curLine.text.length(),
                        curLine.paint,
                        (int)(mInnerBounds.width()),
                        Layout.Alignment.ALIGN_CENTER, 1f, 0, true);
            }

            mToBeCroppedCanvas.drawColor(mFillColor);
            sizesValid = true;
        }

        return sizesValid;
    }

    /**
     * Text width scales about linearly with size, so the sample's width at 48 px predicts the
     * fitting size: 240 px wide at 48 with a 300 px target gives 60. The height slice is used
     * directly as a size cap. This leaves the paint at size 48, and calculateBounds sets the final
     * size afterwards.
     */
    private static float getTextSizeForExtents(
            Paint paint, float desiredWidth, float desiredHeight, String text) {

        final float TEST_SIZE = 48f;
        paint.setTextSize(TEST_SIZE);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float desiredTextSizeW =
                TEST_SIZE * desiredWidth / bounds.width();
        float desiredTextSizeH = desiredHeight;

        return Math.min(desiredTextSizeW, desiredTextSizeH);
    }

    /**
     * Only a redraw is needed, because onDraw crops the bitmap into the inner bounds on every
     * frame.
     */
    public void setInnerBackground(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    public void setInnerBackgroundColor(int color) {
        // The oval fill and the buffer that onDraw fills both take the new colour.
        mFillColor = color;
        mFillPaint.setColor(color);
        invalidate();
    }

    /**
     * lineNumber must be 0 or 1. The text is laid out now only if the view has a size; otherwise
     * onSizeChanged lays it out.
     */
    public void setTextLine(int lineNumber, final String line) {
        mLines.get(lineNumber).text = line;
        if(calculateBounds()) {
            invalidate();
        }
    }
    
    /**
     * The width sample is stored first so the refit in setTextLine uses it.
     */
    public void setTextLine(int lineNumber, final String line, final String widestPossibleLine) {
        mLines.get(lineNumber).widestText = widestPossibleLine;
        setTextLine(lineNumber, line);
    }

    /**
     * Only colours change, so the sizes are not refitted.
     */
    public void setInnerTextColor(int color) {
        for(TextLine curLine : mLines) {
            curLine.paint.setColor(color);
        }
        invalidate();
    }

    public boolean isUseCircle() {
        return useCircle;
    }

    /**
     * The shape changes every rectangle, so the bounds are recalculated.
     */
    public void setUseCircle(boolean useCircle) {
        this.useCircle = useCircle;
        if(calculateBounds()) {
            invalidate();
        }
    }

    /**
     * Has no effect on the stroke while an explicit pixel width (mStrokeWidth != -1) is set.
     */
    public void setStrokeWidthRatio(float ratio) {
        mStrokeWidthRatio = ratio;
        if(calculateBounds()) {
            invalidate();
        }
    }

    public void setRingColors(int backgroundColor, int foregroundColor) {
        mForegroundColor = foregroundColor;
        mBackgroundColor = backgroundColor;
        invalidate();
    }

    public float getProgress() {
        return mProgress;
    }

    /**
     * Clamps only to the maximum: setProgress(150) with a maximum of 100 stores and returns 100.
     */
    public float setProgress(float progress) {
        mProgress = Math.min(progress, mMaxProgress);

        invalidate();

        return mProgress;
    }

    public float getMaxProgress() {
        return mMaxProgress;
    }

    /**
     * Lowers the current progress if it now exceeds the new maximum, and returns it.
     */
    public float setMaxProgress(float maxProgress) {
        mMaxProgress = maxProgress;
        mProgress = Math.min(mProgress, mMaxProgress);

        invalidate();

        return mProgress;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Buffers match the full view so they can be drawn at (0,0); the old ones are recycled
        // first. A zero dimension skips both allocation and the bound calculation.
        if (w != 0 && h != 0) {
            if (mImageMaskBitmap != null) {
                mImageMaskBitmap.recycle();
            }
            mImageMaskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            mImageMaskCanvas = new Canvas(mImageMaskBitmap);

            if (mToBeCroppedBitmap != null) {
                mToBeCroppedBitmap.recycle();
            }
            mToBeCroppedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            mToBeCroppedCanvas = new Canvas(mToBeCroppedBitmap);

            calculateBounds();
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Centre-crops the source to the target's aspect ratio, then scales it into the target rounded
     * outward to whole pixels. For example, a 400x200 image into a 100x100 target has ratio 2 > 1,
     * so offsetLeft = (400 - 200)/2 = 100 and the source becomes 100..300 by 0..200.
     */
    private void drawCroppedBitmap(Canvas outputCanvas, Bitmap bitmap, RectF dstInnerBounds, Paint paint) {
        float srcRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        float newRatio = dstInnerBounds.width() / dstInnerBounds.height();
        int offsetLeft = 0;
        int offsetTop = 0;

        if (srcRatio > newRatio) {
            // Source is wider than the target, crop left and right
            offsetLeft =
                    (int) ((bitmap.getWidth() - (newRatio * bitmap.getHeight())) / 2);
        } else {
            // A source that is taller or equal in ratio is cropped equally at the top and bottom.
            offsetTop =
                    (int) ((bitmap.getHeight() - (bitmap.getWidth() / newRatio)) / 2);
        }



        final Rect src = new Rect(offsetLeft, offsetTop,
                mBitmap.getWidth() - offsetLeft,
                mBitmap.getHeight() - offsetTop);
        final Rect dst = new Rect();
        dstInnerBounds.roundOut(dst);

        outputCanvas.drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.save();

        // The fill oval goes straight onto the view canvas, beneath the masked image.
        canvas.drawOval(mInnerBounds, mFillPaint);
        // SRC replaces the last frame's image and text, which would otherwise be drawn over again.
        mToBeCroppedCanvas.drawColor(mFillColor, PorterDuff.Mode.SRC);
        if (mBitmap != null) {
            drawCroppedBitmap(mToBeCroppedCanvas, mBitmap, mInnerBounds, mPaint);
        }

        // Starting half the buffer height up by half of each layout's full height centres the text
        // block vertically.
        float yOffset = mTextCanvas.getHeight() / 2f;
        for(TextLine curLine : mLines) {
            yOffset -= curLine.layout.getHeight() / 2f;
        }

        // Clears the text buffer to transparent so that only this frame's text is scaled into the
        // square.
        mTextCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        for(int i = 0; i < NUMBER_OF_LINES; ++i) {
            TextLine curLine = mLines.get(i);
            mTextCanvas.save();
            // Centres each layout horizontally; because its width exceeds the buffer's, the x
            // offset is negative.
            mTextCanvas.translate(
                    (mTextCanvas.getWidth() - curLine.layout.getWidth()) / 2, yOffset);
            try {
                curLine.layout.draw(mTextCanvas);
            } catch (Exception ex) {

            }
            mTextCanvas.restore();
            // Steps down by only 1/1.2 of the layout height, which draws the lines closer together
            // than their full heights, while the centring above used the full heights.
            yOffset += curLine.layout.getHeight() / 1.2f;
        }
        
        // Scales the text buffer into the inscribed square, over the image.
        mToBeCroppedCanvas.drawBitmap(mTextBitmap, null, mLargestInscribedSquare, mPaint);

        // The mask is transparent everywhere except a white oval on the inner bounds.
        mImageMaskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        mImageMaskCanvas.drawOval(mInnerBounds, mImageMaskPaint);

        mImageMaskCanvas.drawBitmap(mToBeCroppedBitmap, 0, 0, mBitmapPaint);

        canvas.drawBitmap(mImageMaskBitmap, 0, 0, mPaint);

        // The background ring is a full circle, and the foreground arc is drawn over it.
        mPaint.setColor(mBackgroundColor);
        canvas.drawArc(mOuterBounds, 0, 360.0f, false, mPaint);
        mPaint.setColor(mForegroundColor);

        if (mMaxProgress != 0f) {
            // Starts at -90° (the top) and sweeps clockwise by the progress fraction, so 25 of 100
            // gives 90°. The check above skips this when the maximum is zero, which avoids
            // dividing by zero.
            canvas.drawArc(mOuterBounds, -90f, 360f * (mProgress / mMaxProgress), false, mPaint);
        }

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired size comes from the text metrics, and each axis then follows its own spec
        // mode.
        Rect bounds = calcDesiredViewSize();
        
        // Get the required size of the canvas.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth = 0;
        int chosenHeight = 0;
        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            chosenWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            chosenWidth = Math.min(bounds.width(), widthSize);
        } else {
            // Be whatever you want
            chosenWidth = bounds.width();
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            // Must be this size
            chosenHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            chosenHeight = Math.min(bounds.height(), heightSize);
        } else {
            // Be whatever you want
            chosenHeight = bounds.height();
        }

        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    /**
     * The larger of the widest sample's width and the summed text sizes is the edge of the square
     * the text needs. It is widened by sqrt(2) to the circle around that square, then one stroke
     * width (whatever calculateBounds last set) and the padding are added. For example, width 100
     * and sizes 40 + 20 give edge 100, circle 141.4, and 161.4 with a 20 px stroke.
     */
    private Rect calcDesiredViewSize() {
        float totalTextSize = 0f;
        float maxTextWidth = 0f;
        for(TextLine curLine : mLines) {
            maxTextWidth = Math.max(maxTextWidth, curLine.paint.measureText(curLine.widestText));
            totalTextSize += curLine.paint.getTextSize();
        }
        float maxTextExtent = Math.max(maxTextWidth, totalTextSize);
        float innerBounds = (float) Math.sqrt(2f * (maxTextExtent * maxTextExtent));
        float outerBounds = innerBounds + mPaint.getStrokeWidth();
        float desiredWidth = getPaddingLeft() + outerBounds + getPaddingRight();
        float desiredHeight = getPaddingTop() + outerBounds + getPaddingBottom();

        return new Rect(0, 0, Math.round(desiredWidth), Math.round(desiredHeight));
    }

    /**
     * The paint holds the line's current text size, and the ratio and size fields are scratch
     * values that calculateBounds fills on each call.
     */
    private class TextLine {
        public TextPaint paint;
        public String text = "";
        public StaticLayout layout;
        public String widestText = "";
        public float oldRatio;
        public float newRatio;
        public float newToOldRatio;
        public float newTextSize;

        public TextLine() {
            paint = new TextPaint();
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
        }
    }
}
