/*
 * Acts as a Java Sound mixer provider whose one mixer, and every line that mixer hands out, are
 * dynamic proxies routed back to the single invoke method. Each getLine call bumps the shared
 * static tones counter. Writes and other queries return neutral defaults, so nothing reaches real
 * audio hardware. The counter is never reset here.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test helper: a sound mixer that counts the tones MicroEmulator plays instead of sounding them.
 */
public final class ToneRecorder extends MixerProvider implements InvocationHandler {
    static int tones;
    /**
     * The empty anonymous subclass is needed because the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("tones", "test", "counts tones", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class}, this);
    }

    /** Answers for the mixer and its lines; each line asked for is one tone. */
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        Class<?> type = method.getReturnType();
        if (name.equals("getMixerInfo")) {
            return INFO;
        } else if (name.equals("isLineSupported")) {
            // Only SourceDataLine requests are reported as supported.
            return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
        } else if (name.equals("getLine")) {
            // Locking on the class guards the static counter against concurrent getLine calls.
            synchronized (ToneRecorder.class) {
                tones++;
            }
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SourceDataLine.class}, this);
        } else if (name.equals("write")) {
            // Returning the length argument reports every byte as written, e.g. write(buf, 0, 512)
            // returns 512.
            return args[2];
        } else if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return AudioSystem.NOT_SPECIFIED;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        }
        // Void and object-returning methods get null.
        return type == String.class ? "tones" : null;
    }
}
