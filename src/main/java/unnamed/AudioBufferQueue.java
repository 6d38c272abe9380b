/*
 * Collects processed audio into a list of filled buffers, taking empty ones from a recycle pool or
 * from createBuffer. write runs a chunk through process into the current buffer, then records that
 * buffer once it holds data. submit swaps a filled current buffer for a fresh one. Only the pool
 * is locked; the other state has no synchronization.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import net.pridano.arcanum.c.AudioChunk;
import net.pridano.arcanum.c.Buffer;
import net.pridano.arcanum.c.ReferencedFromNative;

public abstract class AudioBufferQueue {
	private final String name;
	private Buffer current;
	private final Queue<Buffer> pool = new LinkedList<Buffer>();
	private List<Buffer> usedBuffers;
	private int totalLength;

	public AudioBufferQueue(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void write(AudioChunk chunk) {
		if (current == null) {
			current = nextBuffer();
		}
		// Subtracting and re-adding the current length counts a partly filled buffer once across
		// writes. With 50 held, the total drops by 50, process grows it to 80, and 80 is added
		// back.
		totalLength -= current.length;
		process(chunk, current);
		totalLength += current.length;
		commitCurrent();
	}

	public void reset() {
		// An empty current buffer is kept for the next write; one holding data is already in the
		// list handed out before reset.
		if (current != null && current.length > 0) {
			current = null;
		}
		usedBuffers = null;
		totalLength = 0;
	}

	public List<Buffer> getBuffers() {
		return usedBuffers != null ? usedBuffers : Collections.<Buffer>emptyList();
	}

	public void recycle(Collection<Buffer> buffers) {
		synchronized (pool) {
			pool.addAll(buffers);
		}
	}

	@ReferencedFromNative
	protected Buffer submit(Buffer buffer) {
		if (buffer != current) {
			throw new IllegalStateException();
		}
		if (commitCurrent()) {
			totalLength += current.length;
			current = nextBuffer();
		}
		return current;
	}

	private Buffer nextBuffer() {
		synchronized (pool) {
			Buffer buffer = pool.poll();
			if (buffer != null) {
				buffer.length = 0;
				return buffer;
			}
		}
		return createBuffer();
	}

	private boolean commitCurrent() {
		if (current.length > 0) {
			if (usedBuffers == null) {
				usedBuffers = new ArrayList<Buffer>();
				usedBuffers.add(current);
			} else if (usedBuffers.get(usedBuffers.size() - 1) != current) {
				usedBuffers.add(current);
			}
			return true;
		} else {
			return false;
		}
	}

	protected abstract Buffer createBuffer();

	protected abstract void process(AudioChunk chunk, Buffer buffer);

}
