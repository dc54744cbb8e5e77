import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Sound: a tune at the deal and at a contract's result, only with the sound option on.
 */
public class SoundTest {
    /** With sound off no tone plays; with sound on a tune plays at the deal and at the round's result. */
    @Test
    public void tunesPlayOnlyWithSoundOn() throws Exception {
        // JavaSound takes SourceDataLine lines from the ToneRecorder provider, so tones are
        // counted, not sounded.
        System.setProperty("javax.sound.sampled.SourceDataLine", "ToneRecorder");
        Phone.newGame(14, 3, 1, 11, 0);
        Phone.playUntilState(107, 112);
        assertEquals(0, ToneRecorder.tones);
        Phone.newGame(14, 11, 1);
        // Each tune asks for three lines, so the count rises by three at each tune.
        assertEquals(3, ToneRecorder.tones);
        Phone.playUntilState(107, 112);
        assertEquals(6, ToneRecorder.tones);
        Phone.playUntilState(111);
        assertEquals(9, ToneRecorder.tones);
    }
}
