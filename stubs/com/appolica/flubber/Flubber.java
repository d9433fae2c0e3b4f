// Stands in for the Flubber animation library: with().animation(preset).repeatCount(n).duration(ms)
// .createFor(view) builds a real Animator on the view for the presets the app uses.
package com.appolica.flubber;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class Flubber {

    /**
     * Only four presets exist in this stub, while the Flubber library offers many more entrance,
     * exit and attention presets.
     */
    public enum AnimationPreset {
        ROTATION, ZOOM_OUT, SQUEEZE, FALL
    }

    public static Builder with() {
        return new Builder();
    }

    public static class Builder {

        private AnimationPreset preset;
        private int repeatCount;
        private long duration = 300;

        public Builder animation(AnimationPreset preset) {
            this.preset = preset;
            return this;
        }

        public Builder repeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Animator createFor(View view) {
            ObjectAnimator[] parts;
            switch (preset) {
                case ROTATION:
                    parts = new ObjectAnimator[]{ObjectAnimator.ofFloat(view, "rotation", 0f, 360f)};
                    break;
                case ZOOM_OUT:
                    parts = new ObjectAnimator[]{
                            ObjectAnimator.ofFloat(view, "scaleX", 1f, 0f),
                            ObjectAnimator.ofFloat(view, "scaleY", 1f, 0f),
                            ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)};
                    break;
                case SQUEEZE:
                    parts = new ObjectAnimator[]{
                            ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.8f, 1f),
                            ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.8f, 1f)};
                    break;
                default: // FALL
                    parts = new ObjectAnimator[]{
                            ObjectAnimator.ofFloat(view, "translationY", 0f, view.getHeight()),
                            ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)};
                    break;
            }
            AnimatorSet set = new AnimatorSet();
            for (ObjectAnimator part : parts) {
                part.setRepeatCount(repeatCount);
            }
            set.playTogether(parts);
            set.setDuration(duration);
            return set;
        }
    }
}
