package nl.lorvitro.oscseq;

final class Timing implements Runnable {
	
	static enum ClockEventType {
		CONTROLLER, TRIGGER, NEGCONTROLLER, WORD, FREQ, COLOR, NOTE, SEMITONE, ZERO, ERROR
	};	
	
	private static volatile boolean running = false;
	static long clockOffsetNanos = 0;
	/**
	 * Converts nanoTime to wall-clock epoch nanoseconds. It is fixed once, at class load.
	 */
	static final long epochOffsetNanos = System.currentTimeMillis() * 1000000 - System.nanoTime();
	private static double cursorBeat = 0; // beat position when paused
	static volatile boolean playing = false;
	static boolean looping = true;
	static boolean recording = false;
	static int nextEventIndex = 0;
	static int latencyMs = 10; // lookahead in milliseconds for scheduling messages ahead of time

	static float bpm = 120;
	static double[] loopRange = new double[] {0, 4};
	private static boolean pastLoopEnd = false;

	private static boolean stopNoticeSent = true;

	// begin playback, set clockOffsetNanos to match current beat setting
	static void start() {
		
		if (!playing) {
			if (looping && cursorBeat > loopRange[1]) {
				cursorBeat = loopRange[0];
				nextEventIndex = 0;
			}
			// clockOffsetNanos is the nanoTime at which beat 0 would have played. At 120 bpm,
			// cursor beat 4 is 2 s, so the offset becomes now minus 2e9.
			clockOffsetNanos = System.nanoTime() - beatsToNanos(cursorBeat);
			playing = true;
		}
	}
		
	// stop playback, derive cursorBeat from currentBeat
	static void stop() {
		if (playing) {
			cursorBeat = nanosToBeats(System.nanoTime() - clockOffsetNanos);
			stopNoticeSent = false;
			playing = false;
		}
	}

	private static long elapsedNanos() {
		if (playing) {
			return System.nanoTime() - clockOffsetNanos;
		}
		return beatsToNanos(cursorBeat);
	}
	
	static void seek(double beat){ // pass new beat pos and set clockOffsetNanos to match
		
		nextEventIndex = 0;

		if (playing) {
			if (looping && beat > loopRange[1]) {
				cursorBeat = loopRange[0];
			} else {
				cursorBeat = beat;
			}
			
			clockOffsetNanos = System.nanoTime() - beatsToNanos(cursorBeat);

		} else {
			cursorBeat = beat;
		}

	}

	private static double lookaheadBeat() {
		if (playing) {
			// The lookahead adds latencyMs, so messages are queued early. At 120 bpm, 10 ms is
			// 0.02 beat.
			return nanosToBeats(System.nanoTime() - clockOffsetNanos + latencyMs * 1000000);
		} else {
			return cursorBeat;
		}
  }

	// TODO might want to separate out the total distance between loopStart and loopEndPos
	static double currentBeat() {

		if (playing) {

			double beat = nanosToBeats(System.nanoTime() - clockOffsetNanos);

			if (looping) {
				// Folds the beat into the loop range. This needs loopRange[1] greater than
				// loopRange[0] whenever the beat lies outside the range.
				while (beat < loopRange[0]) {
					beat += (loopRange[1] - loopRange[0]);
				}

				while (beat > loopRange[1]) {
					beat -= (loopRange[1] - loopRange[0]);
				}
				return beat;
			}

			return beat;
		}
		return cursorBeat;
  }

	// restart event scanning from the first event, resync cursorBeat while playing
	static void reset() {
		nextEventIndex = 0;
		
		if (playing) {
			cursorBeat = nanosToBeats(System.nanoTime() - clockOffsetNanos);
		}
  }

	// start the scheduler thread at maximum priority
  static void startThread(){
		Thread me = new Thread(new Timing());
		me.start();
		me.setPriority(Thread.MAX_PRIORITY);
  }
  
	public final void run() {
		
		int numAddedMessages = 0;
		double newCursorBeat = 0;
		running = true;
		
		while (running) {
			
			Session content = SequenceEditor2.getContentNoLock();

			if (playing) {

				newCursorBeat = playing ? lookaheadBeat() : cursorBeat;

				// Loop
				if (looping && newCursorBeat > loopRange[1]) {
					nextEventIndex = 0;

					cursorBeat = loopRange[0];
					if (pastLoopEnd) { // adjust clockOffsetNanos to be absolute (beats only loops when looping)
						clockOffsetNanos = System.nanoTime() - beatsToNanos(cursorBeat); // reset start point
					} else {
						// On the first wrap the offset moves forward by one loop length, so timing
						// stays continuous. If the previous pass had already run past the end, the
						// offset is re-anchored to now instead. The continue rescans from index 0
						// with the new offset.
						clockOffsetNanos += beatsToNanos(loopRange[1] - loopRange[0]);
					}
					continue;
				} else {

      		pastLoopEnd = newCursorBeat > loopRange[1];

      		while (nextEventIndex < content.events.size()) {

      			Event currentEvent = content.events.elementAt(nextEventIndex);
      			
      			if (currentEvent.beat >= newCursorBeat) {
      				break;
      			}
      			
      			// Events must be sorted by beat. The scan stops at the first event at or past the
      			// lookahead and resumes there. Events before cursorBeat are skipped, but the index
      			// still advances past them.
      			if (currentEvent.beat >= cursorBeat) {

      				currentEvent.track.lastOutputTime = System.currentTimeMillis() / 1000.0;

      				if (!currentEvent.track.muted) {
      					OscMessage mess = new OscMessage(currentEvent.track.addressString(),
      							currentEvent.atoms);

      					// absolute time (to allow jitter compensation)
      					// convert time away from epoch
      					long mTime = clockOffsetNanos + beatsToNanos(currentEvent.beat) + epochOffsetNanos;
      					// mTime is absolute epoch nanoseconds for when the event should sound, so
      					// the receiver can compensate for jitter.
      					OscNetwork.queueMessage(mess, mTime);
      					numAddedMessages++;
      				}
      				// TODO should incr nextEventIndex over untracked, muted, looprange tracks to avoid future checking
      				// for now might be a better idea to remove when galing in by add or seek
      			}
      			nextEventIndex++;

      		}

					if (numAddedMessages > 0) {
						OscNetwork.flushQueue();
						numAddedMessages = 0;
					}
				}
			} else {
				
				// stop() clears stopNoticeSent, so the not-playing notice goes out once per stop.
				if (stopNoticeSent == false) {
					OscNetwork.sendPlaying(false, latencyMs);
					stopNoticeSent = true;
				}
			}
			

			if (SequenceEditor2.actionsPending) {
				EditResult r = SequenceEditor2.processActions(newCursorBeat, nextEventIndex);
				Main.deployContent(r);
				SequenceEditor2.clearActionsPending();
				Thread.yield();
			} else {
				try {
					Thread.sleep(2);
				} catch (Exception ex) {
					System.out.println("Can't sleep");
				}
			}

		}
  }

	private static long beatsToNanos(double beat) {
		// At 120 bpm one beat is 0.5 s, which is 5e8 ns. The cast truncates toward zero.
		return (long) (beat * (60.0 / bpm) * 1E9);
	}

	private static double nanosToBeats(long time) {
		return ((double) bpm / 60.0f) * time / 1E9;
	}

	static void stopThread() {
		running = false;
  }

	static void setBpm(float newBpm) {
		// The position is captured under the old tempo, then seek rebuilds the offset for the new
		// tempo, so the playhead does not jump.
		cursorBeat = currentBeat();
		bpm = newBpm;
		seek(cursorBeat);
  }

}
