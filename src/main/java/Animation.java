/**
 * Steps through a list of frame values; frame is the current value and loops counts the times
 * the list has wrapped.
 */
public class Animation {
	public int frame;
	public byte[] frames;
	public int loops;
	private int index;
	private int delay;
	private int count;

	public void setFrames(byte[] frames) {
		this.setFrames(frames, 0, 1);
	}

	// starts the list at index, each value shown for delay calls of advance
	public void setFrames(byte[] frames, int index, int delay) {
		this.frames = frames;
		this.index = index;
		this.delay = delay;
		this.count = 0;
		this.loops = 0;
		// index must lie inside frames, or this throws before any field is usable.
		this.frame = frames[index];
	}

	public void advance() {
		// With delay 3 each value holds for three calls; while frames is null nothing changes.
		if (this.frames != null && ++this.count >= this.delay) {
			this.count = 0;
			if (++this.index >= this.frames.length) {
				this.index = 0;
				++this.loops;
			}

			this.frame = this.frames[this.index];
		}

	}
}
