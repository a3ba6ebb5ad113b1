/*
 * Animates a scroll position over time in two modes: a timed move from a start point by a fixed
 * offset, and a fling whose duration and travel distance come from an initial velocity.
 * startScroll or fling records the start time, endpoints and mode. The caller then polls
 * computeScrollOffset once per frame; it reads the animation clock and writes the current position
 * into fields that getCurrY and the other getters return. Fling progress follows a
 * distance-versus-time table built once in the static initializer. Timed moves use the supplied
 * interpolator, or a built-in viscous-fluid curve when it is null, and a fling started during
 * another fling can inherit the old velocity.
 */
package com.selbezo.app.widget.numberpicker;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * This class encapsulates scrolling. Call {@link #startScroll(int, int, int, int, int)} or
 * {@link #fling(int, int, int, int, int, int, int, int)} to start scrolling.
 * Call {@link #computeScrollOffset()} to retrieve the next scroll position. If
 * it returns {@code true}, the scroll position is updated to a new location.
 * Call {@link #setFinished(boolean)} to stop the animation.
 */
public class KineticScroller {
    /**
     * Works out to about 2.73. Fling duration grows as velocity to the power 1/(rate-1), and
     * distance grows as velocity to the power rate/(rate-1).
     */
    private static final float DECELERATION_RATE = (float) (Math.log(0.75) / Math
            .log(0.9));
    /**
     * With START_TENSION, this sets the scale: a velocity of 2000 makes START_TENSION * velocity /
     * INFLEXION equal 1, which gives a 1000 ms fling that travels exactly INFLEXION pixels.
     */
    private static final float INFLEXION = 800.0F;
    /**
     * Control weights of the cubic spline solved in the static block; END_TENSION is therefore
     * 0.6.
     */
    private static final float START_TENSION = 0.4F;
    private static final float END_TENSION = 1.0f - START_TENSION;
    /**
     * 101 entries: entry i is the fraction of total fling distance covered after i/100 of the
     * fling duration.
     */
    private static final float[] SPLINE_POSITION;

    /**
     * 插值器接口
     * 能够处理动画的时间，这样您就可以指定非线性动画，当它被加速和减速是有用的。定义什么是插值器接口的造型函数，这转化为动画某一时刻已经过去的动画长度的一部分代表了。一个插值定义插值的数学功能，应该映射输入值与范围归一化为0到1的输出在0到1范围内，因为它是客户端制作的，有可能需要在0到1以外进行外推，例如过冲或循环插值器
     */
    private Interpolator interpolator;
    private int duration;

    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    /**
     * Pixels per inch, from density times 160; it turns the physical deceleration into pixels.
     */
    private final float ppi;

    private static float viscousFluidScale;
    private static float viscousFluidNormalize;
    private boolean finished; //是否完成了
    private int startX;
    private int startY;
    private int currX; //当前的x
    private int finalX;
    private int currY;
    private int finalY;
    /**
     * 0 means a timed move from startScroll and 1 means a fling; any other value only waits out
     * the duration.
     */
    private int mode;
    private float deltaX; //增量x
    private float deltaY;
    /**
     * 1/duration is stored so that mode 0 multiplies instead of dividing. With duration 0 it is
     * infinite, but it is never read then, because elapsed time is never below 0.
     */
    private float durationReciprocal;
    /**
     * Pixels per second squared, set once in the constructor and read only by getCurrVelocity.
     */
    private float deceleration;
    private long startTime;
    /**
     * Current velocity.
     */
    private float currVelocity; 
    /**
     * When true, fling adds the velocity left over from a fling that is still running.
     */
    private boolean flywheel;
    
    // Precomputes the fling spline by bisecting the curve parameter for every 1/100 step
    static
    {
        SPLINE_POSITION = new float[101];
        // min is not reset for each i: alpha only grows, so each search starts from the previous
        // solution's lower bound.
        float min = 0.0F;
        int i = 0;
        while (i <= 100)
        {
            float alpha = i / 100.0F;
            float max = 1.0F;
            // Bisection on the curve parameter t: x(t) is the time coordinate. The interval is
            // halved until x is within 1e-5 of alpha, and then the matching distance coordinate
            // 3t(1-t)+t³ is stored.
            while (true)
            {
                float t = (max - min) / 2.0F + min;
                float oneMinusT = 1.0F - t;
                float coef = 3.0F * t * oneMinusT;
                float tCubed = t * t * t;
                float x = (oneMinusT * START_TENSION + END_TENSION * t) * coef + tCubed;
                if (Math.abs(x - alpha) < 1.0E-005D)
                {
                    SPLINE_POSITION[i] = coef + tCubed;
                    // i advances only on a match; the outer loop then restarts the bisection with
                    // max back at 1.
                    i++;
                    break;
                }
                if (x > alpha)
                    max = t;
                else
                    min = t;

            }
        }
        // The last entry is forced to exactly 1, so a fling reaches its full distance regardless
        // of the bisection tolerance.
        SPLINE_POSITION[100] = 1.0F;
        viscousFluidScale = 8.0F;
        // The normalizer must be 1 before the call below; while it is still 0, viscousFluid
        // returns 0 and the division would give infinity. After this line, viscousFluid(1) equals
        // 1.
        viscousFluidNormalize = 1.0F;
        viscousFluidNormalize = 1.0F / viscousFluid(1.0F);
    }
    
    /**
     * Maps a time fraction to progress. Below a scaled value of 1 it follows value - (1 -
     * e^-value); above it, it decays toward the end. The two constants are e^-1 and 1-e^-1, so
     * both branches meet at a scaled value of 1.
     */
    static float viscousFluid(float value)
    {
        value *= viscousFluidScale;
        float result;
        if (value < 1.0F)
            result = value - (1.0F - (float) Math.exp(-value));
        else
            result = 0.36787945F + (1.0F - (float) Math.exp(1.0F - value)) * 0.63212055F;
        return result * viscousFluidNormalize;
    }

    public KineticScroller(Context context, Interpolator interpolator) {
        this(context, interpolator, true);
    }

    public KineticScroller(Context context, Interpolator interpolator,
            boolean flywheel) {
        // Starts finished, so computeScrollOffset returns false until startScroll or fling is
        // called.
        this.finished = true;
        this.interpolator = interpolator;
        ppi = context.getResources().getDisplayMetrics().density * 160.0f;
        deceleration = computeDeceleration(ViewConfiguration.getScrollFriction());
        this.flywheel = flywheel;
    }

    private float computeDeceleration(float friction) {
        // 386.0878 = g (m/s^2) * inch/meter
        return ppi * 386.0878f * friction;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int getCurrY() {
        return this.currY;
    }

    /**
     * Returns the current velocity.
     * 
     * @return the current velocity.
     */
    public float getCurrVelocity() {
    	// Subtracts half the deceleration times the elapsed seconds; dividing milliseconds by 2000
    	// applies both the /1000 and the /2.
    	return this.currVelocity - deceleration * timePassed() / 2000.0f;
    }

    public final int getStartY() {
        return startY;
    }

    public final int getFinalY() {
        return finalY;
    }

    /**
     * Returns false only when already finished. It returns true on every running frame, including
     * the one that snaps to the final position and sets finished, so the caller can still draw
     * that last position.
     */
    public boolean computeScrollOffset() {
        if (this.finished) {
            return false;
        }
        int i = (int) (AnimationUtils.currentAnimationTimeMillis() - this.startTime);
        if (i < this.duration) {
            switch (this.mode) {
            default:
                return true;

            case 0:
                float percent = 0.0f;
                float timeFraction = i * this.durationReciprocal;
                if (this.interpolator == null)
                    percent = viscousFluid(timeFraction);
                else
                    percent = this.interpolator.getInterpolation(timeFraction);

                this.currX = (this.startX + Math.round(percent * this.deltaX));
                this.currY = (this.startY + Math.round(percent * this.deltaY));
                return true;

            case 1:
                // Since i < duration, timePercent < 1, so index is at most 99 and index+1 stays
                // inside the table. For example, duration 1000 and i = 257 give index 25, blended
                // 70% of the way toward entry 26.
                float timePercent = (float) i / this.duration;
                int index = (int) (100.0f * timePercent); //index 不会大于100
                float tStart = index / 100.0f;
                float tEnd = (index + 1) / 100.0f;
                float distanceStart = SPLINE_POSITION[index];
                float distanceEnd = SPLINE_POSITION[(index + 1)];
                float distanceCoef = distanceStart + (distanceEnd - distanceStart) * ((timePercent - tStart) / (tEnd - tStart));
                this.currX = (this.startX + Math.round((this.finalX - this.startX)
                        * distanceCoef));
                // Fling positions are clamped to the bounds that fling stored.
                this.currX = Math.min(this.currX, this.maxX);
                this.currX = Math.max(this.currX, this.minX);
                this.currY = (this.startY + Math.round((this.finalY - this.startY)
                        * distanceCoef));
                this.currY = Math.min(this.currY, this.maxY);
                this.currY = Math.max(this.currY, this.minY);
                // Ends early once both axes sit on their final values.
                if ((this.currX == this.finalX) && (this.currY == this.finalY))
                    break;
                return true;
            }
        } else {
            this.currX = this.finalX;
            this.currY = this.finalY;
        }
        this.finished = true;
        return true;
    }

    public void fling(int x, int y, int velocX, int velocY, int minXt,
            int maxXt, int minYt, int maxYt) {
        int velocityX = velocX;
        int velocityY = velocY;
        int minX = minXt;
        int maxX = maxXt;
        int minY = minYt;
        int maxY = maxYt;
        // Carry-over applies only to a fling still in progress.
        if (flywheel && !isFinished()) {
            float oldVel = getCurrVelocity();

            float dx = (float) (finalX - this.startX);
            float dy = (float) (finalY - this.startY);
            float hyp = (float) Math.sqrt(dx * dx + dy * dy);

            // Unit direction of the fling in progress, used to split its remaining speed into x
            // and y parts.
            float ndx = dx / hyp;
            float ndy = dy / hyp;

            float oldVelocityX = ndx * oldVel;
            float oldVelocityY = ndy * oldVel;
            // The old velocity is added only if both axes keep their sign. The compound assignment
            // truncates each float sum to int.
            if (Math.signum((float) velocityX) == Math.signum(oldVelocityX)
                    && Math.signum((float) velocityY) == Math.signum(oldVelocityY)) {
                velocityX += oldVelocityX;
                velocityY += oldVelocityY;
            }
        }

        this.mode = 1;
        this.finished = false;

        float velocity = (float) Math.sqrt(velocityX * velocityX + velocityY
                * velocityY);
        currVelocity = velocity;
        // For example, velocity 2000 gives ln(1) = 0 and a duration of 1000 ms, while velocity
        // 4000 gives about 1492 ms.
        duration = (int) (1000.0 * Math.exp(Math.log(START_TENSION * velocity
                / INFLEXION)
                / (DECELERATION_RATE - 1.0)));
        startTime = AnimationUtils.currentAnimationTimeMillis();
        startX = x;
        startY = y;

        // Guards against 0/0. With velocity 0, log(0) is negative infinity, so both duration and
        // distance come out 0 and the next poll finishes.
        float coeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        float coeffY = velocity == 0 ? 1.0f : velocityY / velocity;

        // Truncated to whole pixels. Velocity 2000 gives 800 and velocity 4000 gives about 2388.
        float totalDistance = (int) (INFLEXION
                * Math.exp(DECELERATION_RATE / (DECELERATION_RATE - 1.0) * Math.log(START_TENSION * velocity / INFLEXION)));

        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        // The target is projected along the velocity direction, then clamped into the bounds.
        finalX = startX + Math.round(coeffX * totalDistance);
        // Pin to minX <= finalX <= maxX
        finalX = Math.min(finalX, this.maxX);
        finalX = Math.max(finalX, this.minX);

        finalY = startY + Math.round(coeffY * totalDistance);
        // Pin to minY <= finalY <= maxY
        finalY = Math.min(finalY, this.maxY);
        finalY = Math.max(finalY, this.minY);
    }

    public int timePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - this.startTime);
    }

    /**
     * Does not touch the fling bounds, so a timed move is never clamped. finalX and finalY are
     * stored so that the end of the move snaps exactly.
     */
    public void startScroll(int startX, int startY, int dx,
            int dy, int duration) {
        this.mode = 0;
        this.finished = false;
        this.duration = duration;
        this.startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        this.finalX = (startX + dx);
        this.finalY = (startY + dy);
        this.deltaX = dx;
        this.deltaY = dy;
        this.durationReciprocal = (1.0F / this.duration);
    }

}
