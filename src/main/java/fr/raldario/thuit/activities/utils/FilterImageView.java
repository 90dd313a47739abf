/*
 * An image view that draws a movable four-corner outline over its bitmap and lets the user drag
 * each corner to choose a crop area. setImageBitmap records the bitmap size, and setPoints scales
 * corner points from bitmap pixels to view pixels (setDefautPoints uses the view's own corners
 * instead). onDraw then paints the filled shape and its corner handles, and reports to the
 * callback whether the shape can be cropped. onTouchEvent picks a corner on press, moves it within
 * the view bounds, and releases it on lift, with state holding the index of the picked corner.
 * Setting cut stops both the drawing and the dragging, while filter hides the outline and sends
 * undisplay to the callback on every touch.
 */
package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import fr.raldario.thuit.R;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

/**
 * Notre image view personnalisée pour la caméra
 *
 */
public class FilterImageView extends AppCompatImageView {

    /**
     * Les variable de la vue
     */
    private int widthBitmap, heightBitmap;
    /**
     * Corners in view pixels, in order 0 to 3 around the shape; the path, the handles and
     * isCroppable all expect exactly four in this order.
     */
    private List<Point> edgePoints;
    /**
     * Index of the corner being dragged, or -1 when none is picked.
     */
    private int state = -1;
    private boolean cut = false;
    private boolean filter = false;
    /**
     * Offset from the touch to the picked corner, kept so the corner moves with the finger instead
     * of jumping under it.
     */
    private double xDif, yDif;
    /**
     * These default to zero, so handles stay invisible and no touch can hit a corner until the
     * setters are called; radiusCircle is also the half-size of each corner's touch area.
     */
    private float radiusSmallCircle, radiusCircle, strokeWidth;
    private FilterImageCallback mCallback;
    
