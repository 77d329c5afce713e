/*
 * Animates a scroll offset back to zero for a caller that polls it each frame. startScroll gives
 * the vertical Axis the offset as its start and 0 as its target, while the horizontal Axis gets 0
 * and stays idle. Each computeScrollOffset call moves the axis along an eased curve until its
 * duration passes, and getCurrY reads the result. Each Axis keeps its own timing and position,
 * while the spline tables and density coefficient are static and shared.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public final class FlingScroller {
  private static float viscousScale = 8.0F;
  private static float viscousNorm = 1.0F;
  private final Interpolator interpolator = null;
  private final Axis horizontalAxis;
  private final Axis verticalAxis;
  private final boolean finished;
  private int mode;

  static {
    // Field initialisers run first, so viscousFluid here uses viscousNorm = 1. The reciprocal then
    // scales later calls so that viscousFluid(1) returns 1.
    viscousNorm = 1.0F / viscousFluid(1.0F);
  }

  public FlingScroller(Context context) {
    finished = true;
    horizontalAxis = new Axis();
    verticalAxis = new Axis();
    Axis.initPhysics(context);
  }

  private static float viscousFluid(float offset_value) {
    float f = offset_value * viscousScale;
    float offset_value_normed;
    if (f < 1.0F)
      offset_value_normed = f - (1.0F - (float) Math.exp(-f));
    else
      offset_value_normed = 0.36787945F + (1.0F - (float) Math.exp(1.0F - f)) * 0.63212055F;
    // Both branches give 0.36787945 at f = 1, so the curve is continuous. For input 1, f = 8 and
    // the raw value is about 0.99942 before scaling.
    return offset_value_normed * viscousNorm;
  }

  public final boolean isFinished() {
    return (this.horizontalAxis.finished) && (this.verticalAxis.finished);
  }

  /**
   * The argument serves as the vertical start position: for 500 the axis moves from 500 to 0 over
   * about 707 ms. The call returns false for 0, since nothing moves.
   */
  public final boolean startScroll(int offset_velocity) {
    this.mode = 1;
    boolean horizontal = this.horizontalAxis.startFling(0);
    boolean vertical = this.verticalAxis.startFling(offset_velocity);
    return (horizontal) || (vertical);
  }

  public final int getCurrY() {
    return this.verticalAxis.current;
  }

  /**
   * Returns false once both axes are done. The frame on which an axis completes still returns
   * true, with that axis snapped to its final value, so the caller can read the end position.
   */
  public final boolean computeScrollOffset() {
    if (this.isFinished()) {
      return false;
    }

    switch (mode) {
      case 0:
        long elapsedTime = AnimationUtils.currentAnimationTimeMillis() - this.horizontalAxis.startTime;
        int duration = this.horizontalAxis.duration;
        if (elapsedTime < duration) {
          float function_value = (float) elapsedTime / duration;
          float offset_value;
          if (interpolator == null)
            offset_value = viscousFluid(function_value);
          else
            offset_value = interpolator.getInterpolation(function_value);
          this.horizontalAxis.updatePosition(offset_value);
          this.verticalAxis.updatePosition(offset_value);
        } else {
          this.abortAnimation();
        }
        break;
      case 1:
        // update() returns false once the segment's time has run out. advanceSpringBack() then
        // gets one chance to start a follow-up segment, and the axis is finished only if it starts
        // none.
        if ((!this.horizontalAxis.finished) && (!this.horizontalAxis.update()) && (!this.horizontalAxis.advanceSpringBack()))
          this.horizontalAxis.finish();
        if ((!this.verticalAxis.finished) && (!this.verticalAxis.update()) && (!this.verticalAxis.advanceSpringBack()))
          this.verticalAxis.finish();
        break;
    }

    return true;
  }

  /**
   * Jumps each axis to its target and marks it finished, so getCurrY returns the end position.
   */
  public final void abortAnimation() {
    horizontalAxis.finish();
    verticalAxis.finish();
  }

  static final class Axis {
    private static final float[] splinePosition;
    private static final float[] splineVelocity;
    private static float physicalCoeff;
    private static float decelerationRatio = (float) (Math.log(0.78D) / Math.log(0.9D));

    // Precomputes the spline position and velocity tables by bisection
    static {
      float velocityMin = 0.0F;
      splinePosition = new float[101];
      splineVelocity = new float[101];

      // positionMin and velocityMin are not reset per entry: alpha grows with i, so the previous
      // root is still a valid lower bound.
      float positionMin = 0.0F;
      // For each time fraction alpha = i/100, bisection finds x where tx (which expands to 0.525x
      // + 0.475x³) equals alpha within 1e-5, then stores the paired cubic at that x. Both cubics
      // rise from 0 to 1 on [0, 1], so a root always exists.
      for (int i = 0; i < 100; i++) {
        float alpha = i / 100.0F;
        float positionMax = 1.0F;
        float x;
        float coef;
        do {
          x = (positionMax - positionMin) / 2.0F + positionMin;
          coef = 3.0F * x * (1.0F - x);
          float tx = ((1.0F - x) * 0.175F + 0.35000002F * x) * coef + x * x * x;
          if (Math.abs(tx - alpha) < 1.0E-005D) break;
          if (tx > alpha)
            positionMax = x;
          else
            positionMin = x;
        } while (true);
        splinePosition[i] = (x * (x * x) + coef * ((1.0F - x) * 0.5F + x));
        float velocityMax = 1.0F;
        float y;
        float dy;
        do {
          y = (velocityMax - velocityMin) / 2.0F + velocityMin;
          dy = 3.0F * y * (1.0F - y);
          float dx = ((1.0F - y) * 0.5F + y) * dy + y * y * y;
          if (Math.abs(dx - alpha) < 1.0E-005D) break;
          if (dx > alpha)
            velocityMax = y;
          else
            velocityMin = y;
        } while (true);
        splineVelocity[i] = (y * (y * y) + ((1.0F - y) * 0.175F + 0.35000002F * y) * dy);
      }
      // The loop stops at 99, so entry 100 is set to 1, the value both curves reach at time
      // fraction 1.
      splineVelocity[100] = (splinePosition[100] = 1.0F);
    }

    private int start;
    private int current;
    private int finalValue;
    private int duration;
    private int fullDistance;
    private int splineDuration;
    private long startTime;
    private float deceleration;
    private float currVelocity;
    private int state;
    private int velocity;
    private boolean finished;
    private int distance;
    private float friction;

    Axis() {
      friction = ViewConfiguration.getScrollFriction();
      state = 0;
      finished = true;
    }

    private void startDecay(int start_position, int end_position) {
      finished = false;
      state = 1;
      start = start_position;
      finalValue = end_position;
      int delta = start_position - end_position;
      deceleration = getDeceleration(delta);
      velocity = -delta;
      fullDistance = Math.abs(delta);
      // Follows distance = |a|·t²/2 with |a| = 2000. For start 500, -2·500 / -2000 = 0.5 and sqrt
      // gives 0.707 s, so duration is 707 ms. The deceleration's sign keeps the root's argument
      // positive for either sign of start.
      duration = (int) (1000.0D * Math.sqrt(-2.0D * delta / deceleration));
    }

    static void initPhysics(Context context) {
      physicalCoeff = context.getResources().getDisplayMetrics().density * 160.0F * 386.0878F * 0.84F;
    }

    private static float getDeceleration(int velocity) {
      return velocity > 0 ? -2000.0F : 2000.0F;
    }

    final void finish() {
      current = finalValue;
      finished = true;
    }

    final void updatePosition(float offset_value) {
      current = (start + Math.round(offset_value * (finalValue - start)));
    }

    /**
     * A zero argument starts nothing and returns false; any other value runs startDecay from that
     * value toward 0.
     */
    final boolean startFling(int velocity) {
      finished = true;

      finalValue = (start = velocity);
      this.velocity = 0;
      startTime = AnimationUtils.currentAnimationTimeMillis();
      duration = 0;

      if (velocity < 0)
        startDecay(velocity, 0);
      else if (velocity > 0)
        startDecay(velocity, 0);

      return !finished;
    }

    final boolean advanceSpringBack() {
      boolean changed = false;
      switch (this.state) {
        case 0:
          if (this.duration < this.splineDuration) {
            this.start = this.finalValue;
            this.velocity = ((int) currVelocity);
            this.deceleration = Axis.getDeceleration(this.velocity);
            this.startTime += this.duration;
            float distance = this.velocity * this.velocity / (2.0F * Math.abs(this.deceleration));
            float sign = Math.signum(this.velocity);
            // If stopping at this deceleration would overshoot fullDistance, the deceleration is
            // raised to stop exactly there. Velocity 1000 gives 1000²/4000 = 250; with
            // fullDistance 200, the deceleration becomes -2500 and duration 400 ms.
            if (distance > this.fullDistance) {
              this.deceleration = ((-sign * this.velocity * this.velocity) / (2.0F * this.fullDistance));
              distance = this.fullDistance;
            }
            this.fullDistance = ((int) distance);
            this.state = 2;
            this.finalValue = (this.start + (this.velocity <= 0 ? -(int) distance : (int) distance));
            this.duration = (-(int) (1000.0F * this.velocity / this.deceleration));
            changed = true;
          }
          break;
        case 1:
          break;
        case 2:
          // Advancing startTime by the finished segment's length starts the next segment where the
          // last one ended in time. startDecay then heads back from finalValue to start.
          this.startTime += this.duration;
          startDecay(this.finalValue, this.start);
          changed = true;
          break;
        default:
          changed = true;
          break;
      }
      if (changed) {
        update();
      }
      return changed;
    }

    /**
     * Returns true while elapsed time is within duration and false once it has passed; current
     * moves only in the first case.
     */
    final boolean update() {
      boolean finished = true;
      long time = AnimationUtils.currentAnimationTimeMillis() - this.startTime;

      if (time > this.duration) {
        finished = false;
      } else {
        double distance = 0.0D;
        switch (this.state) {
          case 0:
            float t = (float) time / this.splineDuration;
            int index = (int) (100.0F * t);
            float distance_coef = 1.0F;
            float velocity_coef = 0.0F;
            // Between table entries the position is linearly interpolated. For example, t = 0.253
            // gives index 25, so distance_coef lies 30% of the way from entry 25 to entry 26; at t
            // ≥ 1 it stays at the full distance.
            if (index < 100) {
              float t_inf = index / 100.0F;
              float t_sup = (index + 1) / 100.0F;
              float d_inf = splinePosition[index];
              float d_sup = splinePosition[(index + 1)];
              velocity_coef = (d_sup - d_inf) / (t_sup - t_inf);
              distance_coef = d_inf + (t - t_inf) * velocity_coef;
            }
            distance = distance_coef * this.distance;
            this.currVelocity = (velocity_coef * this.distance / this.splineDuration * 1000.0F);
            break;
          case 1:
            float t2 = (float) time / this.duration;
            float t3 = t2 * t2;
            float sign = Math.signum(this.velocity);
            // Smoothstep 3t² − 2t³ in the direction of velocity. With start 500 and velocity -500,
            // at half time it gives -250, so current is 250.
            distance = sign * this.fullDistance * (3.0F * t3 - 2.0F * t2 * t3);
            this.currVelocity = (sign * this.fullDistance * 6.0F * (-t2 + t3));
            break;
          case 2:
            float t_seconds = time / 1000.0F;
            // Constant-deceleration motion: velocity 1000 and deceleration -2000 at 0.5 s give
            // speed 0 and distance 500 − 250 = 250.
            this.currVelocity = (this.velocity + this.deceleration * t_seconds);
            distance = this.velocity * t_seconds + t_seconds * (this.deceleration * t_seconds) / 2.0F;
        }
        this.current = (this.start + (int) Math.round(distance));
      }

      return finished;
    }
  }
}
