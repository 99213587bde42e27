/*
 * Stand-in for the device's system audio, what other apps play, as AudioRecord reads it: Robolectric's
 * ShadowAudioRecord takes it as its source. PCM handed to play is read out as 16 kHz mono 16-bit,
 * and the device's clock moves on by the time each read covers, as a blocking read does on a
 * device; with nothing playing, a read waits a moment and returns nothing.
 */
package standin;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

public final class SystemAudio implements ShadowAudioRecord.AudioRecordSource {
  private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
  private byte[] playing = new byte[0];
  private int position;

  public void play(byte[] pcm) {
    queue.add(pcm);
  }

  @Override
  public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
    try {
      if (position == playing.length) {
        byte[] next = queue.poll(20, TimeUnit.MILLISECONDS);
        if (next == null) return 0;
        playing = next;
        position = 0;
      }
    } catch (InterruptedException e) {
      return 0;
    }
    int read = Math.min(size, playing.length - position);
    System.arraycopy(playing, position, data, offset, read);
    position += read;
    ShadowSystemClock.advanceBy(Duration.ofMillis(read / 32));
    return read;
  }
}
