/*
 * A stand-in for the sound device, which this sandbox and CI lack: a Java Sound mixer whose lines take
 * PCM data and throw it away, a write taking as long as playing its bytes would. With it the software
 * synthesizer opens, so MicroEmulator's MIDI player really plays. Registered in META-INF/services.
 */
package veldator.template;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers Java Sound a single mixer, shared by every getMixer call. Asking for it by null or by its
 * own info returns that mixer, and any other info is refused.
 */
public final class SilentSoundDevice extends MixerProvider {
    /** Source lines of any signed PCM format */
    static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, false));
    /**
     * The empty anonymous subclass is needed because Mixer.Info's constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("Silent", "Veldator tests", "Plays nothing", "1") {
    };
    /**
     * Created once per provider, so every caller shares the one open flag.
     */
    private final Mixer mixer = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !INFO.equals(info)) {
            throw new IllegalArgumentException(String.valueOf(info));
        }
        return mixer;
    }

    /** What the mixer and its lines share: no controls, no listeners, opening and closing. */
    abstract static class Silent implements Line {
        /**
         * The only state: open and close just toggle it, holding no resources.
         */
        boolean open;

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            // No controls exist, so every type is refused with the IllegalArgumentException Line's
            // contract gives for unsupported controls.
            throw new IllegalArgumentException(String.valueOf(type));
        }

        /**
         * Listeners are dropped, so no line events are ever delivered.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static final class SilentMixer extends Silent implements Mixer {
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { LINE };
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            // Answers with LINE when the request matches it, otherwise with the empty target list.
            return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo();
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return getTargetLineInfo();
        }

        public boolean isLineSupported(Line.Info info) {
            // Support rests on Line.Info.matches against LINE, whose format leaves rate, sample
            // size, channels and frame values unspecified.
            return info.matches(LINE);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException(String.valueOf(info));
            }
            // Each call returns a new line, so several players can hold lines at once, while
            // getSourceLines reports none because the mixer keeps no list.
            return new SilentLine();
        }

        public int getMaxLines(Line.Info info) {
            // NOT_SPECIFIED tells callers there is no limit on supported lines.
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            // Refused, in keeping with isSynchronizationSupported always answering false.
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    static final class SilentLine extends Silent implements SourceDataLine {
        /**
         * Used until open supplies a format: 44.1 kHz, 16-bit, stereo, signed, little-endian.
         */
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        int bufferSize;
        boolean running;
        long frames;

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            // A non-positive size falls back to half a second of audio, frame size times frame
            // rate over 2: 4 bytes × 44100 / 2 = 88200 bytes.
            this.bufferSize = bufferSize > 0 ? bufferSize : format.getFrameSize() * (int) format.getFrameRate() / 2;
            open();
        }

        public void open(AudioFormat format) {
            open(format, 0);
        }

        /** Discards the bytes, taking the time they would play for. */
        public int write(byte[] data, int offset, int length) {
            int written = length / format.getFrameSize();
            // Sleeping for the frames' play time paces the writer as a device would: 4410 frames
            // at 44100 Hz sleep 100 ms. Bytes past the last whole frame add no time but still
            // count as written.
            long nanos = (long) (written * 1e9 / format.getFrameRate());
            try {
                Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the writing thread can still see it.
                Thread.currentThread().interrupt();
            }
            // The running frame count backs all three position getters, and getFramePosition
            // truncates it to an int.
            frames += written;
            return length;
        }

        public Line.Info getLineInfo() {
            return LINE;
        }

        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            // The whole buffer is always reported free, so writers never wait on available.
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            // Converts the frame count to microseconds at the current format's frame rate.
            return (long) (frames * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
