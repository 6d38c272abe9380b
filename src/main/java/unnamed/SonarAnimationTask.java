/*
 * Animation ticks that move PlukFragment's shown step toward its progress and rotate through the
 * listening messages.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import java.util.Arrays;
import java.util.Collections;

import net.pridano.android.R;

final class SonarAnimationTask extends AnimationTask {

    private PlukFragment fragment;
    private Resources resources;

    SonarAnimationTask(PlukFragment fragment, Drawable.Callback cb, AnimationDrawable ad, Resources resources) {
        super(cb, ad);

        this.fragment = fragment;
        this.resources = resources;

        messages = resources.getTextArray(R.array.pluk_status_listening_more);

        // Arrays.asList is backed by the array, so shuffling reorders messages itself, once per
        // task.
        Collections.shuffle(Arrays.asList(messages));
    }

    private int index = -1;
    private int tick = 2;
    private CharSequence[] messages;

    @Override
    protected final void onTick() {
        tick++;

        if (fragment.shownStatus < fragment.progress) {
            // The shown step rises by one step per tick. A failure jumps straight to 6; for
            // example, shown 1 with progress 6 skips the download steps.
            fragment.setStatus(fragment.progress != 6 ? fragment.shownStatus + 1 : 6);
        } else if (fragment.shownStatus == 1) {
            // tick starts at 2, so the first message appears on the second tick and then every
            // fourth tick after that. Each message is shown only once.
            if (tick % 4 == 0 && ++index < messages.length) {
                fragment.status.setText(messages[index]);
            }
        }
    }

}