    public FilterImageView(Context context) {
        super(context);
    }

    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Si il y a des points associé alors on créé le quadrilatère et ses points
     *
     * Si les points forment un quadrilatère recadrable alors la couleur principale est utilisée,
     * sinon la couleur est rouge
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(edgePoints != null && !cut && !filter) {
            Paint paint =new Paint();
            // Runs on every redraw, so the callback hears the croppable result again after each
            // corner move.
            if(isCroppable(edgePoints)) {
                paint.setColor(ResourcesCompat.getColor(getResources(), R.color.primary, null));
                if(mCallback != null)
                    mCallback.croppable(true);
            } else {
                paint.setColor(Color.RED);
                if(mCallback != null)
                    mCallback.croppable(false);
            }

            paint.setAntiAlias(true);

            // Alpha 60 of 255 gives a see-through fill; it is set after setColor because setColor
            // replaces the alpha.
            paint.setAlpha(60);
            paint.setStyle(Paint.Style.FILL);
            Path p = new Path();
            p.moveTo((float) edgePoints.get(0).x, (float) edgePoints.get(0).y);
            p.lineTo((float) edgePoints.get(1).x, (float) edgePoints.get(1).y);
            p.lineTo((float) edgePoints.get(2).x, (float) edgePoints.get(2).y);
            p.lineTo((float) edgePoints.get(3).x, (float) edgePoints.get(3).y);
            // Returning to point 0 closes the outline so the fill covers the whole shape.
            p.lineTo((float) edgePoints.get(0).x, (float) edgePoints.get(0).y);
            canvas.drawPath(p, paint);

            paint.setAlpha(100);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((float) edgePoints.get(0).x, (float) edgePoints.get(0).y, radiusSmallCircle, paint);
            canvas.drawCircle((float) edgePoints.get(1).x, (float) edgePoints.get(1).y, radiusSmallCircle, paint);
            canvas.drawCircle((float) edgePoints.get(2).x, (float) edgePoints.get(2).y, radiusSmallCircle, paint);
            canvas.drawCircle((float) edgePoints.get(3).x, (float) edgePoints.get(3).y, radiusSmallCircle, paint);

            // setColor resets alpha to opaque, so the white rings are fully visible while the fill
            // underneath stays faint.
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle((float) edgePoints.get(0).x, (float) edgePoints.get(0).y, radiusCircle, paint);
            canvas.drawCircle((float) edgePoints.get(1).x, (float) edgePoints.get(1).y, radiusCircle, paint);
            canvas.drawCircle((float) edgePoints.get(2).x, (float) edgePoints.get(2).y, radiusCircle, paint);
            canvas.drawCircle((float) edgePoints.get(3).x, (float) edgePoints.get(3).y, radiusCircle, paint);

            // The picked corner gets an extra faint white disc of the full ring size to show it is
            // being dragged.
            if(this.state != -1) {
                paint.setAlpha(60);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle((float) edgePoints.get(state).x, (float) edgePoints.get(state).y, radiusCircle, paint);
            }
            
        }
    }

    /**
     * Les actions qui se produisent quand on touche l'écran
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // This runs for every touch while filter is set, before any corner handling.
        if(filter) {
            mCallback.undisplay();
        }

        // les bordures de l'image
        if (!cut && edgePoints != null) {
            float xTouch = event.getX();
            float yTouch = event.getY();
            // A touch outside the view's bounds, other than lifting the finger, falls through to
            // the default handling.
            if ((xTouch >= 0 && xTouch <= getWidth() &&
                    yTouch >= 0 && yTouch <= getHeight()) || event.getAction() == MotionEvent.ACTION_UP) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The hit test uses a square of side 2 × radiusCircle around each corner,
                        // not a circle, and the lowest index wins where squares overlap; with
                        // radiusCircle 30 and a corner at (100, 200), a press at (125, 175)
                        // selects it.
                        for(int i = 0; i <= 3; i++) {
                            // Toucher un point
                            if (xTouch >= edgePoints.get(i).x - radiusCircle &&
                                    xTouch <= edgePoints.get(i).x + radiusCircle &&
                                    yTouch >= edgePoints.get(i).y - radiusCircle &&
                                    yTouch <= edgePoints.get(i).y + radiusCircle) {
                                // le point est sélectionné
                                this.state = i;
                                // Alors on définit la différence d'échelle entre le point et l'endroit appuyé
                                this.xDif = edgePoints.get(i).x - xTouch;
                                // Example: corner at (100, 200) and press at (110, 195) give xDif
                                // -10 and yDif 5, so a later touch at (150, 250) places the corner
                                // at (140, 255).
                                this.yDif = edgePoints.get(i).y - yTouch;
                                invalidate();
                                return true;
                            }
                        }
                        // Returning false on a press that misses every corner means Android sends
                        // no further events of that gesture to this view.
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        // Seulement si un point est sélectionné
                        if(this.state >= 0 && this.state <= 3) {
                            // on défois les coordonnées du points
                            edgePoints.get(this.state).x =  this.xDif + xTouch;
                            edgePoints.get(this.state).y =  this.yDif + yTouch;

                            // Permet de rester dans les limites
                            if(xTouch + this.xDif < 0) {
                                edgePoints.get(this.state).x = (double) 0;
                            } else if (xTouch + this.xDif > getWidth()) {
                                edgePoints.get(this.state).x = (double) getWidth();
                            }

                            if(yTouch + this.yDif < 0) {
                                edgePoints.get(this.state).y = (double) 0;
                            } else if (yTouch + this.yDif > getHeight()) {
                                edgePoints.get(this.state).y = (double) getHeight();
                            }

                            invalidate();
                        }
                        // Moves are consumed even when no corner is picked, so the default
                        // handling never sees them.
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        if(this.state >= 0 && this.state <= 3) {
                            // on désélectionne le points
                            this.state = -1;
                            invalidate();
                        }
                        return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    public List<Point> getEdgePoints() {
        return edgePoints;
    }

    /**
     * Si aucun point est passé alors les bords de l'image sont considérer comme
     * les bordures de notre image
     */
    public void setDefautPoints() {
        // Corners run top-left, top-right, bottom-right, bottom-left; called before layout,
        // getWidth and getHeight are 0 and all four points sit at the origin.
        List<Point> sourcePoints = new ArrayList<>(4);
        sourcePoints.add(new Point(0, 0));
        sourcePoints.add(new Point(getWidth(), 0));
        sourcePoints.add(new Point(getWidth(), getHeight()));
        sourcePoints.add(new Point(0, getHeight()));
        this.edgePoints = sourcePoints;
    }

    public void setPoints(List<Point> points) {
        // Permet d'adapter les frontières de l'image trouvées par openCV à l'image que l'ont visionne
        for(Point p : points) {
            // Converts bitmap pixels to view pixels in place on the caller's own Point objects, so
            // setImageBitmap must come first; a bitmap 1000 wide in a view 500 wide maps x = 400
            // to 200.
            p.x = (p.x/widthBitmap)*getWidth();
            p.y = (p.y/heightBitmap)*getHeight();
        }
        this.edgePoints = points;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Saved only for the scaling done in setPoints.
        widthBitmap = bm.getWidth();
        heightBitmap = bm.getHeight();
    }

    public void setCut(boolean cut) {
        this.cut = cut;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public FilterImageCallback getmCallback() {
        return mCallback;
    }

    public void setmCallback(FilterImageCallback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     *
     * @return true si les diagonales du quadrilatère se croisent
     */
    public static Boolean isCroppable(List<Point> points) {
        // Corners 0 and 2 must lie on opposite sides of diagonal 1–3, and corners 1 and 3 on
        // opposite sides of diagonal 0–2, which holds when the diagonals cross. For the square
        // (0,0), (10,0), (10,10), (0,10): n is false and p true, q is true and o false, so the
        // result is true.
        boolean n =  sideOf(points.get(1), points.get(3), points.get(0));
        boolean q =  sideOf(points.get(0), points.get(2), points.get(1));
        boolean p =  sideOf(points.get(1), points.get(3), points.get(2));
        boolean o =  sideOf(points.get(0), points.get(2), points.get(3));

        return n != p && q != o;
    }

    private static boolean sideOf(Point a, Point b, Point c) {
        // Sign of the cross product of b−a and c−a; a zero result, for c on the line ab, counts as
        // the same side as a negative one.
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x) <= 0;
    }

    public void setRadiusSmallCircle(float radiusSmallCircle) {
        this.radiusSmallCircle = radiusSmallCircle;
    }

    public void setRadiusCircle(float radiusCircle) {
        this.radiusCircle = radiusCircle;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public interface FilterImageCallback{
        void croppable(Boolean cropable);
        void undisplay();
    }
}
