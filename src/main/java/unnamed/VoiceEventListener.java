package unnamed;

import ru.selmemex.android.model.api.Voice;

/**
 * Listener with three onEvent overloads, for a voice's start, stop and progress events. Each event
 * carries the Voice it concerns, and the progress event adds a float value. Separate event classes
 * let overload resolution send each event to its own handler.
 */
public interface VoiceEventListener {

    void onEvent(VoiceStartEvent event);
    void onEvent(VoiceStopEvent event);
    void onEvent(VoiceProgressEvent event);

    public static class VoiceStartEvent {
        private Voice voice;

        public VoiceStartEvent(Voice voice) {
            this.voice = voice;
        }

        public Voice getVoice() {
            return voice;
        }
    }

    public static class VoiceStopEvent {
        private Voice voice;

        public VoiceStopEvent(Voice voice) {
            this.voice = voice;
        }

        public Voice getVoice() {
            return voice;
        }
    }

    public static class VoiceProgressEvent {
        private Voice voice;
        /**
         * The scale of this value is set by the sender. Nothing here limits it.
         */
        private float progress;

        public VoiceProgressEvent(Voice voice, float progress) {
            this.voice = voice;
            this.progress = progress;
        }

        public Voice getVoice() {
            return voice;
        }

        public float getProgress() {
            return progress;
        }
    }
}
