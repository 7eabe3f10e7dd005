/*
 * Floating bubble for one sound: it inflates the sound layout, loads its icon using the sound's
 * key as the image URL, and keeps the sound info so callers can read it back.
 */
package tv.tok.ui.conference;

import android.content.Context;

import tv.tok.R;
import tv.tok.audio.SoundManifest;
import tv.tok.view.WebImageView;

class SoundFloatingView extends FloatingView {

    private SoundManifest.SoundInfo sound;
    private WebImageView icon;

    public SoundFloatingView(Context ctx, SoundManifest.SoundInfo sound) {
        super(ctx, R.layout.toktv_activity_videoconference_sound);
        this.sound = sound;
        this.icon = (WebImageView)findViewById(R.id.toktv_sound_icon);
        this.icon.setImageUrl(sound.key);
    }

    public SoundManifest.SoundInfo getSound() {
        return this.sound;
    }
}
