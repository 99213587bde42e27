/*
 * Provides a Sink whose every operation switches on kind, which is fixed by the constructor used.
 * The wrapping mode brackets close, flush and each chunk of a write with enter() and exit() on the
 * AsyncTimeout, and turns an expired deadline into a timeout exception. The stream mode instead
 * checks the deadline before each segment and drains the Buffer itself, recycling emptied
 * segments.
 */
package okio;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.io.OutputStream;

// Kind 0 wraps another sink under a timeout; kind 1 writes to an OutputStream.
public final class StreamSink implements Sink {
    /**
     * This is a StreamSink for kind 0 and an OutputStream for kind 1, and it is cast at each use.
     */
    public final Object target;
    public final int kind;
    /**
     * For kind 0, its enter() and exit() bracket each delegated call. For kind 1, it is only
     * polled through throwIfReached(). Both kinds return it from timeout().
     */
    public final AsyncTimeout timeout;

    /**
     * The argument order, with the timeout first, is what tells this constructor apart from the
     * OutputStream one.
     */
    public StreamSink(AsyncTimeout timeoutGuard, StreamSink streamSink) {
        this.kind = 0;
        this.timeout = timeoutGuard;
        this.target = streamSink;
    }

    public StreamSink(OutputStream outputStream, AsyncTimeout timeoutGuard) {
        this.kind = 1;
        this.target = outputStream;
        this.timeout = timeoutGuard;
    }

    @Override
    public void close() throws IOException {
        switch (this.kind) {
            case 0: {
                StreamSink sink = (StreamSink) this.target;
                AsyncTimeout timeoutGuard = this.timeout;
                // enter() starts the deadline. If close fails and exit() reports it expired, the
                // IOException is wrapped as a timeout. Any throwable, including the one rethrown
                // from the inner catch, passes through the outer catch, which calls exit() before
                // rethrowing.
                timeoutGuard.enter();
                try {
                    try {
                        sink.close();
                    } catch (IOException e) {
                        throw timeoutGuard.exit() ? timeoutGuard.newTimeoutException(e) : e;
                    }
                } catch (Throwable e) {
                    timeoutGuard.exit();
                    throw e;
                }
                // A close that succeeded but finished after the deadline is still reported as a
                // timeout.
                if (timeoutGuard.exit()) {
                    throw timeoutGuard.newTimeoutException(null);
                }
                return;
            }
            default:
                ((OutputStream) this.target).close();
                return;
        }
    }

    @Override
    public void flush() throws IOException {
        switch (this.kind) {
            case 0: {
                StreamSink sink = (StreamSink) this.target;
                AsyncTimeout timeoutGuard = this.timeout;
                // Uses the same enter and exit bracketing as close(), with the same timeout
                // reporting.
                timeoutGuard.enter();
                try {
                    try {
                        sink.flush();
                    } catch (IOException e) {
                        throw timeoutGuard.exit() ? timeoutGuard.newTimeoutException(e) : e;
                    }
                } catch (Throwable e) {
                    timeoutGuard.exit();
                    throw e;
                }
                if (timeoutGuard.exit()) {
                    throw timeoutGuard.newTimeoutException(null);
                }
                return;
            }
            default:
                ((OutputStream) this.target).flush();
                return;
        }
    }

    @Override
    public Timeout timeout() {
        switch (this.kind) {
            case 0:
                return this.timeout;
            default:
                return this.timeout;
        }
    }

    public String toString() {
        switch (this.kind) {
            case 0:
                return "AsyncTimeout.sink(" + this.target + ')';
            default:
                return "sink(" + this.target + ')';
        }
    }

    @Override
    public void write(long byteCount, Buffer source) throws IOException {
        switch (this.kind) {
            case 0:
                // Fails before anything is written if byteCount is negative or exceeds
                // source.size.
                StreamUtil.checkOffsetAndCount(source.size, 0L, byteCount);
                long remaining = byteCount;
                while (true) {
                    long toWrite = 0;
                    if (remaining > 0) {
                        Segment segment = source.head;
                        Intrinsics.checkNotNull(segment);
                        // Gather whole segments until about 64 KiB are covered per timed write.
                        while (true) {
                            if (toWrite >= 65536) {
                                break;
                            }
                            // Worked example with 8192-byte segments: if remaining is 10000, the
                            // second segment brings toWrite to 16384, which is then cut to 10000.
                            // If remaining is 200000, the loop stops at 65536 after eight
                            // segments.
                            toWrite += segment.limit - segment.pos;
                            if (toWrite >= remaining) {
                                toWrite = remaining;
                                break;
                            }
                            segment = segment.next;
                            Intrinsics.checkNotNull(segment);
                        }
                        StreamSink sink = (StreamSink) this.target;
                        AsyncTimeout timeoutGuard = this.timeout;
                        timeoutGuard.enter();
                        try {
                            try {
                                // The delegate consumes toWrite bytes from source, so the next
                                // pass starts again at source.head.
                                sink.write(toWrite, source);
                            } catch (IOException e) {
                                throw timeoutGuard.exit() ? timeoutGuard.newTimeoutException(e) : e;
                            }
                        } catch (Throwable e) {
                            timeoutGuard.exit();
                            throw e;
                        }
                        if (timeoutGuard.exit()) {
                            throw timeoutGuard.newTimeoutException(null);
                        }
                        // The loop repeats until remaining reaches zero, running one timed
                        // delegate write per chunk.
                        remaining -= toWrite;
                    } else {
                        return;
                    }
                }
            default:
                StreamUtil.checkOffsetAndCount(source.size, 0L, byteCount);
                while (byteCount > 0) {
                    // The deadline is checked only between segments. A single blocking
                    // OutputStream.write is not interrupted by it.
                    this.timeout.throwIfReached();
                    Segment segment = source.head;
                    Intrinsics.checkNotNull(segment);
                    // Copies at most the rest of the head segment. With byteCount 10000 and 8192
                    // readable bytes, 8192 are written now and 1808 on the next pass.
                    int toCopy = (int) Math.min(byteCount, segment.limit - segment.pos);
                    ((OutputStream) this.target).write(segment.data, segment.pos, toCopy);
                    int newPos = segment.pos + toCopy;
                    segment.pos = newPos;
                    byteCount -= toCopy;
                    // source.size is lowered by hand because bytes are read straight out of the
                    // segment array, not through Buffer methods.
                    source.size -= toCopy;
                    // An emptied head segment is unlinked and returned to the pool. A partly read
                    // one stays as head with pos advanced.
                    if (newPos == segment.limit) {
                        source.head = segment.pop();
                        SegmentPool.recycle(segment);
                    }
                }
                return;
        }
    }
}
