/*
 * As a MixerProvider, it hands out proxy mixers that accept only SourceDataLine requests carrying
 * a 16000 Hz format. The lines they return discard audio and add each one-argument open to the
 * shared tones counter. Any other mixer or line method returns a zero, false or null through none.
 * The proxy helper is also used by StartTest to wrap the game's Player.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * The tests' sound device: a mixer that takes the lines the emulator plays its 16 kHz tones on,
 * and counts the tones opened on them. Other lines, such as the music synthesizer's, it leaves to
 * the machine.
 */
public class ToneMixer extends MixerProvider {
    /**
     * The counter is atomic because opens happen on the emulator's threads while tests read it.
     * Nothing here resets it.
     */
    static final AtomicInteger tones = new AtomicInteger();
    /**
     * The class is an anonymous subclass because Mixer.Info's constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("tone counter", "tests", "counts tones", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return proxy(Mixer.class, (p, m, args) -> {
            switch (m.getName()) {
                case "isLineSupported":
                    // Answering false for other lines lets AudioSystem serve them from another
                    // mixer.
                    return isTone((Line.Info) args[0]);
                case "getMaxLines":
                    return AudioSystem.NOT_SPECIFIED;
                case "getMixerInfo":
                    return INFO;
                case "getLine":
                    // Refusing with IllegalArgumentException follows Mixer.getLine's contract for
                    // unsupported lines.
                    if (!isTone((Line.Info) args[0]))
                        throw new IllegalArgumentException("not a tone line");
                    return line();
                default:
                    return none(m.getReturnType());
            }
        });
    }

    static boolean isTone(Line.Info info) {
        if (!(info instanceof DataLine.Info) || info.getLineClass() != SourceDataLine.class)
            return false;
        // One 16000 Hz format among several is enough for the line to count as a tone.
        for (AudioFormat format : ((DataLine.Info) info).getFormats())
            if (format.getSampleRate() == 16000f)
                return true;
        return false;
    }

    static SourceDataLine line() {
        return proxy(SourceDataLine.class, (p, m, args) -> {
            // Only open(AudioFormat) counts. open() arrives with null args, and open(format,
            // bufferSize) arrives with two.
            if (m.getName().equals("open") && args != null && args.length == 1)
                tones.incrementAndGet();
            if (m.getName().equals("write"))
                return args[2];
            return none(m.getReturnType());
        });
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(ToneMixer.class.getClassLoader(), new Class<?>[] {type},
                handler));
    }

    /**
     * A proxy that returns null for a primitive return type throws NullPointerException, so
     * primitives get zero or false. Void and object types get null.
     */
    static Object none(Class<?> type) {
        if (type == boolean.class)
            return false;
        if (type == int.class)
            return 0;
        if (type == long.class)
            return 0L;
        if (type == float.class)
            return 0f;
        return null;
    }
}
